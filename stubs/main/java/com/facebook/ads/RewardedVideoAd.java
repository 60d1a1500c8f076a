// Stand-in for Meta Audience Network's RewardedVideoAd (see StandInAd).
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends StandInAd {
    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }
}
