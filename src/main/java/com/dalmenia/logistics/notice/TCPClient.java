/*
 * Singleton that owns one nonblocking SocketChannel and the Selector it is registered on for
 * reads. Sending connects lazily: sendMsg calls connect when isConnect is false, and any
 * IOException during a write closes both objects so the next send reconnects. connect, sendMsg and
 * close are synchronized on the instance, so a reconnect and a write never overlap. isConnect and
 * getSelector read the volatile fields without taking that lock.
 */
package com.dalmenia.logistics.notice;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.util.TipUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * socket连接：连接Global.SOCKET_SERVER:Global.SOCKET_PORT，通道为非阻塞并在selector上注册读事件，
 * 由SocketInputThread读取；发送时未连接则先连接，发送失败则关闭连接，下次发送时重连
 */
public class TCPClient {
    private static String tag = "socket";
    private static TCPClient s_Tcp = null;
    private volatile SocketChannel socketChannel;
    private volatile Selector selector;

    public static synchronized TCPClient instance() {
        if (s_Tcp == null) {
            s_Tcp = new TCPClient();
        }
        return s_Tcp;
    }

    /**
     * 连接服务器；每次连接使用新的selector，旧的关闭，读取线程随后取到新的
     */
    private synchronized boolean connect() {
        // Closing first drops any old channel and selector, so at most one pair is open at a time.
        close();
        try {
            TipUtil.PrintLog(tag, "连接服务器 " + Global.SOCKET_SERVER + ":" + Global.SOCKET_PORT);
            SocketChannel sc = SocketChannel.open();
            // The connect blocks, with Const.SOCKET_TIMOUT as the timeout. Only afterwards is the
            // channel made nonblocking, because a channel must be nonblocking before it can be
            // registered with a Selector.
            sc.socket().connect(new InetSocketAddress(Global.SOCKET_SERVER,
                    Global.SOCKET_PORT), Const.SOCKET_TIMOUT);
            sc.configureBlocking(false);
            Selector sel = Selector.open();
            sc.register(sel, SelectionKey.OP_READ);
            // Fields are assigned only after every step succeeded; on failure they stay null from
            // the close above.
            socketChannel = sc;
            selector = sel;
            return true;
        } catch (IOException e) {
            TipUtil.PrintLog(tag, "连接服务器失败 " + e.getMessage());
            close();
            return false;
        }
    }

    /**
     * 发送数据
     */
    public synchronized boolean sendMsg(byte[] bytes) {
        if (!isConnect() && !connect()) {
            return false;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // A nonblocking write may accept only part of the buffer, so it repeats until every
            // byte has been written.
            while (buffer.hasRemaining()) {
                socketChannel.write(buffer);
            }
            return true;
        } catch (IOException e) {
            TipUtil.PrintLog(tag, "发送失败 " + e.getMessage());
            close();
            return false;
        }
    }

    public boolean isConnect() {
        SocketChannel sc = socketChannel;
        return sc != null && sc.isOpen() && sc.isConnected();
    }

    /**
     * 未连接时为null
     */
    public Selector getSelector() {
        return isConnect() ? selector : null;
    }

    /**
     * 关闭连接
     */
    public synchronized void close() {
        try {
            if (socketChannel != null) {
                socketChannel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (selector != null) {
                selector.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The fields are cleared even if a close threw, so isConnect reports false afterwards.
        socketChannel = null;
        selector = null;
    }
}
