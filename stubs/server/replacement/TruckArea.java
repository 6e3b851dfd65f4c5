// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

/**
 * Each account's truck, its load status and its certification, from what TruckInfoActivity,
 * TruckEditActivity, PublishActivity and UserRzResultActivity send and read: 130 truck, 131 save
 * truck, 108 load status, 107 switch it.
 * <p>
 * Certification ("imgCheckStatus", sent with the truck): "未认证" until photos come in (PhotoArea,
 * EGC 103), then "审核中"; the back office approves ("已通过") or rejects ("未通过", the reason in
 * "imgCheckResult") through FreightServer.approveCertification / rejectCertification.
 */
public final class TruckArea implements Area {
	public static final String UNCERTIFIED = "未认证";
	public static final String UNDER_REVIEW = "审核中";
	public static final String APPROVED = "已通过";
	public static final String REJECTED = "未通过";

	/** The truck fields as 131 sends them (CarNo, CarType, ...), by intUserID. */
	private final Map<String, JSONObject> trucks = new HashMap<String, JSONObject>();
	/** {imgCheckStatus, imgCheckResult} by intUserID; absent: not certified. */
	private final Map<String, String[]> checks = new HashMap<String, String[]>();
	/** intUserIDs whose truck is loaded (intCarStatus "1"). */
	private final Set<String> loaded = new HashSet<String>();
	private FreightServer server;

	public void install(FreightServer server) {
		this.server = server;
		server.on(Endpoint.EPH, "130", this::truck);
		server.on(Endpoint.EPH, "131", this::saveTruck);
		server.on(Endpoint.EPH, "108", this::loadStatus);
		server.on(Endpoint.EPH, "107", this::switchLoadStatus);
	}

	// ------------------------------------------------------------------ back office / API

	/**
	 * Stores a truck for the account as 131 would (fields CarNo, CarType, CarWeight, CarLength
	 * "9.6米", CarUser, CarMobile, CardID, CarUser1, CarMobile1, CardID1, EngineNo, CheckDate and
	 * BuyDate "yyyy-MM-dd", ExpectTo).
	 */
	public void putTruck(String loginName, JSONObject truck) {
		synchronized (server) {
			store(live(loginName).intUserID, truck);
		}
	}

	/** The certification status of the account ("未认证", "审核中", "已通过", "未通过"). */
	public String certification(String loginName) {
		synchronized (server) {
			return check(live(loginName).intUserID)[0];
		}
	}

	void setCertification(String loginName, String status, String result) {
		synchronized (server) {
			String userId = live(loginName).intUserID;
			if (!trucks.containsKey(userId)) {
				throw new IllegalStateException("no truck for " + loginName);
			}
			checks.put(userId, new String[] { status, result });
		}
	}

	/** Photos came in (EGC 103): the account waits for the back office. Under the server's lock. */
	void submitted(Account account) {
		checks.put(account.intUserID, new String[] { UNDER_REVIEW, "" });
	}

	// ------------------------------------------------------------------ handlers

	/**
	 * data {UserID}. Replies data {carNo, carType, carWeight, carLength, carMobile, carUser,
	 * cardID, carMobile1, carUser1, cardID1, engineNo, checkDate, buyDate ("yyyy-MM-dd HH:mm:ss",
	 * the app keeps the first 10 characters), expectTo, imgCheckStatus, imgCheckResult}, or
	 * status "1" when the account has no truck.
	 */
	private JSONObject truck(Request req) {
		String userId = req.account().intUserID;
		JSONObject truck = trucks.get(userId);
		if (truck == null) {
			return Reply.fail("未找到车辆信息");
		}
		String[] check = check(userId);
		JSONObject data = Reply.object();
		data.put("carNo", text(truck, "CarNo"));
		data.put("carType", text(truck, "CarType"));
		data.put("carWeight", text(truck, "CarWeight"));
		data.put("carLength", text(truck, "CarLength"));
		data.put("carMobile", text(truck, "CarMobile"));
		data.put("carUser", text(truck, "CarUser"));
		data.put("cardID", text(truck, "CardID"));
		data.put("carMobile1", text(truck, "CarMobile1"));
		data.put("carUser1", text(truck, "CarUser1"));
		data.put("cardID1", text(truck, "CardID1"));
		data.put("engineNo", text(truck, "EngineNo"));
		data.put("checkDate", dateTime(text(truck, "CheckDate")));
		data.put("buyDate", dateTime(text(truck, "BuyDate")));
		data.put("expectTo", text(truck, "ExpectTo"));
		data.put("imgCheckStatus", check[0]);
		data.put("imgCheckResult", check[1]);
		JSONObject reply = Reply.ok("");
		reply.put("data", data);
		return reply;
	}

	/** data {UserID, CarNo, CarType, CarWeight, CarLength, CarVolume, CarUser, ... ExpectTo}. */
	private JSONObject saveTruck(Request req) {
		store(req.account().intUserID, req.data);
		return Reply.ok("车辆信息保存成功");
	}

	/** No data. Replies data {intCarStatus}: "1" loaded, "0" looking for goods. */
	private JSONObject loadStatus(Request req) {
		JSONObject data = Reply.object();
		data.put("intCarStatus", loaded.contains(req.account().intUserID) ? "1" : "0");
		JSONObject reply = Reply.ok("");
		reply.put("data", data);
		return reply;
	}

	/** data {intCarStatus}: the status to switch to. */
	private JSONObject switchLoadStatus(Request req) {
		String status = req.str("intCarStatus");
		if (status.equals("1")) {
			loaded.add(req.account().intUserID);
			return Reply.ok("已切换为满载");
		}
		if (status.equals("0")) {
			loaded.remove(req.account().intUserID);
			return Reply.ok("已切换为空车");
		}
		return Reply.fail("配载状态有误");
	}

	// ------------------------------------------------------------------ helpers

	private void store(String userId, JSONObject fields) {
		JSONObject truck = Reply.object();
		truck.putAll(fields);
		trucks.put(userId, truck);
	}

	private String[] check(String userId) {
		String[] check = checks.get(userId);
		return check != null ? check : new String[] { UNCERTIFIED, "" };
	}

	private Account live(String loginName) {
		Account account = server.accounts().find(loginName);
		if (account == null) {
			throw new IllegalArgumentException("no account " + loginName);
		}
		return account;
	}

	/** A stored "yyyy-MM-dd" as the datetime the app cuts to 10 characters. */
	private static String dateTime(String date) {
		return date.length() == 10 ? date + " 00:00:00" : date;
	}

	private static String text(JSONObject o, String name) {
		Object value = o.get(name);
		return value == null ? "" : value.toString();
	}
}
