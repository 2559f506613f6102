/*
 * Stand-in for the ad server that adslib talks to: its ad decisions, creatives, click-through
 * pages, and its impression-tracking and install-conversion endpoints. Routes, all under /ads/:
 *   GET  /ads/launch, /ads/home, /ads/interstitial, /ads/banner ?section=S
 *        the ad decision (JSON) of that ad area for section S; {"Ad":false} when it has none
 *   GET  /ads/creative/AREA.png     the area's creative, one solid colour
 *   GET  /ads/click?section=S       the advertiser's page, with a link to a second page
 *   GET  /ads/video?section=S       302 to /ads/video/clip.mp4, an empty video/mp4 answer
 *   POST /ads/track, /ads/thirdparty, /ads/conversion   answered 200
 * Every request is recorded by StubServer (path, query, User-Agent).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServerHandler implements HttpHandler {

	private static final String BASE = "http://" + StubServer.HOST + ":" + StubServer.PORT + "/ads/";
	/** Creative colour and size (dp) of each ad area. */
	private static final Map<String, int[]> AREAS = new HashMap<String, int[]>();
	/** The Click_Action of each section's ad; a section not named here has no ad. */
	private static final Map<String, String> CLICKS = new HashMap<String, String>();
	/** The sections the interstitial area has an ad for; on the others the banner comes back. */
	private static final List<String> INTERSTITIAL_SECTIONS = Arrays.asList("Pregnancy", "FirstYear", "SecondYear");

	static {
		AREAS.put("launch", new int[] { 0x1e88e5, 320, 150 });
		AREAS.put("home", new int[] { 0x43a047, 320, 50 });
		AREAS.put("interstitial", new int[] { 0xfb8c00, 320, 150 });
		AREAS.put("banner", new int[] { 0x8e24aa, 320, 50 });
		CLICKS.put("Loading", "NONE");
		CLICKS.put("Home", "OPEN_EXTERNAL_WEB");
		CLICKS.put("Pregnancy", "BRAND_BLAST");
		CLICKS.put("FirstYear", "OPEN_INTERNAL_WEB");
		CLICKS.put("SecondYear", "SHOW_VIDEO");
		CLICKS.put("EarlyYears", "OPEN_EXTERNAL_WEB");
		CLICKS.put("SchoolYears", "NONE");
	}

	public void handle(HttpExchange exchange) throws IOException {
		StubServer.record(exchange, StubServer.readBody(exchange));
		String path = exchange.getRequestURI().getPath().substring("/ads/".length());
		String section = query(exchange.getRequestURI().getRawQuery()).get("section");
		if (AREAS.containsKey(path)) {
			StubServer.send(exchange, 200, "application/json", decision(path, section).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("creative/") && AREAS.containsKey(path.substring(9).replace(".png", ""))) {
			StubServer.send(exchange, 200, "image/png", creative(AREAS.get(path.substring(9).replace(".png", ""))));
		} else if (path.equals("click")) {
			String page = "<html><body><h1>Advertiser page</h1><p>" + section + "</p>"
					+ "<a href=\"/ads/click?section=" + section + "&amp;page=2\">More</a></body></html>";
			StubServer.send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("video")) {
			exchange.getResponseHeaders().set("Location", BASE + "video/clip.mp4");
			StubServer.send(exchange, 302, "text/plain", new byte[0]);
		} else if (path.equals("video/clip.mp4")) {
			StubServer.send(exchange, 200, "video/mp4", new byte[0]);
		} else if (exchange.getRequestMethod().equals("POST")
				&& (path.equals("track") || path.equals("thirdparty") || path.equals("conversion"))) {
			StubServer.send(exchange, 200, "text/plain", new byte[0]);
		} else {
			StubServer.send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static String decision(String area, String section) throws IOException {
		String click = section == null ? null : CLICKS.get(section);
		if (click == null || (area.equals("interstitial") && !INTERSTITIAL_SECTIONS.contains(section))) {
			return "{\"Ad\":false}";
		}
		String s = URLEncoder.encode(section, "UTF-8");
		String target = click.equals("SHOW_VIDEO") ? "video" : "click";
		return "{\"Ad\":true,"
				+ "\"Image_Url\":\"" + BASE + "creative/" + area + ".png\","
				+ "\"Click_Action\":\"" + click + "\","
				+ "\"Click_Url\":\"" + BASE + target + "?section=" + s + "&udid=__UDID__&app=__FROMAPP__\","
				+ "\"Tracking_Url\":\"" + BASE + "track?area=" + area + "&section=" + s + "\","
				+ "\"Third_Party_Tracking_Urls\":[\"" + BASE + "thirdparty?area=" + area + "&section=" + s + "&n=1\","
				+ "\"" + BASE + "thirdparty?area=" + area + "&section=" + s + "&n=2\"]}";
	}

	private static byte[] creative(int[] area) throws IOException {
		BufferedImage image = new BufferedImage(area[1], area[2], BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < area[2]; y++) {
			for (int x = 0; x < area[1]; x++) {
				image.setRGB(x, y, area[0]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return result;
	}
}
