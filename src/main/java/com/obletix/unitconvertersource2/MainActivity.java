/*
 * The app's only screen. It initializes the ad manager, stacks a PsmAdView that takes all spare
 * height above a onelouder AdView, and starts a request on each. onStart and onStop bracket a
 * Flurry session through FlurryHelper.
 */
package com.obletix.unitconvertersource2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.galvilor.advertising.PsmAdManager;
import com.galvilor.advertising.PsmAdView;
import com.obletix.help.FlurryHelper;
import com.obletix.help.PinsightAdListener;
import com.onelouder.adlib.AdView;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialized before either view is made, so the manager already has its settings when
		// refreshAd runs at the end of onCreate.
		PsmAdManager.getInstance().initialize(this);

		PsmAdView psmAdView = new PsmAdView(this);
		AdView adView = new AdView(this);
		adView.setListener(new PinsightAdListener());

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 gives the ad web view all the height that the AdView leaves.
		layout.addView(psmAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(adView);
		setContentView(layout);

		psmAdView.refreshAd();
		adView.requestAd();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.onStartSession(this);
	}

	@Override
	protected void onStop() {
		// The session ends before super.onStop, mirroring onStart, which opens it after
		// super.onStart.
		FlurryHelper.onEndSession(this);
		super.onStop();
	}
}
