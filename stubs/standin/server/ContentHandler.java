package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the app's content hosts: the news, page and stock-info servers that
 * cn.ixrira.data.UrlConstant and some pages name (several by fixed address). The app reaches them
 * through the system's HTTP proxy setting (http.proxyHost/http.proxyPort pointed at the stand-in
 * server; loopback goes direct), so each request arrives with its full URL, and StandInServer
 * hands every such request here. Each feed serves one host and path and computes its answer from
 * the URL (page number and size, id, stock code) and its data files under content/; what no feed
 * holds, and what a feed does not hold, is answered 404.
 *
 * HOW A PART ADDS A FEED: write a class implementing ContentHandler.Feed in its own file (its data
 * files under stubs/standin/server/content/), and add ONE line for it to addFeeds() below:
 *     add("host[:port]", "/path", new MyFeed(dir));
 * The host is written as in the URL (port only when it is not 80); a path ending in "/" serves
 * everything below it (Request.rest is the part below), paths match regardless of case, and the
 * longest matching path wins. Feed.answer returns Answer.json(...) or Answer.bytes(...), or null
 * for 404. table() reads a tab-separated data file, newestFirst() sorts its rows by a date column,
 * page() cuts one page out of a list.
 */
public class ContentHandler implements HttpHandler {

	/** A feed of one host and path. */
	public interface Feed {
		/** The answer to the request, or null for what the feed does not hold (404). */
		Answer answer(Request req) throws Exception;
	}

	/** The ONE map of host+path to feed: a part adds its line here. */
	private void addFeeds() throws IOException {
		add("news.broker.example:9080", "/API/AppAdsPictures", new AdsFeed(dir));
		add("news.broker.example:9080", "/api/FirstPage", new HomeFeed(dir));
		add("news.broker.example:9080", "/Upload/", new FilesFeed(new File(dir, "upload")));
		add("news.broker.example:9080", "/API", new NewsFeed(dir));
		add("news.broker.example:9080", "/API/GetNewsById", new NewsFeed(dir));
		add("api.wallstreetcn.com", "/v2/posts", new WsNewsFeed(dir));
		add("api.wallstreetcn.com", "/v2/livenews", new WsNewsFeed(dir));
		add("stocknews.broker.example:9081", "/api/BasicInfoNew", new NewStockFeed(dir));
		add("stocknews.broker.example:9081", "/api/BasicInfoNewNow", new NewStockFeed(dir));
		add("stocknews.broker.example:9081", "/api/BasicInfoNewById", new NewStockFeed(dir));
		add("stocknews.broker.example:9081", "/api/BasicInfoNewDetailById", new NewStockFeed(dir));
		add("mnews.gw.com.cn", "/wap/data/zxg/", new OptionalNewsFeed(dir));
		add("stocknews.broker.example:9081", "/api/MarkYearInfo", new MarkYearFeed(dir));
		add("stocknews.broker.example:9081", "/api/PersonalOrder", new StockAnalysisFeed(market));
		add("stocknews.broker.example:9081", "/api/PersonalTechnically", new StockAnalysisFeed(market));
		add("news.broker.example:9080", "/api/GetBranchAddressInfor", new BranchFeed(dir));
		QuestionnaireFeed questionnaire = new QuestionnaireFeed(dir);
		add("news.broker.example:9080", "/api/Questionary", questionnaire);
		add("news.broker.example:9080", "/api/questionary/SubmitQuestionary", questionnaire);
		add("stocknews.broker.example:9081", "/api/", new StockInfoFeed(dir));
		add("page.broker.example", "/wml/json/config/htzq_otc_book_index.json", new OTCPresellFeed(dir));
		add("download.broker.example", "/apk/", new PackageFeed(dir));
	}

	private final File dir;
	/** the stand-in's market (market.txt), for the feeds that compute from it */
	private final Market market;
	/** host -> (lower-cased path -> feed) */
	private final Map<String, Map<String, Feed>> feeds = new HashMap<String, Map<String, Feed>>();

	/** dir is the content folder, stubs/standin/server/content. */
	public ContentHandler(File dir, Market market) throws IOException {
		this.dir = dir;
		this.market = market;
		addFeeds();
	}

