// Stand-in for Meta Audience Network's Ad (com.facebook.android:audience-network-sdk), which the registry does not serve.
package com.facebook.ads;

public interface Ad {
}
