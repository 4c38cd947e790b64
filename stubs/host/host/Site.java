/*
 * Stand-in for the listing site's mobile pages and KML feed and for the trace server, which can't
 * be had here: one small web server on port 80, which stubs/site/hosts points their host names
 * at. Every answer is computed from the request and the houses and brokers of houses.txt.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Site {
	/** Houses on a result page */
	static final int PAGE = 5;
	/** House types as the search's ht= gives them (0 is all), with their KML styles */
	static final List<String> TYPES = List.of("woonhuis", "appartement", "garage", "bouwgrond");
	static final List<String> STYLES = List.of("#ww", "#wa", "#wg", "#wb");

	public static class House {
		public int id, price, type, broker, photoWidth, photoHeight;
		public String street, place, listed, description;
		public double lat, lng;

		public String address() {
			return street + ", " + place;
		}
	}

	static class Broker {
		String name, phone, street, postcode, place;
	}

	public static final List<House> houses = new ArrayList<>();
	static final Map<Integer, Broker> brokers = new LinkedHashMap<>();
	/** Every request, as path?query, and every trace that was posted */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	public static final List<Map<String, String>> traces = Collections.synchronizedList(new ArrayList<>());

	private static HttpServer server;

	static {
		try (Scanner in = new Scanner(Site.class.getResourceAsStream("/houses.txt"), "UTF-8")) {
			while (in.hasNextLine()) {
				String[] f = in.nextLine().split("\\|", -1);
				if (f[0].equals("house")) {
					House h = new House();
					h.id = Integer.parseInt(f[1]);
					h.street = f[2];
					h.place = f[3];
					h.price = Integer.parseInt(f[4]);
					h.type = TYPES.indexOf(f[5]) + 1;
					h.listed = f[6];
					h.lat = Double.parseDouble(f[7]);
					h.lng = Double.parseDouble(f[8]);
					if (!f[9].equals("-")) {
						h.photoWidth = Integer.parseInt(f[9].split("x")[0]);
						h.photoHeight = Integer.parseInt(f[9].split("x")[1]);
					}
					h.broker = Integer.parseInt(f[10]);
					h.description = f[11];
					houses.add(h);
				} else if (f[0].equals("broker")) {
					Broker b = new Broker();
					b.name = f[2];
					b.phone = f[3];
					b.street = f[4];
					b.postcode = f[5];
					b.place = f[6];
					brokers.put(Integer.parseInt(f[1]), b);
				}
			}
		}
	}

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", Site::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		requests.add(path + "?" + query);
		Map<String, String> q = form(query);
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		try {
			if (path.equals("/Default.aspx") && !q.containsKey("p")) {
				ex.getResponseHeaders().add("Location", host + "/Default.aspx?" + query + "&p=1");
				send(ex, 302, "text/html", new byte[0]);
			} else if (path.equals("/Default.aspx")) {
				send(ex, 200, "text/html", searchPage(q, query).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/obj.aspx")) {
				send(ex, 200, "text/html", detailsPage(q, query, host).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/broker.aspx")) {
				send(ex, 200, "text/html", brokerPage(brokers.get(Integer.valueOf(q.get("vnr")))).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/photo/")) {
				send(ex, 200, "image/jpeg", photo(path.substring("/photo/".length())));
			} else if (path.equals("/GoogleEarth/kml.aspx")) {
				send(ex, 200, "application/vnd.google-earth.kml+xml", kml(q.get("BBOX"), host).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/traces/server.php") && ex.getRequestMethod().equals("POST")) {
				traces.add(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 404, "text/plain", ("Not found: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> form(String query) {
		Map<String, String> q = new LinkedHashMap<>();
		for (String pair : query.split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return q;
	}

	private static int number(Map<String, String> q, String key, int none) {
		String v = q.get(key);
		return v == null || v.isEmpty() ? none : Integer.parseInt(v);
	}

	/** The houses in loc and str, within min and max, of type ht, in st's order (1 newest first, else A-Z). */
	static List<House> search(Map<String, String> q) {
		String loc = q.getOrDefault("loc", "").trim();
		String str = q.getOrDefault("str", "").trim().toLowerCase(Locale.ROOT);
		int min = number(q, "min", 0), max = number(q, "max", -1), ht = number(q, "ht", 0);
		List<House> found = new ArrayList<>();
		for (House h : houses) {
			if (h.place.equalsIgnoreCase(loc) && h.street.toLowerCase(Locale.ROOT).contains(str)
					&& h.price >= min && (max == -1 || h.price <= max) && (ht == 0 || h.type == ht))
				found.add(h);
		}
		found.sort(number(q, "st", 2) == 1 ? Comparator.comparing((House h) -> h.listed).reversed()
				: Comparator.comparing(House::address));
		return found;
	}

	private static String price(House h) {
		return String.format(Locale.ROOT, "%,d", h.price).replace(',', '.') + " k.k.";
	}

	/** The query without the parameter key, escaped for an href */
	private static String without(String query, String key) {
		return query.replaceAll("(^|&)" + key + "=[^&]*", "").replaceFirst("^&", "").replace("&", "&amp;");
	}

	static String searchPage(Map<String, String> q, String query) {
		List<House> found = search(q);
		int page = number(q, "p", 1);
		int from = Math.min((page - 1) * PAGE, found.size()), to = Math.min(from + PAGE, found.size());
		String search = without(query, "p");
		StringBuilder b = new StringBuilder("<html><body>\n");
		if (found.isEmpty())
			b.append("<p>Geen woningen gevonden.</p>\n");
		else
			b.append("<p><b>" + (from + 1) + "-" + to + " van " + found.size() + " </b>woningen</p>\n");
		b.append("<ul>\n");
		for (House h : found.subList(from, to)) {
			b.append("<li><a href=\"obj.aspx?id=" + h.id + "&amp;" + search + "\">" + h.address() + "</a><br />"
					+ TYPES.get(h.type - 1) + " EUR " + price(h) + "</li>\n");
		}
		b.append("</ul>\n");
		if (page > 1)
			b.append("<a href=\"/Default.aspx?" + search + "&amp;p=" + (page - 1) + "\">vorige</a>\n");
		if (to < found.size())
			b.append("<a href=\"/Default.aspx?" + search + "&amp;p=" + (page + 1) + "\">volgende</a>\n");
		return b.append("</body></html>\n").toString();
	}

	static House house(int id) {
		for (House h : houses) {
			if (h.id == id)
				return h;
		}
		return null;
	}

	/** The house with its photo and links to the houses before and after it in the search. */
	static String detailsPage(Map<String, String> q, String query, String host) {
		House h = house(number(q, "id", 0));
		if (h == null)
			return "<html><body><p>Object niet gevonden.</p></body></html>\n";
		List<House> found = search(q);
		if (!found.contains(h))
			found = List.of(h);
		int i = found.indexOf(h), n = found.size();
		String search = without(query, "id");
		StringBuilder b = new StringBuilder("<html><body>\n");
		b.append("<div class=\"White\"><b>" + h.address() + "</b><br />Vraagprijs: EUR " + price(h) + "<br /></div>\n");
		if (h.photoWidth > 0) {
			b.append("<p class=\"center\"><img src=\"" + host + "/photo/" + h.id + "_groot.jpg\" alt=\"\" border=\"0\" />"
					+ "<br /><a href=\"/obj.aspx?id=" + found.get((i + n - 1) % n).id + "&amp;" + search + "\">&lt;</a> "
					+ (i + 1) + " van " + n + " <a href=\"/obj.aspx?id=" + found.get((i + 1) % n).id + "&amp;" + search
					+ "\">&gt;</a></p>\n");
		}
		b.append("<div class=\"White\">" + h.description + "<br /><a href=\"email.aspx?id=" + h.id
				+ "\">E-mail de makelaar</a></div>\n");
		b.append("<div class=\"White\"><b>Aangeboden door</b><br /><a href=\"broker.aspx?vnr=" + h.broker + "\">"
				+ brokers.get(h.broker).name + "</a></div>\n");
		return b.append("</body></html>\n").toString();
	}

	static String brokerPage(Broker b) {
		return "<html><body>\n<div class=\"White\"><b>" + b.name + "</b><br /><a href=\"tel:" + b.phone + "\">"
				+ b.phone + "</a><br /></div>\n<div class=\"White\"><br /><b>" + b.name + "</b><br />" + b.street
				+ "<br />" + b.postcode + " " + b.place + "<br /></div>\n</body></html>\n";
	}

	/** id_groot.jpg is the photo at its size, _middel at half and _klein at a quarter. */
	static byte[] photo(String name) throws IOException {
		Matcher m = Pattern.compile("(\\d+)_(groot|middel|klein)\\.jpg").matcher(name);
		House h = m.matches() ? house(Integer.parseInt(m.group(1))) : null;
		if (h == null || h.photoWidth == 0)
			throw new IllegalArgumentException(name);
		int scale = m.group(2).equals("groot") ? 1 : m.group(2).equals("middel") ? 2 : 4;
		BufferedImage image = new BufferedImage(h.photoWidth / scale, h.photoHeight / scale, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(120 + h.id * 4, 90, 60));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A Placemark for each house inside BBOX=lng1,lat1,lng2,lat2 */
	static String kml(String bbox, String host) {
		String[] box = bbox.split(",");
		double lng1 = Double.parseDouble(box[0]), lat1 = Double.parseDouble(box[1]);
		double lng2 = Double.parseDouble(box[2]), lat2 = Double.parseDouble(box[3]);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
		for (House h : houses) {
			if (h.lat < lat1 || h.lat > lat2 || h.lng < lng1 || h.lng > lng2)
				continue;
			String page = "<img src=\"" + host + "/GoogleEarth/img/logo-groot.gif\" /><br /><b>" + h.address()
					+ "</b><br />EUR " + price(h) + "<br />"
					+ (h.photoWidth > 0 ? "<img src=\"" + host + "/photo/" + h.id + "_middel.jpg\" />" : "");
			b.append("<Placemark><name>" + xml(h.address()) + "</name><description>" + xml(h.description)
					+ "</description><address>" + xml(page) + "</address><styleUrl>" + STYLES.get(h.type - 1)
					+ "</styleUrl><Point><coordinates>" + h.lng + "," + h.lat + "</coordinates></Point></Placemark>\n");
		}
		return b.append("</Document></kml>\n").toString();
	}

	/** A place of the data, at the middle of its houses */
	public static class Place {
		public String name;
		public double lat, lng;
	}

	public static List<Place> places() {
		Map<String, List<House>> byPlace = new LinkedHashMap<>();
		for (House h : houses)
			byPlace.computeIfAbsent(h.place, k -> new ArrayList<>()).add(h);
		List<Place> places = new ArrayList<>();
		for (Map.Entry<String, List<House>> e : byPlace.entrySet()) {
			Place p = new Place();
			p.name = e.getKey();
			p.lat = e.getValue().stream().mapToDouble(h -> h.lat).average().getAsDouble();
			p.lng = e.getValue().stream().mapToDouble(h -> h.lng).average().getAsDouble();
			places.add(p);
		}
		return places;
	}
}
