/*
 * Serialises multi-permission requests made through ActivityCompat, so at most one system request
 * with code 10999 is outstanding at a time. requestPermissions copies the array, then queues it
 * and tries to activate work on the main thread. processNextPermissionRequest loops: it settles at
 * once any request whose activity is gone (NOT_GRANTED) or whose permissions are all held
 * (GRANTED), and stops after launching a system request. The host activity must forward its
 * onRequestPermissionsResult here. handlePermissionResult then re-checks the real grant state,
 * reports it, frees the active slot and posts the next step. The queue is changed only on the main
 * thread.
 */
package com.rendario.galabasesdk.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.lang.ref.WeakReference;

public final class GalaPermissionRequestCoordinator {
    /**
     * Marks requests from this coordinator; onRequestPermissionsResult ignores callbacks with any
     * other code.
     */
    private static final int REQUEST_CODE_QUEUED_PERMISSIONS = 10999;

    private final PermissionRequestQueue<QueuedPermissionRequest> queuedPermissionRequests = new PermissionRequestQueue<>();
    /**
     * Main-looper handler, used to move calls off other threads and to defer the next request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * activity is null when the requesting activity has been collected and the callback supplied
     * none.
     */
    public interface PermissionResultListener {
        void onResult(@Nullable Activity activity, int result);
    }

    private GalaPermissionRequestCoordinator() {
    }

    /**
     * Holder idiom: the instance is created on first use, and class initialisation makes that
     * thread-safe.
     */
    public static GalaPermissionRequestCoordinator getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void requestPermissions(@Nullable Activity activity,
                                   @Nullable String[] permissions,
                                   PermissionResultListener listener) {
        // A null array becomes empty, and the copy keeps later edits by the caller out of the
        // queued request. An empty array is never treated as already granted, because
        // hasPermissions returns false for it.
        String[] requestedPermissions = permissions == null
                ? new String[0]
                : permissions.clone();
        runOnMainThread(() -> {
            queuedPermissionRequests.offer(new QueuedPermissionRequest(activity, requestedPermissions, listener));
            processNextPermissionRequest();
        });
    }

    /**
     * Returns true when the callback belongs to the active queued request; false lets the caller
     * handle it itself. The results are copied because handling may be posted.
     */
    public boolean onRequestPermissionsResult(@Nullable Activity activity,
                                              int requestCode,
                                              @Nullable int[] grantResults) {
        if (requestCode != REQUEST_CODE_QUEUED_PERMISSIONS || queuedPermissionRequests.getActive() == null) {
            return false;
        }

        int[] copiedResults = grantResults == null ? null : grantResults.clone();
        runOnMainThread(() -> handlePermissionResult(activity, copiedResults));
        return true;
    }

    private void processNextPermissionRequest() {
        // Example: queue [A with a destroyed activity, B already granted, C]. A is reported
        // NOT_GRANTED, B GRANTED, then C launches the system dialog and the loop returns.
        while (true) {
            // activateNext returns null both when the queue is empty and when a request is still
            // active. A call made during an outstanding request therefore returns at once, leaving
            // new items queued.
            QueuedPermissionRequest activeRequest = queuedPermissionRequests.activateNext();
            if (activeRequest == null) {
                return;
            }

            Activity activity = activeRequest.activityReference.get();
            // A collected, finishing or destroyed activity cannot show a dialog, so the request is
            // failed and the listener may receive a null activity.
            if (!isActivityAvailable(activity)) {
                queuedPermissionRequests.completeActive();
                notifyPermissionResult(activeRequest, activity, GalaPermissionManager.PERMISSION_NOT_GRANTED);
                continue;
            }

            if (hasPermissions(activity, activeRequest.permissions)) {
                queuedPermissionRequests.completeActive();
                notifyPermissionResult(activeRequest, activity, GalaPermissionManager.PERMISSION_GRANTED);
                continue;
            }

            try {
                // Returning leaves this request active until handlePermissionResult completes it.
                ActivityCompat.requestPermissions(activity, activeRequest.permissions, REQUEST_CODE_QUEUED_PERMISSIONS);
                return;
            } catch (Exception exception) {
                GalaLogManager.e(GalaPermissionManager.TAG, "队列权限申请失败", exception);
                queuedPermissionRequests.completeActive();
                notifyPermissionResult(activeRequest, activity, GalaPermissionManager.PERMISSION_NOT_GRANTED);
            }
        }
    }

    private void handlePermissionResult(@Nullable Activity activity,
                                        @Nullable int[] grantResults) {
        QueuedPermissionRequest activeRequest = queuedPermissionRequests.getActive();
        if (activeRequest == null) {
            GalaLogManager.e(GalaPermissionManager.TAG, "收到队列权限回调时不存在进行中的请求");
            return;
        }

        // Prefers the activity that made the request while it is still usable; otherwise falls
        // back to the one passed with the callback.
        Activity callbackActivity = activity;
        Activity requestActivity = activeRequest.activityReference.get();
        if (isActivityAvailable(requestActivity)) {
            callbackActivity = requestActivity;
        }

        // grantResults only has to be non-empty; the decision comes from checkSelfPermission.
        // Example: results [0, -1] with the second permission still not held give NOT_GRANTED.
        boolean allGranted = PermissionResultValidator.hasResult(grantResults)
                && isActivityAvailable(callbackActivity)
                && hasPermissions(callbackActivity, activeRequest.permissions);

        // Completing before notifying frees the slot, so a request made from inside the listener
        // can begin processing immediately.
        queuedPermissionRequests.completeActive();
        notifyPermissionResult(activeRequest, callbackActivity, allGranted
                ? GalaPermissionManager.PERMISSION_GRANTED
                : GalaPermissionManager.PERMISSION_NOT_GRANTED);
        // Posted rather than called, so any next system request starts after this callback has
        // returned.
        mainHandler.post(this::processNextPermissionRequest);
    }

    private void notifyPermissionResult(final QueuedPermissionRequest request,
                                        @Nullable final Activity activity,
                                        final int result) {
        if (request.listener == null) {
            return;
        }

        // Listener exceptions are logged and swallowed, so one failing listener does not stop the
        // queue.
        try {
            request.listener.onResult(activity, result);
        } catch (Exception exception) {
            GalaLogManager.e(GalaPermissionManager.TAG, "队列权限结果回调异常", exception);
        }
    }

    private boolean hasPermissions(@Nullable Activity activity, @Nullable String[] permissions) {
        // A null activity or a null or empty array counts as not granted. Otherwise every entry
        // must be granted.
        if (activity == null || permissions == null || permissions.length == 0) {
            return false;
        }
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean isActivityAvailable(@Nullable Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs inline on the main thread and posts from any other thread, so the first case is
        // synchronous and the second is not.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        mainHandler.post(runnable);
    }

    /**
     * Holds the activity weakly, so a queued request does not keep a closed activity in memory.
     */
    private static final class QueuedPermissionRequest {
        private final WeakReference<Activity> activityReference;
        private final String[] permissions;
        private final PermissionResultListener listener;

        private QueuedPermissionRequest(@Nullable Activity activity,
                                        @Nullable String[] permissions,
                                        PermissionResultListener listener) {
            this.activityReference = new WeakReference<>(activity);
            this.permissions = permissions;
            this.listener = listener;
        }
    }

    private static class InstanceHolder {
        private static final GalaPermissionRequestCoordinator INSTANCE = new GalaPermissionRequestCoordinator();
    }
}
