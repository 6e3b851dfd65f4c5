/*
 * Shows an on-screen keypad for typing a number or code and hands the typed text back to the
 * caller. loadNum reads id, value, title and type from the launching intent, then fills the grid
 * with one button per character of the key set that type selects. Each button press goes through
 * MakeStr, which appends to num_tv under that type's rules, and the delete icon trims the last
 * character. OK returns the edited text and KeyBack returns the original value; both echo id and
 * use type as the result code, so the caller must read the result under that code.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.BaseConfig;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;

public class CommNumActivity extends BaseActivity {

	@ViewInject(R.id.back_btn)
	private Button back_btn;
	
	@ViewInject(R.id.toptitle_tv)
	private TextView toptitle_tv;
	
	@ViewInject(R.id.num_tv)
	private TextView num_tv;


	@ViewInject(R.id.default_btn)
	private TextView default_btn;
	
	@ViewInject(R.id.ofen_btn)
	private TextView ofen_btn;

	@ViewInject(R.id.numletter_gv)
	private GridView numletter_gv;

	@ViewInject(R.id.keydelete_iv)
	private ImageView keydelete_iv;
	
	@ViewInject(R.id.ok_btn)
	private Button ok_btn;

	private Context context = this;
	/**
	 * Caller's id from the intent, sent back unchanged in both the OK and the cancel result.
	 */
	private int id = 0;
	/**
	 * Input type from the intent: it picks the key set in loadNum and the append rules in MakeStr,
	 * and it is also the result code passed to setResult.
	 */
	private int type = 0;
	/**
	 * Text the caller passed in; KeyBack returns it, so leaving without OK discards any edits.
	 */
	private String value = "";

	@OnClick(R.id.ok_btn)
	public void okBtnClick(View v) {
			Intent data = new Intent();
			String svalue = Global.getString(num_tv.getText().toString());
			// A trailing dot is stripped before returning. replace drops every dot, so "12."
			// becomes "12" and "0." becomes "0", while "1.5" is left as is.
			if(!svalue.equals("") && svalue.lastIndexOf(".")==svalue.length()-1){
				svalue = svalue.replace(".", "");
			}
			data.putExtra("value", svalue);
			data.putExtra("id", id);
			setResult(type, data);
			finish();

	}
	
	public void Back(View v){
		KeyBack();
	}
	
	/**
	 * Cancels by returning the starting value instead of num_tv's text, with the same id and
	 * result code as OK.
	 */
	private void KeyBack() {
			Intent data = new Intent();
			data.putExtra("value", value.equals("") ? "" : value);
			data.putExtra("id", id);
			setResult(type, data);
			finish();

	}
	@OnClick(R.id.keydelete_iv)
	public void keydeleteIvBtnClick(View v) {
		BackpaceDelete();
	}
	

	

	/**
	 * Must run after ViewUtils.inject, since it writes to num_tv, toptitle_tv and numletter_gv.
	 */
	private void loadNum() {
		id = getIntent().getIntExtra("id", 0);
		value=Global.getString(getIntent().getStringExtra("value"));
		num_tv.setText(value);
		toptitle_tv.setText(Global.getString(getIntent().getStringExtra("title")));
		type = getIntent().getIntExtra("type", 0);
		String digits = "1,2,3,4,5,6,7,8,9,0";
		String idCardChars = "1,2,3,4,5,6,7,8,9,0,X";
		String decimalChars = "1,2,3,4,5,6,7,8,9,.,0";
		String letters = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z";
		String digitLetters = "1,2,3,4,5,6,7,8,9,0,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z";
		String decimalLetters = "1,2,3,4,5,6,7,8,9,.,0,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z";
		String dashDigits = "1,2,3,4,5,6,7,8,9,-,0";
		// The plain digit set is the starting choice, so a type not named in the switch still gets
		// the ten digits. Splitting on the comma class gives one key per entry, in the order
		// written.
		String[] str = digits.split("[,]");
		switch (type) {
		case BaseConfig.INPUT_PHONE:
			str = digits.split("[,]");
			break;
		case BaseConfig.INPUT_CARDID:
			str = idCardChars.split("[,]");
			break;
		case BaseConfig.INPUT_NUM_DOT:
			str = decimalChars.split("[,]");
			break;
		case BaseConfig.INPUT_CAP:
			str = letters.split("[,]");
			break;
		case BaseConfig.INPUT_NUM_CAP:
			str = digitLetters.split("[,]");
			break;
		case BaseConfig.INPUT_NUM_CAP_DOT:
			str = decimalLetters.split("[,]");
			break;
		case BaseConfig.INPUT_TEL:
			str = dashDigits.split("[,]");
			break;
		default:
			break;
		}
		numletter_gv.setAdapter(new NumLetterGvAdapter(context,str));
	}


	/**
	 * Drops the last character; on empty text nothing changes.
	 */
	private void BackpaceDelete() {
		String num = num_tv.getText().toString();
		if (num.length() > 0) {
			num = num.substring(0, num.length() - 1);
			num_tv.setText(num);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.numletter_activity);
		BaseApp.addActivity(this);
		ViewUtils.inject(this);
		// The tab buttons in this layout are hidden, since the keypad has no pages to switch.
		default_btn.setVisibility(View.GONE);
		ofen_btn.setVisibility(View.GONE);
		loadNum();
	}

	class NumLetterGvAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private String[] conditions  ;

		public NumLetterGvAdapter(Context context,String[] arrData) {
			conditions = arrData; 
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return conditions.length;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ConditonHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.child_trucknum_gv, null);
				holder = new ConditonHolder();
				holder.char_btn = (Button) convertView.findViewById(R.id.char_btn);
				convertView.setTag(holder);
			} else {
				holder = (ConditonHolder) convertView.getTag();
			}
			final String conditionName = conditions[position];
			holder.char_btn.setText(conditionName);
			holder.char_btn.setTextSize(Global.fontSize);
			// The listener is set again on every bind, so a recycled button types the character of
			// its current position, not the one it was first built for.
			holder.char_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MakeStr(conditionName);
				}
			});
			return convertView;
		}

		class ConditonHolder {
			Button char_btn;
		}
	}

	/**
	 * Appends a pressed key to num_tv under the rules of type. When a rule refuses a key the text
	 * stays as it was, and some cases show a toast.
	 */
	private void MakeStr(String charText) {
		// 生成车牌号或其它带字母数字的字符串
		String num = num_tv.getText().toString();
		// Length limits: 111 allows 11 characters, 333 allows 8 and 777 allows 16. Types 444, 555
		// and 666, and the plain-digit fallback, have no limit.
		switch (type) {
		case BaseConfig.INPUT_PHONE:
			if (num.length() < 11) {
				num += charText;
				num_tv.setText(num);
			} else {
				Toast.makeText(context, "最大长度为11位数字", Toast.LENGTH_SHORT).show();
			}
			break;
		// ID-card entry silently stops taking keys at 18 characters. "X" is accepted only as the
		// 15th or 18th character and only once, and any key after an X is refused with a toast.
		// Example: 14 digits then X gives a 15-character code; 17 digits then X gives 18, after
		// which keys change nothing.
		case BaseConfig.INPUT_CARDID:
			if (num.length() < 18) {
				if(charText.equals("X")){
					if (num.length() == 17) {// 身份证号长度15或18，最后一位才可能是X
						if(!num.contains("X")){
							num += charText;
						}
						else{
							Toast.makeText(context, "身份证号只能是15位或者18位为X", Toast.LENGTH_SHORT).show();
						}
					}else if(num.length() == 14){// 身份证号长度15或18，最后一位才可能是X
						num += charText;
					}else if(num.length()<14){
						Toast.makeText(context, "身份证号只能是15位或者18位为X", Toast.LENGTH_SHORT).show();
					}else if(num.length() >= 15 && num.length()<=16){// 身份证号长度15或18，最后一位才可能是X
						Toast.makeText(context, "身份证号只能是15位或者18位为X", Toast.LENGTH_SHORT).show();
					}
				}
				else{
					if(!num.contains("X")){
						num += charText;
					}
					else{
						Toast.makeText(context, "身份证号只有最后一位可能是X", Toast.LENGTH_SHORT).show();
					}
				}
			} 
			num_tv.setText(num);
			break;
		case BaseConfig.INPUT_NUM_DOT:
			if (num.length() < 8) {
				// On empty input both "." and "0" start the text as "0.", so the value never
				// begins with a bare dot or a leading zero; pressing 0 then 5 gives "0.5". Those
				// two characters count toward the 8.
				if (num.length() == 0) {
					if(charText.equals(".")||charText.equals("0")){
						num = "0.";
					}
					else
						num += charText;
				} else {
					// Once a dot is present, further dots are dropped without a toast, which keeps
					// at most one dot.
					if (num.contains(".")) {
						if(!charText.equals("."))
							num += charText;
					} else {
						num += charText;
					}

				}
				num_tv.setText(num);
			} else {
				Toast.makeText(context, "最大长度为8位", Toast.LENGTH_SHORT).show();
			}
			break;
		case BaseConfig.INPUT_CAP:
			num += charText;
			num_tv.setText(num);
			break;
		case BaseConfig.INPUT_NUM_CAP:
			num += charText;
			num_tv.setText(num);
			break;
		case BaseConfig.INPUT_NUM_CAP_DOT:
			num += charText;
			num_tv.setText(num);
			break;
		case BaseConfig.INPUT_TEL:
			if (num.length() < 16) {
				num += charText;
				num_tv.setText(num);
			} else {
				Toast.makeText(context, "最大长度为16位", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			num += charText;
			num_tv.setText(num);
			break;
		}
	}
	/**
	 * Only a press is checked; move and release pass straight to the default handling. The
	 * activity sees only touches that no view consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int y = (int) event.getY();
			int top[] = new int[2];
			toptitle_tv.getLocationOnScreen(top);
			int topY = top[1];
			// A press more than the title's height above the title's top on screen cancels. With
			// the title at screen y 300 and 80 px tall, a press at y 200 calls KeyBack and one at
			// y 250 does not.
			if (y < topY - toptitle_tv.getHeight()) {
				KeyBack();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return super.onTouchEvent(event);
	}

}
