/*
 * Connects the game-side function bridge to this channel. On activity creation it registers six
 * handlers in GalaBaseSdkManager under the gala_base_sdk_* names the game calls. initSdk starts
 * the publisher SDK with an empty list and only logs whether init completed or failed.
 */
package com.rendario.galabasesdk.channel;

import android.app.Activity;
import android.os.Bundle;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.lifecycle.AbstractSdkLifecycleObserver;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.ArrayList;

import vng.com.sdk.PASS;
import vng.com.sdk.core.interfaces.InitListener;

public class SdkLifecycleObserver extends AbstractSdkLifecycleObserver {

    public SdkLifecycleObserver() {
        super(false);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // The base onCreate runs before the handlers are registered.
        super.onCreate(activity, savedInstanceState);
        initFunctions();
    }

    /**
     * Called at splash end: starts the publisher SDK.
     */
    @Override
    public void initSdk(Activity activity) {
        // Neither callback sends an event to the game; the init result shows up only in the log.
        PASS.init(activity, new ArrayList<String>(), new InitListener() {
            @Override
            public void onComplete() {
                GalaLogManager.i("VNG", "PASS.init complete");
            }

            @Override
            public void onFail(int code, String message) {
                GalaLogManager.e("VNG", "PASS.init failed: " + code + " " + message);
            }
        });
    }

    /**
     * Each key is the function name the game calls, mapped to a new handler instance. Login and
     * logout post their SDK work to the UI thread; the other handlers run on the calling thread.
     */
    private void initFunctions() {
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().putAndCoverGalaBaseSdkFunction2Map("gala_base_sdk_login", new LoginFunction());
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().putAndCoverGalaBaseSdkFunction2Map("gala_base_sdk_logout", new LogoutFunction());
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().putAndCoverGalaBaseSdkFunction2Map("gala_base_sdk_pay", new PayFunction());
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().putAndCoverGalaBaseSdkFunction2Map("gala_base_sdk_init_pay", new InitPayFunction());
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().putAndCoverGalaBaseSdkFunction2Map("gala_base_sdk_update_userinfo", new UpdateUserInfoFunction());
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().putAndCoverGalaBaseSdkFunction2Map("gala_base_sdk_trace", new TraceFunction());
    }
}
