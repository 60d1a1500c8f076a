package com.rendario.galarecord;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

/**
 * 开始录屏（gala_base_start_recording）
 */
public class StartRecordingFunction implements GalaSdkIFunction {

    @Override
    public Object call(String data, Activity activity) {
        RecordManager.getInstance().startRecording(activity);
        return null;
    }
}
