/*
 * Edits the user's truck details and the owner and driver contacts. onCreate fills the form from
 * the DataSp cache. Each button opens a picker activity with startActivityForResult, and
 * onActivityResult writes the picked value back into a button, chosen by request code and, for
 * shared pickers, by the returned view id. Save checks the fields in order and stops at the first
 * failure with a tip; otherwise it sends an edit command wrapped in a JsonData envelope through
 * ResponseUtils and writes the same values to the cache. The reply handed to EPHTruckEditSuccess
 * opens the certification screen on status "0" or shows the server message.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.BaseConfig;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.StringUtil;
import com.dalmenia.logistics.util.TipUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆信息编辑
 */
public class TruckEditActivity extends BaseActivity {

	private static final String TAG = "TruckActivity";
	/**
	 * The activity itself, used as the Context for every intent, tip and DataSp load here.
	 */
	private Context context = this;

	@ViewInject(R.id.back_btn)
	private Button back_btn;
	/**
	 * Editable plate row. onResume swaps it with trucknum_tv, so only one of the two is visible at
	 * a time.
	 */
	@ViewInject(R.id.trucknum_row)
	private TableRow trucknum_row;
	/**
	 * Read-only plate text, set by LoadTruckInfo to the "车牌号：" prefix plus the cached plate.
	 */
	@ViewInject(R.id.trucknum_tv)
	private TextView trucknum_tv;// 车牌号
	@ViewInject(R.id.trucknum_btn)
	private Button trucknum_btn;// 车牌号
	@ViewInject(R.id.truckmodel_btn)
	private Button truckmodel_btn;// 车型
	@ViewInject(R.id.trucklength_btn)
	private Button trucklength_btn;// 车长
	@ViewInject(R.id.carweight_btn)
	private Button carweight_btn;// 载重
	@ViewInject(R.id.caruser_edit)
	private EditText caruser_edit;// 车主姓名
	@ViewInject(R.id.carmobile_btn)
	private Button carmobile_btn;// 车主手机号
	@ViewInject(R.id.carid_btn)
	private Button carid_btn;// 车主身份证号
	@ViewInject(R.id.caruser1_edit)
	private EditText caruser1_edit;// 司机姓名
	@ViewInject(R.id.carmobile1_btn)
	private Button carmobile1_btn;// 司机手机号
	@ViewInject(R.id.carid1_btn)
	private Button carid1_btn;// 司机身份证号
	@ViewInject(R.id.engineno_edit)
	private EditText engineno_edit;
	@ViewInject(R.id.checkdate_btn)
	private Button checkdate_btn;// 年检日期
	@ViewInject(R.id.buydate_btn)
	private Button buydate_btn;// 购车时间
	/**
	 * Its tag holds the province and city string returned by the city picker, and it is sent back
	 * to the picker as the preselection.
	 */
	@ViewInject(R.id.expectto_btn)
	private Button expectto_btn;// 期望到达地
	@ViewInject(R.id.save_btn)
	private Button save_btn;
	@ViewInject(R.id.tip_tv)
	private TextView tip_tv;

	@OnClick(R.id.back_btn)
	public void backBtnClick(View v) {
		finish();
	}

	@OnClick(R.id.trucknum_btn)
	public void trucknumBtnClick(View v) {
		closeKeyBoard();
		// Request code 7 is matched by case 7 in onActivityResult, where an empty returned value
		// leaves the current plate in place.
		startActivityForResult(
				new Intent(context, TruckNumActivity.class).putExtra("value",
						Global.getString(trucknum_btn.getText())), 7);
	}

	@OnClick(R.id.truckmodel_btn)
	public void truckmodelBtnClick(View v) {
		closeKeyBoard();
		// BaseConfig.TRUCK_MODEL is both the request code and the onActivityResult case that
		// writes the chosen model into truckmodel_btn.
		ToCheckCondition(R.string.select_truckmodel, R.string.key_truckmodel,
				BaseConfig.TRUCK_MODEL, Global.getString(truckmodel_btn.getText()));
	}

