// Stand-in for Meta Audience Network's RewardedInterstitialAd (see StandInAd).
package com.facebook.ads;

import android.content.Context;

public class RewardedInterstitialAd extends StandInAd {
    public RewardedInterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }
}
