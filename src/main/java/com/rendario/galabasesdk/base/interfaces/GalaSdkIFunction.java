package com.rendario.galabasesdk.base.interfaces;

import android.app.Activity;

/**
 * One SDK function that the game calls by its key.
 */
public interface GalaSdkIFunction {
    Object call(String data, Activity activity);
}
