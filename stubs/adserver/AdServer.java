/*
 * Stand-in for the ad network's servers (not the project's code), on 127.0.0.1: the ad gateway,
 * the keep-alive URL and the ads' resources on http://ag.carrier.example/ (port 80, as the
 * default SERVER_URL and KEEP_ALIVE_URL in PsmProperties give none), and the config server on
 * https://config.example/ (port 443). stubs/hosts points those names at this machine.
 * It counts the requests it answers, per path, with the Cookie header of each.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class AdServer {

	/** The files it serves: resources by name, config as psmSdk.<application ID>.json. */
	private static final File FILES = new File("stubs/adserver");
	private static final Map<String, List<String>> sCookies = new HashMap<String, List<String>>();
	private static boolean sStarted = false;

	/**
	 * Starts both servers once; the TLS key is the default SSLContext's (javax.net.ssl.keyStore).
	 */
	public static synchronized void start() throws Exception {
		if (sStarted) {
			return;
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/ad", AdServer::ad);
		http.createContext("/keepalive", exchange -> answer(exchange, 200, "text/plain", new byte[0]));
		http.createContext("/res/", AdServer::file);
		http.start();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		https.createContext("/sdk2/", AdServer::file);
		https.start();
		sStarted = true;
	}

	/**
	 * @return the Cookie header ("" for none) of each request answered on this path, in order
	 */
	public static synchronized List<String> cookies(String path) {
		List<String> list = sCookies.get(path);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/**
	 * An ad made from the request: its ad space id, keywords and Cookie header, with one relative
	 * reference to a resource. A request without a sag-cido cookie gets a new one.
	 */
	private static void ad(HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String n = "";
		String keywords = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && kv[0].equals("n")) {
				n = URLDecoder.decode(kv[1], "UTF-8");
			} else if (kv.length == 2 && kv[0].equals("keywords")) {
				keywords = URLDecoder.decode(kv[1], "UTF-8");
			}
		}
		if (cookie == null || !cookie.contains("sag-cido=")) {
			exchange.getResponseHeaders().add("Set-Cookie", "sag-cido=" + UUID.randomUUID() + "; Max-Age=3600; Path=/");
		}
		String html = "<html><body><p>Ad space " + n + ": " + keywords + "</p><p>Cookie: " + cookie + "</p>"
				+ "<script src=\"res/ad.js\"></script></body></html>";
		answer(exchange, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
	}

	private static void file(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(FILES, path.substring(path.lastIndexOf('/') + 1));
		String name = file.getName();
		if (!file.isFile() || name.endsWith(".java")) {
			answer(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String type = name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".js") ? "application/javascript" : "application/json";
		answer(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		synchronized (AdServer.class) {
			String path = exchange.getRequestURI().getPath();
			if (!sCookies.containsKey(path)) {
				sCookies.put(path, new ArrayList<String>());
			}
			sCookies.get(path).add(cookie == null ? "" : cookie);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
