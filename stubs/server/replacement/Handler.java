// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import com.alibaba.fastjson.JSONObject;

/**
 * Answers one (endpoint, cmd). Runs while holding the server's lock, so handlers and
 * back-office calls see the in-memory state one at a time. The returned object is the whole
 * reply body (see {@link Reply}).
 */
public interface Handler {
	JSONObject handle(Request req) throws Exception;
}
