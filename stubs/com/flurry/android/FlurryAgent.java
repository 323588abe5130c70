/*
 * Stand-in for the Flurry analytics SDK (not the project's code): the served artifact has no
 * onStartSession(Context, String). With no analytics server here, it keeps the open session
 * and writes its start, each event and its end to the Android log under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static String sApiKey = null;
	private static final List<String> sEvents = new ArrayList<String>();

	public static synchronized void onStartSession(Context context, String apiKey) {
		sApiKey = apiKey;
		sEvents.clear();
		Log.i(TAG, "session started, API key " + apiKey);
	}

	public static synchronized void onEndSession(Context context) {
		Log.i(TAG, "session ended, API key " + sApiKey + ", " + sEvents.size() + " events");
		sApiKey = null;
		sEvents.clear();
	}

	public static synchronized void logEvent(String event) {
		sEvents.add(event);
		Log.i(TAG, "event: " + event);
	}
}
