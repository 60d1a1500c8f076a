/*
 * Adapts one SDK function to the Addressables controller by returning getStatus for the given
 * activity.
 */
package com.rendario.galabasesdk.base.addressables.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.addressables.AddressablesAdapterController;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

/** Forwards the game's call to {@link AddressablesAdapterController#getStatus}. */
public class GetAddressablesDownloadStatusFunction implements GalaSdkIFunction {
    private final AddressablesAdapterController controller;

    public GetAddressablesDownloadStatusFunction(AddressablesAdapterController controller) {
        this.controller = controller;
    }

    @Override
    public Object call(String params, Activity activity) {
        // The params string is dropped, so the result depends only on the controller's state and
        // the activity.
        return controller.getStatus(activity);
    }
}
