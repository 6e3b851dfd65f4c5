/*
 * Callback pair delivering either a result object or an error object.
 */
package com.dalmenia.logistics;

public interface ResultCallBack {
    public void onCreate(Object obj);
    public void onError(Object error);
}
