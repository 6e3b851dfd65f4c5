/*
 * Single-method interface for handing any result object back to a caller.
 */
package com.dalmenia.logistics;

public interface CallBack {
	public void callBack(Object data);
}
