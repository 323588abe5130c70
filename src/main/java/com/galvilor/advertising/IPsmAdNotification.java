/*
 * Callbacks that an ad view's owner receives when a request for that view starts and when it
 * fails.
 */
package com.galvilor.advertising;

/**
 * The app's callbacks for an ad view's requests, delivered on the main thread.
 */
public interface IPsmAdNotification {

	void onRequest(IPsmAd adView);

	void onError(IPsmAd adView, String error);
}
