// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * One decoded request (survey A-core.md (c)): {"cmd","key","userId","data"} where data is a JSON
 * text in a string, or an object (photo calls), or a plain string (error logs). The ping is the
 * literal {cmd:0000}. Missing key/userId read as "", missing data fields as "".
 */
public final class Request {
	private static final Pattern PING = Pattern.compile("^\\{\\s*\"?cmd\"?\\s*:\\s*\"?0000\"?\\s*\\}$");

	public final Endpoint endpoint;
	public final String cmd;
	public final String key;
	public final String userId;
	/** The whole request object (empty for the ping); top-level extras such as sysType. */
	public final JSONObject top;
	/** data as sent: the JSON text, or the object written out, or a plain string; "" if absent. */
	public final String dataText;
	/** data parsed as an object; empty when absent or not an object. */
	public final JSONObject data;

	private final String host;
	private final FreightServer server;
	Account account;

	private Request(FreightServer server, Endpoint endpoint, String host, JSONObject top, String cmd) {
		this.server = server;
		this.endpoint = endpoint;
		this.host = host;
		this.top = top;
		this.cmd = cmd;
		this.key = text(top.get("key"));
		this.userId = text(top.get("userId"));
		Object raw = top.get("data");
		JSONObject parsed = null;
		if (raw instanceof JSONObject) {
			parsed = (JSONObject) raw;
		} else if (raw instanceof String && ((String) raw).trim().startsWith("{")) {
			try {
				parsed = JSON.parseObject((String) raw);
			} catch (RuntimeException e) {
				parsed = null;
			}
		}
		this.dataText = text(raw);
		this.data = parsed != null ? parsed : new JSONObject();
	}

	/** Parses the decoded json text; null when it is no request at all. */
	static Request parse(FreightServer server, Endpoint endpoint, String host, String text) {
		text = text.trim();
		if (PING.matcher(text).matches()) {
			return new Request(server, endpoint, host, new JSONObject(), "0000");
		}
		JSONObject top;
		try {
			top = JSON.parseObject(text);
		} catch (RuntimeException e) {
			return null;
		}
		if (top == null) {
			return null;
		}
		return new Request(server, endpoint, host, top, text(top.get("cmd")));
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	/** A data field as text, "" when missing. */
	public String str(String name) {
		return text(data.get(name));
	}

	/** The account of the live key sent with the request; null when none was needed or sent. */
	public Account account() {
		return account;
	}

	public FreightServer server() {
		return server;
	}

	/** "http://host:port" as the client addressed this server, for URLs in replies. */
	public String baseUrl() {
		return "http://" + host;
	}

	/** A URL for a file served by {@link FreightServer#serveFile}. */
	public String fileUrl(String name) {
		return baseUrl() + FreightServer.FILES_PATH + name;
	}
}
