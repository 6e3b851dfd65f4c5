/*
 * Lazily created singleton that owns the socket reader thread and a single-thread executor for
 * writes. The first sharedInstance() call starts SocketInputThread with whatever
 * ReceiveMsgService.context holds at that moment. Every sendMsg then runs TCPClient.sendMsg on the
 * one executor thread, so writes leave in call order and never on the caller's thread.
 */
package com.dalmenia.logistics.notice;

import android.os.Handler;

import com.dalmenia.logistics.service.ReceiveMsgService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * socket线程管理：第一次使用时创建并启动读取线程；发送的数据按顺序在发送线程写出
 */
public class SocketThreadManager {
    private static SocketThreadManager s_SocketManager = null;
    private SocketInputThread mInputThread;
    private ExecutorService mOutputThread;

    public static synchronized SocketThreadManager sharedInstance() {
        if (s_SocketManager == null) {
            s_SocketManager = new SocketThreadManager();
        }
        return s_SocketManager;
    }

    private SocketThreadManager() {
        mOutputThread = Executors.newSingleThreadExecutor();
        mInputThread = new SocketInputThread(ReceiveMsgService.context);
        mInputThread.start();
    }

    /**
     * 发送数据（handler未用，调用方都传null）
     */
    public void sendMsg(final byte[] data, Handler handler) {
        // The boolean from TCPClient.sendMsg is dropped, so a failed send is not reported to the
        // caller.
        mOutputThread.execute(new Runnable() {
            @Override
            public void run() {
                TCPClient.instance().sendMsg(data);
            }
        });
    }
}
