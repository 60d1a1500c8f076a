/*
 * Callback that receives each piece of output as a diagnosis step produces it.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

/**
 * 诊断过程中的输出回调
 */
public interface ExecutionCallback<T> {
    void onUpdate(T data);
}
