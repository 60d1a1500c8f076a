package com.rendario.galabasesdk.channel;

import com.rendario.galabasesdk.base.GalaBaseApplication;

import vng.com.sdk.internal.core.SdkCore;

/**
 * The application of this channel: GalaBaseApplication, then the publisher SDK's core.
 */
public class GameApplication extends GalaBaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        SdkCore.init(this);
    }
}
