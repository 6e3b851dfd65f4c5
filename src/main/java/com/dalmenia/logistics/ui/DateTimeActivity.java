/*
 * Date picker screen. onCreate reads the request code, target id and start date from the intent,
 * seeds the DatePicker and copies each change into date_tv; ok_btn packs the id and the formatted
 * date into the result. getDateValue is the only place that turns the picker into text, so the
 * label and the returned value always agree.
 */
package com.dalmenia.logistics.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期选择. Started for result with the extras "requestCode", "dateValue" ("yyyy-MM-dd" or "")
 * and "id" (the view the caller writes the date into). ok_btn returns "id" and the picked
 * "dateValue" as "yyyy-MM-dd", with the request code as result code like the other pickers.
 * Back returns no data, so the caller keeps its value.
 */
public class DateTimeActivity extends BaseActivity {

	@ViewInject(R.id.date_tv)
	private TextView date_tv;
	@ViewInject(R.id.calendar)
	private DatePicker calendar;
	@ViewInject(R.id.ok_btn)
	private Button ok_btn;

	/**
	 * One SimpleDateFormat both parses the incoming value and formats the result, so both sides
	 * use the yyyy-MM-dd pattern. SimpleDateFormat is not thread-safe, and here it is used only
	 * from onCreate, the picker listener and the click handler.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private int requestCode = 0;
	/**
	 * The caller's view id, returned unchanged so the caller knows which field to fill.
	 */
	private int id = 0;

	@OnClick(R.id.ok_btn)
	public void okBtnClick(View v) {
		Intent data = new Intent();
		data.putExtra("id", id);
		data.putExtra("dateValue", getDateValue());
		setResult(requestCode, data);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datetime_activity);
		BaseApp.addActivity(this);
		ViewUtils.inject(this);

		Intent intent = getIntent();
		requestCode = intent.getIntExtra("requestCode", 0);
		id = intent.getIntExtra("id", 0);

		// The picker starts on the date passed in; an empty or unreadable value starts on today.
		Calendar c = Calendar.getInstance();
		String dateValue = Global.getString(intent.getStringExtra("dateValue"));
		if (!dateValue.equals("")) {
			try {
				// A value that fails to parse leaves c at the current time. Parsing is lenient by
				// default, so a month of 13 rolls into January of the next year instead of
				// failing.
				c.setTime(format.parse(dateValue));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Calendar.MONTH is zero-based like the picker, so no conversion is needed; a parsed March
		// gives MONTH 2, which the picker also shows as March.
		calendar.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						date_tv.setText(getDateValue());
					}
				});
		// The listener fires only on changes, so the label is set once here for the starting date.
		date_tv.setText(getDateValue());
	}

	/** The picked date as "yyyy-MM-dd"; DatePicker months start at 0. */
	private String getDateValue() {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time of day before set, so the result depends only on the
		// three picker values.
		c.clear();
		c.set(calendar.getYear(), calendar.getMonth(), calendar.getDayOfMonth());
		return format.format(c.getTime());
	}

	public void back(View v) {
		// Finishes without calling setResult.
		finish();
	}
}
