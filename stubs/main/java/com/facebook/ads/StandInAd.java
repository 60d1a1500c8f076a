// Stand-in for the ad classes of Meta Audience Network: no ad service here, so loading an ad
// logs and reports "not available" through the listener's onError.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

/**
 * loadAd never fetches an ad: it reports onError at once, show() answers false, and the builder
 * drops cache and reward settings, unlike Audience Network.
 */
public class StandInAd implements Ad {
    private final String placementId;

    StandInAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public class LoadConfigBuilder {
        private AdListener listener;

        public LoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfigBuilder withFailOnCacheFailureEnabled(boolean enabled) {
            return this;
        }

        public LoadConfigBuilder withRewardData(RewardData data) {
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }

    public static class LoadConfig {
        final AdListener listener;

        LoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        Log.w("AudienceNetwork", "Audience Network not available; ad " + placementId + " not loaded");
        if (config.listener != null) {
            config.listener.onError(this, new AdError("Audience Network not available"));
        }
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
    }
}
