/*
 * Callback type whose single method receives a result of type T.
 */
package com.dalmenia.logistics.notice;

/**
 * socket回调类
 */
public abstract class SocketResponse<T> {

    public abstract void onResponse(T obj);

}
