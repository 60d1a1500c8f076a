// Stand-in for the Sina Weibo module (share), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.sinaweibo;

import android.app.Activity;

import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithShare;
import standin.Unavailable;

public class GalaSinaWeiboManager implements IGalaSDKManagerWithShare {
    @Override
    public void sdkShare(Activity activity, String shareParamsJson) {
        Unavailable.shareFail(getClass().getSimpleName());
    }
}
