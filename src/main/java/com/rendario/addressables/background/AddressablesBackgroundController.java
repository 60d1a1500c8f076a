/*
 * Passes host foreground changes to the attached task controller and keeps one notification in
 * step with its answer. When the controller reports that work is still running, a low-importance,
 * ongoing, indeterminate notification titled with the app's label is posted; otherwise it is
 * cancelled. Without attach, every change only cancels the notification.
 */
package com.rendario.addressables.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.rendario.addressables.task.AddressablesTaskController;

import java.io.IOException;

/**
 * Host foreground changes: downloads started without the background notification pause in the
 * background; the others go on with an ongoing notification until the host is back.
 */
public final class AddressablesBackgroundController {
    private static final String CHANNEL = "addressables_download";
    private static final int NOTIFICATION_ID = 0x4144;
    /**
     * volatile, so an attach made on one thread is seen by later foreground changes on any other
     * thread.
     */
    private static volatile AddressablesTaskController controller;

    private AddressablesBackgroundController() {
    }

    public static void attach(AddressablesTaskController taskController) {
        controller = taskController;
    }

    public static void onHostForegroundChanged(Context context, boolean foreground)
            throws IOException {
        // Read once, so a concurrent attach cannot swap the controller between the null check and
        // the call.
        AddressablesTaskController current = controller;
        boolean running = current != null && current.onHostForegroundChanged(foreground);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            throw new IOException("no notification service");
        }
        if (!running) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        Notification.Builder builder;
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // Android 8.0 and later require a channel; creating a channel that already exists only
        // updates it, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, label,
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // The id is always the same, so a repeat call replaces the notification instead of adding
        // another one.
        manager.notify(NOTIFICATION_ID, builder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(label)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .build());
    }
}
