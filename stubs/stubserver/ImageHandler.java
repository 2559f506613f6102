/*
 * Stand-in for the image server that the articles' icon_url thumbnails come from: any path under
 * /images/ answers a small solid PNG whose colour follows the name, so rows tell apart.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class ImageHandler implements HttpHandler {

	static final int SIZE = 48;

	public void handle(HttpExchange exchange) throws IOException {
		StubServer.record(exchange, StubServer.readBody(exchange));
		String path = exchange.getRequestURI().getPath();
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		int rgb = path.hashCode() & 0xFFFFFF;
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		StubServer.send(exchange, 200, "image/png", out.toByteArray());
	}
}
