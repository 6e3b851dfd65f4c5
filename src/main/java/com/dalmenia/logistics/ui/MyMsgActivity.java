/*
 * Hosts two message lists, SysMsgActivity and BusinessMsgActivity, as tabs of a TabHost inside an
 * ActivityGroup, then restyles the whole window from Global's skin flag and font size. onCreate
 * sets the layout, stores the static context, registers with BaseApp, injects the annotated views,
 * builds the tabs in initBody and finally runs refreshSkin. That order matters: initBody needs
 * both the injected tabhost and the context, and refreshSkin only reaches views already in the
 * window. The Back key sends the task to the background instead of finishing.
 */
package com.dalmenia.logistics.ui;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableRow;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.util.TipUtil;
import com.dalmenia.logistics.util.ViewControllerUtils;

import java.util.List;

public class MyMsgActivity extends ActivityGroup {
	private TextView tv1, tv2;
	private Class[] mTabIntents = new Class[] { SysMsgActivity.class, SysMsgActivity.class };
	@ViewInject(R.id.title_tv)
	private TextView title_tv;
	@ViewInject(R.id.back_btn)
	private Button back_btn;
	/**
	 * Static and set in onCreate; initBody inflates the tab indicators through it, so it must be
	 * assigned before initBody runs.
	 */
	public static Context context;

	/**
	 * Static, so it is shared by every instance of this class; initBody dereferences it, so
	 * injection must happen first.
	 */
	@ViewInject(R.id.tabhost)
	public static TabHost tabhost;

