/*
 * Holds process-wide configuration and state as static fields and offers helpers around them.
 * Server addresses and the port start at production values, and initHttp switches some of them
 * only when IsTestEnv has been set first. initResource must run once with a Context before
 * anything reads the screen sizes, device strings, preferences, installed-app list or the two code
 * maps. Until then these keep their defaults or are null. The remaining methods hold no state of
 * their own: unit conversion, state-list drawables, a connectivity check and null-safe string
 * conversion.
 */
package com.dalmenia.logistics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.dalmenia.logistics.util.CTelephoneInfo;
import com.dalmenia.logistics.util.DataSp;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class Global {
	/**
	 * Read only by initHttp, so it must be set before that call to have any effect.
	 */
	public static boolean IsTestEnv=false;
	/**
	 * 程序版本
	 */
	public static String VERSION = "2083";
	/**
	 * API接口地址
	 */
	public static String API_URL = "http://app-api.example:80/mobile/server/mobileService";
	/**
	 * API接口地址
	 */
	public static String API_URL_EGC = "http://app-manage.example:80/egc/manage/service";
	/**
	 * 异常日志提交地址
	 */
	public static String API_URL_LOG = "http://app-log.example:8056/log/errorLog/service";
	/**
	 * 版本名称
	 */
	public static String VERSION_NAME = "e配货 V2.0";
	
	public static final String API_CTL_KEY = "code";
	public static final String DEFAULT_ACT_KEY = "msg";
	public static final String ZXS_CITY = "天津上海重庆";
	/**
	 * Default socket endpoint; initHttp replaces only the port for the test environment, and no
	 * method of this class changes the host.
	 */
	public static String SOCKET_SERVER = "203.0.113.10";
	public static int SOCKET_PORT = 9857;
	public static String LEFT = "LEFT";
	public static String RIGHT = "RIGHT";
	public static String LoginName = "";
	/**
	 * Request codes; each is a key in both METHOD_MAP and OPERATION_MAP, so every value must stay
	 * distinct or a later put overwrites an earlier entry. Some carry a prefix before the '|', and
	 * some, such as CODE_SEARCH, do not.
	 */
	public static String CODE_SERVER = "EPH|0000";
	public static String CODE_UPDATE = "EPH|160";
	public static String CODE_GETKEY = "199";
	public static String CODE_CITY = "EPH|200";
	public static String CODE_BASE_DATA = "EPH|109";
	public static String CODE_REGISTER = "EPH|106";
	public static String CODE_LOGIN = "EPH|104";
	public static String CODE_PWD = "EPH|102";
	public static String CODE_LOGOUT = "EPH|105";
	public static String CODE_MYINFO = "EPH|110";
	public static String CODE_EDITUSER = "EPH|111";
	public static String CODE_TRUCK = "EPH|130";
	public static String CODE_EDIT_TRUCK = "EPH|131";
	public static String CODE_DEL_TRUCK = "EPH|132";
	public static String CODE_DRIVER_RZ = "EGC|103";
	public static String CODE_SEARCH = "124";
	public static String CODE_INFODONE = "EPH|126";
	public static String CODE_SEND = "EPH|121";
	public static String CODE_REFRESH = "123";
	public static String CODE_ABOUT = "EPH|140";
	public static String CODE_GPS = "150";
	public static String CODE_LOG = "2";
	public static String CODE_FEEDBACK = "EPH|3";
	public static String CODE_PNHONEINFO = "EPH|144";
	public static String CODE_PHOTO = "EGC|102";
	public static String CODE_PHOTO_DELETE = "105";
	public static String CODE_SYS_MSG = "106";
	public static String CODE_STATE = "EPH|108";
	public static String CODE_STATE_UPDATE = "EPH|107";
	public static String CODE_CONTACTS = "EPH|112";
	public static String CODE_CONTACTS_DETAIL = "EGC|273";
	public static String CODE_CONTACTSDETAIL_MSGLSIT = "EPH|116";
	public static String CODE_CONTACTSDETAIL_MSGSEND = "EPH|170";
	public static String CODE_TASK = "EGC|254";
	public static String CODE_FINISHTASK = "EGC|252";
	public static String CODE_TASK_UPLOAD = "EGC|101";
	public static String CODE_TASKDETAIL = "EGC|255";
	public static String CODE_TASK_MSG = "EGC|269";
	public static String CODE_TASK_MSGSEND = "EGC|257";
	public static String CODE_TASK_COUNT = "EGC|253";
	public static String CODE_OFFER = "EGC|259";
	public static String CODE_OFFERDETAIL = "EGC|266";
	public static String CODE_MYOFFER = "EGC|268";
	public static String CODE_OFFERSEND = "EGC|267";
	/**
	 * Empty strings that no method of this class assigns.
	 */
	public static String KEY = "";
	public static String USERID = "";
	public static boolean location = true;
	public static boolean openSkin = false;
	/**
	 * Overwritten in initResource with the value stored by DataSp.
	 */
	public static int fontSize = 16;


	/**
	 * Starting sizes; initResource reassigns all six and raises LV2 from 18 to 20.
	 */
	public static int TEXT_SIZE_LV1 = 23;
	public static int TEXT_SIZE_LV2 = 18;
	public static int TEXT_SIZE_LV3 = 15;
	public static int TEXT_SIZE_LV4 = 13;
	public static int TEXT_SIZE_LV5 = 11;
	public static int TEXT_SIZE_LV6 = 9;

	/**
	 * Null until initResource fills them.
	 */
	public static HashMap<String, String> METHOD_MAP;
	public static HashMap<String, String> OPERATION_MAP;
	/**
	 * Filled by initResource from CTelephoneInfo and Build; null before that.
	 */
	public static String IMSI;
	public static String IMEI;
	public static String PHONE_INFO;
	public static String LOGIN_AUTH_STRING = "";
	public static String USER_APP_LIST = "";
	public static DisplayMetrics metric;
	public static int WIDTH_SCREEN;
	public static int HEIGHT_SCREEN;
	/**
	 * Evaluated during class initialization while WIDTH_SCREEN is still 0, so it starts at 0 and
	 * gets a real value only when initResource recomputes it.
	 */
	public static int PADDING_GLOBAL = WIDTH_SCREEN / 25;


	/**
	 * When IsTestEnv is true, appends a marker to VERSION_NAME and points the socket port and the
	 * log URL at the test values; API_URL, API_URL_EGC and SOCKET_SERVER stay as they are.
	 */
	public static void initHttp() {
		if(IsTestEnv) {
			Global.VERSION_NAME+="[TEST]";
			SOCKET_PORT=9856;
			API_URL_LOG = "http://app-test.example:8056/log/errorLog/service";
		}
	}

	/**
	 * Fills device, screen, map and preference state in one pass. Later steps depend on earlier
	 * ones, for example PADDING_GLOBAL needs WIDTH_SCREEN, so keep the order.
	 */
	public static void initResource(Context activity) {
		// Starts a chmod process on the app's files directory without waiting for it; if the
		// process cannot be launched, the error is only printed and setup continues.
		String[] command = { "chmod", "711",
				activity.getFilesDir().toString() + "/" };
		ProcessBuilder builder = new ProcessBuilder(command);
		try {
			builder.start();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// IMSI and IMEI are read from the same CTelephoneInfo instance after setCTelephoneInfo has
		// run on it.
		CTelephoneInfo util = CTelephoneInfo.getInstance(activity);
		util.setCTelephoneInfo();
		Global.IMSI = util.getINumeric();
		Global.IMEI = util.getImeiSIM1();
		Global.PHONE_INFO = "手机型号:" + Build.MODEL + ",SDK版本:" + Build.VERSION.SDK + ",系统版本:"
				+ Build.VERSION.RELEASE;
		metric = activity.getResources().getDisplayMetrics();
		TEXT_SIZE_LV1=23;
		TEXT_SIZE_LV2=20;
		TEXT_SIZE_LV3=15;
		TEXT_SIZE_LV4=13;
		TEXT_SIZE_LV5=11;
		TEXT_SIZE_LV6=9;
		// Stores the shorter side as the width whatever the orientation, e.g. a 1920x1080
		// landscape display gives WIDTH_SCREEN 1080, HEIGHT_SCREEN 1920 and PADDING_GLOBAL 1080/25
		// = 43 by integer division.
		if (metric.widthPixels > metric.heightPixels) {
			HEIGHT_SCREEN = metric.widthPixels;//无法获取到虚拟键值的高度
			WIDTH_SCREEN = metric.heightPixels;
		} else {
			HEIGHT_SCREEN = metric.heightPixels;
			WIDTH_SCREEN = metric.widthPixels;
		}
		PADDING_GLOBAL = WIDTH_SCREEN/25;
		METHOD_MAP = initCmdAndMethod();
		OPERATION_MAP = initOperation();
		// The preferences are loaded before openSkin and fontSize are read from them.
		DataSp sp = DataSp.getInstance();
		sp.load(activity);
		Global.openSkin = sp.isOpenSkin();
		Global.fontSize = (sp.getFontSize());
		// Walks every installed package and loads each one's label.
		USER_APP_LIST = getUserApps(activity);
	}

	/**
	 * Joins the label and package name of each package accepted by filterApp into one
	 * comma-separated string, e.g. two matches give "A(a.pkg),B(b.pkg)". A comma is added only
	 * once prolist is non-empty, and with no matches the result is the empty string. Labels are
	 * loaded for every package, including those filtered out.
	 */
	private static String getUserApps(Context context) {

		PackageManager packmanager = context.getPackageManager();
		List<PackageInfo> packinfos = packmanager
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		String prolist = "";
		for (PackageInfo info : packinfos) {
			String packname = info.packageName;
			ApplicationInfo appinfo = info.applicationInfo;
			String appname = appinfo.loadLabel(packmanager).toString();
			if (filterApp(appinfo)) {
				prolist = prolist
						+ (prolist.trim().length() > 0 ? "," : "")
						+ appname + "(" + packname + ")";
			}

		}
		return prolist;
	}

	/**
	 * Accepts an app that is not a system app, or a system app that has been updated. A
	 * preinstalled system app that was never updated has FLAG_SYSTEM set without
	 * FLAG_UPDATED_SYSTEM_APP and is rejected.
	 */
	public static boolean filterApp(ApplicationInfo info) {
		if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			return true;
		} else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
			return true;
		}
		return false;
	}


	/**
	 * Null gives the empty string; any other object gives the string that StringBuffer.append
	 * produces from it, which is its toString result.
	 */
	public static String getString(Object object) {
		StringBuffer stringBuffer = new StringBuffer();
		if (object == null) {
			return "";
		}
		stringBuffer.append(object);
		return stringBuffer.toString();
	}

	/**
	 * Maps each request code to a human-readable label for the operation. Unlike initCmdAndMethod,
	 * it also holds CODE_LOG.
	 */
	public static HashMap<String, String> initOperation() {
		HashMap<String, String> methodMap = new HashMap<String, String>();
		methodMap.put(Global.CODE_SERVER, "服务器地址");
		methodMap.put(Global.CODE_UPDATE, "版本升级");
		methodMap.put(Global.CODE_GETKEY, "重连");
		methodMap.put(Global.CODE_CITY, "更新城市");
		methodMap.put(Global.CODE_BASE_DATA, "更新基础数据");
		methodMap.put(Global.CODE_REGISTER, "注册");
		methodMap.put(Global.CODE_LOGIN, "登录");
		methodMap.put(Global.CODE_PWD, "修改密码");
		methodMap.put(Global.CODE_LOGOUT, "退出系统");
		methodMap.put(Global.CODE_MYINFO, "查看个人资料");
		methodMap.put(Global.CODE_EDITUSER, "编辑个人资料");
		methodMap.put(Global.CODE_TRUCK, "查看车辆信息");
		methodMap.put(Global.CODE_EDIT_TRUCK, "编辑车辆信息");
		methodMap.put(Global.CODE_DEL_TRUCK, "删除车辆");
		methodMap.put(Global.CODE_DRIVER_RZ, "查看身份认证");
		methodMap.put(Global.CODE_SEARCH, "搜索信息");
		methodMap.put(Global.CODE_INFODONE, "成交信息");
		methodMap.put(Global.CODE_SEND, "发布信息");
		methodMap.put(Global.CODE_REFRESH, "刷新信息");
		methodMap.put(Global.CODE_ABOUT, "关于我们");
		methodMap.put(Global.CODE_GPS, "上传GPS信息");
		methodMap.put(Global.CODE_LOG, "上传日志信息");
		methodMap.put(Global.CODE_FEEDBACK, "上传反馈信息");
		methodMap.put(Global.CODE_PNHONEINFO, "上传设备信息");
		methodMap.put(Global.CODE_PHOTO, "上传照片");
		methodMap.put(Global.CODE_PHOTO_DELETE, "删除照片");
		methodMap.put(Global.CODE_SYS_MSG, "查看我的消息");
		methodMap.put(Global.CODE_STATE, "查看配载状态");
		methodMap.put(Global.CODE_STATE_UPDATE, "切换配载状态");
		methodMap.put(Global.CODE_CONTACTS, "查看人脉列表");
		methodMap.put(Global.CODE_CONTACTS_DETAIL, "查看人脉详情");
		methodMap.put(Global.CODE_CONTACTSDETAIL_MSGLSIT, "查看人脉消息");
		methodMap.put(Global.CODE_CONTACTSDETAIL_MSGSEND, "发送人脉消息");
		methodMap.put(Global.CODE_TASK, "查看运单列表");
		methodMap.put(Global.CODE_FINISHTASK, "完成运单");
		methodMap.put(Global.CODE_TASK_UPLOAD, "上传运单照片");
		methodMap.put(Global.CODE_TASKDETAIL, "查看运单详情");
		methodMap.put(Global.CODE_TASK_MSG, "查看运单消息");
		methodMap.put(Global.CODE_TASK_MSGSEND, "发送运单消息");
		methodMap.put(Global.CODE_TASK_COUNT, "统计运单数量");
		methodMap.put(Global.CODE_OFFER, "查看标价列表");
		methodMap.put(Global.CODE_OFFERDETAIL, "查看报价详情");
		methodMap.put(Global.CODE_MYOFFER, "查看我的报价记录");
		methodMap.put(Global.CODE_OFFERSEND, "发送报价");
		return methodMap;
	}

	/**
	 * Maps each request code to two names joined by '|', the success name first and the failure
	 * name second. CODE_LOG has no entry here, so looking it up in METHOD_MAP returns null.
	 */
	public static HashMap<String, String> initCmdAndMethod() {
		HashMap<String, String> methodMap = new HashMap<String, String>();
		methodMap.put(Global.CODE_SERVER, "ServerSuccess|ServerFailure");
		methodMap.put(Global.CODE_UPDATE, "UpgradeSuccess|UpgradeFailure");
		methodMap.put(Global.CODE_GETKEY, "KeySuccess|KeyFailure");
		methodMap.put(Global.CODE_CITY, "BaseCitySuccess|BaseCityFailure");
		methodMap.put(Global.CODE_BASE_DATA, "BaseDataSuccess|BaseDataFailure");
		methodMap.put(Global.CODE_REGISTER, "RegistSuccess|RegistFailure");
		methodMap.put(Global.CODE_LOGIN, "LoginSuccess|LoginFailure");
		methodMap.put(Global.CODE_PWD, "PwdSuccess|PwdFailure");
		methodMap.put(Global.CODE_LOGOUT, "ExitSuccess|ExitFailure");
		methodMap.put(Global.CODE_MYINFO, "UserInfoSuccess|UserInfoFailure");
		methodMap.put(Global.CODE_EDITUSER,
				"UserEditSuccess|UserEditFailure");
		methodMap.put(Global.CODE_TRUCK, "TruckInfoSuccess|TruckInfoFailure");
		methodMap.put(Global.CODE_EDIT_TRUCK,
				"TruckEditSuccess|TruckEditFailure");
		methodMap.put(Global.CODE_DEL_TRUCK,
				"TruckDelSuccess|TruckDelFailure");
		methodMap.put(Global.CODE_DRIVER_RZ, "UserRzSuccess|UserRzFailure");
		methodMap.put(Global.CODE_SEARCH, "SearchSuccess|SearchFailure");
		methodMap.put(Global.CODE_INFODONE,
				"InfoStatusSuccess|InfoStatusFailure");
		methodMap.put(Global.CODE_SEND, "PublishSuccess|PublishFailure");
		methodMap.put(Global.CODE_REFRESH, "RefreshSuccess|RefreshFailure");
		methodMap.put(Global.CODE_ABOUT, "AboutSuccess|AboutFailure");
		methodMap.put(Global.CODE_GPS, "UploadGpsSuccess|UploadGpsFailure");
		methodMap.put(Global.CODE_FEEDBACK,
				"UploadFeedBackSuccess|UploadFeedBackFailure");
		methodMap.put(Global.CODE_PNHONEINFO,
				"UploadPhoneInfoSuccess|UploadPhoneInfoFailure");
		methodMap.put(Global.CODE_PHOTO, "UploadPhotoSuccess|UploadPhotoFailure");
		methodMap.put(Global.CODE_PHOTO_DELETE, "DelPhotoSuccess|DelPhotoFailure");
		methodMap.put(Global.CODE_SYS_MSG, "SysMsgSuccess|SysMsgFailure");
		methodMap.put(Global.CODE_STATE,
				"LoadStateSuccess|LoadStateFailure");
		methodMap.put(Global.CODE_STATE_UPDATE,
				"LoadStateSwitchSuccess|LoadStateSwitchFailure");
		methodMap.put(Global.CODE_CONTACTS,
				"ContactsSuccess|ContactsFailure");
		methodMap.put(Global.CODE_CONTACTS_DETAIL,
				"ContactsDetailSuccess|ContactsDetailFailure");
		methodMap.put(Global.CODE_CONTACTSDETAIL_MSGLSIT,
						"ContactsMsgSuccess|ContactsMsgFailure");
		methodMap.put(Global.CODE_CONTACTSDETAIL_MSGSEND,
				"ContactsMsgSendSuccess|ContactsMsgSendFailure");
		methodMap.put(Global.CODE_TASK, "TaskSuccess|TaskFailure");
		methodMap.put(Global.CODE_FINISHTASK, "TaskFinishSuccess|TaskFinishFailure");
		methodMap.put(Global.CODE_TASK_UPLOAD, "TaskUploadPhotoSuccess|TaskUploadPhotoFailure");
		methodMap.put(Global.CODE_TASKDETAIL,
				"TaskDetailSuccess|TaskDetailFailure");
		methodMap.put(Global.CODE_TASK_MSG,
				"TaskMsgSuccess|TaskMsgFailure");
		methodMap.put(Global.CODE_TASK_MSGSEND,
				"TaskMsgSendSuccess|TaskMsgSendFailure");
		methodMap.put(Global.CODE_TASK_COUNT,
				"TaskCountSuccess|TaskCountFailure");
		methodMap.put(Global.CODE_OFFER, "OfferSuccess|OfferFailure");
		methodMap.put(Global.CODE_OFFERDETAIL,
				"OfferDetailSuccess|OfferDetailFailure");
		methodMap.put(Global.CODE_MYOFFER,
				"OfferMySuccess|OfferMyFailure");
		methodMap.put(Global.CODE_OFFERSEND,
				"OfferSendSuccess|OfferSendFailure");
		return methodMap;
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest integer, e.g. 300
		// px at density 2.0 gives 150.5 and then 150. Negative results are truncated toward zero
		// instead.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// e.g. 10 dp at density 1.5 gives 15.5, cast to 15.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
	 */
	public static int px2sp(Context context, float pxValue) {
		// Uses scaledDensity rather than density, so the user's font-size setting affects the
		// result.
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 sp 的单位 转成为 px
	 */
	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// e.g. 14 sp at scaledDensity 3.0 gives 42.5, cast to 42.
		return (int) (spValue * fontScale + 0.5f);
	}

	@SuppressWarnings("deprecation")
	public static StateListDrawable newSelectorFromDrawable(Activity act,
			Drawable normal, Drawable pressed, Drawable focused, Drawable unable) {
		// StateListDrawable uses the first entry whose states all match the view, so this order
		// sets priority: pressed wins over focused. Because the plain enabled entry comes before
		// the focused-only one, that entry and the window-focused entry are reached only for
		// disabled views. The empty set at the end matches whatever is left.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed);
		bg.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, focused);
		bg.addState(new int[] { android.R.attr.state_enabled }, normal);
		bg.addState(new int[] { android.R.attr.state_focused }, focused);
		bg.addState(new int[] { android.R.attr.state_window_focused }, unable);
		bg.addState(new int[] {}, normal);
		return bg;
	}

	@SuppressWarnings("deprecation")
	public static StateListDrawable newSelectorFromRes(Context c,
			int idNormal, int idPressed, int idFocused, int idUnable) {
		StateListDrawable bg = new StateListDrawable();
		// An id of -1 means no drawable for that state, and that null is still passed to addState
		// below.
		Drawable normal = idNormal == -1 ? null : c.getResources().getDrawable(
				idNormal);
		Drawable pressed = idPressed == -1 ? null : c.getResources()
				.getDrawable(idPressed);
		Drawable focused = idFocused == -1 ? null : c.getResources()
				.getDrawable(idFocused);
		Drawable unable = idUnable == -1 ? null : c.getResources().getDrawable(
				idUnable);
		bg.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed);
		bg.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, focused);
		bg.addState(new int[] { android.R.attr.state_enabled }, normal);
		bg.addState(new int[] { android.R.attr.state_focused }, focused);
		bg.addState(new int[] { android.R.attr.state_window_focused }, unable);
		bg.addState(new int[] {}, normal);
		return bg;
	}

	/**
	 * Returns true only when the connectivity service exists and reports an active network that is
	 * available; a missing service or no active network gives false.
	 */
	public static boolean netCheck(Context mContext) {

		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// 获取当前活动网络的信息
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				return true;
			}
		}
		return false;
	}
}
