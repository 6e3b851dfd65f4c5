/*
 * Receiver that acts only on broadcasts whose action is WakeUp. It always starts LocationService,
 * and it starts ReceiveMsgService only when DataSp reports that message receiving is on. Any other
 * action is ignored.
 */
package com.dalmenia.logistics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmenia.logistics.service.LocationService;
import com.dalmenia.logistics.service.ReceiveMsgService;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.TipUtil;

/**
 * 定时唤醒（AlarmManagerUtil登录后每25分钟一次）：启动定位服务，接收消息开启时启动消息服务
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("WakeUp".equals(intent.getAction())) {
            TipUtil.PrintLog("AlarmReceiver-onReceive", "定时唤醒");
            context.startService(new Intent(context, LocationService.class));
            if (DataSp.getInstance().isReceiveMsg()) {// 是否接收消息
                context.startService(new Intent(context, ReceiveMsgService.class));
            }
        }
    }
}
