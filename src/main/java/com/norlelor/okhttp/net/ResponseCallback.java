package com.norlelor.okhttp.net;

/**
 * 网络请求结果回调
 */
public interface ResponseCallback<T> {

    void onSuccess(T responseObj);

    void onFailure(OkHttpException e);
}
