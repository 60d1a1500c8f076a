/*
 * Base chain node for a consent dialog. process reads the permission mode and the stored approval
 * flag from the chain's bundle. It moves to the next node when the agreements were already
 * approved or when the subclass's shouldShow rejects the mode; otherwise it builds the dialog on
 * the UI thread. Subclasses supply only the texts, the preference key that accept stores and the
 * config key of the policy URL. The chain advances only through accept; decline finishes the
 * activity and the chain goes no further.
 */
package com.rendario.galabasesdk.permission.nodes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.impl.AbstractActivityNode;
import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.permission.GalaPermissionWebActivity;
import com.rendario.galabasesdk.permission.R;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesHelper;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;

/**
 * A consent page: shown unless the agreements were approved before or the permission mode leaves it
 * out. Accept stores its grant and moves the chain on; decline closes the game without consent; the
 * read button opens the policy page from the game config.
 */
abstract class AgreementNode extends AbstractActivityNode {
    private final int titleRes;
    private final int messageRes;
    /**
     * Preference key that accept sets to true; each subclass passes its own key, so the two
     * agreements are stored apart.
     */
    private final String grantedKey;
    /**
     * Key into the game config for the URL the read button opens.
     */
    private final String urlKey;

    AgreementNode(Activity activity, int titleRes, int messageRes, String grantedKey, String urlKey) {
        super(activity);
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.grantedKey = grantedKey;
        this.urlKey = urlKey;
    }

    /**
     * Decides from the mode whether this page applies; when it returns false the node passes
     * straight on.
     */
    abstract boolean shouldShow(int mode);

    @Override
    public void process(@NonNull final Chain.Controller controller) {
        final Activity activity = getActivity();
        // With no activity the node returns without calling next, so the chain stops here.
        if (activity == null) {
            return;
        }
        // Bundle.getInt yields 0 when no earlier node stored a mode.
        int mode = controller.getBundle().getInt(GalaPermissionManager.KEY_PERMISSION_SWITCH);
        if (controller.getBundle().getBoolean(GalaPermissionManager.KEY_AGREEMENTS_APPROVED, false) || !shouldShow(mode)) {
            controller.next();
            return;
        }
        // Dialogs must be built on the main thread, and process may be called from another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(activity, controller);
            }
        });
    }

    private void show(final Activity activity, final Chain.Controller controller) {
        GalaPermissionManager texts = GalaPermissionManager.getInstance();
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(texts.getTextByResId(activity, titleRes))
                .setMessage(texts.getTextByResId(activity, messageRes))
                .setCancelable(false)
                .setPositiveButton(texts.getTextByResId(activity, R.string.gala_base_agreement_accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The grant is saved before the chain moves on.
                        SharedPreferenceManager.putBoolean(grantedKey, true, activity);
                        controller.next();
                    }
                })
                .setNegativeButton(texts.getTextByResId(activity, R.string.gala_base_agreement_decline), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Finishing without next() ends the chain here. The dialog is not
                        // cancelable, so this button and accept are the only ways past it.
                        activity.finish();
                    }
                })
                .setNeutralButton(texts.getTextByResId(activity, R.string.gala_base_agreement_read), null)
                .create();
        // The read listener can only be attached after show(), because AlertDialog creates its
        // buttons then and getButton would return null earlier. A listener set this way replaces
        // the default dismiss-on-click.
        dialog.show();
        // The read button keeps the page open: the policy opens above it.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v ->
                GalaPermissionWebActivity.launch(activity, PropertiesHelper.getGameConfig(activity).getString(urlKey)));
    }
}
