/*
 * Runs MainActivity through its full startup against AdServer with operator 310120. It then checks
 * that the PsmAdView received the server's ad and that a Flurry session opened on start and closed
 * on stop.
 */
package com.obletix.unitconvertersource2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.galvilor.advertising.PsmAdManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void theAppStartsShowsTheAdAndTracksTheSession() throws Exception {
		AdServer.start();
		// AsyncTask work runs inline, so a single idle of the main looper is enough for the ad to
		// arrive.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310120");
		// Drops any manager left by an earlier test, so MainActivity's initialize runs on a new
		// one that reads the operator set above.
		PsmAdManager.destroyInstance();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The content frame's first child is the LinearLayout from setContentView, and that
		// layout's first child is the PsmAdView.
		ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		String ad = shadowOf((android.webkit.WebView) layout.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(ad, ad.contains("Ad space 10831"));

		// Pausing and stopping drives onStop, which ends the Flurry session. The keep-alive ping
		// is then killed so that none keeps running after the test.
		controller.pause().stop();
		PsmAdManager.getInstance().killKeepAlivePing();
		List<ShadowLog.LogItem> flurry = ShadowLog.getLogsForTag("FlurryAgent");
		assertTrue(flurry.get(0).msg.contains("started"));
		assertTrue(flurry.get(flurry.size() - 1).msg.contains("ended"));
	}
}
