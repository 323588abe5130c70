/*
 * Robolectric tests of the app-side helpers: FlurryHelper, PinsightAdListener and AdData.
 * FlurryHelper and the listener are checked through the lines they cause in Robolectric's captured
 * Android log, in order. AdData is checked by changing what the context reports about the package.
 */
package com.obletix.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.obletix.unitconvertersource2.AdData;
import com.onelouder.adlib.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private Context context = RuntimeEnvironment.getApplication();

	/**
	 * Messages logged under one tag, oldest first, from ShadowLog's capture of android.util.Log.
	 */
	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void flurrySessionOpensWithItsApiKeyAndEnds() {
		FlurryHelper.onStartSession(context);
		FlurryHelper.logEvent("convert");
		FlurryHelper.onEndSession(context);
		List<String> logs = logs("FlurryAgent");
		assertEquals(3, logs.size());
		// The first line carries the API key that FlurryHelper passes to onStartSession, the
		// second the event, and the third the end of the session.
		assertTrue(logs.get(0).contains("YOUR_FLURRY_API_KEY"));
		assertTrue(logs.get(1).contains("convert"));
		assertTrue(logs.get(2).contains("ended"));
	}

	@Test
	public void pinsightAdListenerLogsEachCallback() {
		AdView adView = new AdView(context);
		PinsightAdListener listener = new PinsightAdListener();
		adView.setListener(listener);
		// requestAd calls three listener methods (target params, requested, failed) and the test
		// then calls received and clicked directly, giving five lines in this order.
		adView.requestAd();
		listener.onAdReceived(adView);
		// The listener answers false for a click.
		assertFalse(listener.onAdClicked(adView, "http://ag.carrier.example/click"));
		assertEquals("[onSetTargetParams, onAdRequested, onAdRequestFailed, onAdReceived, onAdClicked]",
				logs("PinsightAdListener").toString());
	}

	@Test
	public void adDataTellsTheBuild() {
		// The test package does not end in ".paid" and has no recorded installer, so the build
		// counts as free and not Amazon.
		assertTrue(AdData.isFreeVersion(context));
		assertFalse(AdData.isAmazonversion(context));
		// Recording the Amazon installer package flips the second check.
		context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.amazon.venezia");
		assertTrue(AdData.isAmazonversion(context));
		// A wrapper that only renames the package flips the first check.
		Context paid = new ContextWrapper(context) {
			@Override
			public String getPackageName() {
				return "com.obletix.unitconvertersource2.paid";
			}
		};
		assertFalse(AdData.isFreeVersion(paid));
	}
}
