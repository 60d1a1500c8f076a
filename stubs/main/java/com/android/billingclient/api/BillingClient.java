// Stand-in for Google Play Billing (store billing, not in this build): the connection never opens
// (BILLING_UNAVAILABLE), so no product is listed and nothing can be bought.
package com.android.billingclient.api;

import android.content.Context;
import android.util.Log;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        Log.w("BillingClient", "store billing not available in this build");
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                "store billing not available in this build"));
    }

    public void endConnection() {
    }
}
