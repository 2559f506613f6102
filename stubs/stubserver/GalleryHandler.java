/*
 * Stand-in for the gallery page that the ZGallery drawer opens (AndroidZGallery.GalleryURL in the
 * config): a small HTML page.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

class GalleryHandler implements HttpHandler {

	static final String PAGE = "<html><body><h1>Gallery</h1><p>More apps will show here.</p></body></html>";

	public void handle(HttpExchange exchange) throws IOException {
		StubServer.record(exchange, StubServer.readBody(exchange));
		StubServer.send(exchange, 200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8));
	}
}
