// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine. Not the real server: an in-memory stand-in written from the
// app's own requests and reply handling (survey A-core.md (c), shared/NOTES.md).
package replacement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The replacement back end on 127.0.0.1:8056: the EPH, EGC and log paths, and {@link #FILES_PATH}
 * for files it serves from memory (the update package, photos). Requests are decoded as the app
 * sends them (form field or query "json", double URL-encoded, the {cmd:0000} ping) and handed to
 * the handler registered for (endpoint, cmd) by an {@link Area} (see {@link Areas}).
 * <p>
 * Tests: {@code FreightServer server = FreightServer.start().reset();} in @Before. State lives in
 * memory; handlers and back-office calls run one at a time under this object's lock.
 */
public final class FreightServer {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 8056;
	/** The push socket's port (Global's test socket port). An area opens it in Area.open. */
	public static final int PUSH_PORT = 9856;
	public static final String FILES_PATH = "/files/";
	/** Customer service number sent as "tel" (login replies). */
	public static final String SERVICE_TEL = "010-00000000";

	/** How many received requests {@link #received} keeps. */
	private static final int MAX_RECEIVED = 2000;
	/** Name of the thread that owns the running server (see stopOtherCopies). */
	private static final String OWNER_NAME = "replacement.FreightServer-owner";

	private static FreightServer running;
	private static Thread owner;

	private HttpServer http;
	private ExecutorService executor;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, ServedFile> files = new HashMap<String, ServedFile>();
	private final List<Received> received = new ArrayList<Received>();
	private List<Area> areas = new ArrayList<Area>();
	private Accounts accounts = new Accounts();
	private String offeredVersion;
	private String offeredMsg;
	private String offeredFile;

	private static final class Route {
		final KeyRule rule;
		final Handler handler;

		Route(KeyRule rule, Handler handler) {
			this.rule = rule;
			this.handler = handler;
		}
	}

	private static final class ServedFile {
		final byte[] bytes;
		final String contentType;

		ServedFile(byte[] bytes, String contentType) {
			this.bytes = bytes;
			this.contentType = contentType;
		}
	}

	private static final class Received {
		final Endpoint endpoint;
		final String cmd;
		final JSONObject data;

		Received(Endpoint endpoint, String cmd, JSONObject data) {
			this.endpoint = endpoint;
			this.cmd = cmd;
			this.data = data;
		}
	}

	private FreightServer() {
		installAreas();
	}

	// ------------------------------------------------------------------ lifecycle

	/** Starts the server if it is not running and returns the running one. */
	public static synchronized FreightServer start() {
		if (running != null) {
			return running;
		}
		stopOtherCopies();
		FreightServer server = new FreightServer();
		try {
			server.bind();
		} catch (IOException e) {
			throw new IllegalStateException("replacement server cannot bind " + HOST + ":" + PORT, e);
		}
		running = server;
		final FreightServer mine = server;
		owner = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
					synchronized (FreightServer.class) {
						if (running == mine) {
							running = null;
							mine.unbind();
						}
					}
				}
			}
		}, OWNER_NAME);
		owner.setDaemon(true);
		owner.start();
		return server;
	}

	/** Stops the running server, if any. */
	public static synchronized void stop() {
		if (running != null) {
			FreightServer server = running;
			running = null;
			server.unbind();
			owner.interrupt();
			owner = null;
		}
	}

	/**
	 * Robolectric loads this class once per sandbox, so another copy may hold the port: each copy
	 * runs an owner thread, and interrupting it stops that copy's server.
	 */
	private static void stopOtherCopies() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (OWNER_NAME.equals(thread.getName()) && thread != owner) {
				thread.interrupt();
				try {
					thread.join(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private void bind() throws IOException {
		http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
		for (final Endpoint endpoint : Endpoint.values()) {
			http.createContext(endpoint.path, exchange -> serve(endpoint, exchange));
		}
		http.createContext(FILES_PATH, this::serveFile);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "replacement.FreightServer-http");
			thread.setDaemon(true);
			return thread;
		});
		http.setExecutor(executor);
		http.start();
		openAreas();
	}

	private void unbind() {
		synchronized (this) {
			closeAreas();
		}
		http.stop(0);
		executor.shutdownNow();
	}

	/** Clears all state: accounts, keys, files, the offered version and every area's state. */
	public synchronized FreightServer reset() {
		closeAreas();
		accounts = new Accounts();
		files.clear();
		received.clear();
		offeredVersion = null;
		offeredMsg = null;
		offeredFile = null;
		installAreas();
		if (http != null && running == this) {
			openAreas();
		}
		return this;
	}

	private void installAreas() {
		routes.clear();
		areas = Areas.all();
		for (Area area : areas) {
			area.install(this);
		}
	}

	private void openAreas() {
		for (Area area : areas) {
			try {
				area.open(this);
			} catch (IOException e) {
				throw new IllegalStateException("replacement server: " + area.getClass().getSimpleName()
						+ " cannot open", e);
			}
		}
	}

	private void closeAreas() {
		for (Area area : areas) {
			area.close();
		}
	}

	// ------------------------------------------------------------------ registration

	/** Registers a command that needs a live key. */
	public void on(Endpoint endpoint, String cmd, Handler handler) {
		on(endpoint, cmd, KeyRule.REQUIRED, handler);
	}

	public void on(Endpoint endpoint, String cmd, KeyRule rule, Handler handler) {
		routes.put(endpoint.name() + "|" + cmd, new Route(rule, handler));
	}

	/** The live instance of an area (for its back-office calls), or null. */
	public synchronized <T extends Area> T area(Class<T> type) {
		for (Area area : areas) {
			if (type.isInstance(area)) {
				return type.cast(area);
			}
		}
		return null;
	}

	/** The live account store, for handlers (under this object's lock). */
	public Accounts accounts() {
		return accounts;
	}

	// ------------------------------------------------------------------ HTTP

	private void serve(Endpoint endpoint, HttpExchange exchange) throws IOException {
		try {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			String json = formValue(body, "json");
			if (json == null) {
				json = formValue(exchange.getRequestURI().getRawQuery(), "json");
			}
			JSONObject reply;
			if (json == null) {
				reply = Reply.fail("缺少json参数");
			} else {
				// Sent double-encoded (form field of URLEncoder.encode(json)), except the photo
				// calls, which put it once-encoded in the query.
				String text = json.trim().startsWith("{") ? json : decode(json);
				String host = exchange.getRequestHeaders().getFirst("Host");
				reply = dispatch(endpoint, text, host != null ? host : HOST + ":" + PORT);
			}
			send(exchange, 200, "application/json;charset=UTF-8",
					JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain;charset=UTF-8",
					String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject dispatch(Endpoint endpoint, String text, String host) throws Exception {
		Request req = Request.parse(this, endpoint, host, text);
		if (req == null) {
			return Reply.fail("请求格式错误");
		}
		synchronized (this) {
			if (received.size() == MAX_RECEIVED) {
				received.remove(0);
			}
			received.add(new Received(endpoint, req.cmd, req.data));
			Route route = routes.get(endpoint.name() + "|" + req.cmd);
			if (route == null) {
				System.err.println("replacement.FreightServer: no handler for " + endpoint + " cmd "
						+ req.cmd + ": " + text);
				return Reply.fail("未知命令");
			}
			Account account = accounts.byKey(req.key);
			if (account == null && (route.rule == KeyRule.REQUIRED
					|| (route.rule == KeyRule.IF_SENT && !req.key.isEmpty()))) {
				return Reply.staleKey();
			}
			req.account = account;
			return route.handler.handle(req);
		}
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(FILES_PATH.length());
		ServedFile file;
		synchronized (this) {
			file = files.get(name);
		}
		readAll(exchange.getRequestBody());
		if (file == null) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Type", file.contentType);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		} else {
			send(exchange, 200, file.contentType, file.bytes);
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	/** The form-decoded value of a field of an x-www-form-urlencoded text, or null. */
	private static String formValue(String form, String name) {
		if (form == null || form.isEmpty()) {
			return null;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String field = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (field.equals(name)) {
				return eq < 0 ? "" : decode(pair.substring(eq + 1));
			}
		}
		return null;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return text;
		}
	}

	// ------------------------------------------------------------------ served files

	/** Serves bytes from memory at FILES_PATH + name; returns that path. */
	public synchronized String serveFile(String name, byte[] bytes, String contentType) {
		files.put(name, new ServedFile(bytes, contentType));
		return FILES_PATH + name;
	}

	/** The bytes served under name, or null. */
	public synchronized byte[] file(String name) {
		ServedFile file = files.get(name);
		return file == null ? null : file.bytes;
	}

	// ------------------------------------------------------------------ back office

	/**
	 * Offers a newer version: cmd 160 then answers status "0", msg and data.charFiles, the URL of a
	 * small package served from memory, to a client whose charVerFrom is older (the app is 2083).
	 */
	public synchronized void offerVersion(String newerVersion, String msg) {
		offerVersion(newerVersion, msg,
				("replacement update package, version " + newerVersion + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public synchronized void offerVersion(String newerVersion, String msg, byte[] pkg) {
		offeredVersion = newerVersion;
		offeredMsg = msg != null ? msg : "发现新版本" + newerVersion + "，是否更新？";
		offeredFile = "eph_" + newerVersion + ".apk";
		serveFile(offeredFile, pkg, "application/vnd.android.package-archive");
	}

	/** The offered version, msg and package file name, or null when none is offered. */
	synchronized String[] offer() {
		return offeredVersion == null ? null : new String[] { offeredVersion, offeredMsg, offeredFile };
	}

	/** Sets the day the paid service ends; diffDay counts the days from today to it. */
	public synchronized void setPaidThrough(String loginName, LocalDate date) {
		live(loginName).paidThrough = date;
	}

	/** Paid service for this many more days from today (0 or less: expired). */
	public synchronized void setPaidThrough(String loginName, int days) {
		live(loginName).paidThrough = LocalDate.now().plusDays(days);
	}

	public synchronized void setLookPhone(String loginName, boolean allowed) {
		live(loginName).bitIfLookPhone = allowed;
	}

	public synchronized void setTemp(String loginName, boolean temp) {
		live(loginName).bitIfTemp = temp;
	}

	public synchronized void setChangeUserInfo(String loginName, boolean allowed) {
		live(loginName).bitChangeUserInfo = allowed;
	}

	/** Approves the account's certification photos: its truck reads "已通过" (TruckArea). */
	public void approveCertification(String loginName) {
		area(TruckArea.class).setCertification(loginName, TruckArea.APPROVED, "");
	}

	/** Rejects the account's certification: its truck reads "未通过" with the reason. */
	public void rejectCertification(String loginName, String reason) {
		area(TruckArea.class).setCertification(loginName, TruckArea.REJECTED, reason);
	}

	/** Makes the account's key stale, so its next keyed request gets status "-2". */
	public synchronized void expireKey(String loginName) {
		accounts.dropKey(live(loginName));
	}

	/** Creates an account as registration would, with the other fields left at their defaults. */
	public synchronized Account addAccount(String loginName, String pwd) {
		if (accounts.find(loginName) != null) {
			throw new IllegalArgumentException("account exists: " + loginName);
		}
		return accounts.create(loginName, pwd).copy();
	}

	/** A copy of the account, or null. */
	public synchronized Account account(String loginName) {
		Account account = accounts.find(loginName);
		return account == null ? null : account.copy();
	}

	/** The data objects of the requests received for (endpoint, cmd), oldest first. */
	public synchronized List<JSONObject> received(Endpoint endpoint, String cmd) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Received r : received) {
			if (r.endpoint == endpoint && r.cmd.equals(cmd)) {
				list.add(r.data.clone());
			}
		}
		return list;
	}

	private Account live(String loginName) {
		Account account = accounts.find(loginName);
		if (account == null) {
			throw new IllegalArgumentException("no account " + loginName);
		}
		return account;
	}

	/** "http://127.0.0.1:8056". */
	public static String baseUrl() {
		return "http://" + HOST + ":" + PORT;
	}
}
