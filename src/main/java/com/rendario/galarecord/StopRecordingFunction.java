package com.rendario.galarecord;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

/**
 * 停止录屏（gala_base_stop_recording）
 */
public class StopRecordingFunction implements GalaSdkIFunction {

    @Override
    public Object call(String data, Activity activity) {
        RecordManager.getInstance().stopRecording(activity);
        return null;
    }
}
