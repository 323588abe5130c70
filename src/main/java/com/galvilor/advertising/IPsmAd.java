/*
 * The contract between an ad view and PsmAdManager: the view supplies a request's targeting fields
 * and its callbacks, reports whether it is due for a new ad, takes the loaded HTML and starts its
 * own refresh.
 */
package com.galvilor.advertising;

import java.util.Hashtable;

/**
 * An ad view, as PsmAdManager sees it.
 */
public interface IPsmAd {

	Hashtable<String,String> getCustomParameters();

	String getAdSpaceId();

	void setAdSpaceId(String adSpaceId);

	String getAdSpaceFormat();

	String getAdUnitSize();

	String[] getKeywords();

	String[] getNegativeKeywords();

	String getAdName();

	/**
	 * @return true when the ad view's refresh interval has passed since its last ad
	 */
	boolean shouldRefresh();

	IPsmAdNotification getNotification();

	/**
	 * Shows the ad's HTML; "" shows no ad.
	 */
	void setAdContent(String html);

	/**
	 * Refreshes the ad through PsmAdManager.refreshAd(this).
	 */
	void refreshAd();
}
