/*
 * Chain node that opens GalaPermissionActivity with the permission name as the "permission" extra.
 */
package com.rendario.galabasesdk.permission.nodes;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.impl.AbstractActivityNode;
import com.rendario.galabasesdk.permission.GalaPermissionActivity;

/**
 * Asks for one runtime permission in GalaPermissionActivity, which reports through
 * GalaPermissionManager's listener.
 */
public class RequestPermissionNode extends AbstractActivityNode {
    private final String permission;

    public RequestPermissionNode(Activity activity, String permission) {
        super(activity);
        this.permission = permission;
    }

    @Override
    public void process(@NonNull Chain.Controller controller) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(new Intent(activity, GalaPermissionActivity.class).putExtra("permission", permission));
        }
        // next() runs right after startActivity, without waiting for the user's answer, which
        // reaches only the manager's listener. It also runs when the activity is gone, so the
        // chain never stalls here.
        controller.next();
    }
}
