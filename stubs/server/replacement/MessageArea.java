// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Messages (EGC cmd 106, SysMsgActivity and BusinessMsgActivity): posted by the back office with
 * {@link #postMessage}, listed per account and type, newest first, a page at a time.
 * <p>
 * msgType "1" is a system message (SysMsgActivity asks for "1"); "0" and "2" are business
 * messages (BusinessMsgActivity asks for "0,2"), whose sysType picks the title that list shows
 * (1 notice, 2 upgrade, 51 quote, 52 task, 53 truck, 54 contacts, 55 owner-operator request).
 * sendTime reads "yyyy-MM-dd HH:mm:ss.0" (the screens drop the last two characters); every posted
 * message gets a later second than the one before, so paging by lastTime loses none.
 */
public final class MessageArea implements Area {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** One posted message. */
	public static final class Message {
		public final String id;
		/** The account it is for; null: every account. */
		public final String loginName;
		public final String msgType;
		public final String sysType;
		public final String charTitle;
		public final String messageInfo;
		/** "yyyy-MM-dd HH:mm:ss.0". */
		public final String sendTime;
		final LocalDateTime time;

		Message(String id, String loginName, String msgType, String sysType, String charTitle,
				String messageInfo, LocalDateTime time) {
			this.id = id;
			this.loginName = loginName;
			this.msgType = msgType;
			this.sysType = sysType;
			this.charTitle = charTitle;
			this.messageInfo = messageInfo;
			this.time = time;
			this.sendTime = TIME.format(time) + ".0";
		}
	}

	/** Told of every posted message (the push socket sends it on); called under the server's lock. */
	public interface Listener {
		void posted(Message message);
	}

	private FreightServer server;
	private final List<Message> messages = new ArrayList<Message>();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private LocalDateTime last;

	public void install(FreightServer server) {
		this.server = server;
		server.on(Endpoint.EGC, "106", this::list);
	}

	/**
	 * Back office: posts a message to one account (loginName) or to all (null) and tells the
	 * listeners.
	 */
	public Message postMessage(String loginName, String msgType, String sysType, String title, String content) {
		synchronized (server) {
			LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
			last = last == null || now.isAfter(last) ? now : last.plusSeconds(1);
			Message message = new Message(String.valueOf(messages.size() + 1), loginName, msgType,
					sysType, title, content, last);
			messages.add(message);
			for (Listener listener : listeners) {
				listener.posted(message);
			}
			return message;
		}
	}

	public void addListener(Listener listener) {
		synchronized (server) {
			listeners.add(listener);
		}
	}

	/** The messages posted so far, oldest first. */
	public List<Message> messages() {
		synchronized (server) {
			return new ArrayList<Message>(messages);
		}
	}

	/**
	 * data {pageSize, lastTime ("" for the newest, else the sendTime of the last row shown),
	 * msgType ("1" or "0,2")}. Replies count (all of the account's messages of those types) and
	 * data, the page: rows {id, sendTime, charTitle, messageInfo, sysType, msgType}.
	 */
	private JSONObject list(Request req) {
		List<String> types = Arrays.asList(req.str("msgType").split(","));
		int pageSize;
		try {
			pageSize = Integer.parseInt(req.str("pageSize"));
		} catch (NumberFormatException e) {
			return Reply.fail("pageSize错误");
		}
		LocalDateTime before = null;
		String lastTime = req.str("lastTime").trim();
		if (!lastTime.isEmpty()) {
			try {
				before = LocalDateTime.parse(lastTime.length() > 19 ? lastTime.substring(0, 19) : lastTime, TIME);
			} catch (DateTimeParseException e) {
				return Reply.fail("lastTime错误");
			}
		}
		String loginName = req.account().charLoginName;
		int count = 0;
		JSONArray page = new JSONArray();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message m = messages.get(i);
			if ((m.loginName != null && !m.loginName.equals(loginName)) || !types.contains(m.msgType)) {
				continue;
			}
			count++;
			if ((before == null || m.time.isBefore(before)) && page.size() < pageSize) {
				JSONObject row = Reply.object();
				row.put("id", m.id);
				row.put("sendTime", m.sendTime);
				row.put("charTitle", m.charTitle);
				row.put("messageInfo", m.messageInfo);
				row.put("sysType", m.sysType);
				row.put("msgType", m.msgType);
				page.add(row);
			}
		}
		JSONObject reply = Reply.ok("");
		reply.put("count", String.valueOf(count));
		reply.put("data", page);
		return reply;
	}
}
