/*
 * Stand-in for the push service's API (AirMailHelper's API_URL, set by api_url in res/raw/ua):
 * PUT /api/apids/<apid>/ with the install's tags as JSON. Like the real one it asks for basic auth
 * (the app key and secret): without an Authorization header it answers 401 with a Basic
 * challenge, with one it answers 200. The recorded request holds the tags.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

class PushApiHandler implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		StubServer.record(exchange, StubServer.readBody(exchange));
		if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"push\"");
			StubServer.send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
		} else {
			StubServer.send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
		}
	}
}
