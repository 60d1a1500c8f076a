/*
 * Adapts one SDK function to the Addressables controller. The params string and activity go to
 * queryGroupSizes, and its result is returned unchanged.
 */
package com.rendario.galabasesdk.base.addressables.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.addressables.AddressablesAdapterController;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

/** Forwards the game's call to {@link AddressablesAdapterController#queryGroupSizes}. */
public class QueryAddressablesGroupSizesFunction implements GalaSdkIFunction {
    private final AddressablesAdapterController controller;

    public QueryAddressablesGroupSizesFunction(AddressablesAdapterController controller) {
        this.controller = controller;
    }

    @Override
    public Object call(String params, Activity activity) {
        // Nothing is validated here, so malformed params reach the controller as they are.
        return controller.queryGroupSizes(params, activity);
    }
}
