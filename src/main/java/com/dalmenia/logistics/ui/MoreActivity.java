/*
 * Menu screen: a ListView of fixed items, each opening a screen or switching a tab, plus an update
 * check. On create it clears UpdateManager.downloadUrl and sends a silent update request.
 * DoCheckResult records any download URL, sets hasNew and refreshes the list. The update item
 * reuses that state: with no URL it asks again, otherwise it opens UpgradeActivity with the server
 * message.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.UpgradeActivity;
import com.dalmenia.logistics.adapter.MoreListAdapter;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.UpdateManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多页面： 实现我发布的找货、找车，我的关注，更新资料，修改密码，系统设置，分享里程，
 * 关于我们，软件更新等功能
 */
public class MoreActivity extends BaseActivity {
	
	@ViewInject(R.id.more_lv)
	private ListView more_lv;
	private Context context = this;
	private DataSp settings;
	private UpdateManager updateManager;
    /**
     * Static so other classes can read it; it is set true once a reply carries a non-blank
     * download URL and is never reset here.
     */
    public static boolean hasNew = false;
    private static final String TAG = "MoreActivity"; 
    
    /**
     * True until the first update reply or failure arrives. While it is true, a non-success reply
     * is not toasted, so the startup check stays silent.
     */
    private boolean auto = true;
    
    /**
     * Last server msg from an update reply, passed to UpgradeActivity.
     */
    private String text = "";

	private MoreListAdapter moreAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		
		BaseApp.addActivity(this);
		
		ViewUtils.inject(this);
		
		updateManager = new UpdateManager(context);
		// Cleared before the request, so the update item does not reuse a URL from an earlier
		// check.
		UpdateManager.downloadUrl = "";
		
		LoadMoreList();
		
		new ResponseUtils(context,Global.CODE_UPDATE).Response(Global.API_URL,getUpdateJson(),false);
	}
	
	private void LoadMoreList(){
		// 加载ListItem布局
		moreAdapter= new MoreListAdapter(context,getResources().getStringArray(R.array.setting_items));
		more_lv.setAdapter(moreAdapter);

		more_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			Intent intent;

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Positions follow the order of R.array.setting_items. Items 0 and 1 switch tabs
				// on the static tabhost fields instead of starting a screen, and item 1 sets
				// SearchActivity.SearchTruck first.
				switch (position) {
				case 0:
					IndexActivity.tabhost.setCurrentTab(1);
					PublishActivity.tabhost.setCurrentTab(1);
					break;
				case 1:
					SearchActivity.SearchTruck = true;
					IndexActivity.tabhost.setCurrentTab(0);
					break;
				case 2:
					intent = new Intent(context, MyMsgActivity.class);
					startActivity(intent);
					intent = null;
					break;
				case 3:
					// 个人信息
					intent = new Intent(context,UserInfoActivity.class);
					startActivity(intent);
					intent = null;
					break;
				case 4:
					// 密码修改
					intent = new Intent(context, UserPwdActivity.class);
					startActivity(intent);
					intent = null;
					break;
				case 5:
					// 系统设置
					intent = new Intent(context, SettingActivity.class);
					startActivity(intent);
					intent = null;
					break;
				case 6:
					// 软件更新
					if(UpdateManager.downloadUrl.equals("")){
					   new ResponseUtils(context,Global.CODE_UPDATE).Response(Global.API_URL,getUpdateJson(),true);
					}else{
						Intent intent = new Intent(context,
								UpgradeActivity.class).putExtra("msg", text).putExtra(
								"Force", false);
						startActivityForResult(intent, 0);
					}
					break;
				case 7:
					// 分享里程
					intent = new Intent(context, CodeShareActivity.class);
					startActivity(intent);
					intent = null;
					break;
				case 8:
					// 关于我们
					intent = new Intent(context, AboutUsActivity.class);
					startActivity(intent);
					intent = null;
					break;
				case 9:
					//意见反馈
					intent = new Intent(context, FeedbackActivity.class);
					startActivity(intent);
					intent = null;
					break;
				default:
					break;
				}
			}
		});
	}
    
   
	
	public void EPHUpgradeSuccess(String result){
		DoCheckResult(result);
		// auto is cleared only after handling, so this first reply is still treated as automatic.
		auto = false;
	}
	
	public void EPHUpgradeFailure(String result){
		auto = false;
	}
 
    private void DoCheckResult(String result){
		// An empty reply is ignored, and status "0" with a blank charFiles leaves hasNew
		// unchanged. Example: if the startup check returns status "1", no toast appears, but the
		// same reply to a later manual check shows msg.
		if(!"".equals(Global.getString(result))){
			try {
				JSONObject jo = new JSONObject(result);
				String status = jo.getString("status");
				text = jo.getString("msg");
				if (status.equals("0")) {
					JSONObject jData = jo.getJSONObject("data");
					UpdateManager.downloadUrl = jData.getString("charFiles");
					
					if(!Global.getString(UpdateManager.downloadUrl).equals("")){
						 hasNew = true;
						 moreAdapter.notifyDataSetChanged();
					}
					
				} else {
					if(!auto){
						Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Reloads the settings to send the stored login name, the current version, the platform and a
     * force flag of "0", wrapped with the session key and user id.
     */
    private String getUpdateJson() {
		settings = DataSp.getInstance();
		settings.load(context);

		HashMap<String, Object> msgMap = new HashMap<String, Object>();

		msgMap.put("charLoginName", settings.getLoginName());
		msgMap.put("charVerFrom", Global.VERSION);
		msgMap.put("charType", "android");
		msgMap.put("bitIfForceUp", "0");

		String data = JsonUtil.map2Json(msgMap);

		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		jsondata.setCmd(Global.CODE_UPDATE.split("[|]")[1]);
		jsondata.setData(data);

		return JsonUtil.object2Json(jsondata);
	}
	
    @Override
    protected void onResume() {
   	 super.onResume();
   	 // Rows take the skin's text colour when bound: rebind them after a change in Settings.
   	 moreAdapter.notifyDataSetChanged();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the whole task to the background instead of finishing, so this screen keeps
		// its state.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
