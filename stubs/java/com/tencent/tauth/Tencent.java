// Stand-in for the Tencent QQ SDK (com.tencent.tauth), which no registry serves: only the members this app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * QQ sharing without QQ: each share is taken as done at once. The listener's onComplete gets an
 * empty JSONObject, and the shared Bundle is kept in lastShareParams. No network.
 */
public class Tencent {
	/** The params of the last shareToQQ or shareToQzone call (req_type 1 = QQ, 0 = Qzone in this app). */
	public static volatile Bundle lastShareParams;

	private Tencent() {
	}

	/**
	 * appId and context are ignored in this stub, while the QQ SDK ties the instance to the given
	 * app ID.
	 */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(params, listener);
	}

	/**
	 * The activity is never used and onError or onCancel is never called; the QQ SDK opens QQ with
	 * the activity and reports the outcome later, once the activity's result is handed back to it.
	 */
	private void share(Bundle params, IUiListener listener) {
		lastShareParams = params;
		if (listener != null) {
			listener.onComplete(new JSONObject());
		}
	}
}
