/*
 * Builds the app's two-button notice dialogs. Each public method picks a layout and what the right
 * button does: open the dialer with a number, or open UserRzActivity. The two dialer variants meet
 * in the private showDialog that wraps the dial in a Runnable. Every path ends in the layout-based
 * showDialog, which fills the message and both buttons from the inflated layout.
 */
package com.dalmenia.logistics.util;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmenia.logistics.BaseDialog;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.ui.UserRzActivity;

/**
 * 通用提示对话框
 */
public class DialogUtil {

	/**
	 * 提示信息，右键拨打 tel(tel 为空时不显示右键)
	 */
	public static void showNoticerDialog(Context context, String msg, String tel) {
		// When tel is empty, the right button text is passed as null, which hides that button.
		showDialog(context, msg, "关闭", Global.getString(tel).equals("") ? null
				: "拨打电话", tel);
	}

	/**
	 * 服务到期/权限提示，右键(马上续费、联系客服)拨打 tel
	 */
	public static void showDiffDayNotice(Context context, String msg,
			String leftBtn, String rightBtn, String tel) {
		showDialog(context, msg, leftBtn, rightBtn, tel);
	}

	/**
	 * 认证提示，右键(申请认证、重新认证)进入认证页面
	 */
	public static void showRzNotice(final Context context, CharSequence msg,
			String leftBtn, String rightBtn) {
		showDialog(context, R.layout.rz_dialog, msg, leftBtn, rightBtn, new Runnable() {
			@Override
			public void run() {
				// The Runnable captures context and uses it to start the activity after the dialog
				// has closed.
				context.startActivity(new Intent(context, UserRzActivity.class));
			}
		});
	}

	/**
	 * dialog_comm：左键关闭，右键拨打 tel；rightBtn 为 null 时不显示右键
	 */
	private static void showDialog(final Context context, String msg,
			String leftBtn, String rightBtn, final String tel) {
		showDialog(context, R.layout.dialog_comm, msg, leftBtn, rightBtn, new Runnable() {
			@Override
			public void run() {
				// tel goes to the dialer unchanged. When rightBtn is null this Runnable is never
				// run.
				SystemApi.dial(context, tel);
			}
		});
	}

	/**
	 * 左键关闭，右键关闭后执行 action；rightBtn 为 null 时不显示右键
	 */
	private static void showDialog(Context context, int layout, CharSequence msg,
			String leftBtn, String rightBtn, final Runnable action) {
		final BaseDialog dialog = new BaseDialog(context, R.style.dialog);
		// The layout must contain views with the ids message, cancel_but and confirm_but, because
		// all three are read without a check.
		View view = LayoutInflater.from(context).inflate(layout, null);
		((TextView) view.findViewById(R.id.message)).setText(msg);
		Button cancel = (Button) view.findViewById(R.id.cancel_but);
		cancel.setText(leftBtn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button confirm = (Button) view.findViewById(R.id.confirm_but);
		if (rightBtn == null) {
			confirm.setVisibility(View.GONE);
		} else {
			confirm.setText(rightBtn);
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the action runs, so the dialer or the next
					// screen opens with the dialog already closed.
					dialog.dismiss();
					action.run();
				}
			});
		}
		dialog.setContentView(view);
		dialog.show();
	}
}
