/*
 * Stand-in for the app's remote servers, on this machine: the settings JSON (updateUrl), the map
 * web page (mapUrl), the point icons (iconUrl), the panorama service (earthmineServiceUrl) and the
 * panorama face tiles (earthminePanoramaUrl). Plain JDK; run it with
 *   java stubs/StubServer.java [port]
 * or start it in-process with StubServer.start(port). The port the app's string resources name is
 * 8765.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import javax.imageio.ImageIO;

public class StubServer {

	public static final int DEFAULT_PORT = 8765;
	public static final String KEY = "edirne-key";
	public static final String SECRET = "edirne-secret";
	/** A panorama within this many metres of a requested location is found; neighbours connect within it. */
	static final double PANORAMA_RANGE_M = 100;

	/** A panorama: id (at least nine characters), location and its own yaw in degrees. */
	record Pano(String id, double lat, double lon, double yaw) {}

	static final List<Pano> PANORAMAS = List.of(
			new Pano("edirneselimiye01", 41.67790, 26.55930, 0),
			new Pano("edirneselimiye02", 41.67830, 26.55990, 30),
			new Pano("edirneselimiye03", 41.67750, 26.55870, 200));

	/** Face letters of the tile paths and one colour each. */
	static final Map<String, Color> FACE_COLORS = new LinkedHashMap<>();
	/** Point kinds (icon file names without .png) and one colour each. */
	static final Map<String, Color> ICON_COLORS = new LinkedHashMap<>();

	static {
		FACE_COLORS.put("f", new Color(200, 40, 40));
		FACE_COLORS.put("r", new Color(40, 160, 40));
		FACE_COLORS.put("b", new Color(40, 60, 200));
		FACE_COLORS.put("l", new Color(220, 200, 30));
		FACE_COLORS.put("u", new Color(120, 200, 240));
		FACE_COLORS.put("d", new Color(110, 80, 50));
		ICON_COLORS.put("mosque", new Color(0, 121, 107));
		ICON_COLORS.put("museum", new Color(123, 31, 162));
		ICON_COLORS.put("bridge", new Color(230, 81, 0));
	}

	/** The map page's points of interest, as {id, lat, lon, icon, label}. */
	static final String POINTS_JSON = "["
			+ "{\"id\":1,\"lat\":41.67780,\"lon\":26.55940,\"icon\":\"mosque.png\",\"label\":\"Selimiye Camii\"},"
			+ "{\"id\":2,\"lat\":41.67730,\"lon\":26.55560,\"icon\":\"mosque.png\",\"label\":\"Eski Camii\"},"
			+ "{\"id\":3,\"lat\":41.67850,\"lon\":26.55880,\"icon\":\"museum.png\",\"label\":\"Türk ve İslam Eserleri Müzesi\"},"
			+ "{\"id\":4,\"lat\":41.66110,\"lon\":26.55170,\"icon\":\"bridge.png\",\"label\":\"Meriç Köprüsü\"},"
			+ "{\"id\":5,\"lat\":41.70790,\"lon\":26.54720,\"icon\":\"museum.png\",\"label\":\"Sultan II. Bayezid Külliyesi Sağlık Müzesi\"}]";

	private final String base;

	private StubServer(int port) {
		base = "http://localhost:" + port + "/";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Stub server on http://localhost:" + port + "/");
	}

	public static HttpServer start(int port) throws IOException {
		StubServer stub = new StubServer(port);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/settings", ex -> stub.handle(ex, stub::settings));
		server.createContext("/map/", ex -> stub.handle(ex, stub::mapPage));
		server.createContext("/icons/", ex -> stub.handle(ex, stub::icon));
		server.createContext("/service", ex -> stub.handle(ex, stub::panoramaService));
		server.createContext("/pano/", ex -> stub.handle(ex, stub::faceTile));
		server.start();
		return server;
	}

	interface Handler {
		void handle(HttpExchange ex) throws IOException;
	}

	private void handle(HttpExchange ex, Handler handler) {
		try (ex) {
			handler.handle(ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void sendText(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** The seven endpoint settings MainActivity.updateAppSettings reads, all pointing at this server. */
	Map<String, String> settingsMap() {
		Map<String, String> s = new LinkedHashMap<>();
		s.put("mapUrl", base + "map/");
		s.put("BelnetUrl", base + "belnet/");
		s.put("iconUrl", base + "icons/");
		s.put("earthmineServiceUrl", base + "service");
		s.put("earthminePanoramaUrl", base + "pano/");
		s.put("earthmineSecret", SECRET);
		s.put("earthmineKey", KEY);
		return s;
	}

	private void settings(HttpExchange ex) throws IOException {
		StringJoiner json = new StringJoiner(",", "{", "}");
		settingsMap().forEach((k, v) -> json.add("\"" + k + "\":\"" + v + "\""));
		sendText(ex, 200, "application/json", json.toString());
	}

	private void mapPage(HttpExchange ex) throws IOException {
		Pano first = PANORAMAS.get(0);
		String at = first.lat() + "," + first.lon();
		String page = """
				<!DOCTYPE html>
				<html><head><meta charset="utf-8"><title>Edirne</title></head>
				<body>
				<h1>Edirne</h1>
				<p id="position">Konum bekleniyor</p>
				<p><a href="#" onclick="MapHost.show360(%1$s,0)">360 tam ekran</a></p>
				<p><a href="#" onclick="MapHost.show360(%1$s,1)">360 yarım ekran</a></p>
				<p><a href="#" onclick="MapHost.showAR()">AR</a></p>
				<script>
				var POINTS = %2$s;
				var RANGE_M = 2000;
				var callbacks = {};
				function distance(lat1, lon1, lat2, lon2) {
				  var r = Math.PI / 180, dLat = (lat2 - lat1) * r, dLon = (lon2 - lon1) * r;
				  var a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin(dLon / 2), 2);
				  return 12742000 * Math.asin(Math.sqrt(a));
				}
				var MapWidget = {
				  hostCallback: function (callbackId, result) { if (callbacks[callbackId]) callbacks[callbackId](result); },
				  getARPoints: function (requestId, lat, lon) {
				    var near = POINTS.filter(function (p) { return distance(lat, lon, p.lat, p.lon) <= RANGE_M; });
				    MapHost.onARPointsReady(requestId, JSON.stringify(near));
				  },
				  on360LocationChanged: function (lat, lon, heading) { MapHost.debugLog('360: ' + lat + ', ' + lon + ' @' + heading); },
				  on360Closed: function () { MapHost.debugLog('360 kapandı'); },
				  onARPointClicked: function (poiId) { MapHost.showAlert('Seçilen nokta: ' + poiId); }
				};
				callbacks[1] = function (p) {
				  if (p && p.coords) document.getElementById('position').textContent = p.coords.latitude + ', ' + p.coords.longitude;
				};
				window.onload = function () { MapHost.hideSplash(); MapHost.watchPosition(1); };
				</script>
				</body></html>
				""".formatted(at, POINTS_JSON);
		sendText(ex, 200, "text/html", page);
	}

	private void icon(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/icons/".length());
		Color color = name.endsWith(".png") ? ICON_COLORS.get(name.substring(0, name.length() - 4)) : null;
		if (color == null) {
			sendText(ex, 404, "text/plain", "no such icon");
			return;
		}
		send(ex, 200, "image/png", image(32, color, "png", true));
	}

	/** /pano/aaa/bbb/ccc/ID/FACE/z_N/TILE.jpg, as Util.getPanoramaFaceUrlList builds it. */
	private void faceTile(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		Color color = null;
		// Each face is one tile at zoom 0.
		if (parts.length == 9 && findPanorama(parts[5]) != null && parts[5].startsWith(parts[2] + parts[3] + parts[4])
				&& parts[7].equals("z_0") && parts[8].equals("00.jpg"))
			color = FACE_COLORS.get(parts[6]);
		if (color == null) {
			sendText(ex, 404, "text/plain", "no such tile");
			return;
		}
		send(ex, 200, "image/jpeg", image(64, color, "jpg", false));
	}

	private static byte[] image(int size, Color color, String format, boolean disc) throws IOException {
		BufferedImage img = new BufferedImage(size, size, disc ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		if (disc)
			g.fillOval(0, 0, size, size);
		else
			g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	private void panoramaService(HttpExchange ex) throws IOException {
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String timestamp = query.getOrDefault("timestamp", "");
		if (!"POST".equals(ex.getRequestMethod())
				|| !KEY.equals(ex.getRequestHeaders().getFirst("x-earthmine-auth-id"))
				|| !md5(KEY + SECRET + timestamp).equals(query.get("sig"))) {
			sendText(ex, 403, "application/json", "{\"error\":\"bad signature\"}");
			return;
		}

		Map<String, String> request = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Pano found = null;
		if (request.containsKey("pano-id")) {
			found = findPanorama(request.get("pano-id"));
		} else if (request.containsKey("lat") && request.containsKey("lon")) {
			double lat = Double.parseDouble(request.get("lat"));
			double lon = Double.parseDouble(request.get("lon"));
			double best = PANORAMA_RANGE_M;
			for (Pano p : PANORAMAS) {
				double d = distance(lat, lon, p.lat(), p.lon());
				if (d <= best) {
					best = d;
					found = p;
				}
			}
		}

		StringJoiner panoramas = new StringJoiner(",", "[", "]");
		if (found != null) {
			StringJoiner connections = new StringJoiner(",", "[", "]");
			for (Pano n : PANORAMAS) {
				if (n != found && distance(found.lat(), found.lon(), n.lat(), n.lon()) <= PANORAMA_RANGE_M) {
					double yaw = bearing(found.lat(), found.lon(), n.lat(), n.lon()) - found.yaw();
					yaw = ((yaw % 360) + 540) % 360 - 180;
					connections.add(String.format(Locale.US,
							"{\"pano-id\":\"%s\",\"relative-location\":{\"yaw\":%.2f}}", n.id(), yaw));
				}
			}
			panoramas.add(String.format(Locale.US,
					"{\"pano-id\":\"%s\",\"location\":{\"lat\":%.6f,\"lon\":%.6f},\"pano-orientation\":{\"yaw\":%.2f},\"connections\":%s}",
					found.id(), found.lat(), found.lon(), found.yaw(), connections));
		}
		sendText(ex, 200, "application/json", "{\"result\":{\"panoramas\":" + panoramas + "}}");
	}

	static Pano findPanorama(String id) {
		for (Pano p : PANORAMAS)
			if (p.id().equals(id))
				return p;
		return null;
	}

	static Map<String, String> form(String s) {
		Map<String, String> map = new HashMap<>();
		if (s == null || s.isEmpty())
			return map;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 12742000 * Math.asin(Math.sqrt(a));
	}

	/** Compass bearing from the first location to the second, in degrees clockwise from north. */
	static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dLon = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLon) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dLon);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
