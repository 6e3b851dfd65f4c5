// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Goods and truck postings, kept in memory, from what SearchActivity, SearchDetailActivity,
 * MyInfoActivity and UserInfoActivity send and read: 124 search (and the own-postings list with
 * data.intUserID), 126 mark done. Postings come in through {@link #addPosting}: the publish
 * command (121) and tests.
 * <p>
 * A stored posting is the row the search replies: every value a string, "id" the paging cursor
 * (rising with each posting), "infoid" the posting's number (shown in the detail, key of
 * favourites and of 126), "dtInfo" epoch milliseconds, "intStatus" "0" open / "1" done,
 * "intUserID" the owner. "charContactor" is the owner's name and "charTel" the numbers joined
 * with commas, the way SearchDetailActivity shows them; whether a person may see them is the
 * app's own gate (bitIfLookPhone and diffDay from the login reply).
 */
public final class PostingsArea implements Area {
	/** The first posting's infoid; the ids start at 1. */
	private static final int FIRST_INFOID = 1000001;

	private FreightServer server;
	/** Oldest first. */
	private final List<JSONObject> postings = new ArrayList<JSONObject>();
	private int nextId = 1;

	public void install(FreightServer server) {
		this.server = server;
		server.on(Endpoint.EPH, "124", this::search);
		server.on(Endpoint.EPH, "126", this::markDone);
	}

	// ------------------------------------------------------------------ back office / API

	/**
	 * Stores a posting of the account, from the fields as cmd 121 sends them (intCol,
	 * charPostCity, charProvFrom/CityFrom/OtherCityFrom, charProvTo/CityTo/OtherCityTo,
	 * charContactor, charTel " 138… 010…", charName (the message), TruckType, TruckLength,
	 * GoodsWeight, GoodsUnit, GoodsType, GoodsPrice, Longidute, Latidute, intUserID). Fills the
	 * id, infoid, time, owner and state; returns a copy of the stored row.
	 */
	public JSONObject addPosting(String loginName, JSONObject posting) {
		synchronized (server) {
			Account owner = server.accounts().find(loginName);
			if (owner == null) {
				throw new IllegalArgumentException("no account " + loginName);
			}
			int id = nextId++;
			String weight = text(posting, "GoodsWeight");
			String unit = text(posting, "GoodsUnit");
			JSONObject row = Reply.object();
			row.put("id", String.valueOf(id));
			row.put("infoid", String.valueOf(FIRST_INFOID + id - 1));
			row.put("intCol", text(posting, "intCol"));
			row.put("intStatus", "0");
			row.put("intUserID", owner.intUserID);
			row.put("dtInfo", String.valueOf(System.currentTimeMillis()));
			row.put("charName", text(posting, "charName"));
			row.put("oldName", text(posting, "charName"));
			row.put("charContactor", owner.charName.isEmpty() ? owner.charLoginName : owner.charName);
			String postCity = text(posting, "charPostCity");
			row.put("charPostCity", postCity.isEmpty() ? owner.charCity : postCity);
			row.put("charTel", String.join(",", text(posting, "charTel").trim().split("[\\s,]+")));
			row.put("charProvFrom", text(posting, "charProvFrom"));
			row.put("charCityFrom", text(posting, "charCityFrom"));
			row.put("charOtherCityFrom", text(posting, "charOtherCityFrom"));
			row.put("charProvTo", text(posting, "charProvTo"));
			row.put("charCityTo", text(posting, "charCityTo"));
			row.put("charOtherCityTo", text(posting, "charOtherCityTo"));
			row.put("goodsType", text(posting, "GoodsType"));
			// As the message writes it ("有20吨钢材"): the list highlights it when a weight was searched.
			row.put("goodsWeight", weight.isEmpty() ? "" : weight + (unit.isEmpty() ? "吨" : unit));
			row.put("goodsUnit", unit);
			row.put("truckType", text(posting, "TruckType"));
			row.put("truckLength", text(posting, "TruckLength"));
			row.put("goodsPrice", text(posting, "GoodsPrice"));
			row.put("Longidute", text(posting, "Longidute"));
			row.put("Latidute", text(posting, "Latidute"));
			postings.add(row);
			return row.clone();
		}
	}

	/** A copy of the posting with this infoid, or null. */
	public JSONObject posting(String infoid) {
		synchronized (server) {
			JSONObject row = byInfoid(infoid);
			return row == null ? null : row.clone();
		}
	}

	// ------------------------------------------------------------------ 124 search

