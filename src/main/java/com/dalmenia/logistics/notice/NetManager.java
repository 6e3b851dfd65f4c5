/*
 * Process-wide singleton that holds a Context and reports whether the device has an active,
 * connected network. init(context) must follow instance() before isNetworkConnected can return
 * true; until then it always reports false.
 */
package com.dalmenia.logistics.notice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态管理：socket读取线程据此判断是否有可用网络
 */
public class NetManager {
    private static NetManager s_NetManager = null;
    private Context mContext;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized NetManager instance() {
        if (s_NetManager == null) {
            s_NetManager = new NetManager();
        }
        return s_NetManager;
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * 当前是否有已连接的网络
     */
    public boolean isNetworkConnected() {
        if (mContext != null) {
            ConnectivityManager connectivity = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }
}
