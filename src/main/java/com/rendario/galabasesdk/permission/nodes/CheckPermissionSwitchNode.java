package com.rendario.galabasesdk.permission.nodes;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.impl.AbstractActivityNode;
import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesHelper;

/**
 * Puts the permission mode (GalaPermissionManager.MODE_*) into the chain's bundle: the config's
 * default_permission_switch at start-up. A runtime permission request shows no consent page, so its
 * mode is MODE_ONLY_REQUEST_MANIFEST_PERMISSION.
 */
public class CheckPermissionSwitchNode extends AbstractActivityNode {
    private final boolean isRequestPermission;

    public CheckPermissionSwitchNode(Activity activity, boolean isRequestPermission) {
        super(activity);
        this.isRequestPermission = isRequestPermission;
    }

    @Override
    public void process(@NonNull Chain.Controller controller) {
        Activity activity = getActivity();
        int mode = GalaPermissionManager.MODE_ONLY_REQUEST_MANIFEST_PERMISSION;
        if (activity != null && !isRequestPermission) {
            mode = PropertiesHelper.getSdkConfig(activity).getInt(GalaPermissionManager.CONFIG_KEY_DEFAULT_PERMISSION_SWITCH, mode);
        }
        controller.getBundle().putInt(GalaPermissionManager.KEY_PERMISSION_SWITCH, mode);
        controller.next();
    }
}
