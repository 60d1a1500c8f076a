/*
 * Listener for a diagnosis run: onUpdate receives progress lines and onFinish the final result.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

/**
 * 网络诊断的输出：逐行更新与最终结果
 */
public interface DiagnoseListener {

    /**
     * Shared do-nothing listener for callers that want no output, so no null checks are needed.
     */
    DiagnoseListener EMPTY = new DiagnoseListener() {
        @Override
        public void onUpdate(String log) {
        }

        @Override
        public void onFinish(String result) {
        }
    };

    void onUpdate(String log);

    void onFinish(String result);
}
