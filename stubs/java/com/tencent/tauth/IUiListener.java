// Stand-in for the Tencent QQ SDK (com.tencent.tauth), which no registry serves: only the members this app calls.
package com.tencent.tauth;

/** Result of a QQ call. */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
