/*
 * Ad listener whose callbacks each only write one info line to logcat under the
 * "PinsightAdListener" tag.
 */
package com.obletix.help;

import android.util.Log;

import com.onelouder.adlib.AdView;

import java.util.HashMap;

public class PinsightAdListener implements AdView.AdViewListener {
	
	@Override
	public void onSetTargetParams(HashMap<String, String> targetParams) {
		Log.i("PinsightAdListener", "onSetTargetParams");		
	}
	@Override
	public void onAdReceived(AdView adView) {
		Log.i("PinsightAdListener", "onAdReceived");		
	}

	@Override
	public void onAdRequested(AdView adView) {
		Log.i("PinsightAdListener", "onAdRequested");		
	}
	
	/**
	 * reasonId and reason are left out of the log line, so only the fact of a failure is recorded.
	 */
	@Override
	public void onAdRequestFailed(AdView adView, int reasonId, String reason) {
		Log.i("PinsightAdListener", "onAdRequestFailed");		
	}

	/**
	 * Returns false for every click; the url argument is not examined.
	 */
	@Override
	public boolean onAdClicked(AdView adView, String url) {
		Log.i("PinsightAdListener", "onAdClicked");
		return false;
	}

}
