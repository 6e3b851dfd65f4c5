/*
 * Installs itself as the default uncaught-exception handler. On a crash it stores the stack trace
 * as a log record in the local database, then passes the crash to the handler that was installed
 * before it, or ends the process itself when there was none. init must run before any crash is
 * caught, since it supplies the context the save needs.
 */
package com.dalmenia.logistics.util;

import android.content.Context;
import android.os.Process;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.db.LogDao;
import com.dalmenia.logistics.log.LogDo;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 全局未捕获异常处理：把异常写入本地日志表 tb_log(由 LocationService 联网后上传)，然后结束进程
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// The check stops a second init from recording this handler as its own predecessor, which
		// would make uncaughtException call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveErrorLog(ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * 异常信息按 LogDo 的日志格式存入 tb_log
	 */
	private void saveErrorLog(Throwable ex) {
		// Everything is caught here, so a failed save never keeps the crash from reaching the
		// earlier handler or the process kill.
		try {
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			String loginName = Global.getString(DataSp.getInstance().getLoginName());
			String json = LogDo.getLogJson(mContext, loginName, writer.toString());
			boolean isOk = new LogDao(mContext).insert(loginName,
					SystemUtil.newFileNameByTime(), json);
			TipUtil.PrintLog("CrashHandler", "异常日志保存" + (isOk ? "成功" : "失败"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
