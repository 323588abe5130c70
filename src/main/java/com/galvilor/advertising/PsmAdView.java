/*
 * A WebView that holds an ad request's targeting fields and shows the HTML that PsmAdManager
 * fetches for it. refreshAd hands the view to the manager, which reads the fields through IPsmAd.
 * setAdContent records when the last ad arrived, and shouldRefresh compares that time against the
 * view's own interval or, if that is 0, the manager's default. Fields start empty rather than
 * null, so an unconfigured view still yields a request.
 */
package com.galvilor.advertising;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Hashtable;

/**
 * The SDK's ad view: it holds what an ad request is built from, and shows the ad that
 * PsmAdManager loads. Its resource requests are served through PsmAdManager.loadResource.
 */
public class PsmAdView extends WebView implements IPsmAd {

	private Hashtable<String,String> _customParameters = new Hashtable<String,String>();
	private String _adSpaceId = "";
	private String _adSpaceFormat = "";
	private String _adUnitSize = "";
	private String[] _keywords = new String[0];
	private String[] _negativeKeywords = new String[0];
	private IPsmAdNotification _notification = null;
	/**
	 * Seconds between ads; 0 takes the ad manager's default refresh interval.
	 */
	private int _refreshInterval = 0;
	/**
	 * -1 means no ad has been shown yet, so shouldRefresh answers true until the first
	 * setAdContent; after that it holds SystemClock.elapsedRealtime() milliseconds at the last ad.
	 */
	private long _lastAdTime = -1;

	public PsmAdView(Context context) {
		super(context);
		// Every resource the page asks for, such as a script its ad HTML references, is offered to
		// the manager first; a null return from shouldInterceptRequest lets the WebView load the
		// URL itself.
		setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return PsmAdManager.getInstance().loadResource(PsmAdView.this, url);
			}
		});
	}

	public Hashtable<String,String> getCustomParameters() {
		return _customParameters;
	}

	public String getAdSpaceId() {
		return _adSpaceId;
	}

	public void setAdSpaceId(String adSpaceId) {
		_adSpaceId = adSpaceId;
	}

	public String getAdSpaceFormat() {
		return _adSpaceFormat;
	}

	public void setAdSpaceFormat(String adSpaceFormat) {
		_adSpaceFormat = adSpaceFormat;
	}

	public String getAdUnitSize() {
		return _adUnitSize;
	}

	public void setAdUnitSize(String adUnitSize) {
		_adUnitSize = adUnitSize;
	}

	public String[] getKeywords() {
		return _keywords;
	}

	public void setKeywords(String[] keywords) {
		_keywords = keywords;
	}

	public String[] getNegativeKeywords() {
		return _negativeKeywords;
	}

	public void setNegativeKeywords(String[] negativeKeywords) {
		_negativeKeywords = negativeKeywords;
	}

	/**
	 * The same fixed name for every instance, whatever its ad space.
	 */
	public String getAdName() {
		return "PsmAdView";
	}

	public IPsmAdNotification getNotification() {
		return _notification;
	}

	public void setNotification(IPsmAdNotification notification) {
		_notification = notification;
	}

	public void setRefreshInterval(int seconds) {
		_refreshInterval = seconds;
	}

	public boolean shouldRefresh() {
		int interval = _refreshInterval;
		if (interval == 0) {
			interval = PsmAdManager.getInstance().getDefaultRefreshInterval();
		}
		// Example: with an interval of 60 and the last ad at 10,000 ms, this is false until 70,000
		// ms and true from then on; the 1000L keeps the product a long.
		return _lastAdTime < 0 || SystemClock.elapsedRealtime() - _lastAdTime >= interval * 1000L;
	}

	public void setAdContent(String html) {
		// The time is stamped before loading and also for empty "" content, so a request that
		// ended without an ad still restarts the refresh interval.
		_lastAdTime = SystemClock.elapsedRealtime();
		// The base URL is the SERVER_URL setting read at this moment, so relative references in
		// the ad, such as res/ad.js, resolve against the ad server's host.
		loadDataWithBaseURL(PsmProperties.get("SERVER_URL"), html, "text/html", "UTF-8", null);
	}

	public void refreshAd() {
		PsmAdManager.getInstance().refreshAd(this);
	}
}
