/*
 * Holds a caller-supplied Application and, on onCreate, passes it to GalaBaseApplication's
 * initializer, so application must be assigned first.
 */
package com.rendario.galabasesdk.channel;

import android.app.Application;

import com.rendario.galabasesdk.base.GalaBaseApplication;

public class GameApplicationLifecycle {
    public static Application application;

    public static void onCreate() {
        //NOTE: 初始化galabase工程
        GalaBaseApplication.initGalaBaseApplication(application);
    }

}
