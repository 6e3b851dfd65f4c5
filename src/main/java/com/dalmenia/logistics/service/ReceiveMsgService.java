/*
 * Service that, on creation, initialises NetManager, publishes itself as the static context and
 * sends a socket login frame built from the saved account and password. SocketInputThread reads
 * that context for its notifications and sends the same frame again when a login reply reports
 * failure.
 */
package com.dalmenia.logistics.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.notice.NetManager;
import com.dalmenia.logistics.notice.SocketThreadManager;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.TipUtil;

/**
 * 接收消息服务
 */
public class ReceiveMsgService extends Service {
    Handler handler = null;
    /**
     * Null until onCreate runs; other classes read it to build intents and notifications.
     */
    public static Context context = null;
    private BroadcastReceiver bcReceiver;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        NetManager.instance().init(this);
        context = this;
        DataSp dataSp = DataSp.getInstance();
        dataSp.load(this);
        String strAccount = Global.getString(dataSp.getLoginName());
        String strPassword = Global.getString(dataSp.getLoginPwd());
        // If either credential is empty, no login frame is sent and the method returns here.
        if (strAccount.equals("") || strPassword.equals("")) {
            return;
        }
        String text = "<sockettext>{\"cmd\":\"10\",\"data\":{\"loginid\":\""
                + strAccount + "\",\"password\":\"" + strPassword
                + "\"}}</sockettext>";
        TipUtil.PrintLog("创建消息服务", strAccount);
        SocketThreadManager.sharedInstance().sendMsg(text.getBytes(), handler);

        super.onCreate();
    }

}
