/*
 * Static wrappers that forward session start, session end and event logging to FlurryAgent,
 * discarding any exception so analytics errors never reach callers.
 */
package com.obletix.help;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.obletix.unitconvertersource2.AdData;

public class FlurryHelper {
	private static String idSimpleUnitConverter = "YOUR_FLURRY_API_KEY";

	public static String string_gPlayPaid = "aaa_gPlay";
	private static boolean isFreeVersion = true;
	private static boolean isAmazonVersion = false;
	
	public static void onStartSession(Context c) {
		try {
			// Flags are reloaded from AdData on each session start; if either lookup throws, the
			// catch skips the remaining lines and no Flurry session starts.
			isAmazonVersion   = AdData.isAmazonversion(c);
			isFreeVersion = AdData.isFreeVersion(c);
			FlurryAgent.onStartSession(c, idSimpleUnitConverter);
		} catch (Exception e) {
		}
	}

	public static void onEndSession(Context c) {
		try {
			FlurryAgent.onEndSession(c);
		} catch (Exception e) {
		}				
	}

	public static void logEvent(String event) {
		try {
			FlurryAgent.logEvent(event);
		} catch (Exception e) {
		}
	}



}
