// Stand-in for the MSA module (the MSA OAID device-id SDK), an optional module this build does not carry.
// It logs each call and never reads an id: OAID_ids stays "" (unset).
package com.rendario.galabasesdk.msasdk;

import android.content.Context;

import standin.Unavailable;

public class MSAManager {
    /** JSON {"isSupport":..,"OAID":..} once the SDK answered; "" while unset. */
    public static String OAID_ids = "";
    private static final MSAManager INSTANCE = new MSAManager();

    public interface IdsListener {
        void onIdsAvailable(String ids);
    }

    public static MSAManager getInstance() {
        return INSTANCE;
    }

    public void Init(Context context) {
        Unavailable.log("MSAManager", "Init");
    }

    public void GetDeviceIds(Context context, IdsListener listener) {
        Unavailable.log("MSAManager", "GetDeviceIds");
    }
}
