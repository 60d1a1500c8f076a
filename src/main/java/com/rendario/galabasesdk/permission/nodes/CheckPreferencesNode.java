/*
 * Reads the stored approval flag into the chain's bundle, where the agreement nodes check it to
 * skip their dialogs, then passes on.
 */
package com.rendario.galabasesdk.permission.nodes;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.impl.AbstractActivityNode;
import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;

/**
 * Puts into the chain's bundle whether the agreements were approved at an earlier start.
 */
public class CheckPreferencesNode extends AbstractActivityNode {
    public CheckPreferencesNode(Activity activity) {
        super(activity);
    }

    @Override
    public void process(@NonNull Chain.Controller controller) {
        Activity activity = getActivity();
        if (activity != null) {
            // The default is false, so a first start or a missing key counts as not approved. With
            // no activity nothing is stored, and readers fall back to their own default.
            controller.getBundle().putBoolean(GalaPermissionManager.KEY_AGREEMENTS_APPROVED,
                    SharedPreferenceManager.getBoolean(GalaPermissionManager.KEY_AGREEMENTS_APPROVED, false, activity));
        }
        // Reached with or without an activity, so this node never stalls the chain.
        controller.next();
    }
}
