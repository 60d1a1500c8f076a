package com.rendario.galarecord;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

/**
 * 申请录屏授权（gala_base_request_recording），参数 "true" 表示授权后自动开始录屏
 */
public class RequestRecordingFunction implements GalaSdkIFunction {

    @Override
    public Object call(String data, Activity activity) {
        RecordManager.getInstance().requestRecording(activity, Boolean.parseBoolean(data));
        return null;
    }
}
