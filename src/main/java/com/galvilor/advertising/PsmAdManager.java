package com.galvilor.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galvilor.id.PinsightID;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 *
 *	This is the ad manager class for Pinsight Media+ ad network.
 *
 *	It is a singleton class. To get a reference to it use PsmAdManager.getInstance() method.
 *
 *	Usually a developer would not need to call any of the methods in this class, since these calls
 *	are wrapped by appropriate convenience methods in the ad view (e.g. refreshAd())
 *
 */

public class PsmAdManager {
	
	private final static String TAG = "PSM AdManager";
	private static final String SDK_VERSION = "2.0.0009";
	private static final String SDK_PLATFORM = "android";
	private static PsmAdManager _instance = null;
	
	private boolean isFullScreen = false;
	private Hashtable<String,String> _customParameters = new Hashtable<String,String>();
	
	private CookieManager _CookieManager;
	private boolean _isSprint;
	/**
	 * Ad views with a load in flight, guarded by synchronizing on the table itself. Created in
	 * initialize; loadAd touches it only when _isSprint is true, which only initialize sets.
	 */
	private Hashtable<Integer, IPsmAd> _loadingMap;
	private String _pinsightID;
	private SharedPreferences _sharedPref;
	
	private String DEFAULT_AD_SPACE_ID = "10831";
	private int DEFAULT_KEEP_ALIVE_INTERVAL = 33;
	private int DEFAULT_CONNECTION_TIMEOUT = 5000;
	private int DEFAULT_REQUEST_TIMEOUT = 5000;
	
	private String _latitude = "";
	private String _longitude = "";	
	private String _logLevel = "NONE";
	private String _userAgent = "";
	/**
	 * A single Timer thread serves all keep-alive tasks; the task is replaced, never the timer.
	 */
	private Timer _keepAliveTimer = new Timer();
	private TimerTask _keepAliveTask = null;

	
	private PsmAdManager()
	{
		super();
	}

	
    /**
     * @return the singleton instance of this class
     */
    public static PsmAdManager getInstance() {
    	// Properties from psm_override.properties are loaded once per instance; after
    	// destroyInstance the next call creates a new instance and loads them again.
    	if (_instance==null) {
    		_instance = new PsmAdManager();
			_instance.initProperties("psm_override.properties");
    	}
          return _instance;
    }
    
    /**
     * Destroy the singleton instance of this class
     */
    public static void destroyInstance() {
          if (_instance!=null) _instance.killKeepAlivePing();
          _instance = null;
    }

    /**
     * @return the SDK Version Number String
     */
    public static String getSDKVersionNumber() {
    	return SDK_VERSION;
    }
    
    
	private void initProperties(String assetFile) {
		PsmProperties.loadSdkProps(assetFile);
	}
    
	
	
