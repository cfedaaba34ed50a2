/*
 * AppServer: a small working replacement of the app's own server at appdata.example and
 * logos.example, for tests and local runs. JDK only; it can be run on its own with the JDK's
 * source launcher:
 *
 *     java stubs/appserver/AppServer.java [port] [dataDir]
 *
 * (default port 8080, default data folder stubs/appserver/data). It binds 127.0.0.1. The app's
 * URLs stay unchanged: with the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT the
 * app sends proxy-form requests ("GET http://appdata.example/data/wa-beer/... HTTP/1.1") here, so
 * routing uses only the request path; the Host does not matter.
 *
 * Everything is computed from the data folder, which is read again on every request:
 *
 *   GET  /data/wa-beer/data.cgi?schema=2[&since=YYYY-MM-DD HH:MM:SS]
 *        Database changes from changes.tsv newer than since (all without since), as
 *        {"table":{"added":[[...]],"changed":[[...]],"removed":[id,...]},...}, plus the
 *        database_version row [1, schema, time of the newest change in the log] under "added"
 *        (no since) or "changed" (with since). Any other schema: 404.
 *   GET  /data/wa-beer/feed_aggregator.pl
 *        The RSS 2.0 files feeds/*.xml (one per source, the source name is the file's base name)
 *        merged into one channel, newest item first, each item with a <source url="...">Name</source>.
 *   POST /data/wa-beer/register.pl, /data/wa-beer/unregister.pl   (form body regId=...)
 *        Adds or removes a push registration id, kept in memory (see getRegisteredIds()).
 *   GET  /data/wa-beer/<path>
 *        A PNG file under the data folder (logos/NAME, logos/festivals/NAME, feeds/images/NAME),
 *        with Last-Modified and If-Modified-Since / 304 support.
 *
 * changes.tsv format: one change per line, four fields separated by TABs:
 *
 *     time <TAB> table <TAB> added|changed|removed <TAB> row
 *
 * time is "YYYY-MM-DD HH:MM:SS"; row is the row as a JSON array in the column order of the app's
 * INSERT statement for that table (added, changed), or just the row id (removed). It is passed
 * through verbatim. Lines starting with '#' and blank lines are ignored.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AppServer {

	/** Every URL the app uses lives under this path. */
	private static final String BASE_PATH = "/data/wa-beer/";
	/** The database schema version data.cgi answers. */
	private static final String SCHEMA = "2";
	private static final String[] KINDS = { "added", "changed", "removed" };
	/** pubDate patterns of the source feeds; a date without a zone is UTC. */
	private static final String[] RSS_DATE_PATTERNS = { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss" };

	private final File fDataDir;
	private final HttpServer fServer;
	private final Set<String> fRegisteredIds = new LinkedHashSet<String>();

	private AppServer(File dataDir, HttpServer server) {
		fDataDir = dataDir;
		fServer = server;
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) serving the given data folder. */
	public static AppServer start(File dataDir, int port) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final AppServer appServer = new AppServer(dataDir.getAbsoluteFile(), server);
		server.createContext("/", appServer::handle);
		server.start();
		return appServer;
	}

	public int getPort() {
		return fServer.getAddress().getPort();
	}

	public void stop() {
		fServer.stop(0);
	}

	/** A snapshot of the registration ids currently registered, in registration order. */
	public Set<String> getRegisteredIds() {
		synchronized (fRegisteredIds) {
			return new LinkedHashSet<String>(fRegisteredIds);
		}
	}

	public static void main(String[] args) throws IOException {
		final File dataDir = new File(args.length > 1 ? args[1] : "stubs/appserver/data");
		final AppServer server = start(dataDir, args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("AppServer listening on 127.0.0.1 port " + server.getPort() + ", data folder " + server.fDataDir);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// Proxy-form requests arrive with an absolute URI; only its path counts.
			final String rest = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
			if ("data.cgi".equals(rest)) {
				handleData(exchange);
			} else if ("feed_aggregator.pl".equals(rest)) {
				handleFeed(exchange);
			} else if ("register.pl".equals(rest) || "unregister.pl".equals(rest)) {
				handleRegistration(exchange, "register.pl".equals(rest));
			} else {
				handleStatic(exchange, new File(fDataDir, rest));
			}
		} catch (Exception e) {
			System.err.println("AppServer: error handling " + exchange.getRequestURI() + ": " + e);
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	// data.cgi

	private void handleData(HttpExchange exchange) throws IOException {
		final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (!SCHEMA.equals(query.get("schema"))) {
			send(exchange, 404, "text/plain", "Unsupported schema version".getBytes(StandardCharsets.UTF_8));
			return;
		}
		final String since = query.get("since");

		String newest = since != null ? since : "1970-01-01 00:00:00";
		// table -> kind -> rows, tables in the order they first appear in the log
		final Map<String, Map<String, List<String>>> selected = new LinkedHashMap<String, Map<String, List<String>>>();
		for (String line : Files.readAllLines(new File(fDataDir, "changes.tsv").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			final String[] fields = line.split("\t", 4);
			final String time = fields[0];
			// "YYYY-MM-DD HH:MM:SS" strings order the same way as the times they name.
			if (time.compareTo(newest) > 0)
				newest = time;
			if (since != null && time.compareTo(since) <= 0)
				continue;
			selected.computeIfAbsent(fields[1], t -> new HashMap<String, List<String>>())
					.computeIfAbsent(fields[2], k -> new ArrayList<String>()).add(fields[3]);
		}

		// The version row goes last, after the data it describes.
		selected.remove("database_version");
		selected.put("database_version", Collections.singletonMap(since == null ? "added" : "changed",
				Collections.singletonList("[1, " + SCHEMA + ", \"" + newest + "\"]")));

		final StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, Map<String, List<String>>> table : selected.entrySet()) {
			if (json.length() > 1)
				json.append(",\n");
			json.append('"').append(table.getKey()).append("\":{");
			String separator = "";
			for (String kind : KINDS) {
				final List<String> rows = table.getValue().get(kind);
				if (rows != null) {
					json.append(separator).append('"').append(kind).append("\":[").append(String.join(",", rows)).append(']');
					separator = ",";
				}
			}
			json.append('}');
		}
		json.append("}\n");
		send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	// feed_aggregator.pl

	/** One item of a source feed, with the time its pubDate names and its <source> element. */
	private static final class FeedItem {
		final Element element;
		final long time;
		final String source;

		FeedItem(Element element, long time, String source) {
			this.element = element;
			this.time = time;
			this.source = source;
		}
	}

	private void handleFeed(HttpExchange exchange) throws Exception {
		final File[] files = new File(fDataDir, "feeds").listFiles((dir, name) -> name.endsWith(".xml"));
		final List<FeedItem> items = new ArrayList<FeedItem>();
		for (File f : files) {
			final String name = f.getName().substring(0, f.getName().length() - 4);
			final Element channel = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
					.getElementsByTagName("channel").item(0);
			final String source = "    <source url=\"" + xmlEscape(childText(channel, "link")) + "\">" + xmlEscape(name) + "</source>\n";
			final NodeList list = channel.getElementsByTagName("item");
			for (int i = 0; i < list.getLength(); i++) {
				final Element e = (Element) list.item(i);
				items.add(new FeedItem(e, parseRssDate(childText(e, "pubDate")), source));
			}
		}
		// Newest first.
		items.sort((a, b) -> Long.compare(b.time, a.time));

		final StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		xml.append("  <title>Brewery Guide: News and Social</title>\n");
		xml.append("  <link>http://appdata.example/data/wa-beer/</link>\n");
		xml.append("  <description>News, blog posts and social updates about breweries and beer festivals</description>\n");
		for (FeedItem item : items) {
			xml.append("  <item>\n");
			for (String name : new String[] { "title", "link", "description", "pubDate" }) {
				final String text = childText(item.element, name);
				if (text != null)
					xml.append("    <").append(name).append('>').append(xmlEscape(text)).append("</").append(name).append(">\n");
			}
			final Element enclosure = (Element) item.element.getElementsByTagName("enclosure").item(0);
			if (enclosure != null) {
				xml.append("    <enclosure url=\"").append(xmlEscape(enclosure.getAttribute("url")))
						.append("\" type=\"").append(xmlEscape(enclosure.getAttribute("type"))).append("\"/>\n");
			}
			xml.append(item.source).append("  </item>\n");
		}
		xml.append("</channel>\n</rss>\n");
		send(exchange, 200, "application/rss+xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static long parseRssDate(String text) {
		for (String pattern : RSS_DATE_PATTERNS) {
			final SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return f.parse(text).getTime();
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return Long.MIN_VALUE;
	}

	private static String childText(Element parent, String name) {
		final NodeList children = parent.getElementsByTagName(name);
		return children.getLength() == 0 ? null : children.item(0).getTextContent().trim();
	}

	private static String xmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// register.pl / unregister.pl

	private void handleRegistration(HttpExchange exchange, boolean register) throws IOException {
		final String regId = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("regId");
		if (regId == null || regId.isEmpty()) {
			send(exchange, 400, "text/plain", "Missing regId".getBytes(StandardCharsets.UTF_8));
			return;
		}
		synchronized (fRegisteredIds) {
			if (register)
				fRegisteredIds.add(regId);
			else
				fRegisteredIds.remove(regId);
		}
		send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	// Static files

	private void handleStatic(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		final long modifiedSec = file.lastModified() / 1000L;
		exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
				ZonedDateTime.ofInstant(Instant.ofEpochSecond(modifiedSec), ZoneOffset.UTC)));
		final String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null && modifiedSec <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
			exchange.sendResponseHeaders(304, -1);
			return;
		}
		send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
	}

	// Helpers

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		final OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/** Decodes an application/x-www-form-urlencoded string (query or body). */
	private static Map<String, String> parseQuery(String raw) {
		final Map<String, String> result = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0)
					result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}
}
