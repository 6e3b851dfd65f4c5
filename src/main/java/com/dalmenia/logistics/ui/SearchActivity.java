/*
 * Drives a freight search screen: the user picks origin, destinations and filter conditions, which
 * are kept as JSON strings in static fields (info, froms, tos, intCol) and turned by
 * GetResponseJson into a request that LoadDataTask posts. Results arrive on the main-thread
 * handler as message 101. They are appended to dataList and rebound through RefreshDataList, and
 * each later page is keyed by the last row's id. While the refresh check box is on, refreshRun
 * polls every ten seconds through RefreshNewCountTask; a higher server count raises message 102,
 * which either shows a banner or reloads through RefreshNewDataTask and may play a sound. Until a
 * result list exists, the list shows saved searches, and AddHistory records each successful page's
 * query.
 */
package com.dalmenia.logistics.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.adapter.SearchListAdapter;
import com.dalmenia.logistics.db.DBHelper;
import com.dalmenia.logistics.db.SearchDao;
import com.dalmenia.logistics.db.SearchHistoryDao;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.service.LocationService;
import com.dalmenia.logistics.ui.sub.XListView;
import com.dalmenia.logistics.util.CountSp;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.HttpUtil;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.StringUtil;
import com.dalmenia.logistics.util.TipUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

	private static final String TAG = "SearchActivity";
	/**
	 * Static copy of the running activity, set in onCreate and cleared in onDestroy; the handler,
	 * tasks and listeners use it for toasts, dialogs and preferences.
	 */
	static Context context;

	/**
	 * Rows requested per page; written into info as pageSize and used in the footer text.
	 */
	public static int PAGE_SIZE = 10;

	/**
	 * Search info JSON holding filter fields plus lastRecordId, pageSize and intCol. froms and tos
	 * hold JSON arrays of origin and destination maps. They are static so the static
	 * GetResponseJson and NextPageJson can build requests from them.
	 */
	public static String info;
	public static String froms;
	public static String tos;
	/**
	 * Search kind: "1" for goods and "2" for trucks. It selects the title, sound, history icon and
	 * banner wording.
	 */
	public static String intCol = "1";
	private SearchListAdapter searchAdapter = null;
	/**
	 * List position restored in onResume and reset to 0 by every new search; a DETAIL result stops
	 * auto refresh while it is 0.
	 */
	public static int position = 0;
	/**
	 * Server total for the current query, taken only from a first page; RefreshNewCountTask
	 * compares new counts against it.
	 */
	public static int total = 0;
	private LayoutInflater inflater;

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them.
	 */
	private static final int ADD_FROM = 11;
	private static final int ADD_TO = 22;
	private static final int SEARCH = 66;
	private static final int HISTORY = 88;
	private static final int DETAIL = 77;

	@ViewInject(R.id.parent)
	private LinearLayout parent;

	@ViewInject(R.id.search_list)
	private XListView search_list;

	@ViewInject(R.id.from_btn)
	private Button from_btn;

	@ViewInject(R.id.to_btn)
	private Button to_btn;

	@ViewInject(R.id.tosearch_btn)
	private Button tosearch_btn;

	@ViewInject(R.id.search_btn)
	private Button search_btn;

	@ViewInject(R.id.refresh_cb)
	private CheckBox refresh_cb;

	@ViewInject(R.id.switch_btn)
	private Button switch_btn;

	@ViewInject(R.id.clean_btn)
	private Button clean_btn;

	@ViewInject(R.id.history_btn)
	private Button history_btn;

	@ViewInject(R.id.total_tv)
	private TextView total_tv;

	@ViewInject(R.id.title_tv)
	private TextView title_tv;

	@ViewInject(R.id.trucklength_tv)
	private TextView trucklength_tv;

	@ViewInject(R.id.tip_tv)
	private TextView tip_tv;

	@ViewInject(R.id.newcount_tv)
	private TextView newcount_tv;

	@ViewInject(R.id.condition_bar_rl)
	private LinearLayout condition_bar_rl;

	@ViewInject(R.id.view_nodata)
	private View view_nodata;

	@ViewInject(R.id.text_tv)
	private TextView text_tv;

	@ViewInject(R.id.close_iv)
	private ImageView close_iv;

	/**
	 * Filter values with units appended, built by InitViewData and handed to the results adapter
	 * and the detail screen.
	 */
	private HashMap<String, String> conditionMap;

	/**
	 * Latest scroll state of the list; RefreshNewDataTask swaps data only while it is idle.
	 */
	private int lvScollState = 0;
	/**
	 * Row count shown after the last RefreshDataList, used to keep the previous last row in view
	 * when the next page is appended.
	 */
	private int pageindex = 0;
	/**
	 * Sound pool, a map from sample key 1 (goods) or 2 (trucks) to the loaded sample id, and a
	 * flag that turns true once a sample has finished loading.
	 */
	private SoundPool sp = null;
	private int currentStreamId;
	private HashMap<Integer, Integer> hm;
	private Boolean isFinishedLoad = false;
	private Boolean isPausePlay = false;
	/**
	 * Whether auto refresh is on; kept in step with refresh_cb and read by refreshRun and
	 * onResume.
	 */
	private boolean refresh = false;
	private HashMap<String, String> locationMap;

	public int refreshCount = 0;

	private Dialog refreshDialog = null;
	private ProgressDialog progressDialog;

	/**
	 * Saved searches, shown while no result list exists.
	 */
	private ArrayList<HashMap<String, String>> historyList = new ArrayList<HashMap<String, String>>();
	private SearchHistoryDao historyDao;

	private int lastVisibleIndex;

	/**
	 * Rows of the current result list across all loaded pages. Each new search clears it, so
	 * message 101 treats the next response as a first page.
	 */
	public static ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
	boolean isserach = false;

	public static boolean SearchTruck = false;
	public static boolean SearchGoods = false;

	/**
	 * Sent in every request. It is set to "1" whenever the query changes and to "" once a search
	 * answer arrives, so only the first request after a change carries "1".
	 */
	public static String productID = "1";
	/**
	 * Rows left to load, recorded by message 1 and reused for the footer text when a request
	 * fails.
	 */
	public static int count = 0;

	/**
	 * Labels for the default origin and destination, built by TruckFrom and TruckTo for
	 * ToSearch(String).
	 */
	private String TruckFromText = "";
	private String TruckToText = "";

	/**
	 * Runs on the main thread and applies all search results to the UI. Message 1 sets the footer
	 * to more rows, 2 to all loaded, 3 shows the server's message, 101 appends a result page and
	 * 102 reports new rows.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Cleared on every message and set again only by message 2, so load-more is blocked
			// only while the last page is what was shown last.
			isshowall = false;
			switch (msg.what) {
			case 1:
				// Example: total 25 with 10 rows shown gives 15, so the footer offers the next 10.
				// With 20 shown, 5 is at most PAGE_SIZE, so the footer offers the last 5.
				int lastCount = total - searchAdapter.getCount();
				String btn_text = "剩余" + lastCount + "条,查看下" + PAGE_SIZE + "条";
				if (lastCount <= PAGE_SIZE) {
					btn_text = "查看最后" + lastCount + "条";
				}
				count = lastCount;
				search_list.mFooterView.mHintView.setText(btn_text);
				break;
			case 2:
				search_list.mFooterView.mHintView.setVisibility(View.VISIBLE);
				search_list.mFooterView.mHintView.setEnabled(false);
				search_list.mFooterView.mHintView.setText("全部已加载");
				isshowall = true;
				break;
			// The search answered with a non-zero status. The server's message goes into the empty
			// view, and the screen returns to the plain search button with productID back to "1"
			// for a retry.
			case 3:
				Bundle data3 = msg.getData();
				search_list.mFooterView.mHintView.setVisibility(View.GONE);
				if (!view_nodata.isShown()) {
					view_nodata.setVisibility(View.VISIBLE);
				}
				text_tv.setText(data3.getString("text"));

				search_btn.setVisibility(View.VISIBLE);
				productID = "1";
				refresh_cb.setVisibility(View.GONE);
				search_btn.setText("搜索");
				if (Global.netCheck(context)) {
					clearHistory();
				}
				break;
			// A successful page. An empty dataList marks the first page of a query, so the total
			// is stored and auto refresh starts unless it is already on.
			case 101:
				if (view_nodata.isShown()) {
					view_nodata.setVisibility(View.GONE);
				}
				AddHistory();
				Bundle data = msg.getData();
				if (dataList.size() == 0) {
					total = data.getInt("total");
					total_tv.setText("(" + total + ")");
					// refresh is set before setChecked because the box's change listener runs
					// refreshCheckedChanged. That method may uncheck the box again when froms or
					// tos is empty.
					if (!refresh) {
						handler.removeCallbacks(refreshRun);
						handler.post(refreshRun);
						refresh = true;
						refresh_cb.setChecked(refresh);
						position = 0;
						pageindex = 0;
					}
				}
				// Rows are appended, so later pages extend the list; RefreshDataList then rebinds
				// the whole list.
				ArrayList<HashMap<String, String>> tempList = (ArrayList<HashMap<String, String>>) data
						.getSerializable("data");
				for (int i = 0; i < tempList.size(); i++) {
					dataList.add(tempList.get(i));
				}

				RefreshDataList();
				break;
			// New rows exist. If no results are shown, or the user has scrolled away from the top,
			// a banner offers a reload; at the top of an existing list the rows are reloaded at
			// once.
			case 102:
				if (searchAdapter == null
						|| search_list.getFirstVisiblePosition() != 0) {
					newcount_tv.setVisibility(View.VISIBLE);
					Bundle data1 = msg.getData();
					newcount_tv.setText("点击查看新"
							+ (intCol.equals("1") ? "货" : "车") + "源("
							+ data1.getInt("refreshCount") + ")");
					newcount_tv.setBackgroundColor(Color.parseColor("#E02B313A"));
					newcount_tv.setTextColor(Color.WHITE);
					newcount_tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (Global.netCheck(context)) {

								initStateData();
								Response(GetResponseJson(info, froms, tos, ""));
							} else {
								Toast.makeText(context, "网络不可用，请检查网络设置",
										Toast.LENGTH_SHORT).show();
							}
						}// end onclick
					});
				} else {
					if (searchAdapter != null) {
						if (Global.netCheck(context)) {
							new RefreshNewDataTask().execute(GetResponseJson(info, froms, tos,
									""));

						}
					}
				}
				// The alert sound follows the search kind and plays only when the ring setting is
				// on.
				DataSp settings = DataSp.getInstance();
				settings.load(context);
				if (settings.isOpenRing()) {
					playSound(context, intCol.equals("1") ? 1 : 2, 0);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Polls for new rows every ten seconds. It reposts itself even when refresh is off, so every
	 * stop calls removeCallbacks. Every start removes it first so that two chains never run.
	 */
	private Runnable refreshRun = new Runnable() {

		@Override
		public void run() {
			if (refresh)
				if (Global.netCheck(context)) {
					new RefreshNewCountTask().execute(GetResponseJson(info, froms, tos, ""));
				}

			handler.postDelayed(this, 10000);// 每十秒执行一次runnable.
		}
	};

	/**
	 * Opens the saved-search screen; its choice returns as HISTORY and runs through DoSearch.
	 */
	@OnClick(R.id.history_btn)
	public void historyBtnClick(View v) {
		ToHistory();
	}

	/**
	 * Clears the filter conditions but keeps origin, destinations and search kind, then searches
	 * again from the first page.
	 */
	@OnClick(R.id.clean_btn)
	public void cleanBtnClick(View v) {
		if (Global.netCheck(context)) {
			CleanCondition();
			initStateData();
			Response(GetResponseJson(info, froms, tos, ""));
		} else {
			Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.from_btn)
	public void fromTvClick(View v) {
		ToCity(ADD_FROM, "出发地");
	}

	@OnClick(R.id.to_btn)
	public void toBtnClick(View v) {
		ToCity(ADD_TO, "到达地（最多5条）");
	}

	/**
	 * Opens the city picker for origin or destinations, passing the current selection and the
	 * other side's selection. The screen goes back to its idle state: search button shown,
	 * productID "1", and auto refresh stopped.
	 */
	private void ToCity(int type, String title) {
		Intent intent = new Intent(context, CommCityActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("citys", type == ADD_FROM ? froms : tos);
		intent.putExtra("temp", type == ADD_FROM ? tos : froms);
		intent.putExtra("title", title);
		startActivityForResult(intent, type);

		search_btn.setVisibility(View.VISIBLE);
		productID = "1";
		refresh_cb.setVisibility(View.GONE);
		refresh_cb.setChecked(false);
		handler.removeCallbacks(refreshRun);
	}

	/**
	 * Runs the current query from the first page.
	 */
	@OnClick(R.id.search_btn)
	public void searchBtnClick(View v) {
		if (Global.netCheck(context)) {
			initStateData();
			Response(GetResponseJson(info, froms, tos, ""));
		} else {
			Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Auto refresh needs both origin and destinations; if either is empty the box is unchecked and
	 * refresh keeps its value.
	 */
	@OnCompoundButtonCheckedChange(R.id.refresh_cb)
	public void refreshCheckedChanged(CompoundButton v, boolean checked) {
		if (Global.getString(froms).equals("")) {
			Toast.makeText(context, "请选择出发地", Toast.LENGTH_SHORT).show();
			refresh_cb.setChecked(false);
		} else if (Global.getString(tos).equals("")) {
			Toast.makeText(context, "请选择目的地", Toast.LENGTH_SHORT).show();
			refresh_cb.setChecked(false);
		} else {
			refresh = checked;
			if (refresh) {
				handler.removeCallbacks(refreshRun);
				handler.post(refreshRun);
			} else {
				handler.removeCallbacks(refreshRun);
			}
		}
	}

	/**
	 * Swaps origin and destinations, both the button labels and the JSON arrays, then searches
	 * again; both sides must be set.
	 */
	@OnClick(R.id.switch_btn)
	public void switchBtnClick(View v) {
		if (Global.getString(froms).equals("")) {
			Toast.makeText(context, "请选择出发地", Toast.LENGTH_SHORT).show();
			refresh_cb.setChecked(false);
		} else if (Global.getString(tos).equals("")) {
			Toast.makeText(context, "请选择目的地", Toast.LENGTH_SHORT).show();
			refresh_cb.setChecked(false);
		} else {
			SwitchFromToText();
			SwitchFromToList();
			initStateData();
			Response(GetResponseJson(info, froms, tos, ""));
		}
	}

	@OnClick(R.id.tosearch_btn)
	public void tosearchBtnClick(View v) {
		ToSearch();
	}

	/**
	 * Views are injected before any are used, and context is set before the helpers that need it.
	 * The sound samples start loading early so they can be ready when new rows arrive.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		BaseApp.addActivity(this);
		ViewUtils.inject(this);
		context = this;
		historyDao = new SearchHistoryDao(context);

		initSoundPool(context);
		initView();
		initInfo();

		DataSp settings = DataSp.getInstance();
		settings.load(context);

		// Without a stored profile, the profile is requested first and the origin is set when it
		// arrives in DoUserInfoResult. Otherwise the origin comes from location or the profile
		// right away.
		if (!settings.isHasInfo()) {
			new ResponseUtils(context, Global.CODE_MYINFO).Response(
					Global.API_URL, GetUserJson(), false);
		} else {
			initFromTo();
		}

		new DBHelper(context);
		TipUtil.PrintLog("InitHistoryDataTask", "start");
		// Merges saved data into the history table in the background, then shows the history list.
		new InitHistoryDataTask().execute();
	}

	/**
	 * 初始化历史记录
	 */
	private void loadHistroy() {
		// Shows saved searches in place of results. Pull refresh and load-more are off because
		// history is one local list.
		historyList = new ArrayList<HashMap<String, String>>();
		historyList = historyDao.findSearch();
		search_list.setAdapter(new HistoryListAdapter());
		search_list.setPullLoadEnable(false);
		search_list.setPullRefreshEnable(false);
		isserach = false;
		search_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// The list reports positions one higher than the history index, so
						// position 1 maps to entry 0. Choosing an entry restores its kind, info,
						// origin and destinations and runs it from the first page.
						if (Global.netCheck(context)) {
							HashMap<String, String> map = historyList
									.get(position - 1);
							intCol = map.get("intCol");
							info = map.get("info");
							InitViewData(info);
							froms = map.get("froms");
							tos = map.get("tos");
							from_btn.setText(map.get("fromText"));
							to_btn.setText(map.get("toText"));
							productID = "1";
							initStateData();
							Response(GetResponseJson(info, froms, tos, ""));
						} else {
							Toast.makeText(context, "网络不可用，请检查网络设置",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	// 初始化info
	private void initInfo() {
		// Default info for a goods search with no filters and no lastRecordId.
		HashMap<String, Object> infoMap = new HashMap<String, Object>();
		infoMap.put("lastRecordId", "");
		infoMap.put("pageSize", PAGE_SIZE + "");
		infoMap.put("intCol", intCol);
		infoMap.put("GoodsType", "");
		infoMap.put("GoodsWeight1", "");
		infoMap.put("GoodsWeight2", "");
		infoMap.put("GoodsVolumn1", "");
		infoMap.put("GoodsVolumn2", "");
		infoMap.put("TruckType", "");
		infoMap.put("TruckLength1", "");
		infoMap.put("TruckLength2", "");
		info = JSON.toJSONString(infoMap);
	}

	/**
	 * Builds the same defaults as initInfo for the given search kind, but returns them instead of
	 * storing them.
	 */
	private String SearchInfo(String infoID) {
		HashMap<String, Object> infoMap = new HashMap<String, Object>();
		infoMap.put("lastRecordId", "");
		infoMap.put("pageSize", PAGE_SIZE + "");
		infoMap.put("intCol", infoID);
		infoMap.put("GoodsType", "");
		infoMap.put("GoodsWeight1", "");
		infoMap.put("GoodsWeight2", "");
		infoMap.put("GoodsVolumn1", "");
		infoMap.put("GoodsVolumn2", "");
		infoMap.put("TruckType", "");
		infoMap.put("TruckLength1", "");
		infoMap.put("TruckLength2", "");
		return JSON.toJSONString(infoMap);
	}

	/**
	 * Builds the default origin array for ToSearch(String). The first branch reads location or
	 * profile, but the second if/else sets the final values: Beijing when all three are null,
	 * otherwise the stored profile's city and province with an empty district.
	 */
	private String TruckFrom() {
		DataSp settings = DataSp.getInstance();
		settings.load(context);
		String charProvFrom = "";
		String charCityFrom = "";
		String charOtherCityFrom = "";

		locationMap = LocationService.locationMap;
		if (locationMap == null
				|| Global.getString(locationMap.get("District").toString())
						.equals("")
				|| Global.getString(locationMap.get("City").toString()).equals(
						"")
				|| Global.getString(locationMap.get("Province").toString())
						.equals("")) {
			charProvFrom = settings.getCharProv();
			charCityFrom = settings.getCharCity();
			charOtherCityFrom = settings.getCharOtherCity();
		} else {
			charOtherCityFrom = Global.getString(locationMap.get("District")
					.toString());
			charCityFrom = Global.getString(locationMap.get("City").toString());
			charProvFrom = Global.getString(locationMap.get("Province")
					.toString());
		}
		if (charOtherCityFrom == null && charCityFrom == null
				&& charProvFrom == null) {
			charOtherCityFrom = "";
			charCityFrom = "北京";
			charProvFrom = "北京";
		} else {
			charOtherCityFrom = "";
			charCityFrom = settings.getCharCity();
			charProvFrom = settings.getCharProv();
		}

		ArrayList<HashMap<String, String>> froms = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> fromMap = new HashMap<String, String>();
		fromMap.put("charProvFrom", Global.getString(charProvFrom));
		fromMap.put("charCityFrom", Global.getString(charCityFrom));
		fromMap.put("charOtherCityFrom", Global.getString(charOtherCityFrom));
		froms.add(fromMap);

		// The label falls back to the province when the city is null.
		if (charCityFrom == null && charProvFrom != null) {
			charCityFrom = charProvFrom;
		}
		TruckFromText = charCityFrom;
		return JSON.toJSONString(froms);
	}

	/**
	 * Default destination: a single entry with 全国 at every level.
	 */
	private String TruckTo() {
		ArrayList<HashMap<String, String>> tos = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> toMap = new HashMap<String, String>();
		toMap.put("charProvTo", "全国");
		toMap.put("charCityTo", "全国");
		toMap.put("charOtherCityTo", "全国");
		tos.add(toMap);
		TruckToText = "全国";
		return JSON.toJSONString(tos);
	}

	/**
	 * Passes a profile response body to DoUserInfoResult.
	 */
	public void EPHUserInfoSuccess(String data) {
		DoUserInfoResult(data);
	}

	public void EPHUserInfoFailure(String data) {

	}

	/**
	 * Expects a JSON body with status and a data object. Status "0" stores every profile field and
	 * marks the profile as present, so later starts skip the request; it then sets the origin from
	 * it. Any other status shows the server's msg.
	 */
	private void DoUserInfoResult(String data) {
		if (Global.getString(data).equals("")) {
			Toast.makeText(context, "没有获取到个人资料", Toast.LENGTH_SHORT).show();
		} else {
			String charLoginName = "", charProv = "", charCity = "", charOtherCity = "", charName = "", dtThruDate = "", userTypeName = "", charMobile = "", charPhone1 = "", charPhone2 = "", charPhone3 = "";
			try {
				JSONObject jo = new JSONObject(data);
				String status = jo.getString("status");
				JSONObject dataObj = jo.getJSONObject("data");
				if (status.equals("0")) {
					charLoginName = dataObj.getString("charLoginName");
					charProv = dataObj.getString("charProv");
					charCity = dataObj.getString("charCity");
					charOtherCity = dataObj.getString("charOtherCity");
					charName = dataObj.getString("charName");
					dtThruDate = dataObj.getString("dtThruDate");
					userTypeName = dataObj.getString("userTypeName");
					// charMobile may be missing and then defaults to empty; the other fields must
					// exist, or parsing stops in the catch.
					charMobile = dataObj.has("charMobile") ? dataObj
							.getString("charMobile") : "";
					charPhone1 = dataObj.getString("charPhone1");
					charPhone2 = dataObj.getString("charPhone2");
					charPhone3 = dataObj.getString("charPhone3");

					DataSp settings = DataSp.getInstance();
					settings.load(context);
					settings.setHasInfo(true);
					settings.setCharLoginName(charLoginName);
					settings.setCharProv(charProv);
					settings.setCharCity(charCity);
					settings.setCharOtherCity(charOtherCity);
					settings.setCharName(charName);
					settings.setDtThruDate(dtThruDate);
					settings.setUserTypeName(userTypeName);
					settings.setCharMobile(charMobile);
					settings.setCharPhone1(charPhone1);
					settings.setCharPhone2(charPhone2);
					settings.setCharPhone3(charPhone3);
					settings.save(context);

					initFromTo();
				} else {
					Toast.makeText(context, jo.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the profile request envelope for the stored user id. The command is the second
	 * "|"-separated part of CODE_MYINFO, e.g. "a|b" gives "b", so that code must contain a "|".
	 */
	private String GetUserJson() {
		DataSp settings = DataSp.getInstance();
		settings.load(context);
		HashMap<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("ID", settings.getUserId());
		String data = JsonUtil.map2Json(msgMap);
		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		jsondata.setCmd(Global.CODE_MYINFO.split("[|]")[1]);
		jsondata.setData(data);
		return JsonUtil.object2Json(jsondata);
	}

	/**
	 * 根据定位或配置信息，初始化出发与到达地，并显示在界面上
	 */
	private void initFromTo() {
		// Sets froms and tos and the two button labels. The origin uses the located city and
		// province when location, district, city and province are all non-empty, and the profile
		// otherwise; an empty city falls back to Beijing. District is always empty, and the
		// destination is always 全国.
		DataSp settings = DataSp.getInstance();
		settings.load(context);
		String charProvFrom = "";
		String charCityFrom = "";
		String charOtherCityFrom = "";

		locationMap = LocationService.locationMap;
		if (locationMap == null
				|| Global.getString(locationMap.get("District")).equals("")
				|| Global.getString(locationMap.get("City")).equals("")
				|| Global.getString(locationMap.get("Province")).equals("")) {
			charProvFrom = settings.getCharProv();
			charCityFrom = settings.getCharCity();
			charOtherCityFrom = "";
		} else {
			charOtherCityFrom = "";
			charCityFrom = Global.getString(locationMap.get("City"));
			charProvFrom = Global.getString(locationMap.get("Province"));
		}
		if (Global.getString(charCityFrom).equals("")) {
			charOtherCityFrom = "";
			charCityFrom = "北京";
			charProvFrom = "北京";
		}
		TipUtil.PrintLog("PCD", charOtherCityFrom + "," + charCityFrom + ","
				+ charProvFrom);

		ArrayList<HashMap<String, String>> froms = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> fromMap = new HashMap<String, String>();
		fromMap.put("charProvFrom", Global.getString(charProvFrom));
		fromMap.put("charCityFrom", Global.getString(charCityFrom));
		fromMap.put("charOtherCityFrom", Global.getString(charOtherCityFrom));
		froms.add(fromMap);
		SearchActivity.froms = JSON.toJSONString(froms);
		from_btn.setText(charCityFrom == null && charProvFrom != null ? charProvFrom
				: charCityFrom);

		ArrayList<HashMap<String, String>> tos = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> toMap = new HashMap<String, String>();
		toMap.put("charProvTo", "全国");
		toMap.put("charCityTo", "全国");
		toMap.put("charOtherCityTo", "全国");
		tos.add(toMap);
		SearchActivity.tos = JSON.toJSONString(tos);
		to_btn.setText("全国");
	}

	/**
	 * Wires the scroll and pull listeners and colors the header and footer for the current skin.
	 * Tapping the empty-data panel's text or close icon hides it.
	 */
	private void initView() {
		inflater = LayoutInflater.from(context);
		search_list.setOnScrollListener(new ListViewScrollListener());
		search_list.setXListViewListener(new SerachIXListViewListener());
		search_list.mFooterView
				.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
		search_list.mFooterView.mHintView
				.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
		search_list.mHeaderView
				.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
		search_list.mHeaderView.mHintTextView
				.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);

		text_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				view_nodata.setVisibility(View.GONE);
			}
		});

		close_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				view_nodata.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Builds the next-page request: the last loaded row's id becomes lastRecordId, so the server
	 * continues after it. With no rows the id is empty and the first page is requested.
	 */
	public static String NextPageJson() {
		String id = "";
		if (dataList != null && dataList.size() > 0) {
			id = String.valueOf(dataList.get(dataList.size() - 1).get("id"));
		}
		return GetResponseJson(info, froms, tos, id);
	}

	/**
	 * 去搜索页
	 */
	private void ToSearch() {
		// Passes the current query and labels to the search setup screen; its answer returns
		// through onActivityResult as SEARCH.
		Intent intent = new Intent(context, SearchSetActivity.class);
		intent.putExtra("info", info);
		intent.putExtra("froms", froms);
		intent.putExtra("tos", tos);
		intent.putExtra("fromText", Global.getString(from_btn.getText()));
		intent.putExtra("toText", Global.getString(to_btn.getText()));
		intent.putExtra("refresh", refresh);
		startActivityForResult(intent, SEARCH);
	}

	private void ToHistory() {
		Intent intent = new Intent(context, SearchHistoryActivity.class);
		intent.putExtra("refresh", refresh);
		startActivityForResult(intent, HISTORY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode 0 is ignored entirely, including the call to super.
		if (requestCode != 0) {
			switch (requestCode) {
			case ADD_FROM:
				productID = "1";
				if (data != null) {
					// A null intent means the picker closed without a choice, so the previous
					// selection stays.
					froms = data.getStringExtra("citys");
					from_btn.setText(formatFromText(froms));
				}
				break;
			case ADD_TO:
				productID = "1";
				if (data != null) {
					tos = data.getStringExtra("citys");
					to_btn.setText(formatToText(tos));
				}
				break;
			case SEARCH:
				productID = "1";
				DoSearch(data);
				break;
			case HISTORY:
				productID = "1";
				DoSearch(data);
				break;
			case DETAIL:
				// After the detail screen, auto refresh is stopped when position is 0.
				if (position == 0) {
					refresh_cb.setChecked(false);
					handler.removeCallbacks(refreshRun);
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 搜索条件设置页面返回触发的搜索动作 搜索页返回的数据
	 */
	private void DoSearch(Intent data) {
		// Applies the setup screen's answer: kind, labels, info, froms and tos are replaced and a
		// first-page search starts. A null intent leaves everything unchanged.
		if (!Global.netCheck(context)) {
			Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		} else {
			if (data != null) {
				intCol = data.getStringExtra("intCol");
				title_tv.setText(intCol.equals("2") ? "找车" : "找货");
				from_btn.setText(data.getStringExtra("fromText"));
				to_btn.setText(data.getStringExtra("toText"));
				info = data.getStringExtra("info");
				froms = data.getStringExtra("froms");
				tos = data.getStringExtra("tos");

				InitViewData(info);
				initStateData();
				Response(GetResponseJson(info, froms, tos, ""));
			}
		}
	}

	/**
	 * Resets result state before a new query. The empty dataList makes the next message 101 count
	 * as a first page, and auto refresh stays off until that page restarts it.
	 */
	private void initStateData() {
		tip_tv.setVisibility(View.GONE);
		if (dataList != null) {
			dataList.clear();
		}
		position = 0;
		newcount_tv.setVisibility(View.GONE);
		refresh = false;
		refresh_cb.setChecked(refresh);
		handler.removeCallbacks(refreshRun);
	}

	/**
	 * 根据搜索的参数，将条件显示出来
	 */
	private void InitViewData(String info) {
		// Builds the condition summary and conditionMap from info. Each field is read with
		// getString, so a missing key ends in the catch before either is updated.
		if ("".equals(Global.getString(info))) {
			return;
		}
		String lastTitle = "";
		try {
			JSONObject jo = new JSONObject(info);
			String GoodsType = Global.getString(jo.getString("GoodsType"));
			if (!"".equals(GoodsType)) {
				lastTitle += GoodsType + "    ";
			}
			String GoodsWeight1 = Global.getString(jo.getString("GoodsWeight1"));
			String GoodsWeight2 = Global.getString(jo.getString("GoodsWeight2"));
			// Example: "5" and "2" give "2.0吨-5.0吨", because the values are parsed as floats and
			// ordered.
			String GoodsWeightText = BetweenText(1, GoodsWeight1, GoodsWeight2);
			if (!"".equals(GoodsWeightText)) {
				lastTitle += GoodsWeightText + "    ";
			}
			String GoodsVolumn1 = Global.getString(jo.getString("GoodsVolumn1"));
			String GoodsVolumn2 = Global.getString(jo.getString("GoodsVolumn2"));
			String GoodsVolumnText = BetweenText(2, GoodsVolumn1, GoodsVolumn2);
			if (!"".equals(GoodsVolumnText)) {
				lastTitle += GoodsVolumnText + "    ";
			}
			String TruckType = Global.getString(jo.getString("TruckType"));
			if (!"".equals(TruckType)) {
				lastTitle += TruckType + "    ";
			}
			String TruckLength1 = Global.getString(jo.getString("TruckLength1"));
			String TruckLength2 = Global.getString(jo.getString("TruckLength2"));
			String TruckLengthText = BetweenText(3, TruckLength1, TruckLength2);
			if (!"".equals(TruckLengthText)) {
				lastTitle += TruckLengthText + "    ";
			}
			trucklength_tv.setVisibility("".equals(lastTitle) ? View.GONE
					: View.VISIBLE);
			trucklength_tv.setText(lastTitle);
			// The bar shows only if a tagged condition view has text.
			condition_bar_rl
					.setVisibility(ShowConditionBar() ? View.VISIBLE
							: View.GONE);

			// Only type, weight and truck length go into conditionMap, with 吨 or 米 appended;
			// volume appears only in the summary.
			conditionMap = new HashMap<String, String>();
			conditionMap.put("goodsType", GoodsType);
			conditionMap.put("goodsWeight1",
					GoodsWeight1.trim().equals("") ? "" : GoodsWeight1.trim()
							+ "吨");
			conditionMap.put("goodsWeight2",
					GoodsWeight2.trim().equals("") ? "" : GoodsWeight2.trim()
							+ "吨");
			conditionMap.put("truckType", TruckType);
			conditionMap.put("truckLength1",
					TruckLength1.trim().equals("") ? "" : TruckLength1.trim()
							+ "米");
			conditionMap.put("truckLength2",
					TruckLength2.trim().equals("") ? "" : TruckLength2.trim()
							+ "米");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 切换出发与到达地显示的文本
	 */
	private void SwitchFromToText() {
		String temp = from_btn.getText().toString();
		from_btn.setText(to_btn.getText().toString());
		to_btn.setText(temp);
	}

	/**
	 * 数组形式的出发与到达地，相互切换
	 */
	private void SwitchFromToList() {
		// Turns tos into a froms array by renaming charProvTo, charCityTo and charOtherCityTo to
		// the From keys, and froms into tos the other way. The new froms waits in temp until the
		// end because the second loop still reads the old froms.
		String temp = "";
		ArrayList<HashMap<String, Object>> from = new ArrayList<HashMap<String, Object>>();
		if (!"".equals(Global.getString(tos))) {
			JSONArray jsonArr;
			try {
				jsonArr = new JSONArray(tos);
				if (jsonArr.length() > 0) {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject obj = jsonArr.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("charProvFrom",
								Global.getString(obj.getString("charProvTo")));
						map.put("charCityFrom",
								Global.getString(obj.getString("charCityTo")));
						map.put("charOtherCityFrom",
								Global.getString(obj
										.getString("charOtherCityTo")));
						from.add(map);
					}
					// temp stays empty when tos is empty or not valid JSON, so froms then becomes
					// empty.
					temp = JSON.toJSONString(from);
				}
			} catch (Exception e) {
			}
		}

		ArrayList<HashMap<String, Object>> to = new ArrayList<HashMap<String, Object>>();
		if (!"".equals(Global.getString(froms))) {
			JSONArray jsonArr;
			try {
				jsonArr = new JSONArray(froms);
				if (jsonArr.length() > 0) {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject obj = jsonArr.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("charProvTo",
								Global.getString(obj.getString("charProvFrom")));
						map.put("charCityTo",
								Global.getString(obj.getString("charCityFrom")));
						map.put("charOtherCityTo",
								Global.getString(obj
										.getString("charOtherCityFrom")));
						to.add(map);
					}
					// If froms cannot be parsed, tos is left as it was.
					tos = JSON.toJSONString(to);
				}
			} catch (Exception e) {
			}
		}
		froms = temp;
	}

	/**
	 * Formats a range with its unit: 1 for 吨, 2 for 方, 3 for 米. A single value is shown as given,
	 * two values must parse as floats and are shown smaller first, and two empty values give an
	 * empty string.
	 */
	private String BetweenText(int type, String value1, String value2) {
		String valueText = "";
		String unit = "";
		switch (type) {
		case 1:
			unit = "吨";
			break;
		case 2:
			unit = "方";
			break;
		case 3:
			unit = "米";
			break;
		}

		if ("".equals(value1) && !"".equals(value2)) {
			valueText = value2 + unit;
		} else if (!"".equals(value1) && "".equals(value2)) {
			valueText = value1 + unit;
		} else if (!"".equals(value1) && !"".equals(value2)) {
			float num1 = Float.parseFloat(value1);
			float num2 = Float.parseFloat(value2);
			if (num1 <= num2) {
				valueText = num1 + unit + "-" + num2 + unit;
			} else {
				valueText = num2 + unit + "-" + num1 + unit;
			}
		}
		return valueText;
	}

	/**
	 * Builds the search request. info with lastRecordId replaced, froms, tos and the current
	 * productID are serialized as the data string, then wrapped with the key, user id and search
	 * command. If info is not valid JSON the result is null.
	 */
	public static String GetResponseJson(String info, String froms, String tos,
			String lastRecordId) {// 获取请求服务器值
		String data = null;
		try {
			HashMap<String, String> dataMap = new HashMap<String, String>();
			JSONObject jinfo = new JSONObject(info);
			jinfo.put("lastRecordId", lastRecordId);
			dataMap.put("info", jinfo.toString());
			dataMap.put("froms", froms);
			dataMap.put("tos", tos);
			dataMap.put("productID", productID);
			data = JSON.toJSONString(dataMap);

			JsonData jsondata = new JsonData();
			jsondata.setKey(Global.KEY);
			jsondata.setUserId(Global.USERID);
			jsondata.setCmd(Global.CODE_SEARCH);
			jsondata.setData(data);
			data = JSON.toJSONString(jsondata);
			TipUtil.PrintLog("GetResponseJson", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 获取服务器返回结果
	 * 
	 * @param json
	 *            请求参数
	 */
	private void Response(String json) {
		// Swapping the search button for the refresh box marks a search as running; failed answers
		// swap them back.
		search_btn.setVisibility(View.GONE);
		refresh_cb.setVisibility(View.VISIBLE);
		TipUtil.PrintLog("SearchActivity-Response", Global.getString(json));
		Log.e("search json", json);
		new LoadDataTask().execute(json);
	}

	/**
	 * 清除搜索条件栏
	 */
	private void CleanConditionBar() {
		// Clears the text of every child tagged condition, then hides the bar.
		int len = condition_bar_rl.getChildCount();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				View v = condition_bar_rl.getChildAt(i);
				if (v instanceof TextView) {
					TextView tv = (TextView) v;
					if (Global.getString(tv.getTag()).equals("condition")) {
						tv.setText("");
					}
				}
			}
		}
		condition_bar_rl.setVisibility(View.GONE);
	}

	/**
	 * Joins the trimmed texts of tagged condition views with commas and skips empty ones, so A,
	 * empty, B gives "A,B". The result is part of the history key.
	 */
	private String GetKeyWord() {
		String keyWord = "";
		int len = condition_bar_rl.getChildCount();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				View v = condition_bar_rl.getChildAt(i);
				if (v instanceof TextView) {
					TextView tv = (TextView) v;
					if (Global.getString(tv.getTag()).equals("condition")) {
						String text = Global.getString(tv.getText()).trim();
						if (!text.equals("")) {
							keyWord += (keyWord.equals("") ? "" : ",") + text;
						}
					}
				}
			}
			return keyWord;
		}
		return keyWord;
	}

	/**
	 * 获取是否显示条件栏
	 * 
	 * @return boolean
	 */
	private boolean ShowConditionBar() {
		// Returns true as soon as any tagged condition view has non-blank text.
		boolean flag = false;
		int len = condition_bar_rl.getChildCount();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				View v = condition_bar_rl.getChildAt(i);
				if (v instanceof TextView) {
					TextView tv = (TextView) v;
					if (Global.getString(tv.getTag()).equals("condition")) {
						String text = Global
								.getString(tv.getText().toString().trim());
						if (!"".equals(text)) {
							return true;
						}
					}
				}
			}
			return flag;
		}
		return flag;
	}

	/**
	 * 清除搜索条件
	 */
	private void CleanCondition() {
		// Empties every filter and lastRecordId in info but keeps intCol and pageSize, then clears
		// conditionMap and the bar. If info is not valid JSON nothing changes.
		try {
			JSONObject jo = new JSONObject(info);
			jo.put("GoodsType", "");
			jo.put("GoodsWeight1", "");
			jo.put("GoodsWeight2", "");
			jo.put("GoodsVolumn1", "");
			jo.put("GoodsVolumn2", "");
			jo.put("TruckLength1", "");
			jo.put("TruckLength2", "");
			jo.put("TruckType", "");
			jo.put("lastRecordId", "");
			info = jo.toString();

			if (conditionMap != null) {
				conditionMap.clear();
			}
			CleanConditionBar();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		// SearchTruck asks for a truck search, so the setup screen opens with defaults for kind 2;
		// onPause clears the flag, so it acts once.
		if (SearchTruck) {
			ToSearch("2");
		}

		// Without a result adapter the history list is shown; otherwise the saved position is
		// restored.
		if (searchAdapter == null) {
			loadHistroy();
		} else {
			search_list.setSelection(position);
			searchAdapter.notifyDataSetInvalidated();
		}

		// Polling restarts only if it was on, since onPause always stops it.
		if (refresh) {
			handler.removeCallbacks(refreshRun);
			handler.post(refreshRun);
		} else {
			handler.removeCallbacks(refreshRun);
		}

		search_list.mFooterView
				.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
		search_list.mFooterView.mHintView
				.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
		search_list.mHeaderView
				.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
		search_list.mHeaderView.mHintTextView
				.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
		// onPause hides these views, so they are shown again here.
		parent.setVisibility(View.VISIBLE);
		search_list.setVisibility(View.VISIBLE);
		search_list
				.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
		super.onResume();
	}

	/**
	 * Resets the screen to a goods search: results and conditions are cleared, polling stops, the
	 * search button shows, and origin and destination are reset.
	 */
	private void initSearchGoods() {
		intCol = "1";
		try {
			JSONObject jo = new JSONObject(info);
			jo.put("intCol", intCol);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		clearHistory();
		CleanCondition();
		handler.removeCallbacks(refreshRun);
		search_btn.setVisibility(View.VISIBLE);
		productID = "1";
		refresh_cb.setVisibility(View.GONE);
		initFromTo();
	}

	/**
	 * 去搜索页
	 */
	private void ToSearch(String intCol) {
		// Unlike ToSearch(), it sends defaults for the given kind with auto refresh off.
		Intent intent = new Intent(context, SearchSetActivity.class);
		intent.putExtra("info", SearchInfo(intCol));
		intent.putExtra("froms", TruckFrom());
		intent.putExtra("tos", TruckTo());
		intent.putExtra("fromText", TruckFromText);
		intent.putExtra("toText", TruckToText);
		intent.putExtra("refresh", false);
		startActivityForResult(intent, SEARCH);
	}

	@Override
	public void onPause() {
		TipUtil.PrintLog("SearchActivity-onPause", "onPause");
		parent.setVisibility(View.GONE);
		search_list.setVisibility(View.GONE);
		// Polling stops while hidden, and the one-shot search flags are cleared so they act only
		// on the resume right after they were set.
		handler.removeCallbacks(refreshRun);

		SearchGoods = false;
		SearchTruck = false;
		super.onPause();
	}

	/**
	 * 搜索记录加入数据库
	 */
	private void AddHistory() {
		// Records the current search unless one with the same key exists. The key is from label,
		// to label, keywords and intCol joined, e.g. 北京 + 全国 + "" + "1" gives "北京全国1". The key
		// check keeps repeats out although this runs for every page.
		String fromText = Global.getString(from_btn.getText()).trim();
		String toText = Global.getString(to_btn.getText()).trim();
		String keyWord = GetKeyWord();
		String inputText = fromText + toText + keyWord + intCol;
		boolean isSave = true;
		ArrayList<String> hashList = historyDao.tableHashList();
		if (hashList != null && hashList.size() > 0) {
			for (int i = 0; i < hashList.size(); i++) {
				if (hashList.get(i).trim().equals(inputText)) {
					isSave = false;
					break;
				}
			}
		} else {
			isSave = true;
		}
		if (isSave && !"".equals(info)) {
			JSONObject obj;
			try {
				obj = new JSONObject(info);
				obj.put("lastRecordId", "");// 保存时，最后的纪录ID为空
				historyDao.insert(obj.toString(), froms, tos, fromText, toText,
						keyWord, intCol);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After each page, binds a new adapter over dataList. This switches the list from history to
	 * results and enables pull refresh and load-more.
	 */
	private void RefreshDataList() {
		searchAdapter = new SearchListAdapter(context, dataList, conditionMap,
				false);
		search_list.setAdapter(searchAdapter);
		isserach = true;
		search_list.setPullLoadEnable(true);
		search_list.setPullRefreshEnable(true);
		search_list.setOnScrollListener(new ListViewScrollListener());
		search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				DataSp settings = DataSp.getInstance();
				settings.load(context);
				// The setting picks the flags sent to the detail screen: fav and page are both
				// false when it is off and both true when it is on. The row index is position
				// minus one, as in the history list.
				if (!settings.isBitIfLookPhone()) {
					Intent intent = new Intent(context,
							SearchDetailActivity.class);
					intent.putExtra("condition", conditionMap);
					intent.putExtra("position", position - 1);
					intent.putExtra("fav", false);
					intent.putExtra("page", false);
					startActivityForResult(intent, DETAIL);
				} else {
					Intent intent = new Intent(context,
							SearchDetailActivity.class);
					intent.putExtra("condition", conditionMap);
					intent.putExtra("position", position - 1);
					intent.putExtra("fav", true);
					intent.putExtra("page", true);
					startActivityForResult(intent, DETAIL);
				}

			}
		});
		// Keeps the old last row in view: after a first page of 10, pageindex is 10, so the second
		// page selects row 9.
		if (pageindex > 0) {
			search_list.setSelection(pageindex - 1);
		}
		pageindex = searchAdapter.getCount();
		// More rows remain while fewer than total are shown, which sends message 1; otherwise
		// message 2 marks everything loaded.
		if (pageindex < total) {
			handler.sendEmptyMessage(1);
		} else {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Set by message 2 and cleared at the start of every handler message; onLoadMore reads it.
	 */
	public static boolean isshowall = false;

	/**
	 * Pull refresh reruns the query from the first page; load-more requests the next page unless
	 * every row is loaded.
	 */
	class SerachIXListViewListener implements XListView.IXListViewListener {

		@Override
		public void onRefresh() {
			if (Global.netCheck(context)) {
				clearHistory();
				initStateData();
				Response(GetResponseJson(info, froms, tos, ""));
			} else {
				Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onLoadMore() {
			if (Global.netCheck(context)) {
				if (isshowall) {
					Toast.makeText(context, "全部加载完", Toast.LENGTH_SHORT).show();
					search_list.stopLoadMore();
					search_list.mFooterView.mHintView.setText("全部加载完成");
				} else {
					Response(NextPageJson());
				}
			} else {
				Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Lists historyList rows with a kind icon, the from and to labels, and the keywords in
	 * parentheses.
	 */
	private class HistoryListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return historyList.size();
		}

		@Override
		public Object getItem(int position) {
			return getView(position, null, null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Each row is inflated once and then reused through its ViewHolder.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.child_searchhistory_list, null);
				viewHolder = new ViewHolder();
				viewHolder.type_iv = (ImageView) convertView
						.findViewById(R.id.type_iv);
				viewHolder.from_tv = (TextView) convertView
						.findViewById(R.id.from_tv);
				viewHolder.to_tv = (TextView) convertView
						.findViewById(R.id.to_tv);

				viewHolder.condition_tv = (TextView) convertView
						.findViewById(R.id.condition_tv);
				viewHolder.cb = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> dataItem = historyList.get(position);

			// The icon follows the saved intCol: "1" shows goods and any other value shows trucks.
			viewHolder.type_iv.setImageResource(dataItem.get("intCol").equals(
					"1") ? R.drawable.huo_done : R.drawable.che_done);
			viewHolder.from_tv.setText(dataItem.get("fromText"));
			viewHolder.from_tv.setTextSize(Global.fontSize);
			viewHolder.from_tv.setTextColor(Global.openSkin ? Color.RED
					: Color.RED);
			viewHolder.to_tv.setText(dataItem.get("toText"));
			viewHolder.to_tv.setTextSize(Global.fontSize);
			viewHolder.to_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);

			viewHolder.condition_tv
					.setText(Global.getString(dataItem.get("keyWord")).equals(
							"") ? "" : "("
							+ Global.getString(dataItem.get("keyWord")) + ")");
			viewHolder.condition_tv.setTextSize(Global.fontSize);
			viewHolder.cb.setVisibility(View.GONE);
			viewHolder.cb.setButtonDrawable(R.drawable.fh_checkbox_button);
			return convertView;
		}

	}

	static class ViewHolder {
		ImageView type_iv;
		TextView from_tv;
		TextView to_tv;
		TextView condition_tv;
		CheckBox cb;
	}

	/**
	 * Records the scroll state for RefreshNewDataTask, and the index of the last visible row.
	 */
	private class ListViewScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			lvScollState = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: first row 3 with 5 rows visible gives 7.
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		}
	}

	/**
	 * 初始化搜索历史
	 */
	private class InitHistoryDataTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// 收藏数据更新到搜索历史
			new SearchDao(SearchActivity.this).UpdateToSearchHistory();
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread after the merge, so history shows the merged rows.
			loadHistroy();
			super.onPostExecute(result);
		}

	}

	/**
	 * 搜索事件
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// Posts the request URL-encoded as the json form field and reads the body as UTF-8;
			// any failure returns null. Each call is also counted under the search command.
			if (params.length == 1) {
				TipUtil.PrintLog("搜索模块-搜索-参数", Global.getString(params[0]));
				try {
					ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
					_params.add(new BasicNameValuePair("json", URLEncoder
							.encode(params[0], "UTF-8")));
					CountSp countSp = CountSp.getInstance();
					countSp.save(getBaseContext(), Global.CODE_SEARCH);
					result = StringUtil.Inputstr2Str_Reader(HttpUtil
							.getInputStream(Global.API_URL, _params, HttpUtil.METHOD_POST), "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// A dialog already showing is reused, so overlapping searches share one dialog.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("正在搜索...");
				progressDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			TipUtil.PrintLog("搜索模块-搜索", "已取消");
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			TipUtil.PrintLog("搜索模块-搜索-结果", Global.getString(result));
			// From now on, requests for this query carry an empty productID until something sets
			// it back to "1".
			productID = "";
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// A body that is not a JSON object is logged and dropped.
			if (result != null && !TextUtils.isEmpty(result)) {
				try {
					new JSONObject(result);
				} catch (Exception e) {
					TipUtil.PrintLog("SearchActivity-LoadDataTask",
							e.getMessage());
					e.printStackTrace();
					return;
				}
				doSearchResult(result);

				super.onPostExecute(result);
			} else {
				Toast.makeText(context, "没有请求到数据", Toast.LENGTH_SHORT).show();
				search_btn.setVisibility(View.VISIBLE);
				productID = "1";
				refresh_cb.setVisibility(View.GONE);
				search_btn.setText("重新搜索");
				search_list.stopLoadMore();
				search_list.stopRefresh();
				String btn_text = "剩余" + count + "条,查看下" + PAGE_SIZE + "条";
				search_list.mFooterView.mHintView.setText(btn_text);
			}
		}

		/**
		 * Status "0" sends the total and rows as message 101; any other status sends the server's
		 * msg as message 3. The list's loading indicators stop in both cases.
		 */
		private void doSearchResult(String result) {
			title_tv.setText(intCol.equals("2") ? "找车" : "找货");
			if (result != null && !TextUtils.isEmpty(result)) {
				try {
					JSONObject jo = new JSONObject(result);
					String msg = jo.getString("msg");
					if (jo.getString("status").equals("0")) {
						Message message = Message.obtain();
						message.what = 101;
						Bundle data = new Bundle();
						data.putInt("total",
								Integer.parseInt(jo.getString("count")));// 刷新数据总数
						data.putSerializable("data",
								JsonUtil.getList(jo
										.getString("data")));
						message.setData(data);
						handler.sendMessage(message);
					} else {
						Message message = Message.obtain();
						message.what = 3;
						Bundle data = new Bundle();
						data.putString("text", msg);
						message.setData(data);
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					TipUtil.PrintLog("SearchActivity-doSearchResult", "解析结果失败");
				}
				search_list.stopLoadMore();
				search_list.stopRefresh();
			} else {
				Toast.makeText(context, "没有请求到数据", Toast.LENGTH_SHORT).show();
				search_btn.setVisibility(View.VISIBLE);
				productID = "1";
				refresh_cb.setVisibility(View.GONE);
				search_btn.setText("重新搜索");
			}
		}
	}

	private void initSoundPool(Context context) {
		// Up to four streams at once, on the music stream.
		sp = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				isFinishedLoad = true;
			}

		});

		hm = new HashMap<Integer, Integer>();
		hm.put(1, sp.load(context, R.raw.goods1, 0));
		hm.put(2, sp.load(context, R.raw.car1, 0));
	}

	/**
	 * Plays the sample for the current intCol at the music stream's volume share: level 6 of 15
	 * gives 0.4 for both sides, at priority 1 and normal rate. Nothing plays until a sample has
	 * finished loading.
	 */
	private void playSound(Context context, int sound, int loop) {
		if (!isPausePlay) {
			AudioManager am = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			float audioCurrentVolume = am
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float audioMaxVolumn = am
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volumnRatio = audioCurrentVolume / audioMaxVolumn;

			if (isFinishedLoad) {
				int soundID = hm.get(intCol.equals("1") ? 1 : 2);
				currentStreamId = sp.play(soundID, volumnRatio, volumnRatio, 1,
						loop, 1);
			}
		} else {
			// When isPausePlay is set, the last stream resumes instead and the flag is cleared.
			isPausePlay = false;
			sp.resume(currentStreamId);
		}

	}

	/**
	 * Reloads the first page when polling finds new rows while the list is at the top. It sends
	 * the same request as LoadDataTask but shows no dialog.
	 */
	private class RefreshNewDataTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			if (params.length == 1) {
				TipUtil.PrintLog("搜索模块-刷新-参数", Global.getString(params[0]));
				try {
					ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
					_params.add(new BasicNameValuePair("json", URLEncoder
							.encode(params[0], "UTF-8")));
					CountSp countSp = CountSp.getInstance();
					countSp.save(getBaseContext(), Global.CODE_SEARCH);
					result = StringUtil.Inputstr2Str_Reader(HttpUtil
							.getInputStream(Global.API_URL, _params, HttpUtil.METHOD_POST), "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			TipUtil.PrintLog("搜索模块-刷新-结果", "刷一下");
			// Replaces the data only when the list is idle and at the top, so a scrolling or
			// reading user is not moved. On a good answer, clearing dataList and total makes
			// message 101 treat the response as a fresh first page; any other answer keeps the rows.
			if (lvScollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& search_list.getFirstVisiblePosition() == 0) {
				doSearchResult(result);
			}
			super.onPostExecute(result);
		}

		/**
		 * pageindex and position are also reset, so selection starts again at the top. Other
		 * statuses only show msg. Whenever a body arrived, any open progress or refresh dialog is
		 * closed afterwards.
		 */
		private void doSearchResult(String result) {
			if (!Global.getString(result).equals("")) {
				try {
					JSONObject jo = new JSONObject(result);
					String msg = jo.getString("msg");
					if (jo.getString("status").equals("0")) {
						dataList.clear();
						total = 0;
						pageindex = 0;
						position = 0;
						Message message = Message.obtain();
						message.what = 101;
						Bundle data = new Bundle();
						data.putInt("total",
								Integer.parseInt(jo.getString("count")));// 刷新数据总数
						data.putSerializable("data",
								JsonUtil.getList(jo
										.getString("data")));
						message.setData(data);
						handler.sendMessage(message);
					} else {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					TipUtil.PrintLog("SearchActivity-doSearchResult", "解析结果失败");
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (refreshDialog != null) {
					refreshDialog.dismiss();
					refreshDialog = null;
				}
			}

		}
	}

	/**
	 * Polls the server count for the current query; each call is counted under the refresh
	 * command.
	 */
	private class RefreshNewCountTask extends
			AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			if (params.length == 1) {
				try {
					ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
					_params.add(new BasicNameValuePair("json", URLEncoder
							.encode(params[0], "UTF-8")));
					CountSp countSp = CountSp.getInstance();
					countSp.save(getBaseContext(), Global.CODE_REFRESH);
					result = StringUtil.Inputstr2Str_Reader(HttpUtil
							.getInputStream(Global.API_URL, _params, HttpUtil.METHOD_POST), "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			TipUtil.PrintLog("SearchActivity-RefreshNewCountTask", result);
			if (!Global.getString(result).equals("")) {
				try {
					JSONObject jo = new JSONObject(result);
					if (jo.getString("status").equals("0")) {
						// Example: a server count of 30 with total 25 gives 5 new rows and message
						// 102; zero or fewer sends nothing.
						refreshCount = Integer.parseInt(jo.getString("count"))
								- total;
						if (refreshCount > 0) {
							Message message = Message.obtain();
							Bundle data = new Bundle();
							data.putInt("refreshCount", refreshCount);
							message.setData(data);
							message.what = 102;
							handler.sendMessage(message);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Empties the result rows and the total label, and does so only when results were shown.
	 */
	private void clearHistory() {
		if (dataList != null && searchAdapter != null) {
			dataList.clear();
			searchAdapter.notifyDataSetChanged();

			search_list.setAdapter(searchAdapter);
			isserach = true;
			total_tv.setText("(0)");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back sends the task to the background instead of finishing, so search state and results
		// are kept.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			flag = false;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// Drops the static reference so the destroyed activity is no longer held.
		context = null;
		super.onDestroy();
	}

}
