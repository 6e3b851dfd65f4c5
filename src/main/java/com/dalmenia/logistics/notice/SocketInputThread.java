/*
 * Background thread that reads framed JSON messages from the shared TCPClient socket and acts on
 * them. run loops while isStart is set. It waits while the client is disconnected and otherwise
 * calls readSocket, which blocks on the client's Selector, decodes bytes as UTF-8 and cuts the
 * text at </sockettext> markers. Each complete frame goes to DoReceive, which answers login
 * replies by starting a heartbeat thread or retrying login, and turns system messages into
 * status-bar notifications. Bytes and text that do not yet form a full frame stay in buffer and
 * pending between reads, so one instance should read from one connection at a time.
 */
package com.dalmenia.logistics.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.service.ReceiveMsgService;
import com.dalmenia.logistics.ui.SysMsgDetailActivity;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.TipUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

import org.json.JSONObject;

/*
 * socket数据读取线程
 */
public class SocketInputThread extends Thread {
    private boolean isStart = true;
    private static String tag = "socket";
    private SocketHeartThread mHeartThread;
    /**
     * Counts consecutive failed login replies; a successful reply resets it to 0, and DoReceive
     * allows at most five automatic retries.
     */
    private int count = 0;
    /**
     * Passed to SocketThreadManager.sendMsg by SocketLogin; this class never assigns it, so it
     * stays null.
     */
    Handler handler = null;
    private NotificationManager manager;
    private Notification notification;
    private PendingIntent pi;
    private Context cc;

    public SocketInputThread(Context content) {
        cc = content;
    }

    /**
     * Serves as both the PendingIntent request code and the notification id, and grows by one
     * after each notification, so successive notices neither replace one another in the status bar
     * nor share extras.
     */
    private int index = 0;
    // 跨多次读取保留：未解码完的字节留在buffer，未收到</sockettext>的文本留在pending
    private final ByteBuffer buffer = ByteBuffer.allocate(1024);
    /**
     * Reset only after a decoding error; malformed bytes surface as a CharacterCodingException in
     * readSocket.
     */
    private final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
    private String pending = "";

    /**
     * Clearing the flag ends run only after the current readSocket call returns, because
     * readSocket can block in select().
     */
    public void setStart(boolean bool) {
        isStart = bool;
    }

