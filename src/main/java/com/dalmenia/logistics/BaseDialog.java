/*
 * Dialog that only passes its context and theme resource on to the platform Dialog constructor.
 */
package com.dalmenia.logistics;

import android.app.Dialog;
import android.content.Context;

/**
 * 应用内对话框，使用 R.style.dialog 等主题
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}
}
