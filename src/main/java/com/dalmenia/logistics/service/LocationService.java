package com.dalmenia.logistics.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.db.GpsDao;
import com.dalmenia.logistics.db.LogDao;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.receiver.BatteryReceiver;
import com.dalmenia.logistics.util.CountSp;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.HttpUtil;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.NetUtil;
import com.dalmenia.logistics.util.StringUtil;
import com.dalmenia.logistics.util.SystemUtil;
import com.dalmenia.logistics.util.TipUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started-only service that turns each location fix into a locationMap snapshot, then uploads it,
 * or caches it in SQLite, and drains the cached GPS and log rows.
 */
public class LocationService extends Service implements BDLocationListener {
	public LocationClient	mLocationClient;
	public static BDLocation myLocation;	//构造我的位置
	public static HashMap<String, String> locationMap=null;
	public static String formatProvince = "";
	public static String formatCity = "";
	public static String formatDistrict = "";
	public static String Street = "";
	
	//定位方式
	String		locationType	= "0";		//网络定位：0、基站：1、Gps：2
	
	int  span = 60;
	String IMSI="";
	private GpsLoadThread gpsThread;
	private LogLoadThread logThread;
	private GpsDao gpsDao;
	private LogDao logDao;
	private NetUtil netUtil;
	
	private ArrayList<HashMap<String, String>> gpsList = new ArrayList<HashMap<String, String>>();
	private final int GPS_CACHE = 0;
	private final int LOG_CACHE = 1;
	private Handler mGpsHandler;
	private Handler mLogHandler;
	private ArrayList<HashMap<String, String>> errorList= new ArrayList<HashMap<String, String>>();
	private BatteryReceiver batteryReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//注册广播，获取电量信息
		batteryReceiver = new BatteryReceiver();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the last battery
		// state right after registering.
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		super.registerReceiver(batteryReceiver, filter); // 注册广播接受者
		//启动定位
		startLocation();
	}

	@Override
	public void onDestroy() {
		// 注销电量广播并停止定位，与onCreate对应
		unregisterReceiver(batteryReceiver);
		mLocationClient.stop();
		super.onDestroy();
	}
	
	private void startLocation() {
		TipUtil.PrintLog("LocationService-startLocation", "开启定位");
		mLocationClient = new LocationClient(this);		//声明LocationClient类
		mLocationClient.registerLocationListener(this);	//注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);//设置定位模式
		option.setCoorType("bd09ll");					//设置返回经纬度坐标类型
		option.setOpenGps(false);						//设置是否使用gps
		DataSp appSettings=DataSp.getInstance();
		appSettings.load(this);
		// The interval is stored in seconds and 0 means unset. Example: 60 gives
		// setScanSpan(60000); 0 gives 300000 ms.
		int span = appSettings.getGetGpsTime();
		if (span!=0) {
			// span 本地定义的
			option.setScanSpan(span*1000);
		}else {
			// 默认5分钟
			option.setScanSpan(300000);
		}
		option.setIsNeedAddress(true);	//设置是否需要地址信息
		//设置是否需要设备方向 结果
		option.setNeedDeviceDirect(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();				//调用此方法开始定位
	}
	
	// 服务被杀后重新启动并重新投递Intent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return LocationService.START_REDELIVER_INTENT;
	}
	
	@Override
	public void onReceiveLocation(BDLocation location) {
		TipUtil.PrintLog("LocationService-onReceiveLocation", "定位回调");
		DataSp appSettings=DataSp.getInstance();
		appSettings.load(this);
		netUtil=new  NetUtil(getApplicationContext());
		// A null fix is not processed. The client is stopped and a new one is built with freshly
		// loaded settings.
		if (location == null) {
			TipUtil.PrintLog("LocationService-onReceiveLocation", "位置为空，重新开启定位");
			mLocationClient.stop();
			startLocation();
		}else {		
			gpsDao= new GpsDao(getApplicationContext());
			// 4.9E-324 is Double.MIN_VALUE, the coordinate of a failed lookup. Such a fix is
			// neither uploaded nor cached.
			if ( location.getLatitude()==4.9E-324) {
				TipUtil.PrintLog("LocationService-onReceiveLocation", "位置为4.9E-32");
				return;
			}
			myLocation=location;			
			
			TipUtil.PrintLog("LocationService-onReceiveLocation", "***"+location.getLocType()+":61,161,66");			
			// Location types other than these three leave locationType at its value from the
			// previous callback. It starts at "0".
			if (location.getLocType() == BDLocation.TypeGpsLocation){
				//GPS定位结果
				locationType = "2";
				TipUtil.PrintLog("LocationService-onReceiveLocation", "定位方式：GPS");
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
				//网络定位结果
				locationType = "0";
				TipUtil.PrintLog("LocationService-onReceiveLocation", "定位方式：网络");
			} else if (location.getLocType() == BDLocation.TypeOffLineLocation){
				//基站
				locationType = "1";
				TipUtil.PrintLog("LocationService-onReceiveLocation", "定位方式：基站");
			}
			
			Street = "0";
			//原始数据
			String Province = Global.getString(myLocation.getProvince());
			String City = Global.getString(myLocation.getCity());
			String District = Global.getString(myLocation.getDistrict());
			//格式化
			formatProvince=StringUtil.formatProvince(Province);
			formatCity=StringUtil.formatCity(formatProvince,City);
			formatDistrict=StringUtil.formatDistrict(formatProvince,formatCity,District);
			Street = Global.getString(myLocation.getStreet());
			String StreetNumber = Global.getString(myLocation.getStreetNumber());
			String Longitude = Global.getString(myLocation.getLongitude());
			String Latitude = Global.getString(myLocation.getLatitude());
			String Altitude = Global.getString(myLocation.getAltitude());
			String Direction = Global.getString(myLocation.getDirection());
			String Speed = Global.getString(myLocation.getSpeed());
			String Radius = Global.getString(myLocation.getRadius());
			String Floor = Global.getString(myLocation.getFloor());
			String Time = Global.getString(System.currentTimeMillis());
			// If any of province, city or district is empty, all three come from the saved
			// settings. The map never mixes SDK values with stored ones.
			if ("".equals(Province)||"".equals(City)||"".equals(District)){
				// 地址不全时使用本地保存的省市区
					formatProvince = appSettings.getCharProv();
					formatCity =  appSettings.getCharCity();
					formatDistrict = appSettings.getCharOtherCity();
			}else{
				formatProvince = StringUtil.formatProvince(Province);
				formatCity = StringUtil.formatCity(formatProvince, City);
				formatDistrict = StringUtil.formatDistrict(formatProvince, formatCity, District);
			}
			// A new map is built for every fix, so code holding the previous map keeps a complete
			// earlier snapshot.
			locationMap = new HashMap<String, String>();
			// Values from settings may be null; they are stored as empty strings.
			locationMap.put("Province", formatProvince==null ? "":formatProvince);
			locationMap.put("City", formatCity==null ? "":formatCity);
			locationMap.put("District", formatDistrict==null ? "":formatDistrict);
			locationMap.put("Street", Street);
			locationMap.put("StreetNumber", StreetNumber);
			locationMap.put("Longitude", Longitude);
			locationMap.put("Latitude", Latitude);
			locationMap.put("Altitude", Altitude);
			locationMap.put("Direction", Direction);
			locationMap.put("Speed", Speed);
			locationMap.put("Radius", Radius);
			locationMap.put("Floor", Floor);
			locationMap.put("Time", Time);
			
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			 // Both identifiers can come back null and are normalized to "" before going into the
			 // JSON.
			 IMSI =  mTelephonyMgr.getSubscriberId();  
			IMSI = IMSI==null ? "" : IMSI;
			
			String IMEI = "";
			IMEI = mTelephonyMgr.getDeviceId();
			IMEI = IMEI==null ? "" : IMEI;
			
			// Nothing is sent or cached unless both the login name and the user id are set.
			if (appSettings.getCharLoginName()!=null && appSettings.getUserId()!=null) {
				String json = getLocationJson(Longitude, Latitude, Altitude, Radius, Direction, Speed, Time, IMEI, IMSI);
		        String gpsTime = SystemUtil.newFileNameByTime();
				// Immediate upload needs a network and Global.location. Without a network the
				// record goes to SQLite. With Global.location false it is neither sent nor cached.
				if (netUtil.isNetworkAvailable() && Global.location) 
				{
					try {
						TipUtil.PrintLog("LocationService-onReceiveLocation", "联网立即上传位置");
						new UploadLocationTask().execute(appSettings.getCharLoginName(), gpsTime, json);
			        }catch (Exception e) {
			        	TipUtil.PrintLog("LocationService-onReceiveLocation", "联网立即上传位置-错误");
					}
				}else {
					//断网缓存位置到数据库
					if (Global.location) {
						if (json!=null && !TextUtils.isEmpty(json)) {
							try {
								boolean isOk = gpsDao.insert(appSettings.getCharLoginName(), gpsTime, json);
								TipUtil.PrintLog("LocationService-onReceiveLocation", "断网存储位置到SQLite数据库："+(isOk?"成功":"失败"));
							} catch (Exception e) {
								TipUtil.PrintLog("LocationService-onReceiveLocation", "断网存储位置到SQLite数据库：错误");
							}
						}else {
							TipUtil.PrintLog("LocationService-onReceiveLocation", "断网存储位置到SQLite数据库：JSON错误");
						}
					}
				}
			}
			logDao = new LogDao(getApplicationContext());
			// While isCleanError is false, the callback wipes the log table once and sets the
			// flag. Logs are only uploaded on later callbacks.
			if (appSettings.isCleanError()==false) {
				logDao.deleteAll();
				appSettings.setCleanError(true);
				appSettings.save(getApplicationContext());
			}else {
				TipUtil.PrintLog("LocationService-onReceiveLocation", "处理日志");
				if (netUtil.isNetworkAvailable() && appSettings.getLoginName()!=null)
				{
					try {
						if (errorList!=null) {
							// Same drain logic as the GPS cache: load from the database when the
							// list is empty, otherwise re-queue what is held.
							if (errorList.size()==0) {
								new UploadCacheExceptionTask().execute();
							}else {
								if (logThread ==null) {
									logThread = new LogLoadThread();
									logThread.start(); //开启线程
								}
								HandlerCacheException();			
							}
						}else {
							errorList= new ArrayList<HashMap<String,String>>();
							new UploadCacheExceptionTask().execute();
						}						
					} catch (Exception e) {
						TipUtil.PrintLog("LocationService-onReceiveLocation", "上传日志-错误");
					}
				}else {
					TipUtil.PrintLog("LocationService-onReceiveLocation", "未联网或未登录过，暂不上传日志");
				}
				
			}
		}
	}	
	
	/**
	 * Builds the request body. The fields become an inner JSON string set as the data of a
	 * JsonData carrying Global.CODE_GPS and the user id. Key names, including "Longidute" and
	 * "Latidute", are sent exactly as spelled.
	 */
	private String getLocationJson(String longidute,String latidute,String accuracy,String radius,String direction,String speed,String time,String IMEI,String IMSI) {
		DataSp appSettings=DataSp.getInstance();
		appSettings.load(this);
		HashMap<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("Mobile", appSettings.getCharLoginName());
		msgMap.put("Longidute", longidute);
		msgMap.put("Latidute", latidute);
		msgMap.put("Accuracy", accuracy);
		msgMap.put("Radius", radius);
		msgMap.put("Direction", direction);
		msgMap.put("Speed", speed);
		msgMap.put("UploadTime", time);
		
		msgMap.put("CreateUser",appSettings.getUserId());
		msgMap.put("IMEI", IMEI);
		msgMap.put("IMSI", IMSI);
		msgMap.put("locationType", locationType);
		msgMap.put("appType", "eph-android-2069");
		
		String data = JsonUtil.map2Json(msgMap);
		JsonData jsondata = new JsonData();
		jsondata.setCmd(Global.CODE_GPS);
		jsondata.setUserId(appSettings.getUserId());
		jsondata.setData(data);
		
		return JsonUtil.object2Json(jsondata);
	}
	
	private class UploadLocationTask extends AsyncTask<String, Integer, String> {
		private String mobile,gpsTime,json;

		@Override
		protected String doInBackground(String... params) {
			// Expects exactly mobile, gpsTime and json, in that order. They are kept in fields so
			// onPostExecute can cache the same record when the upload fails.
			if (params.length != 3) {
				return null;
			}
			mobile = params[0];
			gpsTime = params[1];
			json = params[2];
			ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
			try {
				// The value is percent-encoded here. UTF-8 is always supported, so the catch is
				// not expected to run. If it did, the request would go out without the json field.
				_params.add(new BasicNameValuePair("json", URLEncoder.encode(json, "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The command code is recorded before the request, so this happens for every attempt,
			// including failed ones.
			CountSp.getInstance().save(getBaseContext(),Global.CODE_GPS);
			InputStream is = HttpUtil.getInputStream(Global.API_URL, _params, HttpUtil.METHOD_POST);
			return StringUtil.Inputstr2Str_Reader(is, "utf-8");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			TipUtil.PrintLog("LocationService-UploadLocationTask", "位置上传结果："+result);
			// An empty reply, or one whose status cannot be parsed, caches the record for a later
			// retry, but only while Global.location is true.
			if ("".equals(Global.getString(result))) {
				// 无返回结果，缓存位置
				if (Global.location) {
					boolean isOk = gpsDao.insert(mobile, gpsTime, json);
					TipUtil.PrintLog("LocationService-UploadLocationTask", "上传位置无返回结果，缓存"+(isOk?"成功":"失败"));
				}

			}else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String status = jsonObject.getString("status");
					// Status "4" turns Global.location off, which stops both immediate upload and
					// offline caching in onReceiveLocation. It also drops every cached position.
					if (status.equals("4")) {
						TipUtil.PrintLog("LocationService-UploadLocationTask", "换号了,停止上传,清理缓存位置..");
						Global.location = false;
						gpsDao.deleteAll();
					}else {
						// 读取缓存位置上传
						if (gpsList !=null) {
							// An empty gpsList means the cache has not been read yet, so it is
							// loaded from the database first. A non-empty list is re-queued
							// directly, starting the loader thread if none exists.
							if (gpsList.size()==0) {
								new UploadCacheLocation().execute();
							}else {
								if (gpsThread ==null) {
									gpsThread = new GpsLoadThread();
									gpsThread.start(); //开启线程
								}
								HandlerCacheGps();			
							}
						}else {
							gpsList= new ArrayList<HashMap<String,String>>();
							new UploadCacheLocation().execute();
						}						
					}
				} catch (JSONException e) {
					//异常
					if (Global.location) {
						boolean isOk = gpsDao.insert(mobile, gpsTime, json);
						TipUtil.PrintLog("LocationService-UploadLocationTask", "上传位置异常，缓存"+(isOk?"成功":"失败"));
					}

					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}
	
	class GpsLoadThread extends Thread 
	{
		@Override
		public void run() 
		{
			// Looper.prepare gives this worker thread its own message queue. The handler built
			// next binds to it, so GPS_CACHE messages are handled here, and Looper.loop keeps the
			// thread waiting for more.
			Looper.prepare();
			mGpsHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what)
					{
					case GPS_CACHE:
						@SuppressWarnings("unchecked")
						HashMap<String, String> map = (HashMap<String, String>) msg.obj;
						try {
							TipUtil.PrintLog("LocationService-GpsLoadThread", "上传位置线程开始上传缓存位置"+map.get("id"));
							new UploadCacheGpsTask().execute(map);
						} catch (Exception e) {
							TipUtil.PrintLog("LocationService-GpsLoadThread", "上传位置线程开始上传缓存位置-错误");
						}
					}
				}
			};
			Looper.loop();
		}
	}
	
	/**
	 * Uploads one cached GPS row. The map must carry the id, mobile, gpsTime and json keys.
	 */
	private class UploadCacheGpsTask extends AsyncTask<HashMap<String, String>, Integer, String> {
		private String id, mobile,gpsTime,json;
		private HashMap<String, String> map;

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			if (params.length != 1) {
				return null;
			}
			map = params[0];
			id = map.get("id");
			mobile = map.get("mobile");
			gpsTime = map.get("gpsTime");
			json = map.get("json");
			
			ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
			try {
				_params.add(new BasicNameValuePair("json", URLEncoder.encode(json, "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			CountSp.getInstance().save(getBaseContext(),Global.CODE_GPS);
			InputStream is = HttpUtil.getInputStream(Global.API_URL, _params, HttpUtil.METHOD_POST);
			return StringUtil.Inputstr2Str_Reader(is, "utf-8");
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			TipUtil.PrintLog("LocationService-UploadCacheGpsTask", "位置（缓存）上传结果："+result);
			if (result!=null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String status = jsonObject.getString("status");
					// Only status "0" deletes the row and drops the entry from gpsList. Any other
					// status or an unparsable reply leaves both in place, so the record is sent
					// again the next time the cache is drained.
					if (status.equals("0")) {
						boolean isOK = gpsDao.delete(id);
						gpsList.remove(map);
						TipUtil.PrintLog("LocationService-UploadCacheGpsTask", "位置上传(成功)：删除记录ID："+id+(isOK?"成功":"失败"));
					}
				}catch (JSONException e){
					TipUtil.PrintLog("LocationService-UploadCacheGpsTask", "位置上传结果解析错误，记录ID："+id);
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
			
		}
	}
	
	private class UploadCacheLocation extends AsyncTask<String, Integer, Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			// Replaces gpsList with every cached row, off the main thread. Returns true only when
			// at least one row exists.
			gpsList = gpsDao.findAll();
			return gpsList.size()>0 ? true : false;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Runs on the main thread after a successful load. The loader thread is started
				// once, then HandlerCacheGps posts the rows.
				if (gpsThread ==null) {
					gpsThread = new GpsLoadThread();
					gpsThread.start(); //开启线程
				}
				TipUtil.PrintLog("LocationService-UploadCacheLocation", "开启上传位置线程");
				HandlerCacheGps();
			} else {
				TipUtil.PrintLog("LocationService-UploadCacheLocation", "无缓存位置");
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Posts one GPS_CACHE message per non-null entry. Each handled message starts one
	 * UploadCacheGpsTask for that row.
	 */
	private void HandlerCacheGps(){
		if (gpsList != null && gpsList.size() > 0) {
			TipUtil.PrintLog("LocationService-HandlerCacheGps", "检测到缓存位置"+gpsList.size() +"个");
			for (int i=0; i<gpsList.size(); i++) {
				HashMap<String,String> map = gpsList.get(i);
				if (map != null) {
					try {
						if (mGpsHandler == null) {
							mGpsHandler = new Handler();
						}
						mGpsHandler.obtainMessage(GPS_CACHE,map).sendToTarget();
					} catch (Exception e) {
						TipUtil.PrintLog("LocationService-HandlerCacheGps", "缓存位置添加到消息队列错误");
					}
				}else{
					gpsList.remove(map);
				}
			}
			TipUtil.PrintLog("LocationService-HandlerCacheGps", "缓存位置消息队列组织完毕");
		}else {
			TipUtil.PrintLog("LocationService-HandlerCacheGps", "无缓存位置");
		}
	}
	
	private class UploadCacheExceptionTask extends AsyncTask<String, Integer, Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			// Replaces errorList with every cached log row. The result is true only when any
			// exist.
			errorList = logDao.findAll();
			return errorList.size()>0 ? true : false;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			if (result) {
				if (logThread ==null) {
					logThread = new LogLoadThread();
					logThread.start(); //开启线程
				}
				TipUtil.PrintLog("LocationService-UploadCacheExceptionTask", "开启上传日志线程");
				HandlerCacheException();
			} else {
				TipUtil.PrintLog("LocationService-UploadCacheExceptionTask", "无缓存日志");
			}
			
			super.onPostExecute(result);
		}
	}
	
	class LogLoadThread extends Thread 
	{
		@Override
		public void run() 
		{
			// Same pattern as GpsLoadThread: the handler is bound to this thread's looper, so
			// LOG_CACHE messages are handled here.
			Looper.prepare();
			mLogHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what)
					{
					case LOG_CACHE:
						@SuppressWarnings("unchecked")
						HashMap<String, String> errorMap = (HashMap<String, String>) msg.obj;
						try {
							TipUtil.PrintLog("LocationService-LogLoadThread", "上传日志线程开始上传缓存日志"+errorMap.get("id"));
							new LogUploadTask().execute(errorMap);
						} catch (Exception e) {
							TipUtil.PrintLog("LocationService-LogLoadThread", "上传日志线程开始上传缓存日志-错误");
						}
					}
				}
			};
			Looper.loop();
		}
	}
	
	public class LogUploadTask extends AsyncTask<HashMap<String, String>, Integer,String>{
		private String id, mobile,logTime,json;
		private HashMap<String, String> map;

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			if (params.length != 1) {
				return null;
			}
			map = params[0];
			id = map.get("id");
			mobile = map.get("mobile");
			logTime = map.get("logTime");
			json = map.get("json");
			ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
			try {
				_params.add(new BasicNameValuePair("json", URLEncoder.encode(json, "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Log records are counted under CODE_LOG and sent to the separate log endpoint.
			// Otherwise the request matches the cached GPS upload.
			CountSp.getInstance().save(getBaseContext(),Global.CODE_LOG);
			InputStream is = HttpUtil.getInputStream(Global.API_URL_LOG, _params, HttpUtil.METHOD_POST);
			return StringUtil.Inputstr2Str_Reader(is, "utf-8");
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(String result) {
			TipUtil.PrintLog("LocationService-LogUploadTask", "上传日志结果："+result);
			try {
				if (result != null) {
					//解析JSON，删除相应ID
					JSONObject jsonObject = new JSONObject(result);
					String status = jsonObject.getString("status");
					// Only status "0" removes the log row and its errorList entry. Otherwise it
					// stays for the next drain.
					if (status.equals("0")) {
						boolean isOK = logDao.delete(id);
						errorList.remove(map);
						TipUtil.PrintLog("LocationService-LogUploadTask", "上传日志(成功)：删除记录ID："+id+(isOK?"成功":"失败"));
					}
				}
			} catch (JSONException e) {
				TipUtil.PrintLog("LocationService-LogUploadTask", "上传日志结果解析错误，记录ID："+id);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posts one LOG_CACHE message per non-null entry. Each becomes one LogUploadTask.
	 */
	private void HandlerCacheException(){
		if (errorList != null && errorList.size() > 0) {
			TipUtil.PrintLog("LocationService-HandlerCacheException", "检测到缓存日志"+errorList.size() +"个");
			for (int i=0; i<errorList.size(); i++) {
				HashMap<String,String> map = errorList.get(i);
				if (map != null) {
					try {
						if (mLogHandler == null) {
							mLogHandler = new Handler();
						}
						mLogHandler.obtainMessage(LOG_CACHE,map).sendToTarget();
					} catch (Exception e) {
						TipUtil.PrintLog("LocationService-HandlerCacheException", "缓存日志添加到消息队列错误");
					}
				}else{
					errorList.remove(map);
				}
			}
			TipUtil.PrintLog("LocationService-HandlerCacheException", "缓存日志消息队列组织完毕");
		}else {
			TipUtil.PrintLog("LocationService-HandlerCacheException", "无缓存日志");
		}
	}
}
