/*
 * Launches MainActivity once against AdServer and prints what happened instead of asserting. It
 * prints the HTML shown in the PsmAdView and the log lines of the ad manager, Flurry and the
 * onelouder listener. Unlike the tests, it keeps AsyncTask's real executor, so it polls for the ad
 * rather than expecting it at once.
 */
package com.obletix.unitconvertersource2;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvilor.advertising.PsmAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start (the README's start command, not a test of the default run): the host's part
 * for MainActivity on a phone with a Sprint SIM, with the stand-in ad server behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		AdServer.start();
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310120");
		// DEBUG logging makes the manager's log lines available for the loop at the end to print.
		PsmAdManager.getInstance().setLogLevel("DEBUG");

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView adView = shadowOf((WebView) layout.getChildAt(0));
		// Polls up to 100 times at 100 ms each, about 10 s, idling the main looper every time so
		// posted results are applied. It stops as soon as the view has had any load.
		for (int i = 0; i < 100 && adView.getLastLoadDataWithBaseURL() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.pause().stop();
		PsmAdManager.getInstance().killKeepAlivePing();

		// If no load arrived within the wait, getLastLoadDataWithBaseURL is null and this line
		// throws, which fails the run.
		System.out.println("Ad view HTML: " + adView.getLastLoadDataWithBaseURL().data);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Lines under any other tag are skipped.
			if (item.tag.equals("PSM AdManager") || item.tag.equals("FlurryAgent") || item.tag.equals("PinsightAdListener")) {
				System.out.println(item.tag + ": " + item.msg);
			}
		}
	}
}
