/*
 * Pairs a result callback with the class that an answer should be decoded into.
 */
package com.norlelor.okhttp.net;

/**
 * 回包处理：回调与回包要解析成的类（为空时回调收到原始字节）
 */
public class ResposeDataHandle<T> {

    ResponseCallback mListener;
    Class<T> mClass;

    public ResposeDataHandle(ResponseCallback listener, Class<T> clazz) {
        mListener = listener;
        mClass = clazz;
    }
}
