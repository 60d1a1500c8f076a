// Stand-in for the Google AdMob ads module (reward video), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.admob;

import android.app.Activity;

import com.rendario.galabasesdk.utils.baseInterface.IGalaVideoRewardAdSdkManager;
import standin.Unavailable;

import java.util.Map;

public class AdMobManager implements IGalaVideoRewardAdSdkManager {
    private static final AdMobManager INSTANCE = new AdMobManager();

    public static AdMobManager getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        Unavailable.log("AdMobManager", "setUserId");
    }

    @Override
    public void init(Activity activity) {
        Unavailable.rewardVideoFail(getClass().getSimpleName(), "InitForRewardVideo");
    }

    @Override
    public void preLoading(Activity activity, String data) {
        Unavailable.rewardVideoFail(getClass().getSimpleName(), "PreLoadingForRewardVideo");
    }

    @Override
    public void startPlay(Activity activity) {
        Unavailable.rewardVideoFail(getClass().getSimpleName(), "PlayAdVideoForRewardVideo");
    }

    @Override
    public void initCustomMap(Map<String, String> customMap) {
        Unavailable.log(getClass().getSimpleName(), "initCustomMap");
    }
}
