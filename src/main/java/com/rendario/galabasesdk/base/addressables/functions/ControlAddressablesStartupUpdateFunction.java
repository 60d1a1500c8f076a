/*
 * Adapts one SDK function to the Addressables controller. The game's params string and activity go
 * to controlStartupUpdate, and its result is returned unchanged.
 */
package com.rendario.galabasesdk.base.addressables.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.addressables.AddressablesAdapterController;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

/** Forwards the game's call to {@link AddressablesAdapterController#controlStartupUpdate}. */
public class ControlAddressablesStartupUpdateFunction implements GalaSdkIFunction {
    private final AddressablesAdapterController controller;

    public ControlAddressablesStartupUpdateFunction(AddressablesAdapterController controller) {
        this.controller = controller;
    }

    @Override
    public Object call(String params, Activity activity) {
        // Nothing is parsed or checked here, so any handling of bad params or a null activity is
        // up to the controller.
        return controller.controlStartupUpdate(params, activity);
    }
}
