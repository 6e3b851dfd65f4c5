/*
 * Logs boot, shutdown, unlock, a custom destroy action and minute ticks, then on every broadcast
 * starts ReceiveMsgService if it is not running and DataSp allows receiving messages. The received
 * intent itself is redirected to the service, so the service sees the original action.
 */
package com.dalmenia.logistics.receiver;

import java.util.List;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmenia.logistics.service.ReceiveMsgService;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.TipUtil;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED
                .equals(intent.getAction())) {// 开机启动
            TipUtil.PrintLog("BootReceiver-onReceive", "开机");
        } else if (Intent.ACTION_SHUTDOWN
                .equals(intent.getAction())) {// 关机
            TipUtil.PrintLog("BootReceiver-onReceive", "关机");
        } else if (Intent.ACTION_USER_PRESENT
                .equals(intent.getAction())) {// 按电源键唤醒
            TipUtil.PrintLog("BootReceiver-onReceive", "唤醒");
        } else if (intent.getAction().equals(
                "com.dalmenia.logistics.destroy")) {// 定位服务销毁,启动定位服务
            TipUtil.PrintLog("BootReceiver-onReceive", "服务销毁,重新启动定位服务");
        } else if (intent.getAction().equals(
                Intent.ACTION_TIME_TICK)) {// 每分钟接收一次
            TipUtil.PrintLog("BootReceiver-onReceive", "每分检测Serice状态");
        }

        // This check runs for every broadcast, including actions that match none of the branches
        // above; the name must equal the service's fully qualified class name exactly.
        if (!ServiceIsRun(context, "com.dalmenia.logistics.service.ReceiveMsgService")) {
            if (DataSp.getInstance().isReceiveMsg()) {// 是否接收消息
                // Reusing the incoming intent keeps its action and extras while setClass makes it
                // explicit.
                intent.setClass(context, ReceiveMsgService.class);
                context.startService(intent);
            }
        }
    }

    /**
     * 判断服务是否启动
     *
     * @param service_name
     * @return if return true {Service is run} else {Service is off}
     */
    private boolean ServiceIsRun(Context context, String service_name) {
        boolean servicerun = false;
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running service, so no size cap hides a match.
        List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager
                .getRunningServices(Integer.MAX_VALUE);
        // Any matching entry yields true; an empty list yields false.
        for (ActivityManager.RunningServiceInfo rinfo : mServiceList) {
            if (service_name.equals(rinfo.service.getClassName()))
                servicerun = true;
        }
        return servicerun;
    }
}
