// Stand-in for Meta Audience Network's RewardData: who is rewarded, in which currency.
package com.facebook.ads;

public class RewardData {
    public RewardData(String userID, String currency) {
    }
}