	/**
	 * One-Time init logic for this class. (Logging, setting up user-agent)<br>
	 * <i>This function shouldn't be called unless really needed</i>
	 * 
	 * @param context Context instance to use for init
	 */
	public void initialize(Context context) {
		
		// An empty user agent marks the manager as uninitialized, so repeat calls do nothing.
		// Constructing a WebView here means this must run on the main thread.
		if (_userAgent.length()==0) {
			
			Log.d(TAG,"PinsightMedia+ ad SDK intitializing. Version:" + SDK_VERSION);
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = tel.getNetworkOperator();
		
			_isSprint = false;
			if (networkOperator!=null
					&& (networkOperator.equals("310120")||networkOperator.equals("311490")||networkOperator.equals("311870"))) {
				_isSprint = true;
				sendLogMessage("DEBUG","Sprint subscriber detected.");			
			}
			
			if (android.os.Build.MODEL.toLowerCase().contains("sdk")) { _isSprint = true;} // emulator builds are treated as Sprint devices
			// Must come before resetKeepAlivePing below, so that with a zero interval no ping task
			// is ever scheduled.
			if (!_isSprint)	setKeepAliveInterval(0);	// only do keep-alive if we have a sprint sim card.
			
			_loadingMap = new Hashtable<Integer, IPsmAd>();
			_userAgent = new WebView(context).getSettings().getUserAgentString();
			_pinsightID = PinsightID.getPinsightID(context.getApplicationContext(), "com.galvilor");

			// Persistant store for cookie
			_sharedPref = context.getSharedPreferences("com.galvilor.advertising.PsmAdManager",Context.MODE_PRIVATE);	

			// java.net.CookieManager and HttpCookie exist from API 9. Below that _CookieManager
			// stays null, every use of it sits behind the same check, and only the PinsightID
			// cookie is sent by hand.
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.GINGERBREAD)	{

				_CookieManager = new CookieManager();
				// Put PinsightID in a cookie too.
				try {		
					// Seeded as a version 0 cookie for the whole .carrier.example domain, so every
					// host under it receives the PinsightID.
					URI u = new URI("http://ag.carrier.example/");
					HttpCookie cookie = new HttpCookie("PinsightID",_pinsightID);
					cookie.setDomain(".carrier.example");
					cookie.setPath("/");
					cookie.setVersion(0);
					_CookieManager.getCookieStore().add(u, cookie);
				} catch (URISyntaxException e) {
					// shouldn't ever get this exception. The URI is hardcoded above				
				}


				// Restores only when all five keys written by storeCookie exist; a partial set is
				// ignored.
				if (_sharedPref.contains("Name") && _sharedPref.contains("Value") && _sharedPref.contains("Domain")
						&& _sharedPref.contains("Path") && _sharedPref.contains("Expires")) {	// restoring cookie saved in Persistant store
					try {		
						URI u = new URI("http://ag.carrier.example/");
						HttpCookie cookie = new HttpCookie(_sharedPref.getString("Name",""),_sharedPref.getString("Value",""));
						cookie.setDomain(_sharedPref.getString("Domain",""));
						cookie.setPath(_sharedPref.getString("Path",""));
						// The saved value is the max age at save time, so the restored cookie
						// lives that many seconds again from now: 3600 saved gives 3600 seconds
						// after this start.
						cookie.setMaxAge(_sharedPref.getLong("Expires", 0));
						cookie.setVersion(0);
						_CookieManager.getCookieStore().add(u, cookie);
						sendLogMessage("DEBUG","reading cookie from persistant store: " + _sharedPref.getString("Name",""));					
					} catch (URISyntaxException e) {
						// shouldn't ever get this exception. The URI is hardcoded above				
					}

				}



			}

			resetKeepAlivePing();
			
		}
	}	
	
	


	/**
	 * Get's the current Log Level for this Ad Manager<br>
	 * Defaults to NONE, and is set per instance
	 * 
	 * @return the log level
	 */
    public String getLogLevel() {
        return _logLevel;
    }

    
    /**
     * Sets the Log Level for this Ad Manager<br>
     * Defaults to NONE, and is set per instance
     * 
     * @param value the log level
     */
    public void setLogLevel(String value) {
    	if	(value.equals("NONE") || value.equals("DEBUG"))	{
            _logLevel = value;   		
    	} 
    }
    
    
    /**
     * Sends a message to ADB logcat<br>
     * Used for import debugging information
     * 
     * @param value the log level
     * @param msg the message to send
     */
    public void sendLogMessage(String value, String msg) {
		if	(_logLevel.equals("DEBUG") && value.equals("DEBUG")) {
        	Log.d(TAG,msg); 
        }
    }    

    
    /**
     * Sends a message to ADB logcat for MRAID<br>
     * Used for import debugging information
     * 
     * @param value the log level
     * @param msg the message to send
     */
    public void sendMRAIDLogMessage(String value, String msg) {
		if	(_logLevel.equals("DEBUG") && value.equals("DEBUG")) {
			Log.d("PSM MRAID",msg);
		}
    }  
    

	/**
	 * Build Ad Request URL string.<br>
	 * This function grabs in custom parameters set at the AdManager level, and merges them together with custom parameters set at the AdView level,<br>
	 * giving precedence to custom parameters set at the AdView level.
	 * 
	 * @param adView the ad view requesting the url
	 * @return String url
	 */
	public String buildURL(IPsmAd adView)	{
		
		// Ad view parameters are appended first, then manager parameters only for keys the ad view
		// lacks. Order within each group follows Hashtable enumeration and is not fixed.
		Hashtable<String,String> adManagerCustomParameters = PsmAdManager.getInstance().getCustomParameters();
		Hashtable<String,String> adViewCustomParameters = adView.getCustomParameters();
			
		String gatewayUrl = PsmProperties.get("SERVER_URL");
		// An empty ad space ID is written back into the ad view, so later calls for that view see
		// the default too.
		if (adView.getAdSpaceId().equals(""))	{
			adView.setAdSpaceId(DEFAULT_AD_SPACE_ID);
		}
		String query = "?n=" + fixedURLencode(adView.getAdSpaceId());
		
		if (adView.getAdSpaceFormat().length()!=0) {
			query += addParam("format",adView.getAdSpaceFormat());
		}		
		
		if (adView.getAdUnitSize().length()!=0) {	// Interstitial
			query += addParam("f", "MobileBanner");
			query += addParam("rt",adView.getAdUnitSize());
			
		}

		
		
		//================================================================================
		// CUSTOM PARAMETERS - Parameters will be in this order:
		//		1. Parameters set at the adView Level
		//		2. Parameters set at the adManager Level
		//================================================================================			
		
		Enumeration<String> e;
		if (adViewCustomParameters.size()>0) {
			e = adViewCustomParameters.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				String value = adViewCustomParameters.get(key);
				query +=  addParam(key, value);
			}		
		}
		
		if (adManagerCustomParameters.size()>0) {
			e = adManagerCustomParameters.keys();
			while (e.hasMoreElements()) {
				String name = e.nextElement();
				if (adManagerCustomParameters.get(name)!=null && adViewCustomParameters.get(name)==null) {
					query +=  addParam(name, adManagerCustomParameters.get(name));
				}
			}
		}

		int cnt;
		// Keywords are joined with '|' and then encoded: {"cars","vans"} becomes
		// keywords=cars%7Cvans.
		if (adView.getKeywords().length>0) {
			String keywords = "";
			for (cnt = 0; cnt<adView.getKeywords().length; cnt++) {
				keywords += adView.getKeywords()[cnt];
				if(cnt<adView.getKeywords().length-1)	{
					keywords += "|";
				}
			}
			query +=  addParam("keywords",keywords); 
		}
		
		if (adView.getNegativeKeywords().length>0) {
			String nKeywords = "";
			for (cnt = 0; cnt<adView.getNegativeKeywords().length; cnt++) {
				nKeywords += adView.getNegativeKeywords()[cnt];
				if(cnt<adView.getNegativeKeywords().length-1)	{
					nKeywords += "|";
				}
			}
			query +=  addParam("nkeywords",nKeywords); 
		}
		
		// Grab Lat/Long info
		if (getLatitude().length()!=0 && getLongitude().length()!=0) {
			query +=  addParam("lat",getLatitude());
			query +=  addParam("long",getLongitude());
		}
	
		// Append SDK Version & Platform
		query +=  addParam("sdk_version",SDK_VERSION); 
		query +=  addParam("sdk_platform",SDK_PLATFORM); 
		
		return gatewayUrl + query;
		
	}
	
	
	/**
	 * <h4>URL Encoding utilities</h4>
	 * =========================================================================================
	 * Makes sure that Java's URLEncoding properly handles '+' and '*'
	 */
	private String fixedURLencode(String input) 
	{
		String output = "";
		try {
			output = URLEncoder.encode(input,"UTF-8");
			// Order matters: URLEncoder turns a literal '+' into %2B and a space into '+', so any
			// '+' left afterwards was a space. "a b*c+" encodes to "a+b*c%2B", then to
			// "a%20b%2Ac%2B".
			output = output.replaceAll("\\*", "\\%2A");
			output = output.replaceAll("\\+", "\\%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return output;		
	}
	

	/**
	 * Build &key=value string for the Query String of the URL
	 * Properly UTF-8 encodes key and value before adding it to the URL<br>
	 * (Workaround for URLEncoder not properly encoding * and +)
	 * 
	 * @param key key
	 * @param value value
	 * @return String of &key=value
	 */	
	private String addParam(String key, String value) {
		
		return "&" + fixedURLencode(key) + "=" + fixedURLencode(value);
		
	}
	


	/**
	 * Calls back to the already loaded AdView if the interval has passed since last ad refresh.<br>
	 * This should be called by the IPsmAd's own implementation of refreshAd().
	 * 
	 * @param adView
	 */
	public void refreshAd(IPsmAd adView) {
		
		sendLogMessage("DEBUG",adView.getAdName() + ":PsmManager.refreshAd() started. Checking to see if ad refresh is needed.");

		// The full-screen flag is shared by all ad views: while any ad is expanded, none refreshes
		// through this path. refreshAdNow skips this check.
		if (this.isFullScreen())	{
			sendLogMessage("DEBUG",adView.getAdName() + ": An ad is fullscreen. refreshAd() Stopped.");
		}	else if (adView.shouldRefresh() == true) {
			this.refreshAdNow(adView);
		}

	}
	
	
	/**
	 * Refreshes the AdView now.
	 * 
	 * @param adView
	 */
	public void refreshAdNow(IPsmAd adView)	{
		
		// onRequest is delivered through SendOnRequest so the callback runs on the main thread.
		if (adView.getNotification()!=null) {
			new SendOnRequest().execute(adView);
		}		
		
		this.loadAdAsync(adView);
	}	
	
	
	/**
	 * This should return the default refresh interval for the ad manager. If ad space specific interval in adview<br>
	 * is set to 0, then the default interval from the ad manager will be used.<br>
	 * <i>This value may be set from the return of the loadConfig() call.</i>
	 * 
	 * @return interval seconds
	 */
	public int getDefaultRefreshInterval()	{
		// needs to return a value to use by default for refresh interval. if ad space specific interval in adview is set to 0, then use above value.
		
		int interval = (int)Long.parseLong(PsmProperties.get("DEFAULT_AD_REFRESH_INTERVAL"));
			
		// Floor of 30 seconds: a stored 10 returns 30, 45 returns 45. The value is parsed as a
		// long and narrowed to int.
		if (interval<30) {
			interval = 30;
		}

		return interval;		
	}	
	
	
	public void setDefaultRefreshInterval(int number) {
		PsmProperties.set("DEFAULT_AD_REFRESH_INTERVAL", String.valueOf(number)); 
	}
	

	/**
	 * This function returns a value for if an ad view is expanded or not
	 */	
	public boolean isFullScreen() {
		return this.isFullScreen;
	}	
	
	public void setIsExpanded(boolean value) {
		this.isFullScreen = value;
	}
	
	public void setRequestTimeout(long milliseconds) {

		if (milliseconds < 1000) {
			sendLogMessage("DEBUG","RequestTimeout value too small. Setting to default " + String.valueOf(DEFAULT_REQUEST_TIMEOUT) + " ms");
			milliseconds = DEFAULT_REQUEST_TIMEOUT;
		}

		PsmProperties.set("REQUEST_TIMEOUT", String.valueOf(milliseconds));		

	}
	
	public int getRequestTimeout() {
		int ret;
		try {
		// Any parse failure, including a stored value beyond int range such as 3000000000, falls
		// back to 5000 ms.
		ret = Integer.parseInt(PsmProperties.get("REQUEST_TIMEOUT"));
		} catch (Exception e) {
			ret = DEFAULT_REQUEST_TIMEOUT;
		}
		return ret;
	}
	
	
	public void setConnectionTimeout(long milliseconds) {
		
		if (milliseconds < 1000) {
			sendLogMessage("DEBUG","ConnectionTimeout value too small. Setting to default " + String.valueOf(DEFAULT_CONNECTION_TIMEOUT) + " ms");
			milliseconds = DEFAULT_CONNECTION_TIMEOUT;
		}
		
		PsmProperties.set("CONNECTION_TIMEOUT", String.valueOf(milliseconds));		

	}
	
	public int getConnectionTimeout() {
		int ret;
		try {
		// Same fallback as the request timeout: an unparsable value gives 5000 ms.
		ret = Integer.parseInt(PsmProperties.get("CONNECTION_TIMEOUT"));
		} catch (Exception e) {
			ret = DEFAULT_CONNECTION_TIMEOUT;
		}
		return ret;
	}
	
	
	public void setServerURL(String URL) {
		PsmProperties.set("SERVER_URL", URL);	
	}
	
	
	/**
	 * Returns instance of custom parameters
	 *
	 * @return custom parameters
	 */
	public Hashtable<String,String> getCustomParameters() {
		return _customParameters;
	}
	
	
	/**
	 * Adds custom parameters<br>
	 * If the parameter already exist, then it will not be overwritten
	 *
	 * @param key Key for custom parameter
	 * @param value Value for custom parameter
	 * 
	 */
	public void putCustomParameter(String key, String value) {
		if (key==null || value==null)	{
			sendLogMessage("DEBUG","UnsupportedOperationException: bad Custom Parameters.");
			throw new UnsupportedOperationException();
		}
		
		// First value wins; a later put for the same key is ignored. Null keys or values throw
		// instead of being stored.
		if (_customParameters.containsKey(key)==false) {
			_customParameters.put(key, value);
		}
	}
	
	

	public String getLatitude() {
		return _latitude;
	}	
	
	public String getLongitude() {
		return _longitude;
	}	
	
	/**
	 * This function stores the latitude and longitude parameters internally.
	 * <br>The latitude and longitude parameters are automatically added to the ad call query string
	 *
	 * @param location the Location to grab the lat/long data from
	 * 
	 */
	public void setLocation(Location location) {
		// A null location keeps the previous coordinates.
		if (location!=null) {
			_latitude = Double.toString(location.getLatitude());
			_longitude = Double.toString(location.getLongitude());
		}
	}	
	
	public void setKeepAliveInterval(int interval) {
		
		if (interval < 0) {
			sendLogMessage("DEBUG","UnsupportedOperationException: interval must be 0 greater.");
			throw new UnsupportedOperationException();
		}
		
		if (interval == 0) {
			killKeepAlivePing();
		} 
		PsmProperties.set("KEEP_ALIVE_INTERVAL", String.valueOf(interval));
	}
	
	
	public int getKeepAliveInterval() {

		int ret = DEFAULT_KEEP_ALIVE_INTERVAL;
		try {
			// Only an unparsable value falls back to 33 seconds.
			ret = Integer.parseInt(PsmProperties.get("KEEP_ALIVE_INTERVAL"));
		} catch (NumberFormatException e) {
		}

		return ret;
		
	}
	
	public void setKeepAliveURL(String url) {
		PsmProperties.set("KEEP_ALIVE_URL", url);
	}
	
	public String getKeepAliveURL() {
		return PsmProperties.get("KEEP_ALIVE_URL");
	}
	
    /**
     * This function handles loading additional resources, such as mraid.js and other scripts and images.
     * 
     * @param adView The ad calling this function
     * @param resourceURL The absolute URL for the resource
     * @return WebResourceResponse, or null if the response isn't 200 or has no content
     */
	public WebResourceResponse loadResource(IPsmAd adView, String resourceURL) {
		
		sendLogMessage("DEBUG",adView.getAdName() + ":***loadResource() for URL: " + resourceURL);
		
		resetKeepAlivePing();

	    HttpURLConnection urlConnection = null;
		
	    WebResourceResponse ret = null;

	    
		int timeoutConnection = getConnectionTimeout();
		int timeoutSocket = getRequestTimeout();
		
		
		try {  

	        URL url = new URL(resourceURL);
	        URI uri = new URI(resourceURL);

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(timeoutConnection);
			urlConnection.setReadTimeout(timeoutSocket);
			
			
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.GINGERBREAD)	{
				// Insert Cookie
				Map<String, List<String>> cookies = _CookieManager.get(uri, urlConnection.getRequestProperties());
				if (cookies.containsKey("Cookie"))	{
					String c = cookies.get("Cookie").toString();
					// List.toString gives "[a=1, b=2]"; dropping the brackets leaves "a=1, b=2" as
					// the header value.
					c = c.substring(1, c.length()-1);	// strip surrounding [ ]
					urlConnection.addRequestProperty("Cookie",c);						
				}

			} else	{
				urlConnection.addRequestProperty("Cookie","PinsightID=" + _pinsightID);						
			}
			// End Insert Cookie
			
			urlConnection.addRequestProperty("User-Agent",_userAgent);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");  
			

			sendLogMessage("DEBUG",adView.getAdName() + ":***loadResource() HTTP REQUEST HEADERS:" + urlConnection.getRequestProperties().toString());
	        
			
			int responseCode = urlConnection.getResponseCode();
			String responseEncoding = urlConnection.getContentEncoding();
			if (responseEncoding==null)	{
				responseEncoding = "UTF-8";
				sendLogMessage("DEBUG","forcing encoding to UTF-8");
			}
			String responseMimeType = urlConnection.getContentType();
			int contentLength = urlConnection.getContentLength();
			sendLogMessage("DEBUG",adView.getAdName() + ":***loadResource() HTTP RESPONSE CODE: " + responseCode);
			sendLogMessage("DEBUG",adView.getAdName() + ":***loadResource() HTTP RESPONSE HEADERS:" + urlConnection.getHeaderFields().toString());
			sendLogMessage("DEBUG",adView.getAdName() + ":***loadResource() HTTP RESPONSE ENCODING: " + responseEncoding);
			sendLogMessage("DEBUG",adView.getAdName() + ":***loadResource() HTTP RESPONSE MIME TYPE: " + responseMimeType);

	        
	        // update cookie store
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.GINGERBREAD)	_CookieManager.put(uri, urlConnection.getHeaderFields());	
			
	    	InputStream stream = urlConnection.getInputStream();
	    	
	        InputStream returnStream;
	        // The body must be fully buffered here because the finally block disconnects before
	        // the WebResourceResponse is read. HTML is decoded and re-encoded as UTF-8 with the
	        // type forced to text/html; other resources are copied byte for byte.
	        if (resourceURL.endsWith("html")) {
	        	String html = readStream(stream);
	        	responseEncoding = "UTF-8";
	        	responseMimeType = "text/html";
	        	returnStream = new ByteArrayInputStream(html.getBytes("UTF-8"));
	        } else {	// images and scripts, as long as the bytes are the same, the encoding doesn't matter
	        	returnStream = copyInputStream(stream);
	        }
	        
			// Only a 200 with a positive Content-Length yields a response; a body sent without
			// that header (length -1), an empty body, a failed copy or any exception returns null.
			if (responseCode==HttpURLConnection.HTTP_OK && contentLength>0 && returnStream!=null)	{
				ret = new WebResourceResponse(responseMimeType,responseEncoding,returnStream);
			}


	    } catch (Exception exception) {
	    	exception.printStackTrace();
	    } finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }

		return ret;
	    
	}      	
    

	private InputStream copyInputStream(InputStream is) {

		InputStream result;
		
		try {
					  
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

			int length = -1;
			byte[] buffer = new byte[1024];
			while ((length = is.read(buffer)) > -1 ) {
				byteArrayOS.write(buffer, 0, length);
			}
			byteArrayOS.flush();

			result = new ByteArrayInputStream(byteArrayOS.toByteArray());  
			
		} catch (IOException e) {
        	sendLogMessage("DEBUG","***loadResource() had error loading image.");
        	result = null;
		}
  
		return result;  
	}
	
	
	public void loadAdAsync(IPsmAd adView) {
		
		resetKeepAlivePing();
		new LoadAdTask().execute(adView);
	}
	
	
	public synchronized void killKeepAlivePing() {
		
		if (_keepAliveTask != null) {
			_keepAliveTask.cancel();
			_keepAliveTask = null;
		}
		
	}

	
	public synchronized void resetKeepAlivePing() {

		// Interval is in seconds; the default 33 gives a first ping after 33000 ms and then one
		// every 33000 ms. Every request calls this, so pings fire only after that much idle time.
		int interval = getKeepAliveInterval() * 1000;	// seconds to milliseconds
		
		// Cancelling the old task first keeps two repeating pings from stacking on the timer.
		killKeepAlivePing();
		if (interval!=0) {
			_keepAliveTask = new TimerTask() { public void run() {KeepAlive();	}};
			_keepAliveTimer.schedule(_keepAliveTask, interval, interval);
			sendLogMessage("DEBUG","KeepAlive ping has been reset.");
		}

	}	
	
	
	private void KeepAlive() 
	{
		sendLogMessage("DEBUG","sending KeepAlive");

		// Runs on the Timer thread, so this blocking request stays off the main thread; its result
		// is ignored.
		ExecRequest("KeepAlive",getKeepAliveURL());
	}
	

	private String loadAd(IPsmAd adView) {
				
		String body = "";
		
		// Without the _isSprint flag no network request is made and the ad receives empty content.
		if (!_isSprint) {
			sendLogMessage("DEBUG","Not a Sprint device. Shortcutting the ad request to return no ad.");
			body = "";
		} else {

			RequestResults results;

			// Loads are de-duplicated per ad view by hashCode. A second load for the same view
			// while one is underway returns an empty body at once, which LoadAdTask turns into
			// setAdContent("").
			Integer id = adView.hashCode();

			synchronized(_loadingMap) {

				if (_loadingMap.containsKey(id)) {
					sendLogMessage("DEBUG",adView.getAdName() + ":***Not loading ad(" + id.toString() + ") because another load request is currently underway.");
					body = "";
					return body;
				} else {
					_loadingMap.put(id,adView);
				}

			}

			resetKeepAlivePing();
			results = ExecRequest(adView.getAdName(),buildURL(adView));

			// ExecRequest catches its own exceptions, so a failure arrives here as a set exception
			// field; onError is then delivered on the main thread through SendOnError.
			if (results.exception!=null) {
				new SendOnError().execute(adView);
			}

			synchronized(_loadingMap) {
				_loadingMap.remove(id);
			}

			body = results.resultBody;		
		}
		
		return body;
	}
	
	
	public void loadConfig(String ApplicationID)	{
		new LoadConfigTask().execute(ApplicationID);
	}
	
	
	private RequestResults ExecRequest(String adViewName, String URL)  {
		
		HttpURLConnection urlConnection = null;
		
		RequestResults results = new RequestResults();
		
		int timeoutConnection = getConnectionTimeout();
		int timeoutSocket = getRequestTimeout();
		
		HttpCookie newSagCookie = null;
		HttpCookie originalSagCookie = null;

		try {  

			URL url = new URL(URL);
			URI uri = new URI(URL);

			sendLogMessage("DEBUG",adViewName + ":URL: " + url.toString());

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(timeoutConnection);
			urlConnection.setReadTimeout(timeoutSocket);

			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.GINGERBREAD)	{
				// Insert Cookie
				Map<String, List<String>> cookies = _CookieManager.get(uri, urlConnection.getRequestProperties());
				if (cookies.containsKey("Cookie"))	{


					String c = cookies.get("Cookie").toString();
					c = c.substring(1, c.length()-1);	// strip surrounding [ ]
					urlConnection.addRequestProperty("Cookie",c);

					// The sag cookie is captured before the response so a change can be detected
					// afterwards; it is only looked up when the store produced a Cookie header.
					originalSagCookie = findSagCookie();

				}

			} else	{
				urlConnection.addRequestProperty("Cookie","PinsightID=" + _pinsightID);						
			}
			// End Insert Cookie			

			urlConnection.addRequestProperty("User-Agent",_userAgent);

			// insert keep-alive
			urlConnection.setRequestProperty("Connection", "Keep-Alive");  

			sendLogMessage("DEBUG",adViewName + ":*** HTTP REQUEST HEADERS:" + urlConnection.getRequestProperties().toString());

			// HttpURLConnection throws from getInputStream for error statuses, so those land in
			// the catch with resultCode left at -1 and exception set.
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			sendLogMessage("DEBUG",adViewName + ":***HTTP RESPONSE CODE: " + urlConnection.getResponseCode());
			sendLogMessage("DEBUG",adViewName + ":***HTTP RESPONSE HEADERS:" + urlConnection.getHeaderFields().toString());	

			// update cookie store if exists
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.GINGERBREAD)	{
				_CookieManager.put(uri, urlConnection.getHeaderFields());
				newSagCookie = findSagCookie();
			}

			// if the sag cookie is new or has changed, then store it to persistant store			
			if (originalSagCookie != null && newSagCookie != null &&
					(!originalSagCookie.equals(newSagCookie) || !originalSagCookie.getValue().equals(newSagCookie.getValue()) ||
							originalSagCookie.getMaxAge() != newSagCookie.getMaxAge())) {
				storeCookie(newSagCookie);
			}
			if (originalSagCookie == null && newSagCookie != null) {
				storeCookie(newSagCookie);
			}

			results.resultCode = urlConnection.getResponseCode();
			if (results.resultCode==HttpURLConnection.HTTP_OK)	{
				results.resultBody =  readStream(in);
			}
		} catch (Exception e) {
			results.exception = new Exception(e);
			results.resultBody = "";
			sendLogMessage("DEBUG",adViewName + ":***Received exception while communicating: " + e.toString());
		} finally {
			if (urlConnection!=null) {
				urlConnection.disconnect();
			}
		}

		return results;
	}
	
	
	private void storeCookie(HttpCookie newSagCookie) {

		SharedPreferences.Editor prefEditor = _sharedPref.edit();

		prefEditor.putString("Name", newSagCookie.getName());
		prefEditor.putString("Value", newSagCookie.getValue());
		prefEditor.putString("Domain", newSagCookie.getDomain());
		prefEditor.putString("Path", newSagCookie.getPath());
		prefEditor.putLong("Expires", newSagCookie.getMaxAge());
		prefEditor.commit();
		sendLogMessage("DEBUG","storing cookie to persistant store: " + _sharedPref.getString("Name",""));		

	}
	
	
	/**
	 * Returns the first cookie in the store named sag-cido, sag-sido or sag-mido, ignoring case,
	 * or null when none exists.
	 */
	private HttpCookie findSagCookie() {	
		
		HttpCookie cookie = null;

		Iterator<HttpCookie> iterator = _CookieManager.getCookieStore().getCookies().iterator();
		while(iterator.hasNext()){
			cookie = iterator.next();
			if (cookie.getName().equalsIgnoreCase("sag-cido") || cookie.getName().equalsIgnoreCase("sag-sido") || cookie.getName().equalsIgnoreCase("sag-mido")) {
				return cookie;
			}
		}
		return null;
	}
	
	
	/**
	 * resultCode stays -1 when no status was read; resultBody stays "" unless a 200 body was read.
	 */
	private class RequestResults {
		public String resultBody = "";
		public int resultCode;
		public Exception exception = null;
		
		public RequestResults() 	{
			resultCode = -1;
		}
	}	
	
	
	 private class LoadAdTask extends AsyncTask<IPsmAd, Void, String> {
			    
	    private IPsmAd _adView;
	     
	    @Override
	    protected String doInBackground(IPsmAd... adViews) {
	    	
	    	String body = "";
	    	
	    	try	{
	    		// _adView is set here and read in onPostExecute; AsyncTask makes this write
	    		// visible on the main thread.
	    		_adView = adViews[0];
	    		body = loadAd(_adView);
	    	} catch (Exception e) {
	    		new SendOnError().execute(_adView);
	    	}
	    	
	        return body;
	    }
	    

	    @Override
	    protected void onPostExecute(String content) {
	    	// Null or empty content still calls setAdContent with "", so every load, failed or
	    	// skipped, ends with a call on the ad view.
	    	if (content!=null && content.length()>0) {
	    		_adView.setAdContent(content);
	    	} else {
	    		_adView.setAdContent("");
	    	}
	    }
	 }		
	
	 private class LoadConfigTask extends AsyncTask<String, Void, Void> {
		 
		 @Override
		 protected Void doInBackground(String... params) {
	    	
			 String ApplicationID = params[0];
			 String url = "https://config.example/sdk2/psmSdk.";
			 // With an ID of "abc" the URL ends in psmSdk.abc.json; with a null or empty ID it
			 // ends in psmSdk.json.
			 if (ApplicationID!=null && ApplicationID.length()>0) {
				 url += ApplicationID;
				 url += ".";
			 }
			 url += "json";
			 String name = "loadConfig";
			 RequestResults results = ExecRequest(name,url);
			 
			 // A non-200 response leaves every setting unchanged, and keys absent from the JSON
			 // keep their current values.
			 if (results.resultCode==HttpURLConnection.HTTP_OK) {
				 try	{
					 
						JSONObject config = new JSONObject(results.resultBody);
						
						if (config.has("default_ad_refresh_interval")) {
							PsmProperties.set("DEFAULT_AD_REFRESH_INTERVAL", config.getString("default_ad_refresh_interval"));
						}
						
						if (config.has("connection_timeout")) {
							PsmProperties.set("CONNECTION_TIMEOUT", config.getString("connection_timeout"));
						}						
						
						if (config.has("request_timeout")) {
							PsmProperties.set("REQUEST_TIMEOUT", config.getString("request_timeout"));
						}						
						
						if (config.has("server_url")) {
							PsmProperties.set("SERVER_URL", config.getString("server_url"));
						}
						
						if (config.has("proxy_url")) {
							PsmProperties.set("PROXY_URL", config.getString("proxy_url"));
						}	
						
						// Values are stored as strings without checks; the getters fall back to
						// defaults for unparsable numbers. A new keep-alive interval takes effect
						// at the next resetKeepAlivePing, not immediately.
						if (config.has("keep_alive_interval")) {
							PsmProperties.set("KEEP_ALIVE_INTERVAL", config.getString("keep_alive_interval"));
						}					
						
				 } catch (Exception e) {
					 sendLogMessage("DEBUG",name + "Exception while parsing config. " + e.toString());					 
				 }
			 }	    
			 
			 return null;
		 }	 
	 }
	 

	 
	 /**
	  * doInBackground only passes the ad view through; the task exists so onError runs in
	  * onPostExecute on the main thread.
	  */
	 private class SendOnError extends AsyncTask<IPsmAd, Void, IPsmAd> {
	    	
		    @Override
		    protected IPsmAd doInBackground(IPsmAd... params) {
		        return params[0];
		    }
		    
		    @Override
		    protected void onPostExecute(IPsmAd adView) 	{
		    	if (adView.getNotification()!=null) {
		    	 	adView.getNotification().onError(adView,"Error on URL load.");		    			
		    	}	
		    }
	   }	
	   
	   
	    /**
	     * Same pass-through pattern as SendOnError, for the onRequest callback.
	     */
	    private class SendOnRequest extends AsyncTask<IPsmAd, Void, IPsmAd> {
	    	
		    @Override
		    protected IPsmAd doInBackground(IPsmAd... params) {
		        return params[0];
		    }
		    
		    @Override
		    protected void onPostExecute(IPsmAd adView) 	{
		    	if (adView.getNotification()!=null) {
		    	 	adView.getNotification().onRequest(adView);		    			
		    	}	
		    }	    	
	    }
	    
	    
		private String readStream(InputStream input) throws IOException {
			
		
			StringWriter writer = new StringWriter();

			try 
			{
				InputStreamReader reader = new InputStreamReader(input, "UTF-8");
				int data = reader.read();
				while(data != -1)	{
				    writer.append((char) data);
					data = reader.read();
				}
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
					
			return writer.toString();
		}
	   
	    
		
}
