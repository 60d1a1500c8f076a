/*
 * Wraps the publisher SDK's product query and purchase flow behind one process-wide instance.
 * initPay asks for details of a list of product ids. It then sends the game either a failure event
 * or a success event carrying a JSON of prices. pay builds a PaymentInfo from the current user and
 * from the zone and role ids held by BaseUpdateUserInfoFunction, then turns each purchase outcome
 * into a game event tied to the order id. Both methods return at once: results arrive only through
 * listener callbacks, and each outcome is also written to the pay log.
 */
package com.rendario.galabasesdk.channel;

import android.text.TextUtils;

import com.rendario.galabasesdk.base.functions.BaseUpdateUserInfoFunction;
import com.rendario.galabasesdk.base.util.LogUtil;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.GalaPayCallBackJson;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import vng.com.sdk.PASS;
import vng.com.sdk.core.data.models.PaymentInfo;
import vng.com.sdk.core.data.models.SkuDetails;
import vng.com.sdk.core.interfaces.PaymentListener;
import vng.com.sdk.core.interfaces.ProductListListener;

public class IapHelper {

    private static final String TAG = "IapHelper";

    /**
     * Created when the class loads; get hands out this one instance to every caller.
     */
    private static final IapHelper sInstance = new IapHelper();

    public static IapHelper get() {
        return sInstance;
    }

    // 初始化支付
    public void initPay(List<String> productIds) {
        GalaLogManager.i(TAG, "initPay");

        // The answer comes back asynchronously in onFinished. A null or empty product list counts
        // as failure: the game gets an event with no payload, and the log lists the requested ids
        // joined by commas.
        PASS.getProductList(productIds, new ProductListListener() {

            public void onFinished(List<? extends SkuDetails> products) {
                if (products == null || products.isEmpty()) {
                    LogUtil.commitPayLog("初始化支付失败: " + String.join(",", productIds));
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_init_pay_fail");
                } else {
                    // Each SKU adds two keys: its id mapped to the two-decimal price, and
                    // "formattedPrice_" plus its id mapped to the store's price string. One shared
                    // "currency" key is added beside them.
                    JSONObject PricesJson = new JSONObject();
                    for (SkuDetails sku : products) {
                        try {
                            DecimalFormat df = new DecimalFormat("0.00");
                            // US symbols with '.' as separator keep the output independent of the
                            // device locale, so a price is written "24.99" and not "24,99".
                            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                            symbols.setDecimalSeparator('.');
                            df.setDecimalFormatSymbols(symbols);
                            Long sku_PriceMicros;
                            // A missing or non-numeric priceMicros becomes 0, so the SKU is still
                            // listed with "0.00" rather than dropped.
                            if (sku.getPriceMicros() != null) {
                                try {
                                    sku_PriceMicros = Long.parseLong(sku.getPriceMicros());
                                } catch (NumberFormatException e) {
                                    sku_PriceMicros = 0L;
                                }
                            } else {
                                sku_PriceMicros = 0L;
                            }
                            // Micros are divided by one million: "24990000" gives 24.99 and the
                            // string "24.99", while "1234567" gives 1.234567 and the string
                            // "1.23".
                            String formattedPrice = df.format(sku_PriceMicros / 1000000.0);
                            String rawPrice = sku.getPrice();
                            PricesJson.put(sku.getSku(), formattedPrice);
                            PricesJson.put("formattedPrice_" + sku.getSku(), rawPrice);

                            // Only the first SKU that supplies a currency sets it; later SKUs
                            // never overwrite it, even with a different currency.
                            if (TextUtils.isEmpty(PricesJson.optString("currency"))) {
                                PricesJson.put("currency", sku.getCurrency());
                            }
                        } catch (JSONException e) {
                            // A JSON error on one SKU is logged and the loop goes on with the next
                            // SKU.
                            GalaLogManager.e(e);
                        }
                    }
                    LogUtil.commitPayLog("初始化支付成功: " + PricesJson.toString());
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_init_pay_success", PricesJson.toString());
                }
            }
        });
    }

    public void pay(final String orderId, final String productId) {

        PaymentInfo paymentInfo = new PaymentInfo();
        // Precondition: a user must be logged in, because userId is read straight from
        // getCurrentUserInfo().
        paymentInfo.setUserID(PASS.getCurrentUserInfo().userId);
        // Zone and role come from static fields of BaseUpdateUserInfoFunction, so they hold
        // whatever the last user-info update left there.
        paymentInfo.setServerID(BaseUpdateUserInfoFunction.zoneId);
        // The game's order id is sent both as the extra info and as the app transaction id.
        paymentInfo.setAddInfo(orderId);
        paymentInfo.setAppTransID(orderId);
        paymentInfo.setItemID(productId); // 商品ID
        paymentInfo.setRoleID(BaseUpdateUserInfoFunction.roleId);

        PASS.pay(paymentInfo, new PaymentListener() {
            @Override
            public void onSuccess() {
                // Only success wraps the order id, as a one-element list, through
                // GalaPayCallBackJson; fail and cancel send the bare order id string.
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_pay_success", GalaPayCallBackJson.Create(Collections.singletonList(orderId), null));
                LogUtil.commitPayLog("支付成功: order" + orderId);
            }

            @Override
            public void onFail(String s) {
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_pay_fail", orderId);
                LogUtil.commitPayLog("支付失败: order" + orderId + ", message" + s);
            }

            @Override
            public void onCancel() {
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_pay_cancel", orderId);
                LogUtil.commitPayLog("支付取消: order" + orderId);
            }

            // The processing state sends no event; the game waits for success, fail or cancel.
            @Override
            public void onProcessing() {
                // INFO: 如果无特别处理需求, 则无需复写
            }
        });
    }
}
