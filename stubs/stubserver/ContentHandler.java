/*
 * Stand-in for the content server: a GET on the DatabaseURL of the bundled config answers the
 * gzipped SQLite content database that the build makes from src/main/data (target/content.db.gz).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class ContentHandler implements HttpHandler {

	static final File DATABASE = new File("target/content.db.gz");

	public void handle(HttpExchange exchange) throws IOException {
		StubServer.record(exchange, StubServer.readBody(exchange));
		if (!"GET".equals(exchange.getRequestMethod()) || !DATABASE.isFile()) {
			StubServer.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		StubServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(DATABASE.toPath()));
	}
}
