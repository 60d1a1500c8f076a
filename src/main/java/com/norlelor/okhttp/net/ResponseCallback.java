package com.norlelor.okhttp.net;

/**
 * The answer of one request: the decoded result, or the failure with its code.
 */
public interface ResponseCallback<T> {
    void onSuccess(T obj);

    void onFailure(OkHttpException e);
}
