/*
 * Base activity that restyles views on every resume from Global.openSkin and Global.fontSize,
 * offers a share sheet that sends a page link to QQ, Qzone, WeChat chat, WeChat timeline or SMS,
 * and turns JSON route arrays into display text. refreshSkin walks the views that
 * ViewControllerUtils.getAllChildViews returns for the decor view. It picks one branch per view by
 * class, then sets colors, backgrounds and text size according to the view's tag string.
 * showShareDialog builds a fresh dialog whose buttons each dismiss it before sending. The two
 * WeChat buttons share the isStart flag, so a WeChat click is ignored while an earlier send thread
 * has not yet reset it.
 */
package com.dalmenia.logistics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.dalmenia.logistics.ui.sub.TipPopupWindow;
import com.dalmenia.logistics.util.ViewControllerUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {

	/**
	 * Static, so one list serves every activity in the process; getActivityByName searches it and
	 * removeActivity drops entries from it.
	 */
	public static ArrayList<Activity> allActivity = new ArrayList<Activity>();
	/**
	 * Dialog from the latest showShareDialog call; disMissDialog sets it back to null after
	 * dismissing it.
	 */
	private BaseDialog shareDialog;
	public TipPopupWindow tipWIndow;
	/**
	 * Set on the UI thread just before a WeChat send thread starts and cleared by that thread
	 * after sendReq, so both WeChat buttons do nothing in between.
	 */
	private boolean isStart = false;

	/**
	 * Returns the first listed activity whose fully qualified class name contains name anywhere,
	 * so a short fragment can match several classes; for example "Main" matches both
	 * ...MainActivity and ...DomainActivity. Returns null when nothing matches or the list is
	 * empty.
	 */
	public static Activity getActivityByName(String name) {
		Iterator<Activity> iterator = allActivity.iterator();
		while (iterator.hasNext()) {
			Activity ac = iterator.next();
			if (ac.getClass().getName().indexOf(name) >= 0) {
				return ac;
			}
		}
		return null;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Restyling runs before super.onResume on each resume, so any change to the skin flag or
		// font size since the last resume is applied whenever the screen comes back.
		refreshSkin();
		super.onResume();
	}

	/**
	 * Because the branches form an else-if chain, each view gets at most one branch, so subclasses
	 * are tested before their parents: CheckBox and RadioButton come before Button. A view whose
	 * tag matches none of its branch's strings is left unchanged, except for the unconditional
	 * font size and the TableRow background.
	 */
	private void refreshSkin() {
		List<View> list = ViewControllerUtils.getAllChildViews(getWindow()
				.getDecorView());
		for (int i = 0; i < list.size(); i++) {
			View v = list.get(i);
			if (v instanceof RelativeLayout) {
				RelativeLayout rl = (RelativeLayout) v;
				// TITLE, ROW and BODY are tested one after another, but a tag is one string, so at
				// most one of them applies to a view.
				if (Global.getString(v.getTag()).equals("TITLE")) {
					rl.setBackgroundColor(Global.openSkin ? Color
							.parseColor("#2B313A") : Color
							.parseColor("#2E557E"));
				}
				if (Global.getString(v.getTag()).equals("ROW")) {
					rl.setBackgroundColor(Global.openSkin ? Color.BLACK
							: Color.WHITE);
				}
				if (Global.getString(v.getTag()).equals("BODY")) {
					rl.setBackgroundColor(Global.openSkin ? Color.BLACK
							: Color.parseColor("#F7F7F7"));
				}
			} else if (v instanceof RadioGroup) {
				RadioGroup rg = (RadioGroup) v;
				if (Global.getString(v.getTag()).equals("ROW")) {
					rg.setBackgroundColor(Global.openSkin ? Color.BLACK
							: Color.WHITE);
				}
			} else if (v instanceof TableRow) {
				// TableRow is a LinearLayout, so it is tested before that branch too.
				TableRow tr = (TableRow) v;
				// Every TableRow gets the row background whatever its tag.
				tr.setBackgroundColor(Global.openSkin ? Color.BLACK
						: Color.WHITE);
			} else if (v instanceof LinearLayout) {
				LinearLayout ll = (LinearLayout) v;
				if (Global.getString(v.getTag()).equals("BODY")) {
					ll.setBackgroundColor(Global.openSkin ? Color.BLACK
							: Color.parseColor("#F7F7F7"));
				}
				if (Global.getString(v.getTag()).equals("ROW")) {
					ll.setBackgroundColor(Global.openSkin ? Color.BLACK
							: Color.WHITE);
				}
				if (Global.getString(v.getTag()).equals("TITLE")) {
					ll.setBackgroundColor(Global.openSkin ? Color
							.parseColor("#2B313A") : Color
							.parseColor("#2E557E"));
				}
				if (Global.getString(v.getTag()).equals("DIALOG")) {
					ll.setBackgroundColor(Global.openSkin ? Color
							.parseColor("#2B313A") : Color
							.parseColor("#2B313A"));
				}

			} else if (v instanceof ScrollView) {
				ScrollView rg = (ScrollView) v;
				if (Global.getString(v.getTag()).equals("BODY")) {
					// A ScrollView tagged BODY gets its own color pair; BODY1 gives it the pair
					// that BODY gives layouts.
					rg.setBackgroundColor(Global.openSkin ? Color
							.parseColor("#101010") : Color
							.parseColor("#2E557E"));
				}
				if (Global.getString(v.getTag()).equals("BODY1")) {
					rg.setBackgroundColor(Global.openSkin ? Color.BLACK
							: Color.parseColor("#F7F7F7"));
				}
			} else if (v instanceof GridView) {
				GridView rg = (GridView) v;
				if (Global.getString(v.getTag()).equals("ROW")) {
					rg.setBackgroundColor(Global.openSkin ? Color.BLACK
							: Color.WHITE);
				}
			} else if (v instanceof RadioButton) {
				RadioButton tv = (RadioButton) v;
				// The font size goes on every RadioButton; only the text color depends on the
				// NOSKIN tag.
				tv.setTextSize(Global.fontSize);
				if (Global.getString(v.getTag()).equals("NOSKIN")) {
					tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
				}
			} else if (v instanceof EditText) {
				EditText et = (EditText) v;
				et.setTextSize(Global.fontSize);
				if (Global.getString(v.getTag()).equals("NOSKIN")) {
					et.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
				}
				if (Global.getString(v.getTag()).equals("NOSKIN1")) {
					if (Global.openSkin) {
					}
					// The NOSKIN1 background drawable is the same whichever skin is active.
					et.setBackgroundResource(R.drawable.edit_border_bg1);
				}
				// REG_NOSKIN sets the background, text and hint colors together, so all three
				// always switch as a set.
				if (Global.getString(v.getTag()).equals("REG_NOSKIN")) {
					et.setBackgroundColor(Global.openSkin ? Color.BLACK : Color
							.parseColor("#F7F7F7"));
					et.setTextColor(Global.openSkin ? Color.WHITE : Color
							.parseColor("#005595"));
					et.setHintTextColor(Global.openSkin ? Color.WHITE : Color
							.parseColor("#C9C9C6"));
				}

				if (Global.getString(v.getTag()).equals("EDIT")) {
					et.setTextColor(Global.openSkin ? Color.parseColor("#3C82E1")
							: Color.parseColor("#3C82E1"));
					et.setBackgroundColor(Global.openSkin ? Color.BLACK
							: Color.WHITE);
				}
			} else if (v instanceof CheckBox) {
				CheckBox et = (CheckBox) v;
				et.setTextSize(Global.fontSize); // like the other text views
				if (Global.getString(v.getTag()).equals("NOSKIN")) {
					et.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
				}
			} else if (v instanceof Button) {
				Button btn = (Button) v;
				btn.setTextSize(Global.fontSize);
				if (Global.getString(v.getTag()).equals("NOSKIN")) {
					btn.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
				}
				if (Global.getString(v.getTag()).equals("REG_NOSKIN")) {
					// With the skin on, a plain color replaces the background; otherwise the
					// edit_bg drawable is set, so switching the skin off restores it on the next
					// resume.
					if (Global.openSkin) {
						btn.setBackgroundColor(Color.BLACK);
					} else {
						btn.setBackgroundResource(R.drawable.edit_bg);
					}
					btn.setTextColor((Global.openSkin ? Color.WHITE : Color
							.parseColor("#005595")));
				}
				if (Global.getString(v.getTag()).equals("DIALOG")) {
					btn.setTextColor(Global.openSkin ? Color.parseColor("#FFFFFF")
							: Color.parseColor("#FFFFFF"));
					btn.setBackgroundColor(Global.openSkin ? Color.parseColor("#2B313A")
							: Color.parseColor("#2B313A"));
				}
			} else if (v instanceof TextView) {
				// After the branches of its subclasses above, which would never run behind it.
				TextView tv = (TextView) v;
				// Only the notbig tag keeps a TextView's own size; every other TextView, tagged or
				// not, gets Global.fontSize.
				if (!Global.getString(v.getTag()).equals("notbig"))
					tv.setTextSize(Global.fontSize);
				if (Global.getString(v.getTag()).equals("NOSKIN")) {
					tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
				}
				if (Global.getString(v.getTag()).equals("BLUEWRITE")) {
					tv.setTextColor(Global.openSkin ? Color.WHITE : Color
							.parseColor("#2E557E"));
				}
				if (Global.getString(v.getTag()).equals("EDIT")) {
					tv.setTextColor(Global.openSkin ? Color.parseColor("#3C82E1")
							: Color.parseColor("#3C82E1"));
				}
				if (Global.getString(v.getTag()).equals("LAB")) {
					tv.setTextColor(Global.openSkin ? Color.parseColor("#808080")
							: Color.parseColor("#808080"));
				}
				if (Global.getString(v.getTag()).equals("DIALOG")) {
					tv.setTextColor(Global.openSkin ? Color.parseColor("#FFFFFF")
							: Color.parseColor("#FFFFFF"));
				}
			}
		}

		// Requests one redraw of the window once all the views are updated.
		getWindow().getDecorView().invalidate();
	}

	/**
	 * Removing an activity that is not in the list leaves the list unchanged.
	 */
	public static void removeActivity(Activity activity) {
		allActivity.remove(activity);
	}

	// / <summary>
	// / 显示分享选项
	// / </summary>
	public void showShareDialog(final String pageUrl, final String title,
			final String description, String picPath) {
		// Each call builds a new dialog and overwrites shareDialog, which disMissDialog later
		// reads.
		shareDialog = new BaseDialog(this, R.style.dialog);

		View view = LinearLayout.inflate(this, R.layout.dialog_share, null);
		ImageView share_qq = (ImageView) view.findViewById(R.id.share_qq);

		// / <summary>
		// / 分享给qq好友
		// / </summary>
		share_qq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each share button dismisses the sheet before starting its send.
				disMissDialog();
				Bundle params = new Bundle();
				params.putInt("req_type", 1);
				params.putString("title", title);
				params.putString("summary", description);
				params.putString("targetUrl", pageUrl);

				// The listener only logs the outcome; no result reaches the caller of
				// showShareDialog.
				BaseApp.mTencent.shareToQQ(BaseActivity.this, params,
						new IUiListener() {

							@Override
							public void onError(UiError arg0) {
								Log.e("IUiListener", "onError");

							}

							@Override
							public void onComplete(Object arg0) {
								Log.e("IUiListener", "onComplete");

							}

							@Override
							public void onCancel() {
								Log.e("IUiListener", "onCancel");

							}
						});
			}
		});
		ImageView share_qzone = (ImageView) view.findViewById(R.id.share_qzone);

		// / <summary>
		// / 分享给qq空间
		// / </summary>
		share_qzone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				disMissDialog();
				Bundle params = new Bundle();

				params.putInt("req_type", 0);
				params.putString("title", title);
				params.putString("summary", description);
				params.putString("targetUrl", pageUrl);

				ArrayList<String> list = new ArrayList<String>();
				// imageUrl is passed as an empty list, so the Qzone share carries no image.
				params.putStringArrayList("imageUrl", list);

				BaseApp.mTencent.shareToQzone(BaseActivity.this, params,
						new IUiListener() {

							@Override
							public void onError(UiError arg0) {
								Log.e("IUiListener", "onError");

							}

							@Override
							public void onComplete(Object arg0) {
								Log.e("IUiListener", "onComplete");

							}

							@Override
							public void onCancel() {
								Log.e("IUiListener", "onCancel");

							}
						});
			}
		});
		ImageView share_wxfriends = (ImageView) view
				.findViewById(R.id.share_wxfriends);

		// / <summary>
		// / 分享给微信好友
		// / </summary>
		share_wxfriends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				disMissDialog();
				// The check and the set both run on the UI thread, so a second click arriving
				// before the thread finishes is dropped.
				if (! isStart) {
					isStart = true;
					// sendReq runs on a new thread instead of the UI thread.
					new Thread(new Runnable() {

						public void run() {

							// 初始化一个WXWebpageObject，填写url
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = pageUrl;

							// 用WXWebpageObject对象初始化一个WXMediaMessage对象
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = title;
							msg.description = description;

							// 构造一个Req
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							// The current time in milliseconds, as a string, serves as the
							// transaction id, so two requests made in the same millisecond get the
							// same id.
							req.transaction = String.valueOf(System
									.currentTimeMillis());
							req.message = msg;
							// WXSceneSession sends to a chat; the timeline button below uses
							// WXSceneTimeline instead.
							req.scene = SendMessageToWX.Req.WXSceneSession;

							// 调用api接口发送数据到微信
							BaseApp.wxAPI.sendReq(req);

							// Reached only when sendReq returns normally; until then both WeChat
							// buttons keep ignoring clicks.
							isStart = false;
						}
					}).start();

				}

			}
		});

		ImageView share_wxcircle = (ImageView) view
				.findViewById(R.id.share_wxcircle);

		// / <summary>
		// / 分享给微信朋友圈
		// / </summary>
		share_wxcircle.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				disMissDialog();
				if (! isStart) {
					isStart = true;
					new Thread(new Runnable() {
						public void run() {
							// 初始化一个WXWebpageObject，填写url
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = pageUrl;

							// 用WXWebpageObject对象初始化一个WXMediaMessage对象
							WXMediaMessage msg = new WXMediaMessage(webpage);
							// For the timeline the description becomes the message title, and no
							// description is set.
							msg.title = description;

							// 构造一个Req
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System
									.currentTimeMillis());
							req.message = msg;
							req.scene = SendMessageToWX.Req.WXSceneTimeline;

							// 调用api接口发送数据到微信
							BaseApp.wxAPI.sendReq(req);
							isStart = false;
						}
					}).start();

				}
			}
		});
		ImageView share_sms = (ImageView) view.findViewById(R.id.share_sms);

		// / <summary>
		// / 分享给短信
		// / </summary>
		share_sms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				disMissDialog();
				// An smsto: URI with no number leaves the recipient empty; only the description
				// goes into the message body, not the link.
				Uri smsToUri = Uri.parse("smsto:");
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);

				intent.putExtra("sms_body", description);
				startActivity(intent);
			}
		});
		shareDialog.setContentView(view);
		// A touch outside the dialog cancels it without calling disMissDialog, so shareDialog
		// keeps its reference; a later disMissDialog then finds it hidden and does nothing.
		shareDialog.setCanceledOnTouchOutside(true);
		shareDialog.show();

		// A touch on the sheet's root view that no button takes dismisses the sheet; returning
		// false lets the event carry on.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				disMissDialog();
				return false;
			}
		});

		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back dismisses the sheet; both branches return false, so the key is never
				// consumed here.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					disMissDialog();
					return false;
				} else {
					return false;
				}
			}
		});

	}

	/**
	 * Does nothing when no dialog is held or it is already hidden; otherwise it dismisses the
	 * dialog and drops the reference.
	 */
	private void disMissDialog() {
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
			shareDialog = null;
		}
	}

	/**
	 * Hides the soft keyboard using the focused view's window token; with no focused view, nothing
	 * happens.
	 */
	public void closeKeyBoard() {
		InputMethodManager im = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Reads only the first element of a JSON array of origin objects. If the city is "全国", that
	 * value alone is returned; a non-empty city returns city + district; an empty city falls
	 * through to return the province. For example,
	 * [{"charProvFrom":"P","charCityFrom":"","charOtherCityFrom":"x"}] gives "P". Malformed JSON,
	 * or a missing key (getString throws), is caught and gives "".
	 */
	public String formatFromText(String froms) {
		String s = "";
		try {
			// Input that Global.getString turns into "" returns "" without any parsing.
			if (Global.getString(froms).equals("")) {
				return "";
			} else {
				JSONArray jsonArr = new JSONArray(froms);
				if (jsonArr.length() == 0) {
					return "";
				} else {
					JSONObject obj = jsonArr.getJSONObject(0);
					s = Global.getString(obj.getString("charProvFrom"));
					String city = Global.getString(obj.getString("charCityFrom"));
					String district = Global.getString(obj
							.getString("charOtherCityFrom"));
					if (city.equals("全国")) {
						return "全国";
					} else if (!city.equals("")) {
						return city + district;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}

	/**
	 * Applies the same city, district and province rules as formatFromText to every element, not
	 * just the first, and joins the results with commas. For example, [{prov "P", city ""}, {prov
	 * "Q", city "C", district "D"}] gives "P,CD".
	 */
	public String formatToText(String tos) {
		String to = "";
		try {
			if (Global.getString(tos).equals("")) {
				return "";
			} else {
				JSONArray jsonArr = new JSONArray(tos);
				if (jsonArr.length() == 0) {
					return "";
				} else {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject obj = jsonArr.getJSONObject(i);
						String prov = Global.getString(obj.getString("charProvTo"));
						String city = Global.getString(obj.getString("charCityTo"));
						String district = Global.getString(obj
								.getString("charOtherCityTo"));
						String temp = "";
						if (city.equals("全国")) {
							temp = "全国";
						} else if (city.equals("")) {
							temp = prov;
						} else {
							temp = city + district;
						}
						// A comma is added only once the text is non-empty, so there is no leading
						// comma; if the first entry yields "", the second one also starts without
						// a comma.
						to += to.equals("") ? "" : ",";
						to += temp;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse error or missing key in any element discards the whole result, including
			// entries already joined.
			to = "";
		}
		return to;
	}
}
