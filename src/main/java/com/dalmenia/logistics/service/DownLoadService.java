/*
 * Started service that downloads the file named by UpdateManager.downloadUrl into the app's files
 * directory, shows its progress in a custom notification and opens the package installer when it
 * finishes. onStartCommand derives the target path and calls loadFile, whose HttpUtils callbacks
 * wrap each event in a Holder and post it to handler. handler runs on the looper of the thread
 * that created the service; it updates the cached notification for each URL, shows a toast on
 * failure, or calls installApk. installApk is static and relies on the static context and
 * saveFileName, so onCreate and onStartCommand must run before it.
 */
package com.dalmenia.logistics.service;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.util.TipUtil;
import com.dalmenia.logistics.util.UpdateManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DownLoadService extends Service {
    private NotificationManager notificationMrg;

    public static String downloadUrl = "";
    public static Dialog downloadDialog;
    public static boolean interceptFlag = false;
    public static ProgressBar mProgress;
    /**
     * onCreate replaces this with the app's files directory, so the external-storage path holds
     * only until the service is created.
     */
    private static String savePath = Environment.getExternalStorageDirectory()
            + "/e/";
    private static String saveFileName = "";

    public static int progress;

    private Holder holder;

    /**
     * Maps a download URL to the Notification last posted for it, so progress updates reuse one
     * object.
     */
    private Map<String, Notification> notificationCache = new HashMap<String, Notification>();

    /**
     * Writes the percentage text and a progress bar with maximum 100 into the notification's
     * existing RemoteViews, then reposts it under downloadId to replace the earlier one;
     * contentView must already be set, as loadFile does.
     */
    private Notification displayNotificationMessage(Notification n,
            int currentProgress, int downloadId, String url) {
        RemoteViews contentView = n.contentView;
        contentView.setTextViewText(R.id.n_text, (currentProgress + "% "));
        contentView.setProgressBar(R.id.n_progress, 100, currentProgress, false);
        n.contentView = contentView;
        notificationMrg.notify(downloadId, n);
        return n;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        downloadUrl = UpdateManager.downloadUrl;
        // The file name is the text after the last slash; for example, "a/b/app.apk" gives index 3
        // and the name "app.apk". If there is no slash past index 1, nothing is downloaded.
        int i = downloadUrl.lastIndexOf("/");
        try {
            if (i > 1) {
                saveFileName = savePath + downloadUrl.substring(i + 1);
                String[] commands = { "chmod", "644", saveFileName };
                // chmod runs as a separate process, and the code does not wait for it to finish.
                ProcessBuilder builder = new ProcessBuilder(commands);
                try {
                    builder.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // flag is the field, which stays 0 in the shown code, and it serves as the
                // notification id.
                loadFile(downloadUrl, flag);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // START_REDELIVER_INTENT asks the system to restart the service and redeliver the last
        // intent if the service is killed.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        savePath = context.getFilesDir().toString() + "/";
        notificationMrg = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public void loadFile(final String url, final int flag) {
        try {
            if (notificationMrg != null) {
                // Removes any earlier notification with the same id before the new download
                // starts; errors are only logged.
                notificationMrg.cancel(flag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent notificationIntent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);// 去掉重复的activity
        // Tapping the notification brings the app's launch activity forward.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, notificationIntent, 0);
        final Notification notification = new Notification(R.drawable.logo,
                getString(R.string.app_name) + "应用下载",
                100L);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The custom layout starts at 0% and is attached before the download starts, so the first
        // progress update can modify it.
        RemoteViews contentView = new RemoteViews(getPackageName(),
                R.layout.notification_version);
        contentView.setTextViewText(R.id.n_text, "0% ");
        contentView.setProgressBar(R.id.n_progress, 100, 0, false);
        notification.contentView = contentView;
        notification.contentIntent = contentIntent;

        HttpUtils http = new HttpUtils();
        http.download(url, saveFileName, false, true,
                new RequestCallBack<File>() {
                    @Override
                    public void onStart() {
                        TipUtil.PrintLog("DownLoadService", "onStart");
                    }

                    @Override
                    public void onLoading(long total, long current,
                            boolean isUploading) {
                        // Dividing in float avoids integer truncation; for example, 512 of 2048
                        // bytes gives 25. A total of 0 gives NaN or infinity, which casts to 0 or
                        // Integer.MAX_VALUE.
                        int progress = (int) (((float) current / total) * 100);
                        TipUtil.PrintLog("DownLoadService", "已下载:" + progress
                                + "%");
                        // Callback results go through handler instead of touching the notification
                        // here.
                        sendMsg(DOWN_UPDATE, progress, url, notification, flag,
                                null);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        TipUtil.PrintLog("DownLoadService",
                                "下载完成:" + responseInfo.result.getPath());

                        String filePath = responseInfo.result.getPath();
                        File file = new File(filePath);
                        if (file.exists()) {
                            long fileSize = file.length();
                            TipUtil.PrintLog("下载", "文件已存在，文件大小：" + fileSize);
                        } else {
                            TipUtil.PrintLog("下载", "文件不存在");
                        }
                        // DOWN_OVER is sent whether or not the file was found; installApk checks
                        // again and returns if the file is missing.
                        sendMsg(DOWN_OVER, 0, url, notification, flag, null);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        TipUtil.PrintLog("DownLoadService", "下载失败:" + msg + "%");
                        // -1 makes handler show a failure toast; the progress notification stays
                        // as last posted.
                        sendMsg(-1, 0, url, notification, flag, null);
                    }
                });

    }

    public static final int DOWN_UPDATE = 1;
    public static final int DOWN_OVER = 2;

    /**
     * Packs the values into a new Holder, also kept in the holder field, and posts it with what
     * set to the event code; arg1 is always 0, and uri is null in every shown call.
     */
    private void sendMsg(int what, int c, String url, Notification notification,
            int flag, Uri uri) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = 0;
        holder = new Holder();
        holder.count = c;
        holder.url = url;
        holder.flag = flag;
        holder.notify = notification;
        holder.Uri = uri;
        msg.obj = holder;
        handler.sendMessage(msg);
    }

    int flag = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * notification updates and toasts are handled on that thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Holder data = (Holder) msg.obj;
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case -1:
                        Toast.makeText(getApplication(), "下载失败",
                                Toast.LENGTH_LONG).show();
                        break;
                    case DOWN_UPDATE:
                        // At 99% or more, the notification with id flag is cancelled instead of
                        // updated; for example, progress 99 removes the bar before completion.
                        if (data.count >= 99) {
                            notificationMrg.cancel(flag);
                        } else {
                            // The first update for a URL uses the Notification built in loadFile
                            // and caches it; later updates for that URL reuse the cached object.
                            if (notificationCache.containsKey(data.url)) {
                                Notification tempN = notificationCache
                                        .get(data.url);
                                tempN = displayNotificationMessage(tempN,
                                        data.count, data.flag, data.url);
                                notificationCache.put(data.url, tempN);
                            } else {
                                Notification notifynew = data.notify;
                                notifynew = displayNotificationMessage(
                                        notifynew, data.count, data.flag,
                                        data.url);
                                notificationCache.put(data.url, notifynew);
                            }
                        }
                        break;
                    case DOWN_OVER:
                        installApk();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Carries one event's values from sendMsg to handler.
     */
    public class Holder {
        int count;
        String url;
        int flag;
        Notification notify;
        Uri Uri;
    }

    /**
     * Sets the saved file's mode again, returns silently if the file does not exist, and otherwise
     * asks the system to open it as an Android package; FLAG_ACTIVITY_NEW_TASK is required because
     * the activity is started from a service context.
     */
    public static void installApk() {
        String[] commands = { "chmod", "644", saveFileName };
        ProcessBuilder builder = new ProcessBuilder(commands);
        try {
            builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(apkfile),
                "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
