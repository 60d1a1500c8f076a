/*
 * Starts VideoActivity with the data string passed unchanged as its "filePath" extra. It reports
 * the outcome as the strings "true" or "false".
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.Intent;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.videoplayer.VideoActivity;

/**
 * Plays the local video file whose path is the data, full screen.
 */
public class CallVideoPlayerFunction implements GalaSdkIFunction {

    @Override
    public Object call(String jsonData, Activity activity) {
        // Without an activity there is nothing to start the intent from, so the call fails without
        // logging.
        if (activity == null) {
            return "false";
        }
        try {
            Intent intent = new Intent(activity, VideoActivity.class);
            intent.putExtra("filePath", jsonData);
            activity.startActivity(intent);
            return "true";
        } catch (Exception e) {
            GalaLogManager.e(e);
            return "false";
        }
    }
}
