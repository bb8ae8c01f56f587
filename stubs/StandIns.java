/*
 * Stand-ins for the outside servers the app asks, which can't be had here: the ad server
 * (ads.example, a plain stand-in), the resort and lake feeds (www.bergfex.at) and the weather
 * service (api.wunderground.com), plus the images their answers link to. One JDK-only program on
 * port 80 of this machine; stubs/hosts points those host names at it.
 * Run: java stubs/StandIns.java   (from the project's root; the data files are stubs/*.tsv)
 * A test can take one host's server down with /stand-ins/down?host=NAME and all up with /stand-ins/up.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandIns {
	static final Path DATA = Path.of("stubs");
	static final Set<String> down = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.createContext("/", StandIns::handle);
		server.start();
		System.out.println("stand-ins listening on 127.0.0.1:80");
	}

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery();
			long t = query != null && query.startsWith("t=") ? Long.parseLong(query.substring(2)) : 0;
			String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
			if (path.equals("/stand-ins/down")) {
				down.add(query.substring("host=".length()));
			} else if (path.equals("/stand-ins/up")) {
				down.clear();
			}
			Matcher geo = Pattern.compile("/api/[^/]+/geolookup/q/(-?[\\d.]+),(-?[\\d.]+)\\.json").matcher(path);
			// The API-key segment and the lang: value are taken without any check, unlike Weather
			// Underground, which rejects an unknown key and answers in the language asked for;
			// here weekday names are always German.
			Matcher forecast = Pattern.compile("/api/[^/]+/forecast10day/lang:\\w+/q/(.*)\\.json").matcher(path);
			if (path.startsWith("/stand-ins/")) {
				send(ex, "text/plain", down.toString().getBytes(StandardCharsets.UTF_8));
			} else if (down.contains(host)) {
				ex.sendResponseHeaders(503, -1);
			} else if (path.endsWith(".png")) {
				// Any path ending in .png gets a generated 48-pixel square in one colour taken
				// from the path's hash, never the picture the service would send.
				send(ex, "image/png", png(path));
			} else if (path.equals("/mobexp/export/high/573")) {
				send(ex, "text/xml", banner().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/export/velreza/schigebiete/")) {
				send(ex, "text/xml", feed("schigebiete", "resort", "resorts.tsv", t).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/export/velreza/badeseen/")) {
				send(ex, "text/xml", feed("badeseen", "Badesee", "lakes.tsv", t).getBytes(StandardCharsets.UTF_8));
			} else if (geo.matches()) {
				send(ex, "application/json", geolookup(Double.parseDouble(geo.group(1)), Double.parseDouble(geo.group(2))).getBytes(StandardCharsets.UTF_8));
			} else if (forecast.matches()) {
				send(ex, "application/json", forecast(forecast.group(1)).getBytes(StandardCharsets.UTF_8));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=UTF-8"));
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** A small solid PNG whose colour follows its path, so different images look different. */
	static byte[] png(String path) throws Exception {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
		for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The ad: winter or summer by the current month (summer is May to September). */
	static String banner() {
		int month = LocalDate.now().getMonthValue();
		return "<banner id=\"573\"><version>1</version><url>http://ads.example/click/573</url><duration>3000</duration>"
				+ "<mode>" + (month >= 5 && month <= 9 ? "summer" : "winter") + "</mode>"
				+ "<media>http://ads.example/media/573_1.png</media></banner>";
	}

	/** The rows of a data file, each field under its header's name, in the file's order. */
	static List<Map<String, String>> rows(String file) throws Exception {
		List<String> lines = Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8);
		String[] head = lines.get(0).split("\t", -1);
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] cells = line.split("\t", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < head.length; i++) row.put(head[i], cells[i]);
			rows.add(row);
		}
		return rows;
	}

	/** The entries changed after t, and the newest change time (t when nothing changed). */
	static String feed(String root, String entry, String file, long t) throws Exception {
		long newest = t;
		StringBuilder body = new StringBuilder();
		for (Map<String, String> row : rows(file)) {
			long changed = Long.parseLong(row.get("changed"));
			if (changed <= t) continue;
			newest = Math.max(newest, changed);
			body.append('<').append(entry).append(" id=\"").append(row.get("id")).append("\">");
			for (Map.Entry<String, String> field : row.entrySet()) {
				String name = field.getKey(), value = field.getValue();
				if (name.equals("changed") || name.equals("id")) continue;
				if (name.equals("Attribute")) {
					body.append(attributes(value));
					continue;
				}
				if (value.startsWith("today")) {
					value = LocalDateTime.now().plusDays(Integer.parseInt(value.substring(5))).withNano(0).toString().replace('T', ' ');
				}
				body.append('<').append(name).append('>').append(xml(value)).append("</").append(name).append('>');
			}
			body.append("</").append(entry).append('>');
		}
		return "<" + root + " t=\"" + newest + "\">" + body + "</" + root + ">";
	}

	/** "Group:Option=1,Option=0;Group2:..." as Gruppe elements with their Attribut options. */
	static String attributes(String value) {
		StringBuilder out = new StringBuilder("<Attribute>");
		for (String group : value.split(";")) {
			if (group.isEmpty()) continue;
			String[] parts = group.split(":", 2);
			out.append("<Gruppe name=\"").append(xml(parts[0])).append("\">");
			for (String option : parts[1].split(",")) {
				String[] kv = option.split("=");
				out.append("<Attribut name=\"").append(xml(kv[0])).append("\">").append(kv[1]).append("</Attribut>");
			}
			out.append("</Gruppe>");
		}
		return out.append("</Attribute>").toString();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** Personal stations within 50 km with their distance, and the airports nearest first. */
	static String geolookup(double lat, double lng) throws Exception {
		List<Map<String, String>> stations = rows("stations.tsv");
		for (Map<String, String> s : stations) {
			s.put("km", String.valueOf(km(lat, lng, Double.parseDouble(s.get("lat")), Double.parseDouble(s.get("lng")))));
		}
		stations.sort((a, b) -> Double.compare(Double.parseDouble(a.get("km")), Double.parseDouble(b.get("km"))));
		List<String> pws = new ArrayList<>(), airports = new ArrayList<>();
		for (Map<String, String> s : stations) {
			long distance = Math.round(Double.parseDouble(s.get("km")));
			if (s.get("kind").equals("pws") && distance <= 50) {
				pws.add("{\"id\":\"" + s.get("id") + "\",\"distance_km\":" + distance + "}");
			} else if (s.get("kind").equals("airport")) {
				airports.add("{\"icao\":\"" + s.get("id") + "\"}");
			}
		}
		// The reply holds only the coordinates and the two station lists, while Weather
		// Underground's geolookup also names the city and country around the point.
		return "{\"location\":{\"lat\":\"" + lat + "\",\"lon\":\"" + lng + "\",\"nearby_weather_stations\":{"
				+ "\"airport\":{\"station\":[" + String.join(",", airports) + "]},"
				+ "\"pws\":{\"station\":[" + String.join(",", pws) + "]}}}}";
	}

	/** Ten days from today for a station ("pws:ID" or an ICAO code), from its data; unknown: no forecast. */
	static String forecast(String query) throws Exception {
		String id = query.startsWith("pws:") ? query.substring(4) : query;
		for (Map<String, String> s : rows("stations.tsv")) {
			if (!s.get("id").equals(id) || s.get("conditions").isEmpty() || query.startsWith("pws:") != s.get("kind").equals("pws")) continue;
			String[] conditions = s.get("conditions").split(",");
			int high = Integer.parseInt(s.get("high")), low = Integer.parseInt(s.get("low"));
			List<String> days = new ArrayList<>();
			for (int i = 0; i < 10; i++) {
				LocalDate day = LocalDate.now().plusDays(i);
				String[] condition = conditions[i % conditions.length].split(":");
				days.add("{\"date\":{\"weekday\":\"" + day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMAN) + "\",\"day\":" + day.getDayOfMonth()
						+ ",\"month\":" + day.getMonthValue() + ",\"year\":" + day.getYear() + "},\"period\":" + (i + 1)
						+ ",\"high\":{\"celsius\":\"" + (high + i % 3) + "\"},\"low\":{\"celsius\":\"" + (low - i % 2) + "\"},"
						+ "\"conditions\":\"" + condition[0] + "\",\"icon_url\":\"http://api.wunderground.com/icons/" + condition[1] + ".png\"}");
			}
			// Each day carries Celsius temperatures only and there is no text forecast, unlike
			// Weather Underground, whose forecast also gives Fahrenheit and a txt_forecast
			// section.
			return "{\"response\":{\"version\":\"0.1\"},\"forecast\":{\"simpleforecast\":{\"forecastday\":[" + String.join(",", days) + "]}}}";
		}
		return "{\"response\":{\"version\":\"0.1\",\"error\":{\"type\":\"querynotfound\"}}}";
	}
}
