// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * GPS reports (150), from what LocationService sends and reads: {"cmd":"150","userId","data"}
 * with data {Mobile, Longidute, Latidute, Accuracy, Radius, Direction, Speed, UploadTime,
 * CreateUser, IMEI, IMSI, locationType, appType}, no key. The fixes are kept; status "0".
 * Status "4" ("换号了", the number changed) when the fix comes with another SIM (IMSI) than the
 * one the account last logged in with: the app then stops reporting and drops its cached fixes.
 */
public final class GpsArea implements Area {
	private final List<JSONObject> fixes = new ArrayList<JSONObject>();
	private FreightServer server;

	public void install(FreightServer server) {
		this.server = server;
		server.on(Endpoint.EPH, "150", KeyRule.NONE, this::report);
	}

	private JSONObject report(Request req) {
		String userId = req.userId.isEmpty() ? req.str("CreateUser") : req.userId;
		Account account = req.server().accounts().byId(userId);
		if (account == null) {
			return Reply.fail("用户不存在");
		}
		if (!account.IMSI.equals(req.str("IMSI"))) {
			return Reply.status("4", "换号了");
		}
		fixes.add(req.data.clone());
		return Reply.ok("上传成功");
	}

	/** The data objects of the fixes kept, oldest first. */
	public List<JSONObject> fixes() {
		synchronized (server) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject fix : fixes) {
				list.add(fix.clone());
			}
			return list;
		}
	}
}
