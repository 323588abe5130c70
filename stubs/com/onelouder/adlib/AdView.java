/*
 * Stand-in for the onelouder ad library's ad view (not the project's code; that library is not
 * served). With no ad network behind it, requestAd() calls its listener and fails.
 */
package com.onelouder.adlib;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

public class AdView extends View {

	public interface AdViewListener {

		void onSetTargetParams(HashMap<String, String> targetParams);

		void onAdReceived(AdView adView);

		void onAdRequested(AdView adView);

		void onAdRequestFailed(AdView adView, int reasonId, String reason);

		boolean onAdClicked(AdView adView, String url);
	}

	private AdViewListener mListener = null;

	public AdView(Context context) {
		super(context);
	}

	public void setListener(AdViewListener listener) {
		mListener = listener;
	}

	public void requestAd() {
		if (mListener != null) {
			mListener.onSetTargetParams(new HashMap<String, String>());
			mListener.onAdRequested(this);
			mListener.onAdRequestFailed(this, 0, "no ad network behind this stand-in");
		}
	}
}
