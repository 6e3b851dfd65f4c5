// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Cities (200) and base data (109) from the same rows as the shipped base.db:
 * src/main/db/tb_city.tsv and tb_base.tsv (tab-separated, header line = column names; another
 * folder through -Dreplacement.db=...). Shaped for SettingActivity.DoCityResult/DoBaseResult and
 * BaseDao.InsertCity/InsertBase. A version is the CRC32 of the file.
 */
final class BaseDataArea implements Area {
	public void install(FreightServer server) {
		server.on(Endpoint.EPH, "200", this::cities);
		server.on(Endpoint.EPH, "109", this::baseData);
	}

	/**
	 * data {provVer, cityVer, areaVer} (always sent empty). Replies the versions at the top level
	 * and data {prov, city, area}: rows {iD, parentID, name, nodeType, showOrder} of nodeType
	 * 1, 2 and 3 (the app replaces each level with DeleteCityByNode).
	 */
	private JSONObject cities(Request req) throws IOException {
		File file = new File(dir(), "tb_city.tsv");
		if (!file.isFile()) {
			return Reply.fail("城市数据暂不可用");
		}
		JSONArray prov = new JSONArray();
		JSONArray city = new JSONArray();
		JSONArray area = new JSONArray();
		for (Map<String, String> row : read(file)) {
			JSONObject o = Reply.object();
			o.put("iD", row.get("cid"));
			o.put("parentID", row.get("pid"));
			o.put("name", row.get("cityName"));
			o.put("nodeType", row.get("nodeType"));
			o.put("showOrder", row.get("showOrder"));
			String nodeType = row.get("nodeType");
			if ("1".equals(nodeType)) {
				prov.add(o);
			} else if ("2".equals(nodeType)) {
				city.add(o);
			} else if ("3".equals(nodeType)) {
				area.add(o);
			}
		}
		String version = version(file);
		JSONObject reply = Reply.ok("");
		reply.put("provVer", version);
		reply.put("cityVer", version);
		reply.put("areaVer", version);
		JSONObject data = Reply.object();
		data.put("prov", prov);
		data.put("city", city);
		data.put("area", area);
		reply.put("data", data);
		return reply;
	}

	/**
	 * data {dataVer}. Replies dataVer and data {data: [{charKey, charValue}]}; the rows are left
	 * out when the client already holds this version (the app then only saves the version).
	 */
	private JSONObject baseData(Request req) throws IOException {
		File file = new File(dir(), "tb_base.tsv");
		if (!file.isFile()) {
			return Reply.fail("基础数据暂不可用");
		}
		String version = version(file);
		JSONObject reply = Reply.ok("");
		reply.put("dataVer", version);
		if (!version.equals(req.str("dataVer"))) {
			JSONArray rows = new JSONArray();
			for (Map<String, String> row : read(file)) {
				JSONObject o = Reply.object();
				o.put("charKey", row.get("charKey"));
				o.put("charValue", row.get("charValue"));
				rows.add(o);
			}
			JSONObject data = Reply.object();
			data.put("data", rows);
			reply.put("data", data);
		}
		return reply;
	}

	private static File dir() {
		return new File(System.getProperty("replacement.db", "src/main/db"));
	}

	private static String version(File file) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(file.toPath()));
		return Long.toHexString(crc.getValue());
	}

	/** The rows of a TSV file, each a map from the header's column names to the values. */
	private static List<Map<String, String>> read(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		if (lines.isEmpty()) {
			return rows;
		}
		String[] header = lines.get(0).replace("\uFEFF", "").split("\t", -1);
		for (int i = 1; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] values = line.split("\t", -1);
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int c = 0; c < header.length; c++) {
				row.put(header[c].trim(), c < values.length ? values[c] : "");
			}
			rows.add(row);
		}
		return rows;
	}
}
