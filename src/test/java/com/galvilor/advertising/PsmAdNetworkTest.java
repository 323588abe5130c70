/*
 * End-to-end Robolectric tests of PsmAdManager against AdServer on 127.0.0.1. Each test starts a
 * fresh manager that is initialized with the operator set beforehand. AsyncTask work runs inline,
 * and the main looper is idled after each call, so a refresh is finished (request, callbacks and
 * setAdContent) by the time the test reads the view's last load. AdServer's per-path Cookie log
 * counts the requests that actually arrived, so tests compare its size before and after.
 */
package com.galvilor.advertising;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebResourceResponse;

import com.galvilor.id.PinsightID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * The manager's network requests against the stand-in ad server, on a Sprint device.
 */
@RunWith(RobolectricTestRunner.class)
public class PsmAdNetworkTest {

	private Context context = RuntimeEnvironment.getApplication();
	private PsmAdManager manager;
	private PsmAdView view;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// start() returns at once if the servers are already running, so every test shares one
		// server and its cookie log; this is why the tests count from a "before" size.
		AdServer.start();
		// Runnable::run executes AsyncTask work on the calling thread, so no background thread is
		// left to wait for.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		setOperator("310120");
		manager = start();
		view = new PsmAdView(context);
		// A non-ASCII keyword that the server decodes as UTF-8 and echoes back, so the ad text
		// shows the encoding survived the round trip.
		view.setKeywords(new String[] {"caf\u00e9"});
		view.setNotification(new IPsmAdNotification() {
			public void onRequest(IPsmAd adView) {
				calls.add("onRequest");
			}

			public void onError(IPsmAd adView, String error) {
				calls.add("onError");
			}
		});
	}

	@After
	public void tearDown() {
		manager.killKeepAlivePing();
	}

	private void setOperator(String operator) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(operator);
	}

	/** A fresh start of the SDK, as after the app's process restarts. */
	private PsmAdManager start() {
		// Destroying the old instance first makes initialize run on a new one, which reads the
		// operator that was just set.
		PsmAdManager.destroyInstance();
		PsmAdManager.getInstance().initialize(context);
		return PsmAdManager.getInstance();
	}

	private ShadowWebView.LoadDataWithBaseURL refresh(boolean now) {
		if (now) {
			manager.refreshAdNow(view);
		} else {
			view.refreshAd();
		}
		// Idling runs what the refresh posted to the main looper, such as the callbacks and
		// setAdContent.
		shadowOf(Looper.getMainLooper()).idle();
		// null when nothing has ever been loaded into the view.
		return shadowOf(view).getLastLoadDataWithBaseURL();
	}

	@Test
	public void refreshAdLoadsTheServersAd() {
		int before = AdServer.cookies("/ad").size();
		String ad = refresh(false).data;
		assertEquals("[onRequest]", calls.toString());
		assertTrue(ad, ad.contains("Ad space 10831: caf\u00e9"));
		List<String> cookies = AdServer.cookies("/ad");
		assertEquals(before + 1, cookies.size());
		// The ad request carries the install's ID for the "com.galvilor" namespace as a cookie.
		assertTrue(cookies.get(before).contains("PinsightID=" + PinsightID.getPinsightID(context, "com.galvilor")));

		// The second refreshAd comes right after the first ad, well within the refresh interval,
		// so no new request reaches the server.
		refresh(false);
		assertEquals(before + 1, AdServer.cookies("/ad").size());
	}

	@Test
	public void nothingRefreshesWhileExpanded() {
		int before = AdServer.cookies("/ad").size();
		// While the manager is expanded, refreshAd does nothing at all: no load, no callback and
		// no request.
		manager.setIsExpanded(true);
		assertNull(refresh(false));
		assertEquals(before, AdServer.cookies("/ad").size());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void anUnreachableServerEndsInOnError() {
		// Nothing listens on port 1, so the connection fails; the view still gets "", meaning no
		// ad, and onError follows onRequest.
		manager.setServerURL("http://ag.carrier.example:1/ad");
		assertEquals("", refresh(false).data);
		assertEquals("[onRequest, onError]", calls.toString());
	}

	@Test
	public void aNonSprintDeviceSendsNoRequest() {
		// With operator 310260 and a fresh start, the view gets "" and no ad request reaches the
		// server.
		setOperator("310260");
		manager = start();
		int before = AdServer.cookies("/ad").size();
		assertEquals("", refresh(false).data);
		assertEquals(before, AdServer.cookies("/ad").size());
	}

	@Test
	public void loadResourceServesTheAdsResources() throws Exception {
		ShadowWebView.LoadDataWithBaseURL ad = refresh(false);
		Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(ad.data);
		assertTrue(src.find());
		URL script = new URL(new URL(ad.baseUrl), src.group(1));
		URL html = new URL(script, "ad.html");
		for (URL url : new URL[] {script, html}) {
			// This goes through the WebViewClient installed in PsmAdView's constructor, so it is
			// the loadResource path that answers.
			WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url.toString());
			// AdServer serves files by their last path segment from stubs/adserver, so the
			// expected bytes are read the same way.
			File file = new File("stubs/adserver", new File(url.getPath()).getName());
			assertArrayEquals(Files.readAllBytes(file.toPath()), read(response.getData()));
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until read returns -1 at the end of the stream.
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void keepAlivePingsUntilKilled() throws Exception {
		int before = AdServer.cookies("/keepalive").size();
		manager.setKeepAliveInterval(1);
		manager.resetKeepAlivePing();
		// With a 1-second interval, 2.5 s gives time for at least one ping.
		Thread.sleep(2500);
		manager.killKeepAlivePing();
		// The half second after the kill lets a ping already under way arrive before the count is
		// taken.
		Thread.sleep(500);
		int pings = AdServer.cookies("/keepalive").size();
		assertTrue(pings > before);
		Thread.sleep(1500);
		// A further 1.5 s, longer than one interval, with no new entry shows the ping stopped.
		assertEquals(pings, AdServer.cookies("/keepalive").size());
	}

	@Test
	public void loadConfigTakesTheServersValues() {
		manager.loadConfig("unknown");
		// The idle applies anything loadConfig posted to the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// For "unknown" the refresh interval stays at 45; for "test" the server's config replaces
		// four settings.
		assertEquals(45, manager.getDefaultRefreshInterval());

		manager.loadConfig("test");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(90, manager.getDefaultRefreshInterval());
		assertEquals(7000, manager.getConnectionTimeout());
		assertEquals(8000, manager.getRequestTimeout());
		assertEquals(40, manager.getKeepAliveInterval());
	}

	@Test
	public void theSagCookieOutlivesARestart() {
		// refreshAdNow ignores the refresh interval, so each call sends a request. The first gets
		// a new sag-cido cookie from the server and the second sends it back; after the restart,
		// the third must send the same value, so the cookie outlives the manager instance.
		refresh(true);
		refresh(true);
		manager = start();
		refresh(true);
		List<String> cookies = AdServer.cookies("/ad");
		// Compares the last request before the restart with the first one after it.
		String sent = sag(cookies.get(cookies.size() - 2));
		assertTrue(sent.length() > 0);
		assertEquals(sent, sag(cookies.get(cookies.size() - 1)));
	}

	/** The sag-cido value; a version 1 cookie sends it quoted, the restored one plain. */
	private static String sag(String cookie) {
		// The optional quote, and a value that ends at a quote, comma or semicolon, accept both
		// forms; a cookie without sag-cido gives "".
		Matcher m = Pattern.compile("sag-cido=\"?([^\",;]*)").matcher(cookie);
		return m.find() ? m.group(1) : "";
	}
}
