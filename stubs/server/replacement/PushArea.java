// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The push socket on 127.0.0.1:{@link FreightServer#PUSH_PORT}, speaking what ReceiveMsgService,
 * SocketInputThread and SocketHeartThread send and read (survey E-msg.md §A): UTF-8 text, each
 * message {@code <sockettext>JSON</sockettext>}.
 * <ul>
 * <li>cmd 10 login {loginid, password}: checked against the accounts; answers
 * {"cmd":"10","data":{"status":"0"|"1","msg"}}. A connection that logged in gets the pushes of
 * that account.</li>
 * <li>cmd 3 heartbeat: answers {"cmd":"3","data":{"status":"0"}}.</li>
 * <li>{@link #push}: cmd 1 {systype, chartitle, msg, time} to every connection logged in as the
 * account; a message posted with MessageArea.postMessage is pushed this way.</li>
 * </ul>
 */
public final class PushArea implements Area {
	private static final String OPEN = "<sockettext>";
	private static final String CLOSE = "</sockettext>";

	private FreightServer server;
	private ServerSocket listener;
	private Thread acceptor;
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	/** {cmd, data} of every message received, oldest first. */
	private final List<JSONObject> received = new ArrayList<JSONObject>();

	public void install(FreightServer server) {
		this.server = server;
	}

	/**
	 * A message posted with MessageArea.postMessage goes out at once: a system message (msgType
	 * "1") as systype "0", a business message with its sysType (1 notice, 2 update; the app shows
	 * 0 and 1 only).
	 */
	private void posted(MessageArea.Message message) {
		push(message.loginName, "1".equals(message.msgType) ? "0" : message.sysType, message.charTitle,
				message.messageInfo, message.sendTime);
	}

	@Override
	public void open(FreightServer server) throws IOException {
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName(FreightServer.HOST), FreightServer.PUSH_PORT));
		listener = socket;
		acceptor = new Thread(this::accept, "replacement.PushArea-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		MessageArea messages = server.area(MessageArea.class);
		if (messages != null) {
			messages.addListener(this::posted);
		}
	}

	@Override
	public void close() {
		try {
			if (listener != null) {
				listener.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		try {
			// The port is free only once the blocked accept has returned (a reset binds it again).
			if (acceptor != null) {
				acceptor.join(5000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Connection connection : connections) {
			connection.close();
		}
		connections.clear();
	}

	private void accept() {
		ServerSocket socket = listener;
		while (!socket.isClosed()) {
			try {
				Connection connection = new Connection(socket.accept());
				connections.add(connection);
				Thread reader = new Thread(connection::read, "replacement.PushArea-connection");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				return; // closed
			}
		}
	}

	// ------------------------------------------------------------------ back office, readers

	/**
	 * Pushes a message (cmd 1) to the connections logged in as the account (null: every logged-in
	 * connection); returns how many got it. systype "0" system message, "1" system notice, "2"
	 * update.
	 */
	public int push(String loginName, String systype, String title, String msg, String time) {
		JSONObject data = Reply.object();
		data.put("systype", systype);
		data.put("chartitle", title);
		data.put("msg", msg);
		data.put("time", time);
		int sent = 0;
		for (Connection connection : connections) {
			String online = connection.loginName;
			if (online != null && (loginName == null || loginName.equals(online)) && connection.send("1", data)) {
				sent++;
			}
		}
		return sent;
	}

	/** Whether a connection is logged in as the account. */
	public boolean online(String loginName) {
		for (Connection connection : connections) {
			if (loginName.equals(connection.loginName)) {
				return true;
			}
		}
		return false;
	}

	/** The data objects of the socket messages received with this cmd, oldest first. */
	public List<JSONObject> received(String cmd) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		synchronized (received) {
			for (JSONObject message : received) {
				if (cmd.equals(message.getString("cmd"))) {
					list.add(message.getJSONObject("data").clone());
				}
			}
		}
		return list;
	}

	// ------------------------------------------------------------------ one client

	private final class Connection {
		private final Socket socket;
		private final OutputStream out;
		private volatile String loginName;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void read() {
			StringBuilder text = new StringBuilder();
			char[] chunk = new char[1024];
			try {
				Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
				int n;
				while ((n = in.read(chunk)) != -1) {
					text.append(chunk, 0, n);
					int end;
					while ((end = text.indexOf(CLOSE)) >= 0) {
						String frame = text.substring(0, end);
						text.delete(0, end + CLOSE.length());
						int start = frame.indexOf(OPEN);
						handle(start < 0 ? frame : frame.substring(start + OPEN.length()));
					}
				}
			} catch (IOException e) {
				// closed
			} finally {
				close();
				connections.remove(this);
			}
		}

		private void handle(String json) {
			JSONObject message;
			try {
				message = JSON.parseObject(json.trim());
			} catch (RuntimeException e) {
				System.err.println("replacement.PushArea: not JSON: " + json);
				return;
			}
			if (message == null) {
				return;
			}
			String cmd = message.getString("cmd");
			JSONObject data = message.get("data") instanceof JSONObject ? message.getJSONObject("data")
					: new JSONObject();
			JSONObject record = new JSONObject();
			record.put("cmd", cmd);
			record.put("data", data);
			synchronized (received) {
				received.add(record);
			}
			if ("10".equals(cmd)) {
				login(data.getString("loginid"), data.getString("password"));
			} else if ("3".equals(cmd)) {
				JSONObject reply = Reply.object();
				reply.put("status", "0");
				send("3", reply);
			} else {
				System.err.println("replacement.PushArea: unknown cmd " + cmd + ": " + json);
			}
		}

		private void login(String loginid, String password) {
			boolean ok;
			synchronized (server) {
				Account account = server.accounts().find(loginid);
				ok = account != null && account.charPwd.equals(password);
			}
			loginName = ok ? loginid : null;
			JSONObject reply = Reply.object();
			reply.put("status", ok ? "0" : "1");
			reply.put("msg", ok ? "登录成功" : "用户名或密码错误");
			send("10", reply);
		}

		/** Writes one whole message in one write (the app reads up to 1024 bytes at a time). */
		boolean send(String cmd, JSONObject data) {
			JSONObject message = Reply.object();
			message.put("cmd", cmd);
			message.put("data", data);
			byte[] bytes = (OPEN + JSON.toJSONString(message) + CLOSE).getBytes(StandardCharsets.UTF_8);
			synchronized (this) {
				try {
					out.write(bytes);
					out.flush();
					return true;
				} catch (IOException e) {
					return false;
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}
}
