/*
 * Launch screen that sets up crash capture, copies the bundled base.db in the background and then
 * settles the server addresses. With a network it starts the EphConnUtil and EgcConnUtil probe
 * threads and polls every 100 ms until both report connected. If 300000 ms of polling pass first,
 * or there is no network at all, it takes the first entry of the test or production URL arrays.
 * StartResponse then checks for an update when a login name is saved, and otherwise calls Jump.
 * Jump either auto-logs in with the saved credentials or opens LoginActivity. A successful login
 * stores the server settings, sets Global.KEY and USERID, opens MainActivity and restarts the
 * alarm receiver.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.UpgradeActivity;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.util.AlarmManagerUtil;
import com.dalmenia.logistics.util.CrashHandler;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.EgcConnUtil;
import com.dalmenia.logistics.util.EphConnUtil;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.TipUtil;
import com.dalmenia.logistics.util.UpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {

	private Context context = this;

	@ViewInject(R.id.welcome_rl)
	private FrameLayout welcome_rl;
	@ViewInject(R.id.tv_loading)
	private TextView tv_loading;
	@ViewInject(R.id.version_tv)
	private TextView version_tv;

	/**
	 * Created during construction on the UI thread, so the runnable posted to it runs on the UI
	 * thread and may touch views and start activities.
	 */
	Handler handler = new Handler();
	/**
	 * Milliseconds of polling so far, counted as 100 per repost rather than measured.
	 */
	int timeout = 0;
	private DataSp sp;

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (timeout < 300000) {

				// Both flags must be true; the single & evaluates both sides, which makes no
				// difference for plain boolean fields.
				if (EphConnUtil.isConnect & EgcConnUtil.isConnect) {
					StartResponse();
					// Clears any queued repost so StartResponse runs once from this loop.
					handler.removeCallbacks(this);
					Log.i("地址请求时间------------------------------------------------------------","*****************************************"+ timeout);
				} else {
					// Example: after 3000 reposts timeout reaches 300000, and the next run takes
					// the fallback branch.
					handler.postDelayed(this, 100);
					timeout+=100;
				}
			}
			// 时间超过5分钟直接按照第一个地址接入
			else {
				// Both probe threads are stopped before this branch assigns the first addresses
				// from the arrays.
				EphConnUtil.StopThread();
				EgcConnUtil.StopThread();
				handler.removeCallbacks(this);
				//是否是测试环境，测试环境使用eph_urls_test中的访问地址
				if(Global.IsTestEnv){
					Global.API_URL = getResources().getStringArray(R.array.eph_urls_test)[0];
				    Global.API_URL_EGC = getResources().getStringArray(R.array.egc_urls_test)[0];
				}else{
					Global.API_URL = getResources().getStringArray(R.array.eph_urls)[0];
				    Global.API_URL_EGC = getResources().getStringArray(R.array.egc_urls)[0];
				}
				StartResponse();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView and before any request below is sent.
		Global.initHttp();
		setContentView(R.layout.welcome_activity);
		BaseApp.addActivity(this);
		ViewUtils.inject(this);
		sp = DataSp.getInstance();
		sp.load(context);

		// 初始化异常捕获机制
		CrashHandler.getInstance().init(getApplicationContext());
		// Registered with the application context, so it does not hold a reference to this
		// activity.
		TipUtil.PrintLog("启动", "已初始化异常捕获机制");

		// 拷贝基础数据库
		new CopyBaseDataTask().execute();
		// The copy runs asynchronously, so this log marks only its start; onPostExecute logs the
		// outcome.
		TipUtil.PrintLog("启动", "拷贝Sqlite基础数据库");

		// 初始化界面版本名称和版本号
		version_tv.setText(Global.VERSION_NAME + "\n版本号 "
				+ Global.VERSION);
		TipUtil.PrintLog("启动", "初始化界面版本名称和版本号");

		if (Global.netCheck(context)) {
			// 检查访问地址

			new EphConnUtil(context);
			EphConnUtil.startThread();

			new EgcConnUtil(context);
			EgcConnUtil.startThread();

			// Posts the first poll at once; each later check follows 100 ms after the previous
			// one.
			handler.post(runnable);

		} else {
			//是否是测试环境，测试环境使用eph_urls_test中的访问地址
			if(Global.IsTestEnv){
				// The same fallback as the timeout branch; StartResponse then fails its own
				// netCheck and opens LoginActivity.
				Global.API_URL = getResources().getStringArray(R.array.eph_urls_test)[0];
			    Global.API_URL_EGC = getResources().getStringArray(R.array.egc_urls_test)[0];
			}else{
				Global.API_URL = getResources().getStringArray(R.array.eph_urls)[0];
			    Global.API_URL_EGC = getResources().getStringArray(R.array.egc_urls)[0];
			}
			StartResponse();
		}

		// 欢迎界面淡出动画
		AlphaAnimation anim = new AlphaAnimation(5.0f, 1.0f);
		// Runs for 8000 ms; its start callback sets the loading text.
		anim.setDuration(8000);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				tv_loading.setText("正在检查网络连接...");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		welcome_rl.setAnimation(anim);
		anim.start();
	}

	/**
	 * Rechecks the network because the poll can last minutes. A non-empty getCharLoginName leads
	 * to the update check, which calls Jump on failure or on a no-update reply. With no network it
	 * opens LoginActivity and shows a toast.
	 */
	private void StartResponse() {
		TipUtil.PrintLog("启动", "最终确定服务器地址：" + Global.API_URL);
		// 如果有网络后续操作
		if (Global.netCheck(this)) {
			// 有登录账号时先检查更新，否则直接跳转
			if (!Global.getString(sp.getCharLoginName()).equals("")) {
				Upgrade();
			} else {
				Jump();
			}
		} else {
			// 网络不正常
			Intent i = new Intent(WelcomeActivity.this, LoginActivity.class);
			startActivity(i);
			finish();
			Toast.makeText(this, "网络不可用,请检查网络设置", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike GetTruckJson and Upgrade, this envelope carries no key or user id; Global.KEY and
	 * USERID are assigned only from this request's reply.
	 */
	private void Login() {
		// IMSI,IMEI,charLoginName,charPwd,charVersion,sysType
		HashMap<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("IMSI", Global.IMSI);
		msgMap.put("IMEI", Global.IMEI);
		msgMap.put("charLoginName", sp.getLoginName());
		msgMap.put("charPwd", sp.getLoginPwd());
		msgMap.put("charVersion", Global.VERSION);
		msgMap.put("sysType", "eph-android");

		String data = JsonUtil.map2Json(msgMap);
		JsonData jsondata = new JsonData();
		jsondata.setCmd(Global.CODE_LOGIN.split("[|]")[1]);
		jsondata.setData(data);
		String json = JsonUtil.object2Json(jsondata);

		tv_loading.setVisibility(View.VISIBLE);
		tv_loading.setText("正在登录....");
		new ResponseUtils(context, Global.CODE_LOGIN).Response(Global.API_URL, json,false);
	}

	public void EPHLoginSuccess(String result) {
		DoLoginResult(result);
		
	}

	/**
	 * Any transport failure sends the user to manual login.
	 */
	public void EPHLoginFailure(String result) {
		Toast.makeText(context, "网络异常，请检查网络设置", Toast.LENGTH_SHORT).show();
		Intent it = new Intent(WelcomeActivity.this, LoginActivity.class);
		startActivity(it);
		finish();
	}

	/**
	 * Status "0" is success. data is read as a string and parsed again, which works whether the
	 * server nests data as an object or as an encoded string.
	 */
	private void DoLoginResult(String result) {
		tv_loading.setVisibility(View.INVISIBLE);
		try {
			JSONObject jo = new JSONObject(result);
			String sstatus = jo.getString("status");
			String smsg = jo.getString("msg");

			// Defaults to "0" when the reply has no diffDay.
			String sdiffDay = "0";
			if (jo.has("diffDay")) {
				sdiffDay = jo.getString("diffDay");
			}
			String stel = "";
			if (jo.has("tel")) {
				stel = jo.getString("tel");
			}
			if (sstatus.equals("0")) {

				sp.setTel(stel);
				sp.setDiffDay(Integer.parseInt(sdiffDay));
				JSONObject jodata = new JSONObject(jo.getString("data"));
				sp.setUserId(jodata.getString("intUserID"));
				// 自动发送时间
				int iResendTime = 5;
				// Interval defaults: 5 for resend, 10 for polling, 300 for GPS. They apply when
				// the key is absent or empty, e.g. a missing intPublishTimeDept leaves sendDept at
				// 5.
				if (jodata.has("intPublishTimeDept")
						&& !Global.getString(
								jodata.getString("intPublishTimeDept"))
								.equals("")) {
					iResendTime = Integer.parseInt(jodata
							.getString("intPublishTimeDept"));
				}
				sp.setResendTime(iResendTime);
				// Copied into BaseApp statics as well as DataSp, so other code can read them
				// without loading preferences.
				BaseApp.sendDept = iResendTime;

				// 轮询时间
				int iReResendTime = 10;
				if (jodata.has("intRePubTimeDept")
						&& !Global.getString(
								jodata.getString("intRePubTimeDept"))
								.equals("")) {
					iReResendTime = Integer.parseInt(jodata
							.getString("intRePubTimeDept"));
				}
				sp.setReResendTime(iReResendTime);
				BaseApp.resendDept = iReResendTime;

				// GPS 定位时间，默认300秒
				int iGetGpsTime = 300;
				if (jodata.has("intGpsTimeDept")
						&& !Global.getString(
								jodata.getString("intGpsTimeDept")).equals("")) {
					iGetGpsTime = Integer.parseInt(jodata
							.getString("intGpsTimeDept"));
				}
				sp.setGetGpsTime(iGetGpsTime);

				// 是否可修改用户信息
				boolean bBitChanageUserInfo = jodata
						.getString("bitChangeUserInfo").equals("1") ? true
						: false;
				// These bit* keys are read without has(), so a reply missing any of them throws
				// before sp.save and ends in LoginActivity.
				sp.setBitChangeUserInfo(bBitChanageUserInfo);

				// 是否可查看电话
				boolean bbitIfLookPhone = jodata.getString("bitIfLookPhone")
						.equals("1") ? true : false;
				sp.setBitIfLookPhone(bbitIfLookPhone);
				boolean bBitIfTemp = jodata.getString("bitIfTemp").equals("1") ? true
						: false;
				sp.setBitIfTemp(bBitIfTemp);
				String netTime = "1";
				if (jodata.has("netTime")) {
					netTime = jodata.getString("netTime");
				}
				sp.setNetTime(netTime);
				
				// Saved before key is read, so a reply without key still persists the settings,
				// but it goes to LoginActivity instead of MainActivity.
				sp.save(this);
				Global.KEY = jodata.getString("key");
				Global.USERID = jodata.getString("intUserID");
				
				Intent intent = new Intent(WelcomeActivity.this,
						MainActivity.class);
				startActivity(intent);
				
				// Stop then start, so every successful login restarts the alarm receiver with the
				// settings just saved.
				AlarmManagerUtil.getIntance(context).stopAlarmReceiver();
				AlarmManagerUtil.getIntance(context).startAlarmReceiver();
				finish();
			} else {
				// Shows the server's msg for a non-zero status.
				Toast.makeText(this, smsg, Toast.LENGTH_SHORT).show();
				Intent i;
				i = new Intent(WelcomeActivity.this, LoginActivity.class);
				// tel is read here without has(), so its absence throws, and the catch opens
				// LoginActivity without the extra.
				i.putExtra("tel", jo.getString("tel"));
				startActivity(i);
				finish();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			Intent i = new Intent(WelcomeActivity.this, LoginActivity.class);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Does nothing for an empty login name; StartResponse only calls it with a non-empty one. The
	 * request sends the current version as charVerFrom and bitIfForceUp "1".
	 */
	private void Upgrade() {
		if (sp.getCharLoginName().equals("")) {
			;
		} else {
			HashMap<String, Object> msgMap = new HashMap<String, Object>();
			msgMap.put("charLoginName", sp.getCharLoginName());
			msgMap.put("charVerFrom", Global.VERSION);
			msgMap.put("charType", "android");
			msgMap.put("bitIfForceUp", "1");
			String data = JsonUtil.map2Json(msgMap);
			JsonData jsondata = new JsonData();
			jsondata.setKey(Global.KEY);
			jsondata.setUserId(Global.USERID);
			jsondata.setCmd(Global.CODE_UPDATE.split("[|]")[1]);
			jsondata.setData(data);
			String json = JsonUtil.object2Json(jsondata);
			new ResponseUtils(context, Global.CODE_UPDATE).Response(
					Global.API_URL, json, false);
		}
	}
	
	public void EPHUpgradeSuccess(String result) {
		DoCheckResult(result);
	}
	
	public void EPHUpgradeFailure(String result) {
		// A failed update check does not block startup; it goes on as if no update exists.
		Jump();
	}
	
	/**
	 * Auto-login needs isHasAutoLogin plus a non-empty getLoginName and getLoginPwd; if any is
	 * missing, the user goes to LoginActivity.
	 */
	private void Jump(){
		try {
			if (sp.isHasAutoLogin() && !Global.getString(sp.getLoginName()).equals("")&& !Global.getString(sp.getLoginPwd()).equals("")) {
				// 本地存在账号和密码且设置为自动登录时，自动登录
				TipUtil.PrintLog("启动", "本地存在帐号和密码，自动登录");
				Login();
			} else {
				// 跳转到login
				TipUtil.PrintLog("启动", "本地无帐号和密码，跳转到手动登录");
				Intent i = new Intent(WelcomeActivity.this, LoginActivity.class);
				startActivity(i);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Status "0" means an update is offered: charFiles becomes the download URL and
	 * UpgradeActivity opens with Force true under request code 0. An empty result, any other
	 * status or a parse error falls through to Jump.
	 */
	private void DoCheckResult(String result) {
		if (!"".equals(Global.getString(result))) {

			try {

				JSONObject jo = new JSONObject(result);
				String sstatus = jo.getString("status");
				String smsg = jo.getString("msg");

				if (sstatus.equals("0")) {
					JSONObject jodata = jo.getJSONObject("data");
					UpdateManager updateManager = new UpdateManager(getApplicationContext());
					updateManager.downloadUrl = jodata.getString("charFiles");
					Intent intent = new Intent(this, UpgradeActivity.class).putExtra("msg", smsg)
							.putExtra("Force", true);// 是否强制更新
					startActivityForResult(intent, 0);// 显示升级dialog
				} else {
					Jump();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Jump();
			}
		} else {
			Jump();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 1 continues to Jump; any other code leaves this screen showing with
		// nothing pending.
		switch (resultCode) {
		case 1:
			Jump();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies base.db from assets into the app's database folder only when no file exists there
	 * yet; an existing file is kept even if the asset differs. Returns true only when a copy
	 * happened now, and false when the file already existed or an exception occurred.
	 */
	private boolean CopyDb() {
		boolean docopy = false;
		try {
			InputStream myInput;
			String dbname = "base.db";
			// getDatabasePath gives the full file path; its parent is the databases directory,
			// created below if it is missing.
			String outFileName = getDatabasePath(dbname).getParent() + "/";
			File fs = null;
			fs = new File(outFileName);
			if (!fs.exists()) {
				fs.mkdirs();
			}
			File f = new File(outFileName + dbname);
			if (!f.exists()) {
				myInput = this.getAssets().open(dbname);
				OutputStream myOutput = new FileOutputStream(outFileName
						+ dbname);
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at end of stream, which ends the loop; each pass writes only the
				// bytes actually read, in chunks of up to 1024.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
				myOutput.close();
				myInput.close();
				docopy = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return docopy;
	}

	/**
	 * Runs CopyDb off the UI thread; only its boolean result comes back to the UI thread, for the
	 * log.
	 */
	public class CopyBaseDataTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			return CopyDb();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 当后台操作结束时，此方法将会被调用，计算结果将做为参数传递到此方法中
		@Override
		protected void onPostExecute(Boolean result) {
			TipUtil.PrintLog("WelcomActivity-CopyBaseDataTask", "拷贝基础数据库"
					+ result);
			super.onPostExecute(result);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
}