	private void add(String host, String path, Feed feed) {
		Map<String, Feed> paths = feeds.get(host.toLowerCase(Locale.ROOT));
		if (paths == null) {
			paths = new HashMap<String, Feed>();
			feeds.put(host.toLowerCase(Locale.ROOT), paths);
		}
		paths.put(path.toLowerCase(Locale.ROOT), feed);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost().toLowerCase(Locale.ROOT) + (uri.getPort() > 0 && uri.getPort() != 80 ? ":" + uri.getPort() : "");
		String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
		Answer answer = null;
		try {
			Map<String, Feed> paths = feeds.get(host);
			String lower = path.toLowerCase(Locale.ROOT), match = null;
			if (paths != null) {
				for (String p : paths.keySet()) {
					if ((lower.equals(p) || p.endsWith("/") && lower.startsWith(p)) && (match == null || p.length() > match.length())) {
						match = p;
					}
				}
			}
			if (match != null) {
				answer = paths.get(match).answer(new Request(ex, host, path, path.substring(match.length())));
			}
		} catch (Exception e) {
			StandInServer.log("content " + uri + ": " + e);
			answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		if (answer == null) {
			answer = new Answer(404, "text/plain", ("not here: " + uri).getBytes(StandardCharsets.UTF_8));
		}
		StandInServer.log("content " + ex.getRequestMethod() + " " + uri + " -> " + answer.status);
		ex.getResponseHeaders().set("Content-Type", answer.type);
		ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		OutputStream out = ex.getResponseBody();
		answer.write(out);
		out.close();
	}

	/** One request to a content host: its host, path and parameters (query and form fields). */
	public static class Request {
		public final String method;
		/** host[:port] as in the URL, lower case */
		public final String host;
		public final String path;
		/** the path below the feed's path, for a feed of a path ending in "/" */
		public final String rest;
		public final byte[] body;
		private final Map<String, String> params = new HashMap<String, String>();

		Request(HttpExchange ex, String host, String path, String rest) throws IOException {
			this.method = ex.getRequestMethod();
			this.host = host;
			this.path = path;
			this.rest = rest;
			this.body = StandInServer.readAll(ex.getRequestBody());
			parse(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.ISO_8859_1));
			}
		}

		private void parse(String query) {
			if (query == null) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0) {
					String name = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					params.put(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
							URLDecoder.decode(value, StandardCharsets.UTF_8));
				}
			}
		}

		/** The parameter of that name (names regardless of case), or null. */
		public String param(String name) {
			return params.get(name.toLowerCase(Locale.ROOT));
		}

		/** The parameter as a number, or def when it is missing or not a number. */
		public int intParam(String name, int def) {
			try {
				return Integer.parseInt(param(name).trim());
			} catch (Exception e) {
				return def;
			}
		}
	}

	/** An answer: status, content type and body. */
	public static class Answer {
		public final int status;
		public final String type;
		public final byte[] body;

		public Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		/** Sends the body (all at once; an answer sent at a pace overrides it). */
		public void write(OutputStream out) throws IOException {
			out.write(body);
		}

		/** 200 with a JSON object or array (org.json) as UTF-8. */
		public static Answer json(Object json) {
			return new Answer(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		/** 200 with bytes of the given content type. */
		public static Answer bytes(String type, byte[] body) {
			return new Answer(200, type, body);
		}
	}

	/**
	 * Rows of a tab-separated data file: the first line names the columns, lines starting with #
	 * are comments. Each row maps column name to value ("" for a missing cell).
	 */
	public static List<Map<String, String>> table(File file) throws IOException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		String[] columns = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			if (columns == null) {
				columns = cells;
				continue;
			}
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < columns.length; i++) {
				row.put(columns[i], i < cells.length ? cells[i] : "");
			}
			rows.add(row);
		}
		return rows;
	}

	/** Sorts rows of a data file newest first by their date column (dates written so that they sort as text). */
	public static void newestFirst(List<Map<String, String>> items, final String dateColumn) {
		Collections.sort(items, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> a, Map<String, String> b) {
				return b.get(dateColumn).compareTo(a.get(dateColumn));
			}
		});
	}

	/** Page pageNum (from 1) of pageSize items of all; empty past the end or for a page below 1. */
	public static <T> List<T> page(List<T> all, int pageNum, int pageSize) {
		int from = (pageNum - 1) * pageSize;
		if (pageNum < 1 || pageSize < 1 || from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + pageSize)));
	}
}
