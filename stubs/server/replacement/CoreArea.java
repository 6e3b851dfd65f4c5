// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import com.alibaba.fastjson.JSONObject;

/**
 * The ping (0000, on EPH and EGC; the app's start-up waits for both) and the update check (160).
 */
final class CoreArea implements Area {
	public void install(FreightServer server) {
		server.on(Endpoint.EPH, "0000", KeyRule.NONE, this::ping);
		server.on(Endpoint.EGC, "0000", KeyRule.NONE, this::ping);
		server.on(Endpoint.EPH, "160", KeyRule.IF_SENT, this::update);
	}

	private JSONObject ping(Request req) {
		JSONObject reply = Reply.object();
		reply.put("status", "0");
		return reply;
	}

	/**
	 * data {charLoginName, charVerFrom, charType, bitIfForceUp}. Status "0" only when a version
	 * newer than charVerFrom was offered through FreightServer.offerVersion.
	 */
	private JSONObject update(Request req) {
		String[] offer = req.server().offer();
		if (offer == null || !newer(offer[0], req.str("charVerFrom"))) {
			return Reply.status("1", "当前已是最新版本");
		}
		JSONObject reply = Reply.ok(offer[1]);
		JSONObject data = Reply.object();
		data.put("charFiles", req.fileUrl(offer[2]));
		reply.put("data", data);
		return reply;
	}

	private static boolean newer(String offered, String current) {
		try {
			return Long.parseLong(offered.trim()) > Long.parseLong(current.trim());
		} catch (NumberFormatException e) {
			return offered.compareTo(current) > 0;
		}
	}
}