	@OnClick(R.id.trucklength_btn)
	public void trucklengthBtnClick(View v) {
		closeKeyBoard();
		// The button shows the length without its unit, so "米" is added back before passing it as
		// the current value, e.g. "9.6" becomes "9.6米".
		ToCheckCondition(R.string.select_trucklength, R.string.key_trucklength,
				BaseConfig.TRUCK_LENTH, Global.getString(trucklength_btn.getText()) + "米");
	}

	@OnClick(R.id.carmobile_btn)
	public void carmobileBtnClick(View v) {
		closeKeyBoard();
		// The button's own view id goes out as "id" and comes back in the result, so the
		// INPUT_PHONE case can tell carmobile_btn from carmobile1_btn.
		this.ToCheckNumLetter(v.getId(),
				Global.getString(carmobile_btn.getText().toString()), BaseConfig.INPUT_PHONE,
				"选择车主手机号");
	}

	@OnClick(R.id.carid_btn)
	public void caridBtnClick(View v) {
		this.ToCheckNumLetter(v.getId(),
				Global.getString(carid_btn.getText().toString()), BaseConfig.INPUT_CARDID,
				"选择车主身份证号");
	}

	@OnClick(R.id.carmobile1_btn)
	public void carmobile1BtnClick(View v) {
		this.ToCheckNumLetter(v.getId(),
				Global.getString(carmobile1_btn.getText().toString()), BaseConfig.INPUT_PHONE,
				"选择司机手机号");
	}

	@OnClick(R.id.carid1_btn)
	public void carid1BtnClick(View v) {
		closeKeyBoard();
		this.ToCheckNumLetter(v.getId(),
				Global.getString(carid1_btn.getText().toString()), BaseConfig.INPUT_CARDID,
				"选择司机身份证号");
	}

	@OnClick(R.id.checkdate_btn)
	public void checkdateBtnClick(View v) {
		// Both date buttons share request code 24, and the returned "id" decides which one gets
		// the date. Only the date part is asked for, with time set to false.
		this.ToCheckDateTime(true, false,
				checkdate_btn.getText().toString(), "", v.getId(), 24);
	}

	@OnClick(R.id.buydate_btn)
	public void buydateBtnClick(View v) {
		this.ToCheckDateTime(true, false,
				Global.getString(buydate_btn.getText().toString()), "",
				v.getId(), 24);
	}

	@OnClick(R.id.carweight_btn)
	public void carweightBtnClick(View v) {
		closeKeyBoard();
		this.ToCheckNumLetter(v.getId(),
				Global.getString(carweight_btn.getText().toString()), BaseConfig.INPUT_NUM_DOT,
				"选择载重");
	}

	@OnClick(R.id.expectto_btn)
	public void expecttoBtnClick(View v) {
		// Any "EDIT" text is stripped from the tag before it is passed as the provCitys
		// preselection. Request code 9 routes the answer back to expectto_btn.
		this.ToCheckCity(9, v.getId(),
				Global.getString(expectto_btn.getTag()).replace("EDIT", ""),
				Global.getString(expectto_btn.getText()));
	}

	@OnClick(R.id.save_btn)
	public void saveBtnClick(View v) {
		Save();
	}

	/**
	 * The same constant goes in as both "requestCode" and "type", so the input kind the picker
	 * offers and the onActivityResult case that handles it always agree.
	 */
	private void ToCheckNumLetter(int id, String value, int requestCode,
			String title) {
		Intent intent = new Intent(context, CommNumActivity.class);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("type", requestCode);
		intent.putExtra("title", title);
		intent.putExtra("value", value);
		intent.putExtra("id", id);
		startActivityForResult(intent, requestCode);
	}

	private void ToCheckDateTime(boolean date, boolean time, String dateValue,
			String timeValue, int id, int requestCode) {
		Intent intent = new Intent(context, DateTimeActivity.class);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("date", date);
		intent.putExtra("time", time);
		intent.putExtra("dateValue", dateValue);
		intent.putExtra("timeValue", timeValue);
		intent.putExtra("id", id);
		startActivityForResult(intent, requestCode);
	}