	@ViewInject(android.R.id.tabs)
	private TabWidget tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymsg_activity);
		context = this;
		BaseApp.addActivity(this);
		ViewUtils.inject(this);
		// Runs before refreshSkin so the inflated tab indicators are already in the window and get
		// the font size and colours too.
		initBody();
		refreshSkin();
	}

	private void initBody() {
		LayoutInflater mInflater = LayoutInflater.from(context);

		// A TabHost whose tabs use Intent content needs setup with a LocalActivityManager before
		// any addTab; the group's manager runs each tab's activity.
		tabhost.setup(this.getLocalActivityManager());
		View view = mInflater.inflate(R.layout.tab_left, null);
		tv1 = (TextView) view.findViewById(R.id.tabname_tv);
		tv1.setText("系统消息");
		tabhost.addTab(tabhost.newTabSpec("tab1").setIndicator(view).setContent(new Intent(this, SysMsgActivity.class)));
		View view2 = mInflater.inflate(R.layout.tab_right, null);
		tv2 = (TextView) view2.findViewById(R.id.tabname_tv);
		tv2.setText("业务消息");
		tabhost.addTab(tabhost.newTabSpec("tab2").setIndicator(view2).setContent(new Intent(this, BusinessMsgActivity.class)));

		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				
			}
		});
		// The "tab" extra picks the tab by index in the order added: 0, the default, opens the
		// first tab and 1 opens the BusinessMsgActivity tab.
		tabhost.setCurrentTab(getIntent().getIntExtra("tab", 0));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void back(View view) {
		// Finishes only this activity, unlike the Back key, which onKeyDown turns into moving the
		// whole task to the background.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the key, so the default handling in super never finishes
			// this activity.
			moveTaskToBack(true);
			TipUtil.PrintLog("IndexActivity-KeyDown", "程序退到后台");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void refreshSkin()
	{
		// Walks every view gathered from the decor view; each one is styled by the first matching
		// type branch only.
		List<View> views = ViewControllerUtils.getAllChildViews(this.getWindow().getDecorView());
    	for(int i = 0 ; i<views.size(); i++){
    		// The else-if order is what keeps subclasses reachable. RadioGroup is tested before
    		// LinearLayout. RadioButton and CheckBox are tested before Button, and EditText and
    		// Button before TextView. For example, a RadioButton tagged "REG_NOSKIN" stops at its
    		// own branch and its background is never changed.
    		View v = views.get(i);
    		if(v instanceof RelativeLayout)
			{
				RelativeLayout rl = (RelativeLayout)v;
				// Tags are matched as exact strings; a view with no listed tag keeps the colours
				// from its layout.
				if(Global.getString(v.getTag()).equals("TITLE"))
				{
					rl.setBackgroundColor(Global.openSkin?Color.parseColor("#2B313A"):Color.parseColor("#2E557E"));
				}
				if(Global.getString(v.getTag()).equals("ROW"))
				{
					rl.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
				}
				if(Global.getString(v.getTag()).equals("BODY"))
				{
					rl.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
				}
			}
    		else if(v instanceof RadioGroup)
			{
				RadioGroup rg = (RadioGroup)v;
				if(Global.getString(v.getTag()).equals("ROW"))
				{
					rg.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
				}
			}
			else if(v instanceof TableRow)
			{
				TableRow tr = (TableRow)v;
				// TableRow is a LinearLayout, so it is tested before that branch. Any TableRow gets
				// the background regardless of its tag.
				tr.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
			}
			else if(v instanceof LinearLayout)
			{
				LinearLayout ll = (LinearLayout)v;
				if(Global.getString(v.getTag()).equals("BODY"))
				{
					ll.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
				}
				if(Global.getString(v.getTag()).equals("ROW"))
				{
					ll.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
				}
				if(Global.getString(v.getTag()).equals("TITLE"))
				{
					ll.setBackgroundColor(Global.openSkin?Color.parseColor("#2B313A"):Color.parseColor("#2E557E"));
				}
			}
			else if(v instanceof ScrollView)
			{
				ScrollView rg = (ScrollView)v;
				if(Global.getString(v.getTag()).equals("BODY"))
				{
					// A ScrollView tagged "BODY" gets a different colour in both skins from the
					// BODY colour used by the layout branches; "BODY1" gives the black and white
					// pair.
					rg.setBackgroundColor(Global.openSkin?Color.parseColor("#101010"):Color.parseColor("#2E557E"));
				}
				if(Global.getString(v.getTag()).equals("BODY1"))
				{
					rg.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
				}
			}
			else if(v instanceof RadioButton)
			{
				RadioButton tv = (RadioButton)v;
				if(true)
				{
					tv.setTextSize(Global.fontSize);
				}
				if(Global.getString(v.getTag()).equals("NOSKIN"))
				{
					tv.setTextColor(Global.openSkin?Color.WHITE:Color.BLACK);
				}
			}
			else if(v instanceof EditText)
			{
				EditText et = (EditText)v;
				if(true)
				{
					et.setTextSize(Global.fontSize);
				}
				if(Global.getString(v.getTag()).equals("NOSKIN"))
				{
					et.setTextColor(Global.openSkin?Color.WHITE:Color.BLACK);
				}
				if(Global.getString(v.getTag()).equals("NOSKIN1"))
				{
					
					if(Global.openSkin)
					{
						
					}
					// A view tagged "NOSKIN1" gets this drawable in both skins.
					et.setBackgroundResource(R.drawable.edit_border_bg1);
				}
				if(Global.getString(v.getTag()).equals("REG_NOSKIN"))
				{
					et.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
					et.setTextColor(Global.openSkin?Color.WHITE:Color.parseColor("#005595"));
					et.setHintTextColor(Global.openSkin?Color.WHITE:Color.parseColor("#C9C9C6"));
				}
				if(Global.getString(v.getTag()).equals("EDIT"))
				{
					// Both branches of this ternary give the same colour, so "EDIT" fixes the text
					// colour whatever the skin; the "EDIT" case in the TextView branch does the
					// same.
					et.setTextColor(Global.openSkin?Color.parseColor("#3C82E1"):Color.parseColor("#3C82E1"));
				}
			}
			else if(v instanceof CheckBox)
			{
				CheckBox et = (CheckBox)v;
				et.setTextSize(Global.fontSize); // like the other text views
				if(Global.getString(v.getTag()).equals("NOSKIN"))
				{
					et.setTextColor(Global.openSkin?Color.WHITE:Color.BLACK);
				}
			}
			else if(v instanceof Button)
			{
				Button btn = (Button)v;
				if(true)
				{
					btn.setTextSize(Global.fontSize);
				}
				if(Global.getString(v.getTag()).equals("NOSKIN"))
				{
					btn.setTextColor(Global.openSkin?Color.WHITE:Color.BLACK);
				}
				if(Global.getString(v.getTag()).equals("REG_NOSKIN"))
				{
					// a color is not a resource id, so the dark skin sets it as a color
					if(Global.openSkin)
					{
						// In the dark skin the button's background becomes plain black. The light
						// skin uses the edit_bg drawable instead.
						btn.setBackgroundColor(Color.BLACK);
					}
					else
					{
						btn.setBackgroundResource(R.drawable.edit_bg);
					}
					btn.setTextColor(Global.openSkin?Color.WHITE:Color.parseColor("#005595"));
				}
			}
			else if(v instanceof TextView)
			{
				TextView tv = (TextView)v;
				// After the branches of its subclasses above, which would never run behind it.
				// Every TextView gets Global.fontSize unless it is tagged "notbig". Colours are
				// applied only for the listed tags.
				if(!Global.getString(v.getTag()).equals("notbig"))
				{
					tv.setTextSize(Global.fontSize);
				}
				if(Global.getString(v.getTag()).equals("NOSKIN"))
				{
					tv.setTextColor(Global.openSkin?Color.WHITE:Color.BLACK);
				}
				if(Global.getString(v.getTag()).equals("BLUEWRITE"))
				{
					tv.setTextColor(Global.openSkin?Color.WHITE:Color.parseColor("#2E557E"));
				}
				if(Global.getString(v.getTag()).equals("EDIT"))
				{
					tv.setTextColor(Global.openSkin?Color.parseColor("#3C82E1"):Color.parseColor("#3C82E1"));
				}
				// "LAB" gives the same grey in both skins.
				if(Global.getString(v.getTag()).equals("LAB"))
				{
					tv.setTextColor(Global.openSkin?Color.parseColor("#808080"):Color.parseColor("#808080"));
				}
			}
		}
	}

}
