/*
 * Callback that receives a text message when recording fails mid-run.
 */
package com.rendario.galarecord.encoder;

/**
 * 录制运行期间的错误回调。
 */
public interface OnRecordErrorListener {

    void onError(String errorMsg);
}
