/*
 * Shows a text message in a focusable popup sized to its content with a transparent background and
 * the bottom animation style, built from the alert dialog layout. Any touch on the content view
 * closes it.
 */
package com.dalmenia.logistics.ui.sub;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;

public class TipPopupWindow extends PopupWindow {

	public TipPopupWindow(Context context, View.OnClickListener itemsOnClick, String text) {
		super(context);

		View tipView = LinearLayout.inflate(context, R.layout.pop_alert_dialog, null);
		
		tipView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dismissing on the first event of any kind, including the initial press, means a
				// single touch anywhere in the popup's view closes it.
				dismiss();
				// Returning false leaves the event unconsumed, so other handlers on the view still
				// receive it.
				return false;
			}
		});
		
		TextView text_tv = (TextView) tipView.findViewById(R.id.text_tv);
		text_tv.setText(text);
		
		// The one-argument setTextSize takes the size in scaled pixels (sp).
		text_tv.setTextSize(Global.fontSize);
		
		// 设置弹出窗体的View
		this.setContentView(tipView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.PopupBottomAnimation);
		// 实例化一个ColorDrawable颜色为全透明
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
	}
}
