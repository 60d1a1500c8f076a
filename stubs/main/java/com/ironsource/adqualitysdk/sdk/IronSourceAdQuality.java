// Stand-in for IronSource's Ad Quality SDK entry, which no served registry has: initialize only logs "not available".
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.util.Log;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality INSTANCE = new IronSourceAdQuality();

    public static IronSourceAdQuality getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String appKey) {
        Log.w("IronSourceAdQuality", "IronSource Ad Quality not available");
    }
}
