/*
 * Stand-in for the outside servers the app talks to (the ad server, the content server and the
 * other pages it opens), which can't be had here. One plain JDK HTTP server on this machine's
 * loopback, at the port that the bundled config (res/raw/parsedconfig) names. It records every
 * request it answers, so a run or a test can read what reached it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 8089;
	// Kept in the system properties, so every class loader in the JVM (Robolectric makes one a
	// sandbox) sees the one server and its one list of requests.
	private static final String STARTED = "stubserver.started";
	private static final String REQUESTS = "stubserver.requests";

	public static synchronized void start() throws IOException {
		if (System.getProperties().get(STARTED) != null) {
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
		server.createContext("/content/", new ContentHandler());
		server.createContext("/zgallery", new GalleryHandler());
		server.createContext("/images/", new ImageHandler());
		server.createContext("/ads/", new AdServerHandler());
		server.createContext("/twitter", new TwitterHandler());
		server.start();
		System.getProperties().put(REQUESTS, Collections.synchronizedList(new ArrayList<Map<String, String>>()));
		System.getProperties().put(STARTED, server);
	}

	/** The requests answered so far whose path starts with prefix, oldest first. */
	public static List<Map<String, String>> requests(String prefix) {
		List<Map<String, String>> all = (List<Map<String, String>>) System.getProperties().get(REQUESTS);
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		if (all != null) {
			synchronized (all) {
				for (Map<String, String> request : all) {
					if (request.get("path").startsWith(prefix)) {
						found.add(request);
					}
				}
			}
		}
		return found;
	}

	static void record(HttpExchange exchange, byte[] body) {
		Map<String, String> request = new HashMap<String, String>();
		request.put("method", exchange.getRequestMethod());
		request.put("path", exchange.getRequestURI().getPath());
		request.put("query", exchange.getRequestURI().getRawQuery());
		request.put("userAgent", exchange.getRequestHeaders().getFirst("User-Agent"));
		request.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
		request.put("body", new String(body, StandardCharsets.UTF_8));
		((List<Map<String, String>>) System.getProperties().get(REQUESTS)).add(request);
	}

	static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stand-in server on http://" + HOST + ":" + PORT + "/");
	}
}
