// Stand-in for IronSource's AdInfo: facts about a shown ad.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
