/*
 * Stand-in for the Twitter page that the Twitter screen opens (Parenting.TwitterUrl in the config):
 * GET /twitter answers a redirect to /twitter/page, a small HTML page with a link that leads out.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

class TwitterHandler implements HttpHandler {

	static final String PAGE = "<html><body><h1>Parenting on Twitter</h1>"
			+ "<p><a href=\"http://127.0.0.1:8089/twitter/status/1\">Bedtime tips for toddlers</a></p></body></html>";

	public void handle(HttpExchange exchange) throws IOException {
		StubServer.record(exchange, StubServer.readBody(exchange));
		if (exchange.getRequestURI().getPath().equals("/twitter")) {
			exchange.getResponseHeaders().set("Location", "/twitter/page");
			StubServer.send(exchange, 302, "text/html", new byte[0]);
		} else {
			StubServer.send(exchange, 200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8));
		}
	}
}