	/**
	 * data {info: text {lastRecordId, pageSize, intCol, GoodsType, GoodsWeight1/2,
	 * GoodsVolumn1/2, TruckType, TruckLength1/2}, froms: text [{charProvFrom, charCityFrom,
	 * charOtherCityFrom}], tos: text [{charProvTo, ...}], productID, intUserID (own postings)}.
	 * froms or tos may be absent. Replies count (all matches) and data (the page after
	 * lastRecordId, newest first).
	 */
	private JSONObject search(Request req) {
		JSONObject info = parseObject(req.str("info"));
		JSONArray froms = parseArray(req.str("froms"));
		JSONArray tos = parseArray(req.str("tos"));
		String userId = req.str("intUserID");
		String lastRecordId = text(info, "lastRecordId");
		int pageSize = number(text(info, "pageSize"), 10);

		List<JSONObject> matches = new ArrayList<JSONObject>();
		for (int i = postings.size() - 1; i >= 0; i--) {
			JSONObject row = postings.get(i);
			if ((userId.isEmpty() || userId.equals(row.getString("intUserID")))
					&& matches(row, info)
					&& placeMatches(row, froms, "From")
					&& placeMatches(row, tos, "To")) {
				matches.add(row);
			}
		}
		JSONArray page = new JSONArray();
		int last = number(lastRecordId, Integer.MAX_VALUE);
		for (JSONObject row : matches) {
			if (page.size() == pageSize) {
				break;
			}
			if (lastRecordId.isEmpty() || Integer.parseInt(row.getString("id")) < last) {
				page.add(row.clone());
			}
		}
		JSONObject reply = Reply.ok(matches.isEmpty() ? "没有找到符合条件的信息" : "");
		reply.put("count", String.valueOf(matches.size()));
		reply.put("data", page);
		return reply;
	}

	/** The conditions of info; an empty condition matches all. */
	private static boolean matches(JSONObject row, JSONObject info) {
		String intCol = text(info, "intCol");
		if (!intCol.isEmpty() && !intCol.equals(row.getString("intCol"))) {
			return false;
		}
		String goodsType = text(info, "GoodsType");
		if (!goodsType.isEmpty() && !goodsType.equals(row.getString("goodsType"))) {
			return false;
		}
		String truckType = text(info, "TruckType");
		if (!truckType.isEmpty() && !truckType.equals(row.getString("truckType"))) {
			return false;
		}
		// Weights are in 吨 (no unit means 吨), volumes in 方.
		String unit = row.getString("goodsUnit");
		String amount = row.getString("goodsWeight").replaceAll("[^0-9.]", "");
		if (!within(unit.isEmpty() || unit.equals("吨") ? amount : "",
				text(info, "GoodsWeight1"), text(info, "GoodsWeight2"))) {
			return false;
		}
		if (!within(unit.equals("方") ? amount : "", text(info, "GoodsVolumn1"), text(info, "GoodsVolumn2"))) {
			return false;
		}
		// Lengths as the pickers write them: "9.6米"; "3米以下" is 0, as SearchSetActivity sends it.
		String length = row.getString("truckLength");
		length = length.equals("3米以下") ? "0" : length.replace("米", "");
		return within(length, text(info, "TruckLength1"), text(info, "TruckLength2"));
	}

	/** Whether value lies in [min, max]; a blank bound is open, a blank value fails any bound. */
	private static boolean within(String value, String min, String max) {
		if (min.trim().isEmpty() && max.trim().isEmpty()) {
			return true;
		}
		float v;
		try {
			v = Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return false;
		}
		try {
			return (min.trim().isEmpty() || v >= Float.parseFloat(min.trim()))
					&& (max.trim().isEmpty() || v <= Float.parseFloat(max.trim()));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Whether the posting's origin (side "From") or destination ("To") meets one of the places;
	 * no places (absent or empty list) meet all.
	 */
	private static boolean placeMatches(JSONObject row, JSONArray places, String side) {
		if (places == null || places.isEmpty()) {
			return true;
		}
		String[] posted = { row.getString("charProv" + side), row.getString("charCity" + side),
				row.getString("charOtherCity" + side) };
		for (int i = 0; i < places.size(); i++) {
			JSONObject place = places.getJSONObject(i);
			String[] wanted = { text(place, "charProv" + side), text(place, "charCity" + side),
					text(place, "charOtherCity" + side) };
			if (overlap(wanted, posted)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Province, city, district, level by level: a blank or "全国" level on either side covers
	 * everything below it (empty city = the whole province, 全国 = nationwide).
	 */
	private static boolean overlap(String[] a, String[] b) {
		for (int level = 0; level < 3; level++) {
			if (wide(a[level]) || wide(b[level])) {
				return true;
			}
			if (!a[level].equals(b[level])) {
				return false;
			}
		}
		return true;
	}

	private static boolean wide(String name) {
		return name.trim().isEmpty() || name.equals("全国");
	}

	// ------------------------------------------------------------------ 126 mark done

	/** data {id: the infoid, intStatus: "1"}: only the owner may mark a posting. */
	private JSONObject markDone(Request req) {
		JSONObject row = byInfoid(req.str("id"));
		if (row == null) {
			return Reply.fail("该信息不存在");
		}
		if (!row.getString("intUserID").equals(req.account().intUserID)) {
			return Reply.fail("只能修改自己发布的信息");
		}
		row.put("intStatus", "1");
		return Reply.ok("操作成功");
	}

	// ------------------------------------------------------------------ helpers

	private JSONObject byInfoid(String infoid) {
		for (JSONObject row : postings) {
			if (row.getString("infoid").equals(infoid)) {
				return row;
			}
		}
		return null;
	}

	private static String text(JSONObject o, String name) {
		Object value = o == null ? null : o.get(name);
		return value == null ? "" : value.toString();
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static JSONObject parseObject(String text) {
		try {
			JSONObject o = JSON.parseObject(text);
			return o != null ? o : new JSONObject();
		} catch (RuntimeException e) {
			return new JSONObject();
		}
	}

	private static JSONArray parseArray(String text) {
		try {
			return text.trim().startsWith("[") ? JSON.parseArray(text) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
