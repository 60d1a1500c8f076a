// Stand-in for Google Play Billing's ProductDetails (store billing, not in this build): a store product, made
// by the store only (from its JSON).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private final String productId;

    ProductDetails(String json) throws JSONException {
        productId = new JSONObject(json).getString("productId");
    }

    public String getProductId() {
        return productId;
    }
}
