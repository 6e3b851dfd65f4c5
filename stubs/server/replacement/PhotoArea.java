// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Certification photos on the EGC service, from what UserRzActivity sends and reads: 102 list,
 * 103 upload (one base64 JPEG per request), 105 delete. Each upload is served back as its own
 * file (FreightServer.serveFile) and puts the account's certification under review (TruckArea).
 * picType: 4 driving licence, 5 truck front, 6 vehicle licence front, 7 its second page.
 */
public final class PhotoArea implements Area {
	private static final class Photo {
		final String id;
		final String userId;
		final String picType;
		final String name;

		Photo(String id, String userId, String picType, String name) {
			this.id = id;
			this.userId = userId;
			this.picType = picType;
			this.name = name;
		}
	}

	private final List<Photo> photos = new ArrayList<Photo>();
	private int nextId = 1;
	private FreightServer server;

	public void install(FreightServer server) {
		this.server = server;
		server.on(Endpoint.EGC, "102", this::list);
		server.on(Endpoint.EGC, "103", this::upload);
		server.on(Endpoint.EGC, "105", this::delete);
	}

	/** How many photos the account has on the server. */
	public int count(String loginName) {
		synchronized (server) {
			Account account = server.accounts().find(loginName);
			int n = 0;
			for (Photo photo : photos) {
				if (account != null && photo.userId.equals(account.intUserID)) {
					n++;
				}
			}
			return n;
		}
	}

	/**
	 * data {objectType, objectID, uploadUser}. Replies data [{iD, picType, picPath}] of the key's
	 * account, oldest first; picPath is a full http URL.
	 */
	private JSONObject list(Request req) {
		JSONArray data = new JSONArray();
		for (Photo photo : photos) {
			if (photo.userId.equals(req.account().intUserID)) {
				JSONObject row = Reply.object();
				row.put("iD", photo.id);
				row.put("picType", photo.picType);
				row.put("picPath", req.fileUrl(photo.name));
				data.add(row);
			}
		}
		JSONObject reply = Reply.ok("");
		reply.put("data", data);
		return reply;
	}

	/** data: text [{objectType, objectId, base64, picType}]. */
	private JSONObject upload(Request req) {
		JSONArray items;
		try {
			items = JSON.parseArray(req.dataText);
		} catch (RuntimeException e) {
			items = null;
		}
		if (items == null || items.isEmpty()) {
			return Reply.fail("没有收到照片");
		}
		List<Photo> added = new ArrayList<Photo>();
		for (int i = 0; i < items.size(); i++) {
			JSONObject item = items.getJSONObject(i);
			byte[] bytes;
			try {
				bytes = Base64.getMimeDecoder().decode(item.getString("base64"));
			} catch (RuntimeException e) {
				bytes = new byte[0];
			}
			if (bytes.length == 0) {
				return Reply.fail("照片数据有误");
			}
			String id = String.valueOf(nextId++);
			String name = "photo_" + id + ".jpg";
			server.serveFile(name, bytes, "image/jpeg");
			added.add(new Photo(id, req.account().intUserID, item.getString("picType"), name));
		}
		photos.addAll(added);
		server.area(TruckArea.class).submitted(req.account());
		return Reply.ok("上传成功");
	}

	/** data (an object) {id: "'12','15'"}: removes those photos of the key's account. */
	private JSONObject delete(Request req) {
		List<String> ids = new ArrayList<String>();
		for (String id : req.str("id").split(",")) {
			ids.add(id.replace("'", "").trim());
		}
		Iterator<Photo> it = photos.iterator();
		while (it.hasNext()) {
			Photo photo = it.next();
			if (photo.userId.equals(req.account().intUserID) && ids.contains(photo.id)) {
				it.remove();
			}
		}
		return Reply.ok("删除成功");
	}
}
