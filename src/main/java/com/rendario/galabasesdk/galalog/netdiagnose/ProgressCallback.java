/*
 * Receives start and end events for each named diagnosis step.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

/**
 * 诊断步骤的开始与结束，code 0 成功、-1 失败
 */
public interface ProgressCallback {
    void onStepStart(String step);

    void onStepEnd(String step, int code, String data);
}
