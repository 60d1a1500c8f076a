/*
 * Generic one-shot callback that delivers an asynchronous result of type T.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

/**
 * 异步结果回调
 */
public interface Callback<T> {
    void onResult(T result);
}
