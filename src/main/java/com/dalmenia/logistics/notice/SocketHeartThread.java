/*
 * Thread that, until stopThread is called, sleeps Const.SOCKET_HEART_SECOND seconds and then
 * queues a fixed heartbeat message through SocketThreadManager.
 */
package com.dalmenia.logistics.notice;

import com.dalmenia.logistics.util.TipUtil;

/**
 * socket心跳线程：登录成功后每Const.SOCKET_HEART_SECOND秒发送一次心跳(cmd 3)
 */
public class SocketHeartThread extends Thread {
    /**
     * volatile so the loop sees a stop set from another thread.
     */
    private volatile boolean isStop = false;

    @Override
    public void run() {
        while (!isStop) {
            try {
                sleep(Const.SOCKET_HEART_SECOND * 1000);
            } catch (InterruptedException e) {
            }
            // stopThread interrupts the sleep, so this second check keeps a heartbeat from going
            // out after the stop.
            if (isStop) {
                break;
            }
            TipUtil.PrintLog("socket", "发送心跳");
            String text = "<sockettext>{\"cmd\":\"3\"}</sockettext>";
            SocketThreadManager.sharedInstance().sendMsg(text.getBytes(), null);
        }
    }

    public void stopThread() {
        isStop = true;
        interrupt();
    }
}
