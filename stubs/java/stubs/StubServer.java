package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 代替サーバー：アプリのコードが組み立てる URL に答える、ベンダーのサーバー群の代わり。
 * 127.0.0.1 の 80 (http) と 443 (https、証明書は stubs/stub.jks) で待ち受ける。ホスト名は stubs/hosts でここを指す。
 * - ストア (download.example の contents.cgi / download-regist.cgi、ssl.ebookstore.example の deletecontents.cgi、
 *   store.example のアイコン)：渡された本の zip から一覧を作り、zip を Lkey / Activation ヘッダ付きで送る。
 *   未購入扱いでライセンスキーは発行しない（Lkey は空）、削除には「登録なし」と答える。
 * - ライセンスサーバー (license-server.example、ssl.examplesoft.example の updatelicense.cgi)：常に拒否する。
 * - お知らせ (www.vendor.example の m_check.cgi / m_index.cgi)：データファイル (stubs/newinfo.json) の一覧。
 * - 利用許諾 (ssl.vendor.example の agreement.cgi)：本の名前と出版社のページ。
 * - クラウド同期 (download.ebookstore.example の agreement.cgi / infosync.cgi)：UserInfo.db をメールごとに預かり、復元で返す。
 *   まだ同意していないアカウントには同意画面を返し、同意後の最初の同期で同意済みとする。
 */
public class StubServer {

	public static final String KEYSTORE = "stubs/stub.jks";
	public static final String PASSWORD = "stubpass";
	private static final String PUBLISHER = "株式会社サンプル出版";

	private static class Book {
		String isbn, name;
		int version;
		byte[] zip, icon;
	}

	private static HttpServer http;
	private static HttpsServer https;
	private static String newinfoPath;
	// メール → パスワード
	private static final Map<String, String> accounts = new HashMap<String, String>();
	// ISBN → 本（渡された順）
	private static final Map<String, Book> books = new LinkedHashMap<String, Book>();
	// メール → 預かった UserInfo.db
	private static final Map<String, byte[]> cloud = new HashMap<String, byte[]>();
	// クラウド同期に同意済みのメール
	private static final Set<String> agreed = new HashSet<String>();

	public static synchronized void addAccount(String mail, String password) {
		accounts.put(mail, password);
	}

