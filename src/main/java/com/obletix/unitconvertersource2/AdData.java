/*
 * Two checks on the running package: free or paid build by its package-name suffix, and whether
 * the installer the PackageManager recorded is the Amazon Appstore.
 */
package com.obletix.unitconvertersource2;

import android.content.Context;

/**
 * Which build of the app is running, as the device tells it.
 */
public class AdData {

	/**
	 * @return true unless this is the paid build, whose package name ends in ".paid"
	 */
	public static boolean isFreeVersion(Context c) {
		return !c.getPackageName().endsWith(".paid");
	}

	/**
	 * @return true when the Amazon Appstore installed this package
	 */
	public static boolean isAmazonversion(Context c) {
		// Calling equals on the literal also covers a null installer name, which
		// getInstallerPackageName gives when no installer was recorded.
		return "com.amazon.venezia".equals(c.getPackageManager().getInstallerPackageName(c.getPackageName()));
	}
}
