// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * The log service (Global.API_URL_LOG): cmd 2 error logs (LogDo.getLogJson, sent by UploadLogTask
 * and by LocationService's drain of tb_log; status "0" lets the app delete its cached row) and
 * cmd 3 feedback (FeedbackActivity). Neither sends a key. Both are kept, in arrival order.
 */
public final class LogArea implements Area {
	private FreightServer server;
	private final List<JSONObject> feedback = new ArrayList<JSONObject>();
	private final List<JSONObject> errorLogs = new ArrayList<JSONObject>();

	public void install(FreightServer server) {
		this.server = server;
		server.on(Endpoint.LOG, "2", KeyRule.NONE, this::errorLog);
		server.on(Endpoint.LOG, "3", KeyRule.NONE, this::feedback);
	}

	/**
	 * data (a JSON text) {ID, mobileSys, mobileType, vesionCode, sdkVersion, errorSystem,
	 * errorFunction, productCode, IMSI, IMEI, errorInfo, loginID, createDate}.
	 */
	private JSONObject errorLog(Request req) {
		errorLogs.add(req.data.clone());
		return Reply.ok("日志上传成功");
	}

	/**
	 * data (a JSON text) {loginId, problem (the chosen questions, comma-joined), networkStatus,
	 * gpsStatus, serviceStatus, memoryStatus, bufferStatus, productType, productVer, submitTime,
	 * area}.
	 */
	private JSONObject feedback(Request req) {
		feedback.add(req.data.clone());
		return Reply.ok("反馈提交成功，感谢您的意见");
	}

	/** The feedback received, oldest first (copies). */
	public List<JSONObject> feedback() {
		synchronized (server) {
			return copies(feedback);
		}
	}

	/** The error logs received, oldest first (copies). */
	public List<JSONObject> errorLogs() {
		synchronized (server) {
			return copies(errorLogs);
		}
	}

	private static List<JSONObject> copies(List<JSONObject> list) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : list) {
			out.add(o.clone());
		}
		return out;
	}
}