	/**
	 * 本を売り場に置く。同じ ISBN をもう一度置くと版 (version) が上がる。アイコンは zip 内の表紙 &lt;md5&gt;-0.png。
	 */
	public static synchronized void addBook(String isbn, String name, byte[] zip) throws IOException {
		Book book = new Book();
		book.isbn = isbn;
		book.name = name;
		book.version = books.containsKey(isbn) ? books.get(isbn).version + 1 : 1;
		book.zip = zip;
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
			if (e.getName().equals(md5(isbn) + "-0.png")) {
				book.icon = zis.readAllBytes();
			}
		}
		books.put(isbn, book);
	}

	/**
	 * 80 と 443 で待ち受けを始める。newinfo はお知らせ一覧のデータファイル（要求の度に読む）。
	 */
	public static synchronized void start(String newinfo) throws Exception {
		newinfoPath = newinfo;
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", StubServer::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
	}

	/**
	 * 待ち受けを止め、アカウント・本・預かったデータを忘れる。
	 */
	public static synchronized void stop() {
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.stop(0);
			((ExecutorService) s.getExecutor()).shutdown();
		}
		accounts.clear();
		books.clear();
		cloud.clear();
		agreed.clear();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String where = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "") + ex.getRequestURI().getPath();
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			synchronized (StubServer.class) {
				if (where.matches("download\\.example/cgi-bin/ancs-R-\\d+/contents\\.cgi")) {
					contents(ex, q);
				} else if (where.matches("download\\.example/cgi-bin/ancs-R-\\d+/download-regist\\.cgi")) {
					download(ex, q);
				} else if (where.matches("store\\.example/img/.*-0\\.png")) {
					Book book = books.get(where.replaceAll(".*/img/(.*)-0\\.png", "$1"));
					byte[] icon = book == null ? null : book.icon;
					send(ex, icon == null ? 404 : 200, "image/png", icon == null ? new byte[0] : icon);
				} else if (where.equals("ssl.ebookstore.example/cgi-bin/user/deletecontents.cgi")) {
					// 未購入なので登録されたライセンスは無い
					if (account(q.get("email"), q.get("check"))) {
						error(ex, 2, "登録されているコンテンツがありません。");
					} else {
						error(ex, 1, "会員情報が見付かりません。");
					}
				} else if (where.matches("license-server\\.example/cgi-bin/license/(multilicense|activate|deactivate)\\.cgi")) {
					error(ex, 1, "ライセンスを確認出来ません。");
				} else if (where.equals("ssl.examplesoft.example/cgi-bin/license/updatelicense.cgi")) {
					ex.getRequestBody().readAllBytes();
					send(ex, 200, "application/json", "{\"code\":\"2\",\"contents\":[]}".getBytes(StandardCharsets.UTF_8));
				} else if (where.equals("www.vendor.example/m_check.cgi")) {
					String json = "{\"newinfo\":[" + String.join(",", newinfo(q.get("store"))) + "]}";
					send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
				} else if (where.equals("www.vendor.example/m_index.cgi")) {
					StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>インフォメーション</title></head><body><h1>インフォメーション</h1><ul>");
					for (String info : newinfo(q.get("store"))) {
						html.append("<li>").append(field(info, "date")).append(" ").append(field(info, "title")).append(field(info, "new").equals("true") ? " <b>NEW</b>" : "").append("</li>");
					}
					send(ex, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
				} else if (where.equals("ssl.vendor.example/cgi-bin/license/agreement.cgi") && books.containsKey(q.get("pkey"))) {
					String html = "<html><head><meta charset=\"utf-8\"></head><body><h1>" + xml(books.get(q.get("pkey")).name) + "</h1><p>本コンテンツの著作権は" + PUBLISHER + "に帰属します。</p></body></html>";
					send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
				} else if (where.equals("download.ebookstore.example/cgi-bin/sync/agreement.cgi")) {
					// 0：同意済みで同期へ進む、1：同意画面を出す、5：会員情報なし
					boolean known = account(q.get("email"), q.get("check"));
					boolean agree = known && !agreed.contains(q.get("email"));
					ex.getResponseHeaders().set("propriety", !known ? "5" : agree ? "1" : "0");
					String html = !agree ? "" : "<html><head><meta charset=\"utf-8\"></head><body><h1>M2Cloud 利用規約</h1><p>" + xml(q.get("email"))
							+ " の本棚・ふせん・履歴のデータをサーバーに預けます。OK で同意して同期します。</p></body></html>";
					send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
				} else if (where.equals("download.ebookstore.example/cgi-bin/sync/infosync.cgi")) {
					infosync(ex);
				} else {
					send(ex, 404, "text/plain", new byte[0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	// 一覧：<list><contents><pkey>..</pkey>...</contents>...</list>
	private static void contents(HttpExchange ex, Map<String, String> q) throws IOException {
		if (!account(q.get("email"), q.get("check"))) {
			error(ex, 1, "会員情報が見付かりません。");
			return;
		}
		StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<list>\n");
		for (Book book : books.values()) {
			list.append("<contents>");
			list.append("<pkey>").append(book.isbn).append("</pkey>");
			list.append("<name>").append(xml(book.name)).append("</name>");
			list.append("<version>").append(book.version).append("</version>");
			list.append("<size>").append(book.zip.length).append("</size>");
			list.append("<launcher>1</launcher>");
			list.append("<licensename>").append(PUBLISHER).append("</licensename>");
			list.append("<copyright>Copyright (C) ").append(PUBLISHER).append("</copyright>");
			list.append("<package>").append(xml(book.name)).append("</package>");
			list.append("</contents>\n");
		}
		send(ex, 200, "text/xml; charset=utf-8", list.append("</list>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void download(HttpExchange ex, Map<String, String> q) throws IOException {
		Book book = books.get(q.get("pkey"));
		if (!account(q.get("email"), q.get("check"))) {
			error(ex, 1, "会員情報が見付かりません。");
		} else if (book == null) {
			error(ex, 4, "コンテンツが見付かりません。");
		} else {
			// 未購入：ライセンスキーは発行しない。この端末で有効 (1)
			ex.getResponseHeaders().set("Lkey", "");
			ex.getResponseHeaders().set("Activation", "1");
			send(ex, 200, "application/zip", book.zip);
		}
	}

	// multipart の mail, check, restore ("0" 同期 / "1" 復元), file (UserInfo.db)
	private static void infosync(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> part = new HashMap<String, String>();
		for (String p : body.split(Pattern.quote("--" + type.replaceAll(".*boundary=", "")))) {
			Matcher m = Pattern.compile("; name=\"([^\"]*)\"").matcher(p);
			int head = p.indexOf("\r\n\r\n");
			if (head > 0 && m.find()) {
				part.put(m.group(1), p.substring(head + 4, p.length() - 2));
			}
		}
		String mail = URLDecoder.decode(part.getOrDefault("mail", ""), "UTF-8");
		byte[] data = new byte[0];
		if (!account(mail, part.get("check"))) {
			ex.getResponseHeaders().set("length", "0");
			send(ex, 404, "text/plain", data);
			return;
		}
		// 同意画面の OK の後に来た最初の同期で同意済みとなる
		agreed.add(mail);
		if ("1".equals(part.get("restore"))) {
			data = cloud.getOrDefault(mail, data);
		} else {
			cloud.put(mail, part.get("file").getBytes(StandardCharsets.ISO_8859_1));
		}
		// 1：返すデータあり、0：最新の状態
		ex.getResponseHeaders().set("update", data.length > 0 ? "1" : "0");
		ex.getResponseHeaders().set("length", String.valueOf(data.length));
		send(ex, 200, "application/octet-stream", data);
	}

	// お知らせ一覧のうち、その店 (store) のもの
	private static List<String> newinfo(String store) throws IOException {
		String all = new String(Files.readAllBytes(Paths.get(newinfoPath)), StandardCharsets.UTF_8);
		List<String> list = new ArrayList<String>();
		Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(all);
		while (m.find()) {
			if (field(m.group(), "store").equals(store)) {
				list.add(m.group());
			}
		}
		return list;
	}

	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1).trim() : "";
	}

	// エラーは 404 と <error><detected>YES</detected><code>..</code><description>..</description></error>
	private static void error(HttpExchange ex, int code, String description) throws IOException {
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<error>\n<detected>YES</detected>\n<code>" + code + "</code>\n<description>" + description + "</description>\n</error>\n";
		send(ex, 404, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	// check はアプリと同じく md5(メール + "/" + パスワード)
	private static boolean account(String mail, String check) {
		return accounts.containsKey(mail) && md5(mail + "/" + accounts.get(mail)).equals(check);
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return map;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * 起動：StubServer &lt;mail&gt; &lt;password&gt; [&lt;isbn&gt; &lt;name&gt; &lt;zip&gt;]...（Ctrl-C で終了）
	 */
	public static void main(String[] args) throws Exception {
		start("stubs/newinfo.json");
		addAccount(args[0], args[1]);
		for (int i = 2; i + 2 < args.length; i += 3) {
			addBook(args[i], args[i + 1], Files.readAllBytes(Paths.get(args[i + 2])));
		}
	}
}
