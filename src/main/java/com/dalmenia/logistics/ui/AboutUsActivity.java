/*
 * Shows a static about screen: it registers with BaseApp, fills the version labels from Global's
 * constants and the customer-service number from DataSp, and closes when back is pressed.
 */
package com.dalmenia.logistics.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.util.DataSp;

public class AboutUsActivity extends BaseActivity {

	private TextView version_tv; //关于版本号
	private TextView verid_tv; //版本编号
	private TextView copyright; //版权声明
	private TextView cs_tel; //客服电话
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers with BaseApp before the base class's onCreate runs.
		BaseApp.addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus_activity);
		
		version_tv = (TextView)findViewById(R.id.version_tv);
		version_tv.setText(Global.VERSION_NAME);
		
		verid_tv = (TextView)findViewById(R.id.verid_tv);
		verid_tv.setText("版本号 " + Global.VERSION);
		
		copyright = (TextView)findViewById(R.id.copyright);
		cs_tel = (TextView)findViewById(R.id.cs_tel);
		// The phone number is read from DataSp each time the screen is created, so it reflects
		// whatever is currently stored there.
		cs_tel.setText("客服服务电话:  " + DataSp.getInstance().getTel());
	}
	
	/**
	 * Takes a View so it can serve as a click handler, and simply finishes this screen.
	 */
	public void back(View v) {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