    @Override
    public void run() {
        while (isStart) {
            if (NetManager.instance().isNetworkConnected()) {
                // When the client is not connected, the thread waits Const.SOCKET_SLEEP_SECOND
                // seconds and then still calls readSocket, which returns at once if the client has
                // no Selector.
                if (!TCPClient.instance().isConnect()) {
                    TipUtil.PrintLog(tag, "TCPClient connet server is fail read thread sleep second3");
                    try {
                        sleep(Const.SOCKET_SLEEP_SECOND * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    readSocket();
                } catch (Exception e) {
                    TipUtil.PrintLog("readSocket-Exception", e.getMessage());
                }
                TipUtil.PrintLog(tag, "TCPClient.instance().isConnect() " + TCPClient.instance().isConnect());
            }
        }
    }

    public void readSocket() {
        TipUtil.PrintLog("readSocket", "读取...");
        Selector selector = TCPClient.instance().getSelector();
        if (selector != null) {
            try {
                // select() blocks until at least one registered channel is ready; when it returns
                // 0 this loop ends and run calls readSocket again. An IOException or a closed
                // selector also ends this call quietly.
                while (selector.select() > 0) {
                    // 遍历每个有可用IO操作Channel对应的SelectionKey
                    for (SelectionKey sk : selector.selectedKeys()) {
                        // 如果该SelectionKey对应的Channel中有可读的数据
                        if (sk.isReadable()) {
                            if (sk != null) {
                                // 使用NIO读取Channel中的数据
                                SocketChannel sc = (SocketChannel) sk
                                        .channel();
                                try {
                                    // On -1 the client is closed, but the buffer is still flipped
                                    // and processed below, so leftover bytes from earlier reads
                                    // are still decoded.
                                    if (sc.read(buffer) == -1) {// 服务器已断开
                                        TCPClient.instance().close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // flip switches buffer from filling to draining: limit becomes the
                                // number of bytes held, including leftovers from an earlier read,
                                // and position returns to 0.
                                buffer.flip();
                                // 将字节按UTF-8解码为字符串
                                String receivedString = "";
                                TipUtil.PrintLog("receivedString", receivedString + "");
                                try {
                                    // UTF-8 yields at most one char per byte, so a CharBuffer
                                    // sized to the remaining bytes cannot overflow.
                                    CharBuffer chars = CharBuffer.allocate(buffer.remaining());
                                    // Passing false for endOfInput lets the decoder stop before an
                                    // incomplete trailing sequence and leave those bytes in buffer
                                    // instead of reporting an error.
                                    CoderResult result = decoder.decode(buffer, chars, false);
                                    if (result.isError()) {
                                        result.throwException();
                                    }
                                    chars.flip();
                                    // Text left over from the previous read is prepended, so a
                                    // frame split across reads is joined before splitting.
                                    receivedString = pending + chars.toString();
                                    if (!Global.getString(receivedString)
                                            .equals("")) {
                                        // The -1 limit keeps trailing empty strings. For example,
                                        // "<sockettext>A</sockettext><sockettext>B" splits into
                                        // ["<sockettext>A", "<sockettext>B"]; "A" is dispatched
                                        // and "<sockettext>B" becomes pending. Input that ends
                                        // exactly in </sockettext> leaves an empty last element,
                                        // which clears pending.
                                        String[] texts = receivedString
                                                .split("</sockettext>", -1);
                                        // 最后一段尚未收到结束标记，等下次读取
                                        pending = texts[texts.length - 1];
                                        if (texts != null && texts.length > 0) {
                                            for (int i = 0; i < texts.length - 1; i++) {
                                                String text = texts[i];
                                                // replaceAll treats its first argument as a regular
                                                // expression; this tag contains no special
                                                // characters, so every literal occurrence is
                                                // removed.
                                                text = text.replaceAll(
                                                        "<sockettext>", "");
                                                DoReceive(text);
                                            }
                                        }
                                    }

                                } catch (CharacterCodingException e) {
                                    e.printStackTrace();
                                    // Moving position to limit makes the compact below drop every
                                    // remaining byte, and resetting the decoder clears its state
                                    // for the next read.
                                    buffer.position(buffer.limit());// 无法解码的字节丢弃
                                    decoder.reset();
                                }
                                // compact moves undecoded bytes to the front and readies the
                                // buffer for the next read; it runs on every path after decoding,
                                // so the buffer is always back in filling mode.
                                buffer.compact();
                                try {
                                    // Re-registers read interest and removes the key from the
                                    // selected set, so the next select() can report it again.
                                    sk.interestOps(SelectionKey.OP_READ);
                                    // 删除正在处理的SelectionKey
                                    selector.selectedKeys().remove(sk);
                                } catch (CancelledKeyException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (ClosedSelectorException e) {
            }
        }
    }

    // 解析收到的一条socket消息
    private void DoReceive(String result) {
        TipUtil.PrintLog("value", result);
        if (Global.getString(result).equals("")) {
            return;
        }
        try {
            // A frame is a JSON object whose string field cmd chooses the branch; frames without
            // cmd, or with an unknown one, are ignored. Any parsing error or missing field falls
            // to the catch at the end and is only logged.
            JSONObject res = new JSONObject(result);
            String cmd = "";
            if (res.has("cmd")) {
                cmd = res.getString("cmd");
            }
            if (cmd.equals("")) {
                return;
            }
            if (cmd.equals("10")) {// 配货登录消息
                TipUtil.PrintLog("Socket-e配货登录消息", result);
                // data is read as text and parsed as its own JSON object; its status field chooses
                // between the success and failure paths.
                JSONObject dateJson = new JSONObject(res.getString("data"));
                if (dateJson.getString("status").equals("0")) {// 成功
                    count = 0;// 登录成功清除次数
                    // A new heartbeat thread is started on every successful reply.
                    mHeartThread = new SocketHeartThread();
                    mHeartThread.start();
                } else if (dateJson.getString("status").equals("1")) {// 失败
                    count++;
                    if (mHeartThread != null && mHeartThread.isAlive()) {
                        mHeartThread.stopThread();
                    }
                    // count is raised first, so failures 1 through 5 each trigger a new login; the
                    // sixth consecutive failure stops retrying until a success resets count.
                    if (count <= 5) {
                        SocketLogin();// 重新登录
                    }
                }
            } else if (cmd.equals("3")) {// 配货心跳消息
                TipUtil.PrintLog("Socket-e配货心跳消息", result);
            } else if (cmd.equals("1")) {// 配货系统消息(通知)
                JSONObject dateJson = new JSONObject(res.getString("data"));
                // If a key is absent, systype defaults to "0" and the text fields default to empty
                // strings.
                String systype = "0";
                if (dateJson.has("systype")) {
                    systype = dateJson.getString("systype");
                }
                String msg = "";
                if (dateJson.has("msg")) {
                    msg = dateJson.getString("msg");
                }
                String title = "";
                if (dateJson.has("chartitle")) {
                    title = dateJson.getString("chartitle");
                }
                String time = "";
                if (dateJson.has("time")) {
                    time = dateJson.getString("time");
                }
                if (systype.equals("0")) {// 系统消息
                    String nTitle = "e配货-系统消息";
                    // The intent is built from ReceiveMsgService.context, so that service must
                    // already have run onCreate; otherwise the resulting exception ends in the
                    // catch below.
                    Intent intent2 = new Intent(ReceiveMsgService.context,
                            SysMsgDetailActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP); // 注意，必须添加这个标记，否则启动会失败
                    Bundle bundle = new Bundle();
                    bundle.putString("title", title);
                    bundle.putString("time", time);
                    bundle.putString("content", msg);
                    // The detail fields go into a Bundle under "data", and the message alone goes
                    // under "content"; the notification's own text is left empty.
                    intent2.putExtra("data", bundle);
                    intent2.putExtra("content", msg);
                    notification(nTitle, "", intent2);
                } else if (systype.equals("1")) {// 系统公告
                    // Builds the same intent as the branch above; only the notification title
                    // differs.
                    String nTitle = "e配货-系统公告";
                    Intent intent2 = new Intent(ReceiveMsgService.context,
                            SysMsgDetailActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP); // 注意，必须添加这个标记，否则启动会失败
                    Bundle bundle = new Bundle();
                    bundle.putString("title", title);
                    bundle.putString("time", time);
                    bundle.putString("content", msg);
                    intent2.putExtra("data", bundle);
                    intent2.putExtra("content", msg);
                    notification(nTitle, "", intent2);
                } else if (systype.equals("2")) {// 更新

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * socket登陆
     */
    private void SocketLogin() {
        // Builds the same login frame as ReceiveMsgService.onCreate from the saved credentials and
        // sends it. If either value is empty, no frame is sent and the retry chain stops.
        DataSp dataSp = DataSp.getInstance();
        dataSp.load(ReceiveMsgService.context);
        String strAccount = Global.getString(dataSp.getLoginName());
        String strPassword = Global.getString(dataSp.getLoginPwd());
        if (strAccount.equals("") || strPassword.equals("")) {
            return;
        }
        String text = "<sockettext>{\"cmd\":\"10\",\"data\":{\"loginid\":\""
                + strAccount + "\",\"password\":\"" + strPassword
                + "\"}}</sockettext>";
        SocketThreadManager.sharedInstance().sendMsg(text.getBytes(), handler);

    }

    /**
     * 通知
     */
    private void notification(String nTitle, String nContent, Intent intent) {
        // 取得状态条的管理
        manager = (NotificationManager) ReceiveMsgService.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code; because index differs on each call, every notification keeps its own
        // message.
        pi = PendingIntent.getActivity(ReceiveMsgService.context, index, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // 状态条栏显示的内容
        notification = new Notification.Builder(ReceiveMsgService.context)
                .setSmallIcon(R.drawable.logo).setTicker(nContent)
                .setWhen(System.currentTimeMillis()).setContentTitle(nTitle)
                .setContentText(nContent).setContentIntent(pi).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;// 点击后取消
        // 点亮灯光
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // 振动效果，点亮灯光
        notification.defaults = Notification.DEFAULT_ALL;
        // Posts under the current index and then advances it; for example, the first notice uses
        // id 0 and the second uses id 1.
        manager.notify(index++, notification);
    }

}
