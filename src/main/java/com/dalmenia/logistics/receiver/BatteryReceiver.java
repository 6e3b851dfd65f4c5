/*
 * Turns ACTION_BATTERY_CHANGED broadcasts into a one-line battery summary that overwrites
 * SystemUtil.BatteryInfo on every broadcast, covering level, charging status, voltage, health and
 * temperature.
 */
package com.dalmenia.logistics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.dalmenia.logistics.util.SystemUtil;

/**
 * Fields keep values from the most recent broadcast handled by this instance; status and health
 * keep their previous text when a code is not listed in the switches, and are null before any
 * match.
 */
public class BatteryReceiver extends BroadcastReceiver {
    /**
     * The level extra is printed as is before a percent sign, without dividing by EXTRA_SCALE.
     */
    private int BatteryN;
    /**
     * The voltage extra is in millivolts and is printed unchanged.
     */
    private int BatteryV;
    /**
     * The temperature extra is in tenths of a degree Celsius, so the summary multiplies it by 0.1;
     * for example, 315 prints as about 31.5, and double arithmetic may add trailing digits.
     */
    private double BatteryT;
    private String BatteryStatus;

    private String BatteryHealth;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // 判断它是否是为电量变化的Broadcast Action
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            // 获取当前电量
            BatteryN = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // 电池电压
            BatteryV = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            // 电池温度
            BatteryT = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // Missing extras default to the UNKNOWN codes, which the switches map to their unknown
            // texts.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            switch (status) {
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    BatteryStatus = "未知道状态";
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    BatteryStatus = "充电状态";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    BatteryStatus = "放电状态";
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    BatteryStatus = "未充电";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    BatteryStatus = "充满电";
                    break;
            }
            // 获取电池健康状况
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                    BatteryManager.BATTERY_HEALTH_UNKNOWN);
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    BatteryHealth = "未知错误";
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    BatteryHealth = "状态良好";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    BatteryHealth = "电池过热";
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    BatteryHealth = "电池没有电";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    BatteryHealth = "电池电压过高";
                    break;
            }
            // 拼装当前电量字符串
            SystemUtil.BatteryInfo = "电量" + BatteryN + "% " + BatteryStatus + "电压"
                    + BatteryV + "mV" + BatteryHealth + "温度为"
                    + (BatteryT * 0.1) + "℃";
        }
    }
}
