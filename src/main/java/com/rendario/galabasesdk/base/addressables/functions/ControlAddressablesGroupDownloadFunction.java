/*
 * Adapts one SDK function to the Addressables controller. The game's params string and activity go
 * to controlGroup, and its result is returned unchanged.
 */
package com.rendario.galabasesdk.base.addressables.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.addressables.AddressablesAdapterController;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;

/** Forwards the game's call to {@link AddressablesAdapterController#controlGroup}. */
public class ControlAddressablesGroupDownloadFunction implements GalaSdkIFunction {
    /**
     * Supplied once at construction and shared with the controller's other callers.
     */
    private final AddressablesAdapterController controller;

    public ControlAddressablesGroupDownloadFunction(AddressablesAdapterController controller) {
        this.controller = controller;
    }

    @Override
    public Object call(String params, Activity activity) {
        return controller.controlGroup(params, activity);
    }
}
