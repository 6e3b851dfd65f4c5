/*
 * Builds and sends a freight listing from one of two tabs: a vehicle offer (intCol "2", tab1) or a
 * cargo offer (intCol "1", tab2). Each picker button opens another activity with
 * startActivityForResult. onActivityResult writes the returned value into the active tab's button,
 * then rebuilds that tab's message text with MakeTruckMsg or MakeGoodsMsg. The route triples, the
 * active tab and the publish fields are shared across these methods, so every handler branches on
 * intCol. Publish checks permissions and input, posts JSON through ResponseUtils and records
 * history in the background, while server replies come back through the public EPH* methods and
 * the handler, which also runs the countdown between publishes.
 */
package com.dalmenia.logistics.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.db.OfenInfoDao;
import com.dalmenia.logistics.db.PublishDao;
import com.dalmenia.logistics.db.PublishHistoryDao;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.service.LocationService;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.DialogUtil;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.LoadKeyTask;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.StringUtil;
import com.dalmenia.logistics.util.TipUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布 Activity
 */
public class PublishActivity extends BaseActivity implements TextWatcher,
        AdapterView.OnItemSelectedListener {
	/**
	 * Log tag used by the Log.e and Log.i calls in LoadTruck and Publish.
	 */
	private final String TAG=PublishActivity.class.getSimpleName();
	/**
	 * Request code and picker "type" for single-city selection. The same value serves the
	 * departure and goods-in-city buttons; the returned "id" extra tells them apart.
	 */
	private static final int ADD_FROM = 11;// 出发地
	/**
	 * Request code for destinations; the result fills toCitys and toCityList, and its first entry
	 * becomes charProvTo, charCityTo and charOtherCityTo.
	 */
	private static final int CODE_TOCITY = 21;// 目的地
	/**
	 * Request code for route-via cities. multipleCitys also passes this value as the "type" extra
	 * for both multi-city pickers, so they open in the same mode and are told apart only by
	 * request code.
	 */
	private static final int CODE_GOODSCITY = 22;// 货物所在城市--多个城市
	private Context context = this;
	/**
	 * Selects the tab and which set of buttons every result and text handler touches. onTabChanged
	 * and InitHistory reassign it; the default "2" makes initView open on tab1.
	 */
	private String intCol = "2";// 类型：1货源 2车源(默认)
	/**
	 * Copied from LocationService in LoadTruck and read only there, to seed the departure province
	 * and city.
	 */
	private HashMap<String, String> locationMap = null;// 定位信息
	/**
	 * Departure triple. LoadTruck seeds it from location or cache, the ADD_FROM result or
	 * InitHistory replaces it, and Publish sends it unchanged and folds it into the duplicate key.
	 */
	private String charProvFrom = "", charCityFrom = "";// 出发省、市
	private String charOtherCityFrom = "";// 出发其他市区
	// 如果是省份广东，市为广州，目的地显示为"广州"
	private String charProvTo = "全国", charCityTo = "", charOtherCityTo = "";// 目的省、市

	/**
	 * Populated by ViewUtils.inject; initView adds tab1 (truck_view) and tab2 (goods_view), and
	 * InitHistory switches between them by index.
	 */
	@ViewInject(R.id.tabhost)
	public static TabHost tabhost;// 选项卡
	@ViewInject(R.id.from_btn)
	private Button from_btn;// 出发地
	@ViewInject(R.id.truckweight_tv)
	private TextView truckweight_tv;// 载重
	@ViewInject(R.id.length_tv)
	private TextView length_tv;// 车长--显示文本框
	@ViewInject(R.id.trucktype_tv)
	private TextView trucktype_tv;// 车型--显示文本框
	@ViewInject(R.id.publish_btn)
	private Button publish_btn;// 发布
	@ViewInject(R.id.history_btn)
	private Button history_btn;// 历史记录
	@ViewInject(R.id.to_btn)
	private Button to_btn;// 目的地
	@ViewInject(R.id.cartype_btn)
	private Button cartype_btn;// 车型
	@ViewInject(R.id.weightcarry_btn)
	private Button weightcarry_btn;// 载重
	@ViewInject(R.id.carlength_btn)
	private Button carlength_btn;// 车长
	@ViewInject(R.id.unitgoods_btn)
	private Button unitgoods_btn;// 单位
	@ViewInject(R.id.goodstype_btn)
	private Button goodstype_btn;// 货类
	@ViewInject(R.id.goodscity_btn)
	private Button goodscity_btn;// 货物所在城市
	@ViewInject(R.id.freight_btn)
	private Button freight_btn;// 货价
	@ViewInject(R.id.note)
	private Button note;// 货源备注
	@ViewInject(R.id.truckmsg_edit)
	private EditText truckmsg_edit;// 发布需求信息内容
	@ViewInject(R.id.goodsmsg_edit)
	private EditText goodsmsg_edit;// 发布货源信息内容
	@ViewInject(R.id.editcar_tv)
	private TextView editcar_tv;// 去完善车辆信息（去添加）
	@ViewInject(R.id.pt_carlength_btn)
	private Button pt_carlength_btn;// 普通发货-车长
	@ViewInject(R.id.pt_cartype_btn)
	private Button pt_cartype_btn;// 普通发货-车型
	@ViewInject(R.id.pt_weightcarry_btn)
	private Button pt_weightcarry_btn;// 普通发货-货量
	@ViewInject(R.id.pt_unitgoods_btn)
	private Button pt_unitgoods_btn;// 普通发货-单位
	@ViewInject(R.id.pt_goodstype_btn)
	private Button pt_goodstype_btn;// 普通发货--货类
	@ViewInject(R.id.pt_goodscity_btn)
	private Button pt_goodscity_btn;// 普通发货--途经城市
	@ViewInject(R.id.pt_note)
	private Button pt_note;// 普通发货-备注
	/**
	 * The four contact check boxes get their text and visibility from cached user data in
	 * initUserCache. Publish sends only the numbers whose box is checked.
	 */
	@ViewInject(R.id.mobile_cb) // 大陆手机
	private CheckBox mobile_cb;
	@ViewInject(R.id.phone1_cb) // 手机1
	private CheckBox phone1_cb;
	@ViewInject(R.id.phone2_cb) // 手机2
	private CheckBox phone2_cb;
	@ViewInject(R.id.phone3_cb) // 固话
	private CheckBox phone3_cb;
	@ViewInject(R.id.parent)
	private LinearLayout parent;// 父布局
	private LayoutInflater inflater;
	/**
	 * Besides its check state, which Publish turns into showLocation, this box's label also shows
	 * user-info loading status from DoUserInfoResult and handler cases 3 to 5.
	 */
	@ViewInject(R.id.localtion_info_cb)
	private CheckBox localtion_info_cb;// 显示车辆当前位置
	private PublishHistoryDao publishHistoryDao;
	private OfenInfoDao ofenInfoDao;
	/**
	 * JSON array holding one map of the city currently set for the button that opened the picker.
	 * CheckCity builds it and passes it as the "citys" extra.
	 */
	private String froms = "";// 从。json

	//设置从那些地址出发框的相关--start
	@OnClick(R.id.from_btn)
	public void fromBtnClick(View v) {
		// CheckCity sends the button id out through the picker and reads it back in
		// onActivityResult to choose which button and triple to update.
		CheckCity(v.getId(), "出发地");// 添加
	}
	//设置从那些地址出发框的相关--end

	//设置目的地址出发框的相关--start
	@OnClick(R.id.to_btn)
	public void toBtnClick(View v) {
		// Passes the last destination JSON, so the picker can show the current choice. The reply
		// comes back under CODE_TOCITY.
		multipleCitys(CODE_TOCITY, "到达地（最多5条）", toCitys);// 添加
	}

	/**
	 * Raw JSON array from the last destination result. toCityList is parsed from it, with one map
	 * per entry in the same order.
	 */
	private String toCitys = "";// TO。json
	private List<Map<String, String>> toCityList = new ArrayList<Map<String, String>>();
	/**
	 * Triple for the cargo's current city. It is set by the single-city picker or by InitHistory,
	 * and Publish serializes it into charContactor for cargo listings.
	 */
	private String goods_inpro = "", goods_incity = "", goods_inOtherCity = "";// 货在省、市、其他城市
	//设置目的地址出发框的相关--end


	//设置货物地址出发框的相关--start
	@OnClick(R.id.goodscity_btn)
	public void goodscityBtnClick(View v) {
		CheckCity(v.getId(), "货在城市");// 添加
	}
	//设置货物地址出发框的相关--end

	private String goodsCitys = "";// 途经城市。json

	@OnClick(R.id.pt_goodscity_btn)
	public void ptGoodscityBtnClick(View v) {
		// Sends the current via-city JSON; the reply under CODE_GOODSCITY only updates goodsCitys
		// and the button text and is not parsed.
		multipleCitys(CODE_GOODSCITY, "途经城市（最多5条）", goodsCitys);// 添加
	}

	//设置备注框的相关--start
	@OnClick(R.id.pt_note)
	public void ptNoteClick(View v) {
		// Both note buttons use request code 203. onActivityResult writes the reply to pt_note or
		// note depending on intCol, not on which button was tapped.
		ToCheckCondition(R.string.select_note, R.string.key_truckRemark, 203,
				Global.getString(pt_note.getText()));// 添加
	}

	@OnClick(R.id.note)
	public void noteClick(View v) {
		// Cargo-tab note; MakeGoodsMsg wraps its text in parentheses at the end of the cargo
		// message.
		ToCheckCondition(R.string.select_note, R.string.key_goodsRemark, 203,
				Global.getString(note.getText()));// 添加
	}

	/**
	 * 多城市选择 <p>
	 * @param target
	 * @param title
	 * @param citys
	 */
	private void multipleCitys(int target, String title, String citys) {
		// Shared launcher for destination and via-city pickers. The "target" argument becomes the
		// request code that routes the reply; the "type" extra is the same for both.
		Intent intent = new Intent(context, CommCityActivity.class);
		intent.putExtra("type", CODE_GOODSCITY);// 多城市
		intent.putExtra("citys", citys);// 原来击中的城市
		intent.putExtra("temp", "");// 原来击中的其他城市
		intent.putExtra("title", title);// 标题栏
		// The reply is handled in onActivityResult under the request code passed as target.
		startActivityForResult(intent, target);
	}
	//设置备注框的相关--end

	/**
	 * 城市选择：出发地、货在城市（单个城市）
	 *
	 * @param id
	 * @param title
	 */
	private void CheckCity(int id, String title) {
		// Both buttons store their triple under the "From" keys, including the goods-in city, so
		// the ADD_FROM branch of onActivityResult can read both replies with the same keys. For
		// any other id the map stays empty.
		HashMap<String, String> selectedCity = new HashMap<String, String>();
		if (id == R.id.from_btn) {
			selectedCity.put("charProvFrom", charProvFrom);
			selectedCity.put("charCityFrom", charCityFrom);
			selectedCity.put("charOtherCityFrom", charOtherCityFrom);
		} else if (id == R.id.goodscity_btn) {
			selectedCity.put("charProvFrom", goods_inpro);
			selectedCity.put("charCityFrom", goods_incity);
			selectedCity.put("charOtherCityFrom", goods_inOtherCity);

		}
		List<HashMap<String, String>> comm_citylist = new ArrayList<HashMap<String, String>>();
		comm_citylist.add(selectedCity);
		// Serialized with fastjson as a one-element array, for example
		// [{"charProvFrom":"...","charCityFrom":"...","charOtherCityFrom":"..."}].
		froms = JSON.toJSONString(comm_citylist);

		Intent intent = new Intent(context, CommCityActivity.class);
		intent.putExtra("type", ADD_FROM);
		intent.putExtra("citys", froms);// 把原来击中的城市传过去
		intent.putExtra("temp", "");// 其他城市
		// Round-tripped by the picker; a reply whose "id" is 0 is ignored.
		intent.putExtra("id", id);// 获取城市组键
		intent.putExtra("title", title);// 标题栏
		startActivityForResult(intent, ADD_FROM);
	}

	@OnClick(R.id.freight_btn)
	public void freightBtnClick(View v) {
		// Price and weight both use request code 333. The view id passed as "id" decides which
		// button receives the value.
		ToCheckNumLetter(v.getId(), Global
				.getString(freight_btn.getText().toString()), 333, "选择价格");
	}

	/**
	 * 货车--根据当前状态点击显示相应对话框
	 */
	//设置货车界面的相关--start
	@OnClick(R.id.weightcarry_btn)
	public void weightcarryBtnClick(View v) {
		// Cargo-tab quantity; LoadGoods registers a text watcher on this button, so every change
		// rebuilds the message.
		ToCheckNumLetter(v.getId(), Global.getString(weightcarry_btn.getText()
						.toString()), 333, "选择货量");

	}

	/**
	 * 普通发货--点击显示相选择载重
	 * <p/>
	 * 作为value的key
	 */
	@OnClick(R.id.pt_weightcarry_btn)
	public void peWeightcarryBtnClick(View v) {
		// Vehicle-tab quantity. It has no text watcher, so the message is rebuilt by
		// onActivityResult after the reply.
		ToCheckNumLetter(v.getId(), Global.getString(pt_weightcarry_btn
						.getText().toString()), 333, "选择货量");
	}

	/**
	 * 货车--根据当前状态点击显示车长
	 */
	@OnClick(R.id.carlength_btn)
	public void carlengthBtnClick(View v) {
		// Request code 2 routes the reply to carlength_btn or pt_carlength_btn by intCol.
		// saveOfenInfo stores used lengths under the same code.
		ToCheckCondition(R.string.select_trucklength, R.string.key_TruckLen, 2,
				Global.getString(carlength_btn.getText()));
	}

	/**
	 * 普通发货--根据当前状态点击显示车长
	 */
	@OnClick(R.id.pt_carlength_btn)
	public void ptCarlengthBtnClick(View v) {
		// While the box is checked, the vehicle-tab length holds the cached car length copied in
		// by the car_info_cb listener or initTruckCache, so manual picking is blocked.
		if (car_info_cb.isChecked()) {
			Toast.makeText(context, "请先取消勾选已维护车辆信息",
					Toast.LENGTH_SHORT).show();
		} else {
			// Code 2 reply lands in pt_carlength_btn because intCol is "2" on this tab.
			ToCheckCondition(R.string.select_trucklength, R.string.key_TruckLen,
					2, Global.getString(pt_carlength_btn.getText()));
		}
	}

	/**
	 * 货车--选择单位
	 */
	@OnClick(R.id.unitgoods_btn)
	public void unitgoodsBtnClick(View v) {
		// Code 202 is shared by both unit buttons and is also the code saveOfenInfo uses for
		// units.
		ToCheckCondition(R.string.select_unit, R.string.key_UnitName, 202,
				Global.getString(unitgoods_btn.getText()));
	}

	/**
	 * 普通发货--选择单位
	 */
	@OnClick(R.id.pt_unitgoods_btn)
	public void ptUnitgoodsBtnClick(View v) {
		// Same request code as the cargo unit button; intCol decides the destination.
		ToCheckCondition(R.string.select_unit, R.string.key_UnitName, 202,
				Global.getString(pt_unitgoods_btn.getText()));
	}

	/**
	 * 货车--选择货型
	 */
	@OnClick(R.id.goodstype_btn)
	public void goodstypeBtnClick(View v) {
		// Code 201 is shared by both goods-type buttons and is also the code saveOfenInfo uses for
		// goods types.
		ToCheckCondition(R.string.select_goodstype, R.string.key_GoodsType,
				201, Global.getString(goodstype_btn.getText()));
	}

	/**
	 * 普通发货--选择货型
	 */
	@OnClick(R.id.pt_goodstype_btn)
	public void ptGoodstypeBtnClick(View v) {
		// Same request code as the cargo goods-type button; intCol decides the destination.
		ToCheckCondition(R.string.select_goodstype, R.string.key_GoodsType,
				201, Global.getString(pt_goodstype_btn.getText()));
	}

	/**
	 * 货车--车型
	 */
	@OnClick(R.id.cartype_btn)
	public void cartypeBtnClick(View v) {
		// Code 1 is shared by both truck-type buttons and is also the code saveOfenInfo uses for
		// types.
		ToCheckCondition(R.string.select_truckmodel, R.string.key_TruckType, 1,
				Global.getString(cartype_btn.getText()));
	}

	/**
	 * 普通发货--车型
	 */
	@OnClick(R.id.pt_cartype_btn)
	public void ptCartypeBtnClick(View v) {
		// Same guard as the length button: with the cached car in use, the type cannot be picked
		// by hand.
		if (car_info_cb.isChecked()) {
			Toast.makeText(context, "请先取消勾选已维护车辆信息",
					Toast.LENGTH_SHORT).show();
		} else {
			ToCheckCondition(R.string.select_truckmodel, R.string.key_TruckType,
					1, Global.getString(pt_cartype_btn.getText()));
		}

	}
	//设置货车界面的相关--end


	// 条件选择
	private void ToCheckCondition(int title, int key, int requestCode,
								  String value) {
		// Generic picker launcher. The request code is also sent as an extra and used as the
		// result code, so onActivityResult's switch must have a case for every code used here.
		Intent intent = new Intent(context, ConditionActivity.class);
		intent.putExtra("title", title);// 标题栏
		intent.putExtra("key", key);// 条件键
		intent.putExtra("requestCode", requestCode);// 请求码
		intent.putExtra("value", value);// 当前值
		// The same value 100 is passed to ofenInfoDao in saveOfenInfo when frequently used entries
		// are loaded and stored.
		intent.putExtra("ofenInfo_from", 100);// 发布热门选择数据源
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 选择价格，载重
	 *
	 * @param id
	 * @param value
	 * @param requestCode
	 * @param title
	 */
	private void ToCheckNumLetter(int id, String value, int requestCode,
								  String title) {
		// Numeric picker; "type" and the request code carry the same value, and "id" returns the
		// button to fill.
		Intent intent = new Intent(context, CommNumActivity.class);
		intent.putExtra("requestCode", requestCode);// 请求码
		intent.putExtra("type", requestCode);// 类型
		intent.putExtra("title", title);// 标题栏
		intent.putExtra("value", value);// 当前值
		intent.putExtra("id", id);// 控件id
		startActivityForResult(intent, requestCode);
	}

	@OnClick(R.id.history_btn)
	public void historyBtnClick(View v) {
		Intent intent = new Intent(context, PublishHistoryActivity.class);
		// The history screen replies with a serialized HashMap under "obj", handled by case 20.
		startActivityForResult(intent, 20);// 选择历史记录
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null intent skips everything, including the message rebuild and the super call.
		if (intent != null) {
			switch (requestCode) {
				case 1:// 车型
					// The value goes to the cargo-tab button when intCol is "1", otherwise to the
					// vehicle-tab button; the same pattern holds for codes 2, 201, 202 and 203.
					if (intCol.equals("1"))
						cartype_btn.setText(intent
								.getStringExtra("value"));
					else
						pt_cartype_btn.setText(intent
								.getStringExtra("value"));
					break;
				case 2:// 车长
					if (intCol.equals("1"))
						carlength_btn.setText(intent
								.getStringExtra("value"));
					else
						pt_carlength_btn.setText(intent
								.getStringExtra("value"));
					break;
				case 201:// 货型
					if (intCol.equals("1"))
						goodstype_btn.setText(intent.getStringExtra("value"));
					else
						pt_goodstype_btn.setText(intent.getStringExtra("value"));
					break;
				case 202:// 单位
					if (intCol.equals("1"))
						unitgoods_btn.setText(intent.getStringExtra("value"));
					else
						pt_unitgoods_btn.setText(intent.getStringExtra("value"));
					break;
				case 203:// 备注
					if (intCol.equals("1"))
						note.setText(intent.getStringExtra("value"));
					else
						pt_note.setText(intent.getStringExtra("value"));
					break;
				case ADD_FROM:// 出发地
					// 0 is the default when the extra is absent; that case returns at once without
					// rebuilding the message.
					int id = intent.getIntExtra("id", 0);// 获取城市组键
					if (id != 0) {// 确保不为空
						String citys = Global
								.getString(intent.getStringExtra("citys"));
						((Button) this.findViewById(id))
								.setText(formatFromText(citys));// 当前文本控件
						TipUtil.PrintLog("citys", citys);
						// 处理每个城市条目，包含省、市、其他城市文本
						try {
							// Only the first array element is read. A parse error is printed and
							// leaves the old triple in place, even though the button text has
							// already changed.
							JSONArray arr = new JSONArray(citys);
							if (arr.length() > 0) {
								JSONObject jo = arr.getJSONObject(0);
								// The id decides which triple is overwritten; both are stored
								// under the "From" keys written by CheckCity.
								if (id == R.id.from_btn) {
									charProvFrom = Global.getString(jo
											.getString("charProvFrom"));
									charCityFrom = Global.getString(jo
											.getString("charCityFrom"));
									charOtherCityFrom = Global.getString(jo
											.getString("charOtherCityFrom"));
								} else if (id == R.id.goodscity_btn) {
									goods_inpro = Global.getString(jo
											.getString("charProvFrom"));
									goods_incity = Global.getString(jo
											.getString("charCityFrom"));
									goods_inOtherCity = Global.getString(jo
											.getString("charOtherCityFrom"));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						return;
					}
					break;
				case 333:// 载重,价格
					int dotid = intent.getIntExtra("id", 0);// 获取id
					if (dotid != 0) {// 确保不为空
						// A bare "0." from the numeric picker is shown as "0"; any other value is
						// shown as returned.
						String str = intent.getStringExtra("value");// 文本内容
						((Button) this.findViewById(dotid)).setText(str.equals(
								"0.") ? "0" : str);// 当前文本控件
					}
					break;
				case 20:// 重发
					// Returning here skips the rebuild and the super call below, so the stored
					// message that InitHistory puts in the edit box is not replaced by generated
					// text.
					@SuppressWarnings("unchecked")
					HashMap<String, String> obj = (HashMap<String, String>) intent
							.getSerializableExtra("obj");
					if (obj != null)
						InitHistory(obj);
					return;
				case CODE_TOCITY:// 目的地城市
					// Kept as the raw JSON string, which is passed back to the picker the next
					// time it opens.
					toCitys = Global.getString(intent.getStringExtra("citys"));
					to_btn.setText(formatToText(toCitys));
					try {
						JSONArray toCityArray = new JSONArray(toCitys);
						// The list is cleared before parsing, so it always mirrors the latest
						// reply. On a JSON error it may be left partly filled.
						toCityList.clear();

						if (toCityArray.length() > 0) {
							for (int i = 0; i < toCityArray.length(); i++) {
								JSONObject item = (JSONObject) toCityArray.get(i);
								Map<String, String> item_city = new HashMap<String, String>();
								item_city.put("charProvTo",
										Global.getString(item
												.getString("charProvTo")));
								item_city.put("charCityTo",
										Global.getString(item
												.getString("charCityTo")));
								item_city.put("charOtherCityTo",
										Global.getString(item
												.getString("charOtherCityTo")));
								toCityList.add(item_city);
							}
						}

						// Only the first destination drives the destination triple sent by
						// Publish; the other entries appear only in the button text via
						// formatToText.
						if (toCityList.size() > 0) {
							Map<String, String> firstData = toCityList.get(0);
							charProvTo = firstData.get("charProvTo");
							charCityTo = firstData.get("charCityTo");
							charOtherCityTo = firstData.get("charOtherCityTo");

						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					break;

				case CODE_GOODSCITY:
					// Via cities are kept only as JSON and display text; no triple is derived from
					// them.
					goodsCitys = Global
							.getString(intent.getStringExtra("citys"));
					pt_goodscity_btn.setText(formatToText(goodsCitys));
					break;

				default:
					break;
			}
			// Every handled reply except history and a zero-id city rebuilds the active tab's
			// message. Any manual edits to the message box are then lost.
			if (intCol.equals("1"))
				MakeGoodsMsg();
			else
				MakeTruckMsg();

			super.onActivityResult(requestCode, resultCode, intent);
		}

	};

	// 重发
	private void InitHistory(HashMap<String, String> obj) {

		// Any exception, such as a missing "showMobile" key that makes get return null, ends the
		// restore silently at that point and leaves the fields set so far.
		try {
			if (obj != null) {

				intCol = obj.get("intCol");

				// Index 0 is tab1, the vehicle tab. If the tab really changes, onTabChanged
				// recomputes intCol and regenerates text, which the final setText below then
				// replaces.
				tabhost.setCurrentTab(intCol.equals("2") ? 0 : 1);
				String charName = obj.get("charName");
				charProvFrom = obj.get("charProvFrom");
				charCityFrom = obj.get("charCityFrom");
				charOtherCityFrom = obj.get("charOtherCityFrom");
				charProvTo = obj.get("charProvTo");
				charCityTo = obj.get("charCityTo");
				charOtherCityTo = obj.get("charOtherCityTo");
				// charName follows the layout built by MakeTruckMsg/MakeGoodsMsg. For example,
				// "广州→北京，有…" gives from "广州" and to "北京"; with no full-width comma the
				// destination runs to the end. With no arrow after the first character, the
				// defaults "北京" and "全国" are used.
				int index = charName.indexOf("→");
				int comma = charName.indexOf("，");
				// from_btn and to_btn get text parsed from the stored message rather than the
				// formatted city lists, while the triples above come from the stored fields.
				String from = index > 0 ? charName.substring(0, index) : "北京";
				String to = index > 0 ? charName.substring(index + 1,
						comma < 0 ? charName.length() : comma) : "全国";

				from_btn.setText(from);
				to_btn.setText(to);

				if (intCol.equals("2")) {
					pt_cartype_btn.setText(obj.get("TruckType"));
					pt_carlength_btn.setText(obj.get("TruckLength"));
					pt_weightcarry_btn.setText(obj.get("GoodsWeight"));
					pt_unitgoods_btn.setText(obj.get("GoodsUnit"));
					pt_goodstype_btn.setText(obj.get("GoodsType"));
					String viacitys = "";
					// The marker "(途经:" is 4 characters long, so the substring starts right after
					// it and runs to the first ")" in the text. For example "…需10吨货(途经:长沙)。" gives
					// "长沙". MakeTruckMsg places the via part before the note, so that ")" belongs
					// to it unless a city name contains one.
					int viaStart = charName.indexOf("(途经:");
					if (viaStart > 0) {
						viacitys = charName.substring(viaStart + 4, charName
								.indexOf(")"));
					}
					pt_goodscity_btn.setText(viacitys);
				} else {
					weightcarry_btn.setText(obj.get("GoodsWeight"));
					cartype_btn.setText(obj.get("TruckType"));
					unitgoods_btn.setText(obj.get("GoodsUnit"));
					goodstype_btn.setText(obj.get("GoodsType"));
					carlength_btn.setText(obj.get("TruckLength"));
					freight_btn.setText(obj.get("GoodsPrice"));

					String incity = "";
					// Same parsing as the via text, with "(货在:". MakeGoodsMsg places this part
					// before the price and note.
					int inCityStart = charName.indexOf("(货在:");
					if (inCityStart > 0) {
						incity = charName.substring(inCityStart + 4, charName
								.indexOf(")"));
					}
					goodscity_btn.setText(incity);

					// 所在城市

					String charContactor = Global
							.getString(obj.get("charContactor"));

					// The goods-in triple is restored only when charContactor looks like a JSON
					// object. A parse failure keeps the previous triple and the rest of the
					// restore goes on.
					if (!"".equals(charContactor)
							&& (charContactor.startsWith("{") && charContactor
							.endsWith("}"))) {

						try {
							JSONObject goodsCityJson = new JSONObject(charContactor);
							goods_inpro = Global
									.getString(goodsCityJson
											.getString("charProvFrom"));
							goods_incity = Global
									.getString(goodsCityJson
											.getString("charCityFrom"));
							goods_inOtherCity = Global
									.getString(goodsCityJson
											.getString("charOtherCityFrom"));
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}

				// Each show flag is stored as "1" or "0"; only "1" checks the box. The contact
				// boxes also get back the numbers saved with the record, which may differ from the
				// current cached ones.
				car_info_cb.setChecked(Global
						.getString(obj.get("showTruck")).equals("1") ? true
						: false);
				localtion_info_cb
						.setChecked(Global.getString(
								obj.get("showLocation")).equals("1") ? true
								: false);
				mobile_cb.setChecked((obj.get("showMobile")
						.equals("1") ? true : false));
				mobile_cb.setText(obj.get("charMobile"));
				phone1_cb.setChecked((obj.get("showPhone1")
						.equals("1") ? true : false));
				phone1_cb.setText(obj.get("charPhone1"));
				phone2_cb.setChecked((obj.get("showPhone2")
						.equals("1") ? true : false));
				phone2_cb.setText(obj.get("charPhone2"));
				phone3_cb.setChecked((obj.get("showPhone3")
						.equals("1") ? true : false));
				phone3_cb.setText(obj.get("charPhone3"));

				((intCol.equals("2") ? truckmsg_edit : goodsmsg_edit))
						.setText(charName);

			}
		} catch (Exception e) {
		}

	}

	//设置货车的相关.--start
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the layout must be set before ViewUtils.inject finds the annotated
		// views, and injection must come before initView, LoadTruck and LoadGoods, which use those
		// fields.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_activity);
		BaseApp.addActivity(this);
		ViewUtils.inject(this);
		initView();
		// LoadTruck also creates the DAOs that Publish and saveOfenInfo use later.
		LoadTruck();// 车源
		LoadGoods();// 货源
		// Runs the history update off the UI thread; its result is not used.
		new InitHistoryDataTask().execute();
	}

	/**
	 * 后台更新发布历史记录
	 */
	private class InitHistoryDataTask extends
			AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg0) {
			// Uses a fresh PublishDao on the worker thread; onPreExecute, onCancelled and
			// onPostExecute below only call super.
			new PublishDao(PublishActivity.this).UpdateToPublishhHistory();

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
			super.onPostExecute(result);
		}
	}

	private void initView() {
		// tabhost.setup() must be called before tabs are added, because the host is taken from the
		// layout rather than from a TabActivity.
		inflater = LayoutInflater.from(context);
		tabhost.setup();

		View v = inflater.inflate(R.layout.tab_left, null);
		TextView truckTabLabel = (TextView) v.findViewById(R.id.tabname_tv);
		truckTabLabel.setText("发布车源");
		View v2 = inflater.inflate(R.layout.tab_right, null);
		TextView goodsTabLabel = (TextView) v2.findViewById(R.id.tabname_tv);
		goodsTabLabel.setText("发布货源");

		// Tag "tab1" maps to intCol "2" in the listener below, and "tab2" maps to "1".
		TabHost.TabSpec spec1 = tabhost.newTabSpec("tab1").setContent(
				R.id.truck_view).setIndicator(v);
		tabhost.addTab(spec1);

		TabHost.TabSpec spec2 = tabhost.newTabSpec("tab2").setContent(
				R.id.goods_view).setIndicator(v2);
		tabhost.addTab(spec2);

		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				// Each tab switch rebuilds the newly shown tab's message from its current buttons.
				intCol = arg0.equals("tab1") ? "2" : "1";
				if (intCol.equals("1"))
					MakeGoodsMsg();
				else
					MakeTruckMsg();

			}
		});

		// With the default intCol "2" this selects tab1. Setting the current tab after the
		// listener is installed lets the listener fire if the tab changes.
		tabhost.setCurrentTabByTag(intCol.equals("2") ? "tab1" : "tab2");

	}

	@Override
	protected void onResume() {
		// Runs before super.onResume, so contact numbers and car data changed on another screen
		// are shown again when the user comes back.
		initTruckCache();
		initUserCache();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 车辆
	// -----------------------------------------------------------------------
	@ViewInject(R.id.car_info_cb)
	private CheckBox car_info_cb;// 显示车辆信息

	/**
	 * Reloads DataSp on each call, so changes saved by other screens are picked up.
	 */
	private void initTruckCache() {
		DataSp settings = DataSp.getInstance();
		settings.load(context);
		// With a cached car, its length, type and "载重N吨" weight text are shown and the use-car box
		// is offered. Without one, the box is hidden and unchecked and the add-car link is shown
		// instead.
		if (settings.isHasCar()) {
			length_tv.setText(settings.getCarLength());
			trucktype_tv.setText(settings.getCarType());
			truckweight_tv.setText("载重" + settings.getCarWeight() + "吨");
			editcar_tv.setVisibility(View.GONE);
			car_info_cb.setVisibility(View.VISIBLE);
		} else {
			editcar_tv.setVisibility(View.VISIBLE);
			car_info_cb.setVisibility(View.GONE);
			car_info_cb.setChecked(false);
		}

		// While the box is checked, the vehicle-tab length and type buttons are reset to the
		// cached car values.
		if (car_info_cb.isChecked()) {
			pt_carlength_btn.setText(settings.getCarLength());
			pt_cartype_btn.setText(settings.getCarType());

			// 车辆信息与缓存不一致时，更新发布文本
			if (!Global.getString(pt_carlength_btn.getText()).equals(
					settings.getCarLength())
					|| !Global.getString(pt_cartype_btn.getText()).equals(
					settings.getCarType())) {
				MakeTruckMsg();
			}

		}

	}

	private void LoadTruck() {

		// Besides the location seed, this sets up both DAOs used by Publish and saveOfenInfo,
		// listeners, and the first server or cache load.
		DataSp settings = DataSp.getInstance();
		settings.load(context);
		publishHistoryDao = new PublishHistoryDao(context);
		ofenInfoDao = new OfenInfoDao(context);
		// 本地定位
		locationMap = LocationService.locationMap;
		// Located province and city are used only when both are non-empty; otherwise the cached
		// profile province and city are used, each falling back to "".
		if (locationMap != null
				&& (!Global.getString(locationMap.get("Province")).equals("") && !Global
				.getString(locationMap.get("City")).equals(""))) {// 本地地址

			charProvFrom = Global.getString(locationMap.get("Province"));
			charCityFrom = Global.getString(locationMap.get("City"));

		} else {// 缓存地址
			charProvFrom = Global.getString(settings.getCharProv()).equals("") ? ""
					: settings.getCharProv();
			charCityFrom = Global.getString(settings.getCharCity()).equals("") ? ""
					: settings.getCharCity();
		}

		Log.e(TAG, "charProvFrom=="+charProvFrom+";charCityFrom=="+charCityFrom);

		// Shows the city when known, otherwise the province, for example "广州" for 广东/广州 and "广东"
		// when the city is empty.
		from_btn.setText(!Global.getString(charCityFrom).equals("") ? charCityFrom
				: charProvFrom);
		// Shows the most specific destination part that is set. With the initial defaults this is
		// "全国".
		to_btn.setText(!charOtherCityTo.equals("") ? charOtherCityTo : !charCityTo
				.equals("") ? charCityTo : !charProvTo.equals("") ? charProvTo
				: "");

		car_info_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {

				// Checking copies the displayed cached car length and type into the vehicle
				// buttons, and unchecking clears them; either way the vehicle message is rebuilt.
				if (isChecked) {
					pt_carlength_btn.setText(Global
							.getString(length_tv.getText()));
					pt_cartype_btn.setText(Global
							.getString(trucktype_tv.getText()));
				} else {
					pt_carlength_btn.setText("");
					pt_cartype_btn.setText("");
				}
				MakeTruckMsg();
			}

		});

		editcar_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Switches the host IndexActivity's tab host to index 2.
				IndexActivity.tabhost.setCurrentTab(2);
			}
		});

		// 加载缓存
		if (!settings.isHasInfo()) {// 更新
			Log.i(TAG, "更新用户信息---------->");
			new ResponseUtils(context, Global.CODE_MYINFO).Response(
					Global.API_URL, GetUserJson(), false);
		} else {// 缓存
			Log.i(TAG, "加载缓存用户信息---------->");
			initUserCache();
		}

		// 加载缓存
		if (!settings.isHasCar()) {// 更新
			Log.i(TAG, "更新车辆信息---------->");
			new ResponseUtils(context, Global.CODE_TRUCK).Response(
					Global.API_URL, GetTruckJson(), false);
		} else {// 缓存
			Log.i(TAG, "加载缓存车辆信息---------->");
			initTruckCache();
		}
		// Builds the initial vehicle message from whatever the buttons hold after the setup above.
		MakeTruckMsg();

	}

	// 加载用户信息--成功
	public void EPHUserInfoSuccess(String result) {
		// Entry point for the user-info reply; all parsing and caching happen in DoUserInfoResult.
		DoUserInfoResult(result);
	}

	// 加载用户信息--失败
	public void EPHUserInfoFailure(String errmsg) {
	}

	/**
	 * 执行人资料
	 *
	 * @param result
	 */
	private void DoUserInfoResult(String result) {
		// Resets the location-box label before parsing, whatever the outcome.
		localtion_info_cb.setText("车辆当前位置");
		if (result == null) {
			Toast.makeText(context, "没有获取到个人资料", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jo;
			try {
				jo = new JSONObject(result);

				String status = jo.getString("status");
				// Status "-2" starts a key reload and nothing is cached. For any other status
				// "data" is read before "0" is checked, so a reply without "data" goes to the
				// catch and shows no toast.
				if (jo.getString("status").equals("-2")) {// key 失效了
					// 网络请求发送key
					new LoadKeyTask(context).execute();
				} else {
					JSONObject dataObj = jo.getJSONObject("data");
					if (status.equals("0")) {

						// Each field falls back to "" when absent, so every cached value is a
						// non-null string.
						String charLoginName = dataObj
								.has("charLoginName") ? dataObj
								.getString("charLoginName") : "";
						String charProv = dataObj.has("charProv") ? dataObj
								.getString("charProv") : "";
						String charCity = dataObj.has("charCity") ? dataObj
								.getString("charCity") : "";
						String charOtherCity = dataObj
								.has("charOtherCity") ? dataObj
								.getString("charOtherCity") : "";
						String charName = dataObj.has("charName") ? dataObj
								.getString("charName") : "";

						String dtThruDate = dataObj.has("dtThruDate") ? dataObj
								.getString("dtThruDate") : "";
						String userTypeName = dataObj
								.has("userTypeName") ? dataObj
								.getString("userTypeName") : "";
						String charMobile = dataObj.has("charMobile") ? dataObj
								.getString("charMobile") : "";

						String charPhone1 = dataObj.has("charPhone1") ? dataObj
								.getString("charPhone1") : "";
						String charPhone2 = dataObj.has("charPhone2") ? dataObj
								.getString("charPhone2") : "";
						String charPhone3 = dataObj.has("charPhone3") ? dataObj
								.getString("charPhone3") : "";
						String unitName = dataObj.has("charUnitName") ? dataObj
								.getString("charUnitName") : "";

						// 保存到缓存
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
						settings.setUnitName(unitName);

						// The saved profile is then shown through handler case 5, which calls
						// initUserCache.
						settings.save(context);
						handler.sendEmptyMessage(5);

					} else {// 数据没有获取
						Toast
								.makeText(context, jo.getString("msg"),
										Toast.LENGTH_SHORT).show();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	// 货源
	// -----------------------------------------------------------------------

	private void LoadGoods() {
		// 货价
		freight_btn.addTextChangedListener(this);
		// 载重
		weightcarry_btn.addTextChangedListener(this);
		// Builds the initial cargo message, so the cargo tab already has text when first opened.
		MakeGoodsMsg();

	}

	/**
	 * 车源发布文本
	 */
	public void MakeTruckMsg() {

		// Vehicle message layout: "from→to，有<length><type>车，需<qty><unit><goods>货(途经:…)(note)。".
		// For example, length "9.6米", type "厢式车", qty "10", unit "吨", goods "普货", with no via or
		// note, gives "广州→北京，有9.6米厢式车，需10吨普货。".
		String carlgth = Global.getString(pt_carlength_btn.getText());
		// Every "车" is removed from the type so the fixed "车" added below is not doubled; "厢式车"
		// becomes "厢式".
		String cartp = Global.getString(pt_cartype_btn.getText()).replace("车",
				"");
		String cartext = "有" + carlgth + cartp + "车，";
		String goodsweight = Global.getString(pt_weightcarry_btn.getText());
		String goodstext = "需";
		String goodsunit = Global.getString(pt_unitgoods_btn.getText());
		// Every "货" is removed from the goods type so the trailing "货" is not doubled; "普货"
		// becomes "普".
		String goodstype = Global.getString(pt_goodstype_btn.getText()).replace(
				"货", "");
		// The unit appears only together with a quantity; a unit with no quantity is dropped from
		// the text.
		goodstext += goodsweight.equals("") ? "" : goodsweight + goodsunit;
		goodstext += goodstype.equals("") ? "" : goodstype;
		goodstext += "货";

		String goodscity = Global.getString(pt_goodscity_btn.getText());
		// The "(途经:" and ")" wrapper is what InitHistory searches for when it restores the via
		// text.
		goodscity = goodscity.equals("") ? "" : "(途经:" + goodscity + ")";

		String note = Global.getString(pt_note.getText());
		note = note.equals("") ? "" : "(" + note + ")";

		String from = Global.getString(from_btn.getText());
		String to = Global.getString(to_btn.getText());

		// This layout of arrow then full-width comma is what InitHistory's indexOf parsing
		// expects.
		truckmsg_edit.setText(from + "→" + to + "，" + cartext + goodstext
				+ goodscity + note + "。");
	}

	/**
	 * 货源发布文本
	 */
	public void MakeGoodsMsg() {
		// Cargo message layout: "from→to，有<qty><unit or 吨><type or 货>，需<length><type or
		// 车>(货在:…)，价格N元(note)。". For example, qty "20", no unit, type "钢材" and car type "不限" with
		// empty length give "…，有20吨钢材，需车。".
		String weight = Global.getString(weightcarry_btn.getText());
		String goodstype = Global.getString(goodstype_btn.getText());
		String unit = Global.getString(unitgoods_btn.getText());

		String goodstext = "有" + weight;
		// The unit defaults to "吨" only when a quantity exists; with no quantity and no type the
		// text is just "有货".
		goodstext += weight.equals("") ? "" : unit.equals("") ? "吨" : unit;
		goodstext += goodstype.equals("") ? "货" : goodstype;

		// "不限" becomes "车", so an unrestricted type reads "需…车" instead of showing "不限".
		String cartype = Global.getString(cartype_btn.getText()).replace("不限",
				"车");
		String carlength = Global.getString(carlength_btn.getText()).replace(
				"不限", "车");

		String goodscity = Global.getString(goodscity_btn.getText());
		// The "(货在:" and ")" wrapper is what InitHistory searches for when it restores the goods
		// city.
		goodscity = "".equals(goodscity) ? "" : "(货在:" + goodscity + ")";

		String cartext = "需" + carlength
				+ (cartype.equals("") ? "车" : cartype) + goodscity;

		String goodsprice = Global.getString(freight_btn.getText());
		// The price part has a leading full-width comma and "元" added only when a price is set.
		goodsprice = goodsprice.equals("") ? "" : "，价格" + goodsprice + "元";

		String from = Global.getString(from_btn.getText());
		String to = Global.getString(to_btn.getText());

		String note = Global.getString(this.note.getText());
		note = note.equals("") ? "" : "(" + note + ")";

		goodsmsg_edit.setText(from + "→" + to + "，" + goodstext + "，" + cartext
				+ goodsprice + note + "。");

	}

	// 加载车辆信息--成功
	public void EPHTruckInfoSuccess(String result) {
		// Entry point for the car reply; parsing, caching and UI refresh happen in
		// DoTruckInfoResult.
		DoTruckInfoResult(result);

	}

	// 加载车辆信息--失败
	public void EPHTruckInfoFailure(String errmsg) {
	}

	/**
	 * 显示车辆信息
	 *
	 * @param result
	 */
	private void DoTruckInfoResult(String result) {
		JSONObject jo;
		try {
			jo = new JSONObject(result);

			String status = jo.getString("status");

			// Status "-2" starts a key reload and returns early, so
			// IndexActivity.RefreshTruckState at the end is skipped only in this case.
			if (jo.getString("status").equals("-2")) {// key 失效了
				// 网络请求发送key
				new LoadKeyTask(context).execute();
				return;
			} else {
				if (status.equals("0")) {
					JSONObject dataObj = jo.getJSONObject("data");

					String carNo = dataObj.has("carNo") ? dataObj
							.getString("carNo") : "";
					String carType = dataObj.has("carType") ? dataObj
							.getString("carType") : "";
					String carWeight = dataObj.has("carWeight") ? dataObj
							.getString("carWeight") : "";
					// The length is normalized to end in exactly one "米": "9.6米" and "9.6" both
					// become "9.6米".
					String carLength = dataObj.has("carLength") ? dataObj
							.getString("carLength").replace("米", "") + "米" : "";
					String carMobile = dataObj.has("carMobile") ? dataObj
							.getString("carMobile") : "";

					String carUser = dataObj.has("carUser") ? dataObj
							.getString("carUser") : "";
					String CardID = dataObj.has("cardID") ? dataObj
							.getString("cardID") : "";
					String carMobile1 = dataObj.has("carMobile1") ? dataObj
							.getString("carMobile1") : "";
					String carUser1 = dataObj.has("carUser1") ? dataObj
							.getString("carUser1") : "";
					String CardID1 = dataObj.has("cardID1") ? dataObj
							.getString("cardID1") : "";
					String engineNo = dataObj.has("engineNo") ? dataObj
							.getString("engineNo") : "";
					String checkDate = dataObj.has("checkDate") ? dataObj
							.getString("checkDate") : "";
					// A date longer than 10 characters keeps only its first 10.
					checkDate = Global.getString(checkDate).length()<=10 ? checkDate
							: checkDate.substring(0,10);
					String buyDate = dataObj.has("buyDate") ? dataObj
							.getString("buyDate") : "";
					// Same 10-character cut as checkDate.
					buyDate = Global.getString(buyDate).length()<=10 ? buyDate:buyDate.substring(0,10);
					String expectTo = dataObj.has("expectTo") ? dataObj
							.getString("expectTo") : "";
					String imgCheckStatus = dataObj
							.has("imgCheckStatus") ? dataObj
							.getString("imgCheckStatus") : "";
					String imgCheckResult = dataObj
							.has("imgCheckResult") ? dataObj
							.getString("imgCheckResult") : "";
					// 保存到缓存
					DataSp settings = DataSp.getInstance();
					// Written to the shared DataSp instance without a load call here, then saved.
					// Handler case 2 then hides the add-car link and reapplies the cache.
					settings.setHasCar(true);
					settings.setCarNo(carNo);
					settings.setCarType(carType);
					settings.setCarLength(carLength);
					settings.setCarWeight(carWeight);
					settings.setCarUser(carUser);
					settings.setCarMobile(carMobile);
					settings.setCarID(CardID);
					settings.setCarUser1(carUser1);
					settings.setCarMobile1(carMobile1);
					settings.setCarID1(CardID1);
					settings.setEngineNo(engineNo);
					settings.setCheckDate(checkDate);
					settings.setBuyDate(buyDate);
					settings.setExpectTo(expectTo);
					settings.setImgCheckStatus(imgCheckStatus);
					settings.setImgCheckResult(imgCheckResult);

					settings.save(context);
					handler.sendEmptyMessage(2);// 显示

				} else {// 数据没有获取
					// A non-"0" status and a JSON error both lead to case 1, which shows the
					// add-car prompt.
					handler.sendEmptyMessage(1);
				}
			}

		} catch (JSONException e) {
			handler.sendEmptyMessage(1);// 显示
		}
		IndexActivity.RefreshTruckState();

	}

	/**
	 * Runs on the main thread and carries all UI updates that follow server replies. Case 6 also
	 * reposts itself to count down.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:// 开始
					editcar_tv.setText("正在获取车辆信息...");
					editcar_tv.setVisibility(View.VISIBLE);
					break;
				case 1:// 显示
					// Shows the add-car prompt and sets its click listener to the same tab switch
					// used in LoadTruck.
					editcar_tv.setText("未找到车辆信息，快来添加一下吧！");
					editcar_tv.setVisibility(View.VISIBLE);
					editcar_tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							IndexActivity.tabhost.setCurrentTab(2);
						}
					});
					MakeTruckMsg();
					break;
				case 2:// 隐藏
					editcar_tv.setText("");
					editcar_tv.setVisibility(View.GONE);
					// Reapplies the newly cached car and then rebuilds the vehicle message.
					initTruckCache();
					MakeTruckMsg();
					break;
				case 3:
					localtion_info_cb.setText("正在获取个人资料....");
					break;
				case 4:
					localtion_info_cb.setText("车辆当前位置");

					break;
				case 5:
					localtion_info_cb.setText("车辆当前位置");
					initUserCache();
					break;
				// Countdown step: each message decrements recLen and, while it stays above 0,
				// disables the button and reposts after 1000 ms. Starting from 3, the messages
				// show 2, 1 and then 0, which re-enables the button and restores "发布".
				case 6:// 剩余多少秒
					recLen--;
					publish_btn.setText("亲,请稍等" + recLen + "秒后发布");
					if (recLen > 0) {
						handler.sendMessageDelayed(handler.obtainMessage(6), 1000L);
						publish_btn.setEnabled(false);
					} else {
						publish_btn.setEnabled(true);
						publish_btn.setText("发布");
					}
					break;

				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Each contact box is hidden when its cached number is empty and otherwise shows the number as
	 * its label. Publish reads that label as the number to send.
	 */
	private void initUserCache() {
		DataSp settings = DataSp.getInstance();
		settings.load(context);

		String charMobile = settings.getCharMobile();
		mobile_cb.setVisibility(Global
				.getString(charMobile).equals("") ? View.GONE : View.VISIBLE);
		mobile_cb.setText(charMobile);

		String charPhone1 = settings.getCharPhone1();
		phone1_cb.setVisibility(Global
				.getString(charPhone1).equals("") ? View.GONE : View.VISIBLE);
		phone1_cb.setText(charPhone1);

		String charPhone2 = settings.getCharPhone2();
		phone2_cb.setVisibility(Global
				.getString(charPhone2).equals("") ? View.GONE : View.VISIBLE);
		phone2_cb.setText(charPhone2);

		String charPhone3 = settings.getCharPhone3();
		phone3_cb.setVisibility(Global
				.getString(charPhone3).equals("") ? View.GONE : View.VISIBLE);
		phone3_cb.setText(charPhone3);
	}

	/**
	 * 发布倒计时
	 */
	private int recLen = 30;// 秒

	@OnClick(R.id.publish_btn)
	public void publishBtnClick(View v) {
		Publish();
	}

	/**
	 * 发布信息
	 */
	String length = "", // 车长
			trucktype = "", // 车型
			goodsType = "", // 货型
			from = "", to = "", // 出发地,目的地
			msg = "",// 发布内容
			charContactor = "",// JSON-{"charProvFrom":"宁夏","charCityFrom":"固原","charOtherCityFrom":"西吉县"}
			weight = "",// 车源载重
			unitgoods = "",// 货源单位
			freight = "",// 货源价格
			mobile = "", phone1 = "", phone2 = "", phone3 = "", // 联系方式
			showTruck = "",// 1 显示车辆信息,0 不显示
			showLocation = "",// 1 显示车辆定位,0 不显示
			showMobile = "",// 1 显示,0 不显示
			showPhone1 = "",// 1 显示,0 不显示
			showPhone2 = "",// 1 显示,0 不显示
			showPhone3 = "",// 1 显示,0 不显示
			inputText = "";// 发布全部信息

	/**
	 * Gates run in order and each failing gate shows a notice and returns: expiry first, then
	 * tab-specific permission, then route and message checks, then required fields, contacts and
	 * the duplicate-interval check. Only after all of them is the request sent and history
	 * recorded.
	 */
	private void Publish() {
		DataSp settings = DataSp.getInstance();
		settings.load(context);
		boolean isBitIfTemp = settings.isBitIfTemp();// 是否发布货权
		String status = settings.getImgCheckStatus();// 获取发布状态--货源执行
		boolean hasCar = settings.isHasCar();// 当个用户是否有车辆信息
		int diffDay = settings.getDiffDay();// 过期天数
		String tel = Global.getString(settings.getTel());// 客服电话
		// The sentinel -100000000 skips the expiry check; any other value of 0 or less blocks
		// publishing.
		if (diffDay != -100000000 && diffDay <= 0) {// 过期
			DialogUtil.showDiffDayNotice(context, "服务已到期，请联系" + tel + "续费。", "关闭",
					"马上续费", tel);
			return;
		}
		// 处理
		if (intCol.equals("2")) {// 车源

			// Vehicle tab: no cached car, "未通过", "审核中", "未认证", and "已通过" without isBitIfTemp each
			// stop here. Any other status with a car passes.
			if (!hasCar) {// 未添加车辆信息
				String showMsg = "您尚无发布货运信息权限，请点击下面“申请认证”按钮，按要求提交申请资料；若已提交申请，请耐心等待审核通过。";
				String keyMsg = "申请认证";
				DialogUtil.showRzNotice(context, StringUtil.keyText(showMsg,
						keyMsg, "#47AAEC"), "暂不认证", "申请认证");
				return;
			} else if (status.equals("未通过")) {// 请处理，重新提交认证资料
				String showMsg = "您提交的认证信息不符合要求，审核未通过，请确认认证资料并重新提交审核。\n*"
						+ Global.getString(settings.getImgCheckResult());
				String keyMsg = "*"
						+ Global.getString(settings.getImgCheckResult());
				DialogUtil.showRzNotice(context, StringUtil.keyText(showMsg,
						keyMsg, "#FF0000"), "关闭", "重新认证");
				return;
			} else if (status.equals("审核中")) {// 进入审核中等待页面
				startActivity(new Intent(context, UserRzResultActivity.class));
				return;
			} else if (status.equals("未认证")) {// 未添加认证
				String showMsg = "您尚无发布货运信息权限，请点击下面“申请认证”按钮，按要求提交申请资料；若已提交申请，请耐心等待审核通过。";
				String keyMsg = "申请认证";
				DialogUtil.showRzNotice(context, StringUtil.keyText(showMsg,
						keyMsg, "#47AAEC"), "暂不认证", "申请认证");
				return;
			} else if (status.equals("已通过") && !isBitIfTemp) {
				String showMsg = "您尚无发布货运信息权限，请联系客服开通权限。";
				DialogUtil.showDiffDayNotice(context, showMsg, "关闭", "联系客服",
						tel);
				return;
			}
		} else {// 货源

			// Cargo tab: only isBitIfTemp is checked.
			if (!isBitIfTemp) {
				String showMsg = "您尚无发布货运信息权限，请联系客服开通权限。";
				DialogUtil.showDiffDayNotice(context, showMsg, "关闭", "联系客服",
						tel);
				return;
			}
		}

		// From and to come from button text. Both being "全国" is rejected, while either one alone
		// being "全国" is allowed.
		from = Global.getString(from_btn.getText());
		if (from.equals("")) {
			Toast.makeText(context, "请选择出发地", Toast.LENGTH_SHORT).show();
			return;
		}

		to = Global.getString(to_btn.getText());
		if (to.equals("")) {
			Toast.makeText(context, "请选择目的地", Toast.LENGTH_SHORT).show();
			return;
		} else if (from.equals("全国") && to.equals("全国")) {

			Toast.makeText(context, "出发地和目的地不能同时为全国",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The message is taken from the active tab's edit box, so manual edits made after the last
		// rebuild are sent.
		msg = intCol.equals("2") ? Global.getString(truckmsg_edit.getText())
				: Global.getString(goodsmsg_edit.getText());

		if (msg.equals("")) {
			Toast.makeText(context, "请输入信息内容", Toast.LENGTH_SHORT).show();
			return;
		} else if (hasSixLineNum(msg)) {
			Toast.makeText(context, "信息内容中不允许包含联系电话", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// The vehicle tab requires length and type, and clears the price. charContactor is not
		// assigned in this branch.
		if (intCol.equals("2")) {// --------------货车
			length = Global.getString(pt_carlength_btn.getText());
			if (length.equals("")) {
				Toast.makeText(context, "请选择车长", Toast.LENGTH_SHORT).show();
				return;
			}
			trucktype = Global.getString(pt_cartype_btn.getText());

			if (trucktype.equals("")) {
				Toast.makeText(context, "请选择车型", Toast.LENGTH_SHORT).show();
				return;
			}
			weight = Global.getString(pt_weightcarry_btn.getText());
			unitgoods = Global.getString(pt_unitgoods_btn.getText());// 单位
			goodsType = Global.getString(pt_goodstype_btn.getText());
			freight = "";

		} else {// -----------------第二选项卡 货源(显示)

			// On the cargo tab, "不限" is stripped from length, type, goods type and unit. That
			// makes a "不限" goods type empty, so it fails the goods-type check below.
			length = Global.getString(carlength_btn.getText()).replace("不限", "");
			trucktype = Global.getString(cartype_btn.getText()).replace("不限",
					"");
			weight = Global.getString(weightcarry_btn.getText());
			if (weight.equals("")) {
				Toast.makeText(context, "请选择货量", Toast.LENGTH_SHORT).show();
				return;
			}
			goodsType = Global.getString(goodstype_btn.getText()).replace("不限",
					"");
			if (goodsType.equals("")) {
				Toast.makeText(context, "请选择货型", Toast.LENGTH_SHORT).show();
				return;
			}
			unitgoods = Global.getString(unitgoods_btn.getText()).replace("不限",
					"");// 单位
			freight = Global.getString(freight_btn.getText());
			Map<String, String> goodsInCity = new HashMap<String, String>();
			goodsInCity.put("charProvFrom", goods_inpro);
			goodsInCity.put("charCityFrom", goods_incity);
			goodsInCity.put("charOtherCityFrom", goods_inOtherCity);

			// The goods-in triple is sent as a JSON object; InitHistory parses it back only when
			// it is wrapped in braces.
			charContactor = JSON.toJSONString(goodsInCity);
		}
		// 联系方式
		mobile = mobile_cb.isChecked() ? Global.getString(mobile_cb.getText())
				: "";
		phone1 = phone1_cb.isChecked() ? Global.getString(phone1_cb.getText())
				: "";
		phone2 = phone2_cb.isChecked() ? Global.getString(phone2_cb.getText())
				: "";
		phone3 = phone3_cb.isChecked() ? Global.getString(phone3_cb.getText())
				: "";

		// Each selected non-blank number gets a leading space before joining. With only the mobile
		// box and phone2 box checked, labelled A and B, charTel becomes " A B".
		mobile = mobile.trim().length() > 0 ? " " + mobile : "";
		phone1 = phone1.trim().length() > 0 ? " " + phone1 : "";
		phone2 = phone2.trim().length() > 0 ? " " + phone2 : "";
		phone3 = phone3.trim().length() > 0 ? " " + phone3 : "";
		String charTel = mobile + phone1 + phone2 + phone3;

		if (charTel.trim().length() == 0) {
			Toast.makeText(this, "联系方式不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		// 是否显示
		showTruck = (car_info_cb.isChecked() ? "1" : "0");
		showLocation = (localtion_info_cb.isChecked() ? "1" : "0");
		showMobile = mobile_cb.isChecked() ? "1" : "0";
		showPhone1 = (phone1_cb.isChecked() ? "1" : "0");
		showPhone2 = (phone2_cb.isChecked() ? "1" : "0");
		showPhone3 = (phone3_cb.isChecked() ? "1" : "0");

		// Concatenates every publish field into one key, then removes all spaces. The result is
		// compared with history records to find duplicates.
		inputText = intCol + charProvFrom + charCityFrom + charOtherCityFrom
				+ charProvTo + charCityTo + charOtherCityTo + charContactor
				+ mobile + showMobile + phone1 + showPhone1 + phone2
				+ showPhone2 + phone3 + showPhone3 + msg + trucktype + length
				+ weight + unitgoods + goodsType + freight;

		// 去除-空格,消除前后空格
		inputText = inputText.toString().trim().replaceAll(" ", "");
		long samePublishTime = publishHistoryDao.isSame(inputText);// 历史记录中是否有相同记录
		int seconds = 0;
		// publishTime is 0 until the first successful publish, and seconds stays 0 in that case.
		if (BaseApp.publishTime != 0) {
			seconds = (int) ((System.currentTimeMillis() - BaseApp.publishTime) / 1000);
		}

		int redept = BaseApp.resendDept;

		// Blocks only when an identical record exists and the last successful publish was between
		// 1 and resendDept seconds ago. For example, with resendDept 60 and the same text 30 s
		// after the last success, the toast is shown; an elapsed time of 0 s passes.
		if (samePublishTime != 0 && (seconds != 0 && seconds <= redept)) {
			Toast.makeText(context, "重复信息发布时间间隔不能短于" + redept + "秒",
					Toast.LENGTH_SHORT).show();

			return;
		}

		DataSp cm = DataSp.getInstance();
		cm.load(context);
		HashMap<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("intCol", intCol);// 1代表货，2代表车

		// 获取库中发布者归属地信息
		msgMap.put("charPostCity", cm.getCharCity());// 发布车源使用

		msgMap.put("charProvFrom", charProvFrom);// 出发地
		msgMap.put("charCityFrom", charCityFrom);// 出发地
		msgMap.put("charOtherCityFrom", charOtherCityFrom);// 出发地

		msgMap.put("charProvTo", charProvTo);// 目的地
		msgMap.put("charCityTo", charCityTo);// 目的地
		msgMap.put("charOtherCityTo", charOtherCityTo);// 目的地

		msgMap.put("charContactor", charContactor); // 货在城市
		// JSON-MAP对象格式，货源出发地
		msgMap.put("charTel", charTel);// 多个联系方式
		msgMap.put("charName", msg);// 发包消息内容

		msgMap.put("TruckType", trucktype);// 车辆类型
		msgMap.put("TruckLength", length);// 车辆长度(米)

		// -------------------------------货车新增字段
		msgMap.put("GoodsWeight", weight);// 货物重量
		msgMap.put("GoodsUnit", unitgoods);// 货物单位
		msgMap.put("GoodsType", goodsType);// 货物类型
		msgMap.put("GoodsPrice", freight);// 货物价格

		// 定位信息组装 如果 经度，纬度 有值，自动实时提交
		if (!localtion_info_cb.isChecked()
				|| LocationService.locationMap == null
				|| !intCol.equals("2")) {

			msgMap.put("Longidute", "");// 发布车源使用
			msgMap.put("Latidute", "");// 发布车源使用
		} else {
			try {
				msgMap.put("Longidute", String
						.valueOf(LocationService.locationMap
								.get("Longitude")));// 发布车源使用
				msgMap.put("Latidute", String.valueOf(LocationService.locationMap
						.get("Latitude")));// 发布车源使用
			} catch (Exception e) {
				msgMap.put("Longidute", "");// 发布车源使用
				msgMap.put("Latidute", "");// 发布车源使用
			}
		}

		msgMap.put("intUserID", cm.getUserId());
		String data = JsonUtil.map2Json(msgMap);
		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		// The command is the second "|"-separated part of CODE_SEND; the whole code is passed to
		// ResponseUtils below.
		jsondata.setCmd(Global.CODE_SEND.split("[|]")[1]);
		jsondata.setData(data);
		String json = JsonUtil.object2Json(jsondata);
		Log.e("发布信息json", data);
		// 发送请求
		new ResponseUtils(context, Global.CODE_SEND).Response(Global.API_URL,
				json, true);

		// --插入发布历史记录,相同记录只更新时间
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				// 相同记录的id
				String id = publishHistoryDao.sameRecordId(inputText);
				if (id != "") {
					publishHistoryDao.updateSameRecordTime(id);
				} else {
					publishHistoryDao.insert(intCol, charProvFrom, charCityFrom,
							charOtherCityFrom, charProvTo, charCityTo,
							charOtherCityTo, charContactor,
							"", "", mobile, showMobile, phone1, showPhone1,
							phone2, showPhone2, phone3, showPhone3, msg,
							trucktype, length, weight, unitgoods, goodsType,
							freight, showTruck, showLocation,
							String.valueOf(System.currentTimeMillis()));
				}

				// 常用信息保存
				saveOfenInfo(length, 2);
				saveOfenInfo(trucktype, 1);
				saveOfenInfo(goodsType, 201);
				saveOfenInfo(unitgoods, 202);

				return null;
			}

		}.execute();

	}

	/**
	 * 保存常用信息
	 *
	 * @param info
	 * @param code
	 */
	public void saveOfenInfo(String info, int code) {

		// Empty or null values are not stored. An existing entry found for this info and source
		// 100 is updated through updateOfenInfoTimes; otherwise a new entry is inserted with the
		// code, 1 and source 100.
		if (info == null || "".equals(info))
			return;
		@SuppressWarnings("unchecked")
		Map<String, Object> map = ofenInfoDao.loadOfenInfo(info, 100);
		if (map != null && map.size() > 0) {
			ofenInfoDao.updateOfenInfoTimes(map);
		} else {
			ofenInfoDao
					.insertOfenInfo(
							info,
							code,
							1,
							100);
		}

	}

	/**
	 * 信息内容中不允许包含联系电话（6个以上连续数字）
	 *
	 * @param msg
	 *            信息内容
	 * @return
	 */
	private boolean hasSixLineNum(String msg) {
		// Only ASCII digits count, so full-width digits never trigger the check.
		String numStr = "0123456789";

		char[] c = msg.toCharArray();

		// 默认0
		int digitRun = 0;

		// Counts the current run of digits and resets it on any other character. "车12345 6789"
		// never reaches 6 and returns false, while "车123456" returns true at the sixth digit.
		for (int j = 0; j < c.length; j++) {
			char cc = c[j];
			if (numStr.contains(String.valueOf(cc))) {
				digitRun++;
			} else {
				digitRun = 0;
			}

			if (digitRun >= 6) {

				return true;
			}
		}

		return false;
	}

	// 发布返回结果
	public void EPHPublishSuccess(String result) {
		// Entry point for the publish reply; DoPublishResult starts the countdown on success.
		DoPublishResult(result);
	}

	// 发布返回结果
	public void EPHPublishFailure(String errmsg) {

	}

	/**
	 * 执行发布结果
	 *
	 * @param result
	 */
	private void DoPublishResult(String result) {
		JSONObject jo;
		try {
			jo = new JSONObject(result);
			// On status "0" the countdown starts from BaseApp.sendDept and publishTime is stamped
			// for the duplicate-interval check. The server "msg" is shown for any status.
			if (jo.get("status").equals("0")) {

				recLen = BaseApp.sendDept;
				BaseApp.publishTime = System
						.currentTimeMillis();// 发布时计算一下
				handler.sendMessageDelayed(handler.obtainMessage(6), 1000L);

			}
			Toast.makeText(context, jo.getString("msg"), Toast.LENGTH_SHORT)
					.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the CODE_MYINFO request, with the cached user id as "ID" inside the data and the key
	 * and user id from Global in the wrapper.
	 */
	private String GetUserJson() {
		DataSp settings = DataSp.getInstance();
		settings.load(this);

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
	 * Builds the CODE_TRUCK request; the cached user id goes under "UserID" in the data.
	 */
	public String GetTruckJson() {
		DataSp settings = DataSp.getInstance();

		// 2、json数据
		HashMap<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("UserID", settings.getUserId());

		String data = JsonUtil.map2Json(msgMap);
		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		jsondata.setCmd(Global.CODE_TRUCK.split("[|]")[1]);
		jsondata.setData(data);

		return JsonUtil.object2Json(jsondata);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Called for text changes on freight_btn and weightcarry_btn, both cargo-tab buttons; it
		// rebuilds whichever tab is active.
		if (intCol.equals("2"))// --------------货车
			MakeTruckMsg();
		else
			MakeGoodsMsg();

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
							   long id) {
		// Rebuilds the active tab's message whenever an item is selected.
		if (intCol.equals("2"))
			MakeTruckMsg();
		else
			MakeGoodsMsg();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the whole task to the background instead of finishing this activity, and
		// returns false for the key event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}
	//设置货车的相关.--end

}
