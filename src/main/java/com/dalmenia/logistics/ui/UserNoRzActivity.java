/*
 * Shows a screen with a single button; tapping it switches the static IndexActivity.tabhost to the
 * tab at index 2 and closes this screen, as back does. ViewUtils.inject wires the click after the
 * layout is set.
 */
package com.dalmenia.logistics.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.R;

public class UserNoRzActivity extends BaseActivity{
	@ViewInject(R.id.rz_btn)
	private Button rz_btn;
	
	@OnClick(R.id.rz_btn)
    public void rzBtnClick(View v){
		IndexActivity.tabhost.setCurrentTab(2);
		finish();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_norz_activity);
		ViewUtils.inject(this);
	}
	
	public void back(View v) {
		finish();
	}
}
