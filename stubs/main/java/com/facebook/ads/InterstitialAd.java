// Stand-in for Meta Audience Network's InterstitialAd (see StandInAd).
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends StandInAd {
    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }
}
