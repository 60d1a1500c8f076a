package com.rendario.galabasesdk.utils.baseInterface;

import android.app.Activity;

import java.util.Map;

/**
 * A reward-video ad SDK: init, preload and play; its events reach the game as gala_base_reward_video_event.
 */
public interface IGalaVideoRewardAdSdkManager {
    void init(Activity activity);

    void preLoading(Activity activity, String data);

    void startPlay(Activity activity);

    void initCustomMap(Map<String, String> customMap);
}
