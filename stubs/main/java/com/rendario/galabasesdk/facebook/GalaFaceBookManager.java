// Stand-in for the Facebook module (Facebook sign-in, share and app events), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithLogin;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithShare;
import standin.TraceStandIn;
import standin.Unavailable;

public class GalaFaceBookManager extends TraceStandIn implements IGalaSDKManagerWithLogin, IGalaSDKManagerWithShare {
    /** Set by a login in progress; never set here, as no login starts. */
    public static CallbackManager callbackManager;

    public interface CallbackManager {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static void initializeAppEvents(Application application) {
        Unavailable.log("GalaFaceBookManager", "initializeAppEvents");
    }

    public void sdkInit(Activity activity) {
        Unavailable.log(getClass().getSimpleName(), "sdkInit");
    }

    @Override
    public void sdkLogin(Activity activity, String params) {
        Unavailable.loginFail(getClass().getSimpleName());
    }

    @Override
    public void sdkShare(Activity activity, String shareParamsJson) {
        Unavailable.shareFail(getClass().getSimpleName());
    }
}
