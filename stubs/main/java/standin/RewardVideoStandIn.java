// Shared part of the stand-ins for the optional reward-video ad modules (outside ad services this build does not
// carry): every call answers the game "not available" through gala_base_reward_video_event.
package standin;

import android.app.Activity;

import com.rendario.galabasesdk.utils.baseInterface.IGalaVideoRewardAdSdkManager;

import java.util.Map;

public abstract class RewardVideoStandIn implements IGalaVideoRewardAdSdkManager {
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