	private void ToCheckCity(int requestCode, int id, String provCitys,
			String value) {
		Intent intent = new Intent(context, City2Activity.class);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("value", value);
		intent.putExtra("provCitys", provCitys);
		intent.putExtra("id", id);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * title and key are string resource ids passed as ints, not resolved text.
	 */
	private void ToCheckCondition(int title, int key, int requestCode,
			String value) {
		Intent intent = new Intent(context, ConditionActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("key", key);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("value", value);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.truckedit_activity);
		BaseApp.addActivity(this);
		// Injection must run before LoadTruckInfo, because the loader writes into the @ViewInject
		// fields, which are still null until inject fills them.
		ViewUtils.inject(this);
		// 加载车辆信息
		LoadTruckInfo();

		// msg colours "注：" (chars 0–2) and "*" (char 3) of this text red.
		tip_tv.setText(msg("注：带*号为必填项。"));
	}

	@Override
	protected void onResume() {
		DataSp sp = DataSp.getInstance();
		sp.load(context);
		// Once the image check has passed, the plate is shown only as text and the plate picker
		// row is hidden. Any other status keeps it editable. This runs on every resume.
		if (sp.getImgCheckStatus().equals("已通过")) {
			trucknum_row.setVisibility(View.GONE);
			trucknum_tv.setVisibility(View.VISIBLE);
		} else {
			trucknum_row.setVisibility(View.VISIBLE);
			trucknum_tv.setVisibility(View.GONE);
		}
		super.onResume();
	}

	/**
	 * 加载车辆信息
	 */
	private void LoadTruckInfo() {
		DataSp settings = DataSp.getInstance();
		settings.load(context);
		String carNo = settings.getCarNo();
		trucknum_btn.setText(carNo);
		trucknum_tv.setText("车牌号：" + carNo);
		truckmodel_btn.setText(settings.getCarType());
		// The cache keeps the length with "米". The button shows only the number, and Save and
		// Update append the unit again.
		trucklength_btn.setText(settings.getCarLength().replace("米", ""));
		carweight_btn.setText(settings.getCarWeight());
		// An empty owner name falls back to the account's own name. The same fallback, to the same
		// account name and mobile, is used for the owner mobile and for both driver fields below.
		String caruser = Global.getString(settings.getCarUser());
		if (caruser.equals(""))
			caruser = Global.getString(settings.getCharName());
		caruser_edit.setText(caruser);
		String carmobile = Global.getString(settings.getCarMobile());
		if (carmobile.equals(""))
			carmobile = Global.getString(settings.getCharMobile());
		carmobile_btn.setText(carmobile);
		carid_btn.setText(settings.getCarID());
		String caruser1 = Global.getString(settings.getCarUser1());
		if (caruser1.equals(""))
			caruser1 = Global.getString(settings.getCharName());
		caruser1_edit.setText(caruser1);
		String carmobile1 = Global.getString(settings.getCarMobile1());
		if (carmobile1.equals(""))
			carmobile1 = Global.getString(settings.getCharMobile());
		carmobile1_btn.setText(carmobile1);
		carid1_btn.setText(settings.getCarID1());
		engineno_edit.setText(settings.getEngineNo());
		checkdate_btn.setText(settings.getCheckDate());
		buydate_btn.setText(settings.getBuyDate());
		expectto_btn.setText(settings.getExpectTo());
	}

	/**
	 * 构造车辆信息请求的JSON
	 */
	public String truckJson() {
		DataSp settings = DataSp.getInstance();
		settings.load(context);

		// The only payload field is UserID, taken from the cached settings.
		HashMap<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("UserID", settings.getUserId());
		String data = JsonUtil.map2Json(msgMap);

		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		// The command is the part after the first "|" of CODE_TRUCK, e.g. "x|y" splits into
		// ["x","y"] and index 1 gives "y".
		jsondata.setCmd(Global.CODE_TRUCK.split("[|]")[1]);
		jsondata.setData(data);
		return JsonUtil.object2Json(jsondata);
	}

	private void DoTruckEditResult(String result) {
		JSONObject jo;
		try {
			jo = new JSONObject(result);
			// This matches only when status is the JSON string "0". A numeric 0 returns an Integer
			// from get and does not match. A reply that doesn't parse, or lacks status or msg,
			// shows a tip.
			if (jo.get("status").equals("0")) {// 去车辆认证
				// onActivityResult has no case 100. The only effect of coming back from this
				// screen is that a resultCode of 101 closes this activity too.
				startActivityForResult(
						new Intent(context, UserRzActivity.class), 100);
			} else {// 提示消息
				TipUtil.ShowTip(context, jo.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			TipUtil.ShowTip(context, "数据解析错误");
		}
	}

	public void EPHTruckEditSuccess(String result) {
		DoTruckEditResult(result);
	}

	public void EPHTruckEditFailure(String result) {

	}

	private void Save() {
		// Checks run top to bottom. The first failing field shows a tip and returns, so nothing is
		// sent or cached until every check passes.
		String carNum = Global.getString(trucknum_btn.getText().toString()
				.trim());
		if (carNum.equals("")) {
			TipUtil.ShowTip(context, "请选择车牌号");
			return;
		}
		// Length counts chars, so a plate of one Chinese character plus six letters or digits
		// gives 7.
		if (carNum.length() != 7) {
			TipUtil.ShowTip(context, "车牌号必须为7位");
			return;
		}
		String cartype = Global.getString(truckmodel_btn.getText());
		if (cartype.equals("")) {
			TipUtil.ShowTip(context, "请选择车辆类型");
			return;
		}
		String carlength = Global.getString(trucklength_btn.getText()
				.toString().trim());
		if (carlength.equals("")) {
			TipUtil.ShowTip(context, "请选择车长");
			return;
		}
		String carweight = Global.getString(carweight_btn.getText().toString()
				.trim());
		if (carweight.equals("")) {
			TipUtil.ShowTip(context, "请选择载重");
			return;
		}
		String caruser = Global
				.getString(caruser_edit.getText().toString().trim());
		if (caruser.equals("")) {
			TipUtil.ShowTip(context, "请输入车主姓名");
			return;
		}
		// Each Chinese character is one char, so two characters meet the minimum. IsAllChinese
		// then rejects mixed input.
		if (caruser.length() < 2) {
			TipUtil.ShowTip(context, "车主姓名不能少于2个汉字");
			return;
		}
		if (!StringUtil.IsAllChinese(caruser)) {
			TipUtil.ShowTip(context, "车主姓名请全部输入汉字");
			return;
		}
		String carmobile = Global.getString(carmobile_btn.getText().toString()
				.trim());
		if (carmobile.equals("")) {
			TipUtil.ShowTip(context, "请输入车主手机号");
			return;
		}
		// Only the length is checked here, not that every char is a digit.
		if (carmobile.length() != 11) {
			TipUtil.ShowTip(context, "车主手机号必须是11位数字");
			return;
		}
		String carid = Global.getString(carid_btn.getText().toString().trim());
		// The ID number is optional: an empty value passes, and a non-empty one must be 15 or 18
		// chars long.
		if (carid.length() > 0 && carid.length() != 15 && carid.length() != 18) {
			TipUtil.ShowTip(context, "请车主身份证号长度必须为15位或18位");
			return;
		}
		String caruser1 = Global.getString(caruser1_edit.getText().toString()
				.trim());
		if (caruser1.equals("")) {
			TipUtil.ShowTip(context, "请输入司机姓名");
			return;
		}
		if (caruser1.length() < 2) {
			TipUtil.ShowTip(context, "司机姓名不能少于2个汉字");
			return;
		}
		if (!StringUtil.IsAllChinese(caruser1)) {
			TipUtil.ShowTip(context, "司机姓名请全部输入汉字");
			return;
		}
		String carmobile1 = Global.getString(carmobile1_btn.getText()
				.toString().trim());
		if (carmobile1.equals("")) {
			TipUtil.ShowTip(context, "请输入司机手机号");
			return;
		}
		if (carmobile1.length() != 11) {
			TipUtil.ShowTip(context, "司机手机号必须是11位数字");
			return;
		}
		String carid1 = Global
				.getString(carid1_btn.getText().toString().trim());
		if (carid1.length() > 0 && carid1.length() != 15 && carid1.length() != 18) {
			TipUtil.ShowTip(context, "请司机身份证号长度必须为15位或18位");
			return;
		}
		// Engine number, dates and expected destination are not validated and may be empty.
		String engineNo = Global.getString(engineno_edit.getText().toString()
				.trim());
		String checkDate = Global.getString(checkdate_btn.getText().toString()
				.trim());
		String buyDate = Global.getString(buydate_btn.getText().toString()
				.trim());
		String expectto = Global.getString(expectto_btn.getText().toString()
				.trim());
		// Update issues the server request. UpdateCacheTruck then writes the same values to the
		// local cache in the same call, and Save does not check the server reply first.
		Update(carNum, carmobile, caruser, cartype, carweight, carlength,
				expectto, carid, caruser1, carmobile1, carid1, engineNo,
				checkDate, buyDate);

		UpdateCacheTruck(carNum, carmobile, caruser, cartype, carweight,
				carlength, expectto, carid, caruser1, carmobile1, carid1,
				engineNo, checkDate, buyDate);

	}

	/**
	 * Writes the validated form into the DataSp singleton and persists it with save, so the next
	 * LoadTruckInfo shows these values.
	 */
	private void UpdateCacheTruck(String carNo, String carMobile,
			String carUser, String carType, String carWeight,
			String carLength, String expectTo, String carid, String caruser1,
			String carmobile1, String carid1, String engineNo,
			String checkDate, String buyDate) {
		DataSp settings = DataSp.getInstance();// 通过单例模式获取内存数据
		settings.load(context);

		// getInstance returns the same singleton, so this reassignment keeps the data just loaded
		// and only the fields set below change.
		settings = DataSp.getInstance();// 通过单例模式获取内存数据
		// Marks the user as owning a truck whenever the form is saved.
		settings.setHasCar(true);
		settings.setCarNo(carNo);
		settings.setCarType(carType);
		// Restores the unit the button hides, keeping the cached length in the "9.6米" form that
		// LoadTruckInfo strips.
		settings.setCarLength(carLength + "米");
		settings.setCarWeight(carWeight);
		settings.setCarUser(carUser);
		settings.setCarMobile(carMobile);
		settings.setCarID(carid);
		settings.setCarUser1(caruser1);
		settings.setCarMobile1(carmobile1);
		settings.setCarID1(carid1);
		settings.setEngineNo(engineNo);
		settings.setCheckDate(checkDate);
		settings.setBuyDate(buyDate);
		settings.setExpectTo(expectTo);

		settings.save(context);
	}

	private void Update(String CarNo, String CarMobile, String CarUser,
			String CarType, String CarWeight, String CarLength,
			String ExpectTo, String carid, String caruser1, String carmobile1,
			String carid1, String engineNo, String checkDate, String buyDate) {
		DataSp settings = DataSp.getInstance();
		settings.load(context);

		// The payload keys are the server's field names. Owner fields have no suffix and driver
		// fields end in 1.
		HashMap<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("UserID", settings.getUserId());

		msgMap.put("CarNo", CarNo);
		msgMap.put("CarType", CarType);
		msgMap.put("CarWeight", CarWeight);
		msgMap.put("CarLength", CarLength + "米");
		// Volume is not on this form and is always sent empty.
		msgMap.put("CarVolume", "");

		msgMap.put("CarUser", CarUser);
		msgMap.put("CarMobile", CarMobile);
		msgMap.put("CardID", carid);

		msgMap.put("CarUser1", caruser1);
		msgMap.put("CarMobile1", carmobile1);
		msgMap.put("CardID1", carid1);

		msgMap.put("EngineNo", engineNo);
		msgMap.put("CheckDate", checkDate);
		msgMap.put("BuyDate", buyDate);

		msgMap.put("ExpectTo", ExpectTo);
		String data = JsonUtil.map2Json(msgMap);

		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		// The command is the part of CODE_EDIT_TRUCK after "|", the same split as in truckJson.
		jsondata.setCmd(Global.CODE_EDIT_TRUCK.split("[|]")[1]);
		jsondata.setData(data);
		String json = JsonUtil.object2Json(jsondata);

		// ResponseUtils gets the full CODE_EDIT_TRUCK string, not just the split command, along
		// with the enveloped JSON.
		new ResponseUtils(context, Global.CODE_EDIT_TRUCK).Response(
				Global.API_URL, json, true);
	}

	/**
	 * 将提示文字中的“注：”和“*”标为红色
	 */
	private SpannableString msg(String str) {
		// The map keys are only labels. The values are the substrings to colour, and HashMap order
		// does not matter because each span is applied on its own.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("aa", "注：");
		map.put("bb", "*");

		SpannableString ss = new SpannableString(str);
		Set<String> set = map.keySet();
		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = map.get(key);
			if (!TextUtils.isEmpty(value)) {
				// indexOf finds only the first occurrence, so a second "*" in the text would stay
				// uncoloured. A value that is not found gives -1 and is skipped.
				int start = str.indexOf(value);
				int end = start + value.length();
				if (start > -1)
					ss.setSpan(new ForegroundColorSpan(Color.RED),
							start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ss;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A 101 result finishes this screen, but when data is present the switch below still runs
		// on the closing activity.
		if (resultCode == 101)
			finish();

		// With null data nothing is updated and super.onActivityResult is not called.
		if (data != null) {
			String value = data.getStringExtra("value");
			switch (requestCode) {
			case BaseConfig.TRUCK_MODEL:
				truckmodel_btn.setText(value);
				break;
			case BaseConfig.TRUCK_LENTH:
				trucklength_btn.setText(value.replace("米", ""));
				break;
			// Case 7 is the plate picker request from trucknumBtnClick.
			case 7:
				if (!value.equals(""))
					trucknum_btn.setText(value);
				break;
			case 9:
				String provCitys = Global.getString(data
						.getStringExtra("provCitys"));
				int id = data.getIntExtra("id", 0);
				// A missing "id" defaults to 0, and in that case the destination and its tag are
				// both left as they were.
				if (id != 0) {
					expectto_btn.setText(value);
					expectto_btn.setTag(provCitys);
				}
				break;
			case 24:
				// The returned id is a view id, so findViewById gives either checkdate_btn or
				// buydate_btn.
				int btnId = data.getIntExtra("id", 0);
				if (btnId != 0)
					((Button) findViewById(btnId)).setText(data
							.getStringExtra("dateValue"));
				break;
			case BaseConfig.INPUT_PHONE://手机号
				int phoneid = data.getIntExtra("id", 0);
				if (phoneid != 0) {
					String str = Global.getString(data.getStringExtra("value"));
					((Button) findViewById(phoneid)).setText(str);
				}
				break;
			case BaseConfig.INPUT_CARDID://身份证
				int cardid = data.getIntExtra("id", 0);
				if (cardid != 0) {
					String str = Global.getString(data.getStringExtra("value"));
					((Button) findViewById(cardid)).setText(str);
				}
				break;
			case BaseConfig.INPUT_NUM_DOT://载重
				int dotid = data.getIntExtra("id", 0);
				if (dotid != 0) {
					String str = data.getStringExtra("value");
					Button button = (Button)findViewById(dotid);
					// A bare "0." from the numeric input is shown as "0". Other values, such as
					// "12.", are shown as returned.
					if(str.equals("0.")){
						str = "0";
					}
					button.setText(str);
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
