/*
 * Process-wide settings kept in one static Properties object, with every access synchronized on
 * the class. loadSdkProps rebuilds the whole table from built-in defaults plus an optional
 * class-path file. get reads a value, and set changes one only until the next load.
 */
package com.galvilor.advertising;

import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings for this process: its defaults, overlaid by the app's override file.
 */
public class PsmProperties {

	private static Properties _props = new Properties();

	/**
	 * Resets every setting to the SDK's default, then lays over them each key that the named
	 * properties file on the class path holds. Without that file the defaults stay.
	 *
	 * @param file the properties file, e.g. psm_override.properties
	 */
	public static synchronized void loadSdkProps(String file) {
		// A new table, not a clear(), so keys added through set or by an earlier file are dropped
		// by a reload.
		_props = new Properties();
		_props.setProperty("SERVER_URL", "http://ag.carrier.example/ad");
		_props.setProperty("KEEP_ALIVE_URL", "http://ag.carrier.example/keepalive");
		_props.setProperty("DEFAULT_AD_REFRESH_INTERVAL", "60");
		_props.setProperty("CONNECTION_TIMEOUT", "5000");
		_props.setProperty("REQUEST_TIMEOUT", "5000");
		_props.setProperty("KEEP_ALIVE_INTERVAL", "33");
		_props.setProperty("PROXY_URL", "");

		InputStream in = PsmProperties.class.getClassLoader().getResourceAsStream(file);
		if (in != null) {
			try {
				// Keys in the file replace the defaults of the same name. Any failure while
				// reading is printed and not rethrown.
				_props.load(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return the setting's value, or null for a key never set
	 */
	public static synchronized String get(String key) {
		return _props.getProperty(key);
	}

	public static synchronized void set(String key, String value) {
		_props.setProperty(key, value);
	}
}
