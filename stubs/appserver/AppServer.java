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
 *        A static file under the data folder (logos/NAME, logos/festivals/NAME, feeds/images/NAME),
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

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AppServer {

	/** Every URL the app uses lives under this path. */
	public static final String BASE_PATH = "/data/wa-beer/";

	/** The database schema versions data.cgi answers; anything else gets 404. */
	public static final Set<Integer> SUPPORTED_SCHEMAS =
			Collections.unmodifiableSet(new LinkedHashSet<Integer>(Arrays.asList(2)));

	/** Data folder layout. */
	public static final String CHANGES_FILE = "changes.tsv";
	public static final String FEEDS_DIR = "feeds";

	public static final int DEFAULT_PORT = 8080;
	public static final String DEFAULT_DATA_DIR = "stubs/appserver/data";

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final Pattern TIME_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
	private static final String EPOCH_TIME = "1970-01-01 00:00:00";
	private static final String[] KINDS = { "added", "changed", "removed" };

	/** pubDate patterns of the source feeds, tried in order; a date without a zone is UTC. */
	private static final String[] RSS_DATE_PATTERNS = {
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm zzz",
		"dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm:ss",
		"dd MMM yyyy HH:mm:ss",
	};

	private static final Map<String, String> CONTENT_TYPES = new HashMap<String, String>();
	static {
		CONTENT_TYPES.put("png", "image/png");
		CONTENT_TYPES.put("jpg", "image/jpeg");
		CONTENT_TYPES.put("jpeg", "image/jpeg");
		CONTENT_TYPES.put("gif", "image/gif");
		CONTENT_TYPES.put("bmp", "image/bmp");
		CONTENT_TYPES.put("ico", "image/x-icon");
		CONTENT_TYPES.put("xml", "application/xml; charset=UTF-8");
		CONTENT_TYPES.put("rss", "application/rss+xml; charset=UTF-8");
		CONTENT_TYPES.put("json", "application/json; charset=UTF-8");
		CONTENT_TYPES.put("txt", "text/plain; charset=UTF-8");
		CONTENT_TYPES.put("tsv", "text/plain; charset=UTF-8");
		CONTENT_TYPES.put("html", "text/html; charset=UTF-8");
	}

	private final File fDataDir;
	private final HttpServer fServer;
	private final ExecutorService fExecutor;
	private final Set<String> fRegisteredIds = new LinkedHashSet<String>();

	private AppServer(File dataDir, HttpServer server, ExecutorService executor) {
		fDataDir = dataDir;
		fServer = server;
		fExecutor = executor;
	}

	// ------------------------------------------------------------------------------------------
	// Public API

	/**
	 * Starts a server on 127.0.0.1:port (0 = any free port) serving the given data folder.
	 */
	public static AppServer start(File dataDir, int port) throws IOException {
		final File dir = dataDir.getAbsoluteFile();
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		final AtomicInteger threadCount = new AtomicInteger();
		final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				final Thread t = new Thread(r, "AppServer-" + threadCount.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		final AppServer appServer = new AppServer(dir, server, executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				appServer.handle(exchange);
			}
		});
		server.setExecutor(executor);
		server.start();
		return appServer;
	}

	public int getPort() {
		return fServer.getAddress().getPort();
	}

	public File getDataDir() {
		return fDataDir;
	}

	public void stop() {
		fServer.stop(0);
		fExecutor.shutdownNow();
		try {
			fExecutor.awaitTermination(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A snapshot of the registration ids currently registered, in registration order. */
	public Set<String> getRegisteredIds() {
		synchronized (fRegisteredIds) {
			return Collections.unmodifiableSet(new LinkedHashSet<String>(fRegisteredIds));
		}
	}

	public static void main(String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		final File dataDir = new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
		if (!dataDir.isDirectory()) {
			System.err.println("AppServer: data folder not found: " + dataDir.getAbsolutePath());
			System.exit(2);
		}
		final AppServer server = start(dataDir, port);
		System.out.println("AppServer listening on 127.0.0.1 port " + server.getPort()
				+ ", data folder " + server.getDataDir());
		System.out.flush();
	}

	// ------------------------------------------------------------------------------------------
	// Routing

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// Proxy-form requests arrive with an absolute URI; only its path counts.
			final String path = exchange.getRequestURI().getPath();
			final String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			if (path == null || !path.startsWith(BASE_PATH)) {
				sendText(exchange, 404, "Not found");
				return;
			}
			final String rest = path.substring(BASE_PATH.length());
			if ("data.cgi".equals(rest)) {
				if (!requireMethod(exchange, method, "GET", "HEAD"))
					return;
				handleData(exchange);
			} else if ("feed_aggregator.pl".equals(rest)) {
				if (!requireMethod(exchange, method, "GET", "HEAD"))
					return;
				handleFeed(exchange);
			} else if ("register.pl".equals(rest) || "unregister.pl".equals(rest)) {
				if (!requireMethod(exchange, method, "POST"))
					return;
				handleRegistration(exchange, "register.pl".equals(rest));
			} else {
				if (!requireMethod(exchange, method, "GET", "HEAD"))
					return;
				handleStatic(exchange, rest);
			}
		} catch (Exception e) {
			System.err.println("AppServer: error handling " + exchange.getRequestURI() + ": " + e);
			try {
				sendText(exchange, 500, "Internal server error: " + e);
			} catch (Exception ignored) {
				// headers may already have been sent
			}
		} finally {
			exchange.close();
		}
	}

	private static boolean requireMethod(HttpExchange exchange, String method, String... allowed) throws IOException {
		for (String m : allowed) {
			if (m.equals(method))
				return true;
		}
		final StringBuilder allow = new StringBuilder();
		for (String m : allowed) {
			if (allow.length() > 0)
				allow.append(", ");
			allow.append(m);
		}
		exchange.getResponseHeaders().set("Allow", allow.toString());
		sendText(exchange, 405, "Method not allowed");
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// data.cgi

	/** One line of the change log. */
	private static final class Change {
		final String time;
		final String table;
		final String kind;
		final String row;

		Change(String time, String table, String kind, String row) {
			this.time = time;
			this.table = table;
			this.kind = kind;
			this.row = row;
		}
	}

	private void handleData(HttpExchange exchange) throws IOException {
		final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		final Integer schema = parseInt(query.get("schema"));
		if (schema == null || !SUPPORTED_SCHEMAS.contains(schema)) {
			sendText(exchange, 404, "Unsupported schema version: "
					+ (query.containsKey("schema") ? query.get("schema") : "(missing)"));
			return;
		}
		final String since = query.containsKey("since") ? query.get("since").trim() : null;
		if (since != null && !TIME_PATTERN.matcher(since).matches()) {
			sendText(exchange, 400, "Bad since value, expected YYYY-MM-DD HH:MM:SS: " + since);
			return;
		}

		final List<Change> changes = readChanges(new File(fDataDir, CHANGES_FILE));
		String newest = null;
		// table -> kind -> rows, tables in the order they first appear in the log
		final Map<String, Map<String, List<String>>> selected = new LinkedHashMap<String, Map<String, List<String>>>();
		for (Change c : changes) {
			if (newest == null || c.time.compareTo(newest) > 0)
				newest = c.time;
			// "YYYY-MM-DD HH:MM:SS" strings order the same way as the times they name.
			if (since != null && c.time.compareTo(since) <= 0)
				continue;
			Map<String, List<String>> kinds = selected.get(c.table);
			if (kinds == null) {
				kinds = new HashMap<String, List<String>>();
				selected.put(c.table, kinds);
			}
			List<String> rows = kinds.get(c.kind);
			if (rows == null) {
				rows = new ArrayList<String>();
				kinds.put(c.kind, rows);
			}
			rows.add(c.row);
		}
		if (newest == null)
			newest = since != null ? since : EPOCH_TIME;

		// The version row goes last, after the data it describes.
		final Map<String, List<String>> version = new HashMap<String, List<String>>();
		selected.remove("database_version");
		version.put(since == null ? "added" : "changed",
				Collections.singletonList("[1, " + schema + ", " + jsonString(newest) + "]"));
		selected.put("database_version", version);

		final StringBuilder json = new StringBuilder();
		json.append('{');
		boolean firstTable = true;
		for (Map.Entry<String, Map<String, List<String>>> table : selected.entrySet()) {
			if (!firstTable)
				json.append(",\n");
			firstTable = false;
			json.append(jsonString(table.getKey())).append(":{");
			boolean firstKind = true;
			for (String kind : KINDS) {
				final List<String> rows = table.getValue().get(kind);
				if (rows == null)
					continue;
				if (!firstKind)
					json.append(',');
				firstKind = false;
				json.append(jsonString(kind)).append(":[");
				for (int i = 0; i < rows.size(); i++) {
					if (i > 0)
						json.append(',');
					json.append(rows.get(i));
				}
				json.append(']');
			}
			json.append('}');
		}
		json.append("}\n");
		send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the change log: TAB-separated time, table, kind and row; '#' comments and blank lines
	 * are skipped, and so (with a warning) are lines that do not split into those four fields.
	 */
	private static List<Change> readChanges(File file) throws IOException {
		final List<Change> changes = new ArrayList<Change>();
		if (!file.isFile())
			return changes;
		int lineNo = 0;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			lineNo++;
			final String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#"))
				continue;
			final String[] fields = line.split("\t", 4);
			if (fields.length < 4) {
				System.err.println("AppServer: " + file + ":" + lineNo + ": expected 4 TAB-separated fields, skipped");
				continue;
			}
			final String kind = fields[2].trim();
			if (!Arrays.asList(KINDS).contains(kind)) {
				System.err.println("AppServer: " + file + ":" + lineNo + ": unknown kind '" + kind + "', skipped");
				continue;
			}
			changes.add(new Change(fields[0].trim(), fields[1].trim(), kind, fields[3].trim()));
		}
		return changes;
	}

	// ------------------------------------------------------------------------------------------
	// feed_aggregator.pl

	/** One item of a source feed. */
	private static final class FeedItem {
		String title;
		String link;
		String description;
		String pubDate;
		long time = Long.MIN_VALUE;
		String enclosureUrl;
		String enclosureType;
		String enclosureLength;
		String sourceName;
		String sourceUrl;
		int order;
	}

	private void handleFeed(HttpExchange exchange) throws Exception {
		final File feedsDir = new File(fDataDir, FEEDS_DIR);
		final File[] files = feedsDir.listFiles();
		final List<FeedItem> items = new ArrayList<FeedItem>();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".xml")) {
					final String name = f.getName().substring(0, f.getName().length() - 4);
					readFeed(f, name, items);
				}
			}
		}
		for (int i = 0; i < items.size(); i++)
			items.get(i).order = i;
		// Newest first; undated items last; ties keep file order.
		Collections.sort(items, new Comparator<FeedItem>() {
			@Override
			public int compare(FeedItem a, FeedItem b) {
				if (a.time != b.time)
					return a.time > b.time ? -1 : 1;
				return Integer.compare(a.order, b.order);
			}
		});

		final StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<rss version=\"2.0\">\n<channel>\n");
		xml.append("  <title>Washington Beer: News and Social</title>\n");
		xml.append("  <link>http://appdata.example/data/wa-beer/</link>\n");
		xml.append("  <description>News, blog posts and social updates about Washington breweries and beer festivals</description>\n");
		xml.append("  <language>en-us</language>\n");
		if (!items.isEmpty() && items.get(0).time != Long.MIN_VALUE) {
			xml.append("  <lastBuildDate>")
					.append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
							ZonedDateTime.ofInstant(Instant.ofEpochMilli(items.get(0).time), ZoneOffset.UTC)))
					.append("</lastBuildDate>\n");
		}
		for (FeedItem item : items) {
			xml.append("  <item>\n");
			appendElement(xml, "title", item.title);
			appendElement(xml, "link", item.link);
			appendElement(xml, "description", item.description);
			appendElement(xml, "pubDate", item.pubDate);
			if (item.enclosureUrl != null) {
				xml.append("    <enclosure url=\"").append(xmlEscape(item.enclosureUrl)).append('"');
				if (item.enclosureType != null)
					xml.append(" type=\"").append(xmlEscape(item.enclosureType)).append('"');
				if (item.enclosureLength != null)
					xml.append(" length=\"").append(xmlEscape(item.enclosureLength)).append('"');
				xml.append("/>\n");
			}
			xml.append("    <source url=\"").append(xmlEscape(item.sourceUrl == null ? "" : item.sourceUrl)).append("\">")
					.append(xmlEscape(item.sourceName)).append("</source>\n");
			xml.append("  </item>\n");
		}
		xml.append("</channel>\n</rss>\n");
		send(exchange, 200, "application/rss+xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void readFeed(File file, String sourceName, List<FeedItem> out) throws Exception {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		dbf.setExpandEntityReferences(false);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		final DocumentBuilder builder = dbf.newDocumentBuilder();
		builder.setErrorHandler(null);
		final Document doc;
		try {
			doc = builder.parse(file);
		} catch (Exception e) {
			System.err.println("AppServer: skipping unreadable feed " + file + ": " + e);
			return;
		}
		final Element channel = firstChild(doc.getDocumentElement(), "channel");
		if (channel == null)
			return;
		final String sourceUrl = childText(channel, "link");
		final NodeList children = channel.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node n = children.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE || !"item".equals(n.getNodeName()))
				continue;
			final Element e = (Element) n;
			final FeedItem item = new FeedItem();
			item.title = childText(e, "title");
			item.link = childText(e, "link");
			item.description = childText(e, "description");
			item.pubDate = childText(e, "pubDate");
			if (item.pubDate != null) {
				final Date d = parseRssDate(item.pubDate);
				if (d != null)
					item.time = d.getTime();
			}
			final Element enclosure = firstChild(e, "enclosure");
			if (enclosure != null && enclosure.hasAttribute("url")) {
				item.enclosureUrl = enclosure.getAttribute("url");
				item.enclosureType = enclosure.hasAttribute("type") ? enclosure.getAttribute("type") : null;
				item.enclosureLength = enclosure.hasAttribute("length") ? enclosure.getAttribute("length") : null;
			}
			item.sourceName = sourceName;
			item.sourceUrl = sourceUrl;
			out.add(item);
		}
	}

	static Date parseRssDate(String text) {
		final String s = text.trim();
		for (String pattern : RSS_DATE_PATTERNS) {
			final SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			f.setLenient(false);
			final ParsePosition pos = new ParsePosition(0);
			final Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length())
				return d;
		}
		return null;
	}

	private static Element firstChild(Element parent, String name) {
		final NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}

	private static String childText(Element parent, String name) {
		final Element e = firstChild(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	private static void appendElement(StringBuilder xml, String name, String text) {
		if (text == null)
			return;
		xml.append("    <").append(name).append('>').append(xmlEscape(text)).append("</").append(name).append(">\n");
	}

	// ------------------------------------------------------------------------------------------
	// register.pl / unregister.pl

	private void handleRegistration(HttpExchange exchange, boolean register) throws IOException {
		final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		final String regId = parseQuery(body).get("regId");
		if (regId == null || regId.trim().isEmpty()) {
			sendText(exchange, 400, "Missing regId");
			return;
		}
		synchronized (fRegisteredIds) {
			if (register)
				fRegisteredIds.add(regId);
			else
				fRegisteredIds.remove(regId);
		}
		sendText(exchange, 200, "OK");
	}

	// ------------------------------------------------------------------------------------------
	// Static files

	private void handleStatic(HttpExchange exchange, String relPath) throws IOException {
		final File file = resolveDataFile(relPath);
		if (file == null || !file.isFile()) {
			sendText(exchange, 404, "Not found");
			return;
		}
		final long modifiedSec = file.lastModified() / 1000L;
		final String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
				ZonedDateTime.ofInstant(Instant.ofEpochSecond(modifiedSec), ZoneOffset.UTC));
		final Headers headers = exchange.getResponseHeaders();
		headers.set("Last-Modified", lastModified);

		final Long since = parseHttpDate(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
		if (since != null && modifiedSec <= since) {
			exchange.sendResponseHeaders(304, -1);
			return;
		}
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		final String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		final String type = CONTENT_TYPES.containsKey(ext) ? CONTENT_TYPES.get(ext) : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	/** The file under the data folder for a relative request path, or null if it would escape. */
	private File resolveDataFile(String relPath) throws IOException {
		if (relPath.isEmpty() || relPath.indexOf('\0') >= 0 || relPath.indexOf('\\') >= 0)
			return null;
		File file = fDataDir;
		for (String segment : relPath.split("/")) {
			if (segment.isEmpty() || ".".equals(segment))
				continue;
			if ("..".equals(segment))
				return null;
			file = new File(file, segment);
		}
		final String root = fDataDir.getCanonicalPath();
		final String canonical = file.getCanonicalPath();
		if (!canonical.startsWith(root + File.separator))
			return null;
		return file;
	}

	/** Seconds since the epoch of an HTTP date header (RFC 1123, RFC 850 or asctime), or null. */
	private static Long parseHttpDate(String value) {
		if (value == null)
			return null;
		final String v = value.trim();
		try {
			return ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
		} catch (Exception ignored) {
			// try the older formats
		}
		for (String pattern : new String[] { "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" }) {
			final SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			final ParsePosition pos = new ParsePosition(0);
			final Date d = f.parse(v, pos);
			if (d != null)
				return d.getTime() / 1000L;
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// Helpers

	private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, "text/plain; charset=UTF-8", (text + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			final OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Decodes an application/x-www-form-urlencoded string (query or body); the first value wins. */
	private static Map<String, String> parseQuery(String raw) {
		final Map<String, String> result = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty())
			return result;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			final int eq = pair.indexOf('=');
			final String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!result.containsKey(key))
				result.put(key, value);
		}
		return result;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return s; // malformed escape: keep the raw text
		}
	}

	private static Integer parseInt(String s) {
		if (s == null)
			return null;
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String jsonString(String s) {
		final StringBuilder b = new StringBuilder(s.length() + 2);
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20)
					b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
				else
					b.append(c);
			}
		}
		return b.append('"').toString();
	}

	/**
	 * Escapes text for XML content and double-quoted attribute values, dropping control
	 * characters XML 1.0 forbids.
	 */
	private static String xmlEscape(String s) {
		final StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			default:
				if (c < 0x20 && c != '\n' && c != '\r' && c != '\t')
					break;
				if (c == 0xFFFE || c == 0xFFFF)
					break;
				b.append(c);
			}
		}
		return b.toString();
	}
}
