/*
 * Stand-in for the directions service at maps.googleapis.com, which can't be had here: for
 * /maps/api/directions/json?origin=lat,lon&destination=lat,lon it computes a route that runs north
 * or south from the origin, then east or west to the destination, and answers it as an encoded
 * polyline under routes[].overview_polyline.points.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Directions implements HttpHandler {

	public static final String HOST = "maps.googleapis.com";

	public void handle(HttpExchange exchange) throws IOException {
		double[] origin = null;
		double[] destination = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2 && parts[0].equals("origin")) {
				origin = point(URLDecoder.decode(parts[1], "UTF-8"));
			} else if (parts.length == 2 && parts[0].equals("destination")) {
				destination = point(URLDecoder.decode(parts[1], "UTF-8"));
			}
		}
		String json;
		if (!exchange.getRequestURI().getPath().equals("/maps/api/directions/json") || origin == null || destination == null) {
			json = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
		} else {
			double[][] route = { origin, { destination[0], origin[1] }, destination };
			json = "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"" + encode(route).replace("\\", "\\\\") + "\"}}]}";
		}
		StandIns.reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static double[] point(String text) {
		String[] parts = text.split(",");
		try {
			return parts.length == 2 ? new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The encoded polyline format: each coordinate's change in 1e-5 degrees, in 5-bit groups. */
	static String encode(double[][] points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0;
		long lastLon = 0;
		for (double[] point : points) {
			long lat = Math.round(point[0] * 1e5);
			long lon = Math.round(point[1] * 1e5);
			encodeValue(out, lat - lastLat);
			encodeValue(out, lon - lastLon);
			lastLat = lat;
			lastLon = lon;
		}
		return out.toString();
	}

	private static void encodeValue(StringBuilder out, long value) {
		long rest = value < 0 ? ~(value << 1) : value << 1;
		while (rest >= 0x20) {
			out.append((char) ((0x20 | (rest & 0x1f)) + 63));
			rest >>= 5;
		}
		out.append((char) (rest + 63));
	}
}
