// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import com.alibaba.fastjson.JSONObject;

/**
 * Reply bodies. Every reply carries "status" ("0" ok, "-2" stale key, anything else an error)
 * and "msg" (most of the app's handlers read msg with getString, so it is always present).
 * Values are written as strings, the way the app reads them.
 */
public final class Reply {
	private Reply() {
	}

	public static JSONObject ok(String msg) {
		return status("0", msg);
	}

	public static JSONObject fail(String msg) {
		return status("1", msg);
	}

	public static JSONObject status(String status, String msg) {
		JSONObject reply = new JSONObject(true);
		reply.put("status", status);
		reply.put("msg", msg);
		return reply;
	}

	/** Status "-2": the key is missing, unknown or replaced. The app reads "msg" from every reply. */
	public static JSONObject staleKey() {
		return status("-2", "key已失效");
	}

	/** An ordered object, for "data" and list rows. */
	public static JSONObject object() {
		return new JSONObject(true);
	}
}
