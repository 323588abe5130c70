/*
 * Robolectric tests of PsmAdManager that need no network: its built-in defaults, the rules its
 * setters keep, the operator check in initialize, and how buildURL merges view and manager
 * parameters. Each test starts from a new singleton and kills its keep-alive ping afterwards, so
 * no settings or running ping carry over into the next test.
 */
package com.galvilor.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PsmAdManagerTest {

	private Context context = RuntimeEnvironment.getApplication();
	private PsmAdManager manager;

	@Before
	public void setUp() {
		// Dropping the old instance means settings changed by an earlier test do not leak in.
		PsmAdManager.destroyInstance();
		manager = PsmAdManager.getInstance();
	}

	@After
	public void tearDown() {
		manager.killKeepAlivePing();
	}

	@Test
	public void settingsAreTheDefaultsUnderTheOverrideFile() {
		// A new manager first reports 45; after the defaults are reloaded without any override
		// file, it reports the built-in 60.
		assertEquals(45, manager.getDefaultRefreshInterval());
		PsmProperties.loadSdkProps("no_such_file.properties");
		assertEquals(60, manager.getDefaultRefreshInterval());
		assertEquals(5000, manager.getConnectionTimeout());
		assertEquals(5000, manager.getRequestTimeout());
		assertEquals(33, manager.getKeepAliveInterval());
		assertEquals("http://ag.carrier.example/keepalive", manager.getKeepAliveURL());
		// A key that neither the defaults nor a file define reads back as null.
		assertNull(PsmProperties.get("NEVER_SET"));
	}

	@Test
	public void settersKeepTheirRules() {
		manager.setDefaultRefreshInterval(10);
		// A refresh interval of 10 reads back as 30.
		assertEquals(30, manager.getDefaultRefreshInterval());
		manager.setRequestTimeout(999);
		manager.setConnectionTimeout(500);
		assertEquals(5000, manager.getRequestTimeout());
		// Timeouts of 999 and 500 are both refused, leaving 5000, while 2000 is accepted for the
		// request timeout.
		assertEquals(5000, manager.getConnectionTimeout());
		manager.setRequestTimeout(2000);
		assertEquals(2000, manager.getRequestTimeout());
		try {
			manager.setKeepAliveInterval(-1);
			fail();
		} catch (UnsupportedOperationException e) {
		}
		manager.putCustomParameter("k", "first");
		manager.putCustomParameter("k", "second");
		// A second put for the same key leaves the first value in place, and a null value throws.
		assertEquals("first", manager.getCustomParameters().get("k"));
		try {
			manager.putCustomParameter("k", null);
			fail();
		} catch (UnsupportedOperationException e) {
		}
		manager.setLogLevel("VERBOSE");
		// An unknown level such as VERBOSE reads back as NONE; DEBUG is kept.
		assertEquals("NONE", manager.getLogLevel());
		manager.setLogLevel("DEBUG");
		assertEquals("DEBUG", manager.getLogLevel());
	}

	@Test
	public void initializeKeepsKeepAliveOnlyForSprint() {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// With operator 310120, initialize keeps the keep-alive interval of 33; with 310260, it
		// sets the interval to 0.
		shadowOf(tel).setNetworkOperator("310120");
		manager.initialize(context);
		assertEquals(33, manager.getKeepAliveInterval());

		PsmAdManager.destroyInstance();
		manager = PsmAdManager.getInstance();
		shadowOf(tel).setNetworkOperator("310260");
		manager.initialize(context);
		assertEquals(0, manager.getKeepAliveInterval());
	}

	@Test
	public void buildURLMergesParametersAndEncodes() {
		PsmAdView view = new PsmAdView(context);
		view.getCustomParameters().put("color", "red");
		manager.putCustomParameter("color", "blue");
		manager.putCustomParameter("lang", "en");
		view.setKeywords(new String[] {"a b", "c*d+"});

		String url = manager.buildURL(view);
		// buildURL fills in the view's empty ad space id with 10831, which is then sent as n.
		assertEquals("10831", view.getAdSpaceId());
		assertTrue(url, url.startsWith("http://ag.carrier.example/ad?n=10831&"));
		// The view's own color=red wins over the manager's color=blue, while the manager's lang=en
		// is still added.
		assertTrue(url, url.contains("&color=red") && url.contains("&lang=en") && !url.contains("blue"));
		// The keywords are joined with | and percent-encoded: {"a b", "c*d+"} becomes "a b|c*d+",
		// then "a%20b%7Cc%2Ad%2B".
		assertTrue(url, url.contains("&keywords=a%20b%7Cc%2Ad%2B"));
		assertFalse(url, url.contains("lat="));

		Location location = new Location("gps");
		location.setLatitude(1.5);
		location.setLongitude(-2.25);
		manager.setLocation(location);
		// The lat and long parameters appear only once a location has been set.
		assertTrue(manager.buildURL(view).contains("&lat=1.5&long=-2.25"));
	}
}
