/*
 * Coordinates screen recording: it obtains the user's media-projection consent, keeps the granted
 * result code and intent, binds ScreenRecordService with them, and starts and stops recording
 * through the service's binder. The start path runs startRecording, then an optional RECORD_AUDIO
 * request, then requestRecording and the consent screen, then onActivityResult storing the result
 * and binding, and finally onServiceConnected, which calls startRecording again when
 * autoRecordingAfterGranted is set. Stops requested by the game, by a lifecycle broadcast, by the
 * system or after a failure all share the isStopping flag and end in releaseBinding, which
 * unbinds, unregisters the receiver and clears the binder. Outcomes go to the game as named
 * events, and the host must forward onActivityResult and onRequestPermissionsResult here.
 */
package com.rendario.galarecord;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.RequestCodes;
import com.rendario.galarecord.encoder.AudioCapture;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordManager {
    public static final String TAG = "GalaRecord";
    /**
     * Lazily created single instance shared by every caller.
     */
    private static RecordManager instance;
    /**
     * Request code for the consent screen; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int REQUEST_CODE = 11;
    /**
     * Consent data from a successful onActivityResult, reused by later requests on versions before
     * UPSIDE_DOWN_CAKE; onScreenRecordingFail sets it back to null so the next start asks again.
     */
    private Intent intent = null;
    private int resultCode;
    /**
     * Held weakly so the long-lived singleton does not keep an activity alive; getActivity can
     * therefore return null at any time.
     */
    private WeakReference<Activity> activityWeakReference;
    private ServiceConnection serviceConnection;
    private ScreenRecordService.ScreenRecordBinder binder;
    private volatile boolean isRunning;
    /**
     * Only one stop flow may run at a time; stopRecording and tryBeginStoppingBySystem both claim
     * it, and only releaseBinding clears it.
     */
    private final AtomicBoolean isStopping = new AtomicBoolean(false);
    /**
     * One-shot flag read by onServiceConnected: when true, it clears the flag and starts recording
     * as soon as the binder arrives.
     */
    private volatile boolean autoRecordingAfterGranted = false;
    /**
     * True while a RECORD_AUDIO dialog is pending; it suppresses duplicate requests and lets stale
     * permission results be ignored.
     */
    private volatile boolean waitingForRecordAudioPermission;
    public static final String ACTION_GALA_LIFECYCLE_MESSAGE = "gala.lifecycle.message";
    private boolean receiverRegistered;
    /**
     * The context the receiver was registered on, kept so unregistering uses the same one.
     */
    private Context receiverContext;
    private Context serviceContext;

    // 监听广播消息，受应用在后台状况
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            GalaLogManager.d(TAG, "收到广播消息：" + message);
            if (TextUtils.isEmpty(message)) {
                return;
            }
            if (message.contains("onStop")) {
                RecordManager.this.stopRecording(RecordManager.this.getActivity());
            }
        }
    };

    private RecordManager() {
    }

    public static RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    /**
     * A null activity returns without reporting any event.
     */
    public void requestRecording(Activity activity, boolean autoRecordingAfterGranted) {
        GalaLogManager.i(TAG, "RecordManager requestRecording, activity: " + activity + ", autoRecordingAfterGranted: " + autoRecordingAfterGranted);
        if (activity == null) {
            return;
        }
        setActivity(activity);

        // Below UPSIDE_DOWN_CAKE a stored consent is reused and the service is bound directly;
        // from that version on, every call shows the consent screen again.
        if (intent != null
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            GalaLogManager.i(TAG, "intent 不为 null，已有录屏权限，绑定录屏服务");
            this.autoRecordingAfterGranted = autoRecordingAfterGranted;
            bindScreenRecordService(activity, resultCode, intent);
            GalaBaseSdkInteractionHelper.dispatchEventToGame(
                    "gala_base_sdk_recording_permitted",
                    "用户允许录屏");
            return;
        }

        GalaLogManager.i(TAG, "intent 为 null，申请录屏权限");
        MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Set before the screen is launched so the later chain of onActivityResult, bind and
        // onServiceConnected knows whether to start automatically.
        this.autoRecordingAfterGranted = autoRecordingAfterGranted;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent = projectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
        } else {
            intent = projectionManager.createScreenCaptureIntent();
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void startRecording(Activity activity) {
        this.startRecording(activity, true);
    }

    /**
     * Steps run in a fixed order: guard checks, audio permission, consent, receiver registration,
     * binding, and finally the start call on the binder.
     */
    private void startRecording(Activity activity, boolean requestAudioPermissionIfNeeded) {
        GalaLogManager.i(TAG, "RecordManager startRecording, activity: " + activity);
        // A call while already running fails exactly as a call with no activity does.
        if (isRunning || activity == null) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame(
                    "gala_base_sdk_recording_fail",
                    "");
            return;
        }
        setActivity(activity);
        // When a permission dialog is now pending, the flow stops here, and
        // onRequestPermissionsResult resumes it with the flag set to false so the dialog is not
        // raised again.
        if (requestAudioPermissionIfNeeded && requestRecordAudioPermissionIfNeeded(activity)) {
            return;
        }

        Intent currentIntent = intent;
        GalaLogManager.i(TAG, "开始录屏前，intent: " + currentIntent);
        if (currentIntent == null) {
            // Passing true makes recording begin once consent is granted and the service has
            // connected.
            requestRecording(activity, true);
            return;
        }

        registerLifecycleReceiver(activity);
        // With consent but no binder, the service is bound again and onServiceConnected re-enters
        // this method, which avoids calling a missing binder.
        if (binder == null) {
            GalaLogManager.i(TAG, "binder == null，重新绑定录屏服务");
            autoRecordingAfterGranted = true;
            bindScreenRecordService(activity, resultCode, currentIntent);
            return;
        }
        // isRunning is set before startRecord so that a stop arriving during the start is accepted
        // rather than rejected.
        isRunning = true;
        binder.startRecord();
    }

    private void registerLifecycleReceiver(Activity activity) {
        if (receiverRegistered) {
            return;
        }
        // Uses the application context so the registration is not tied to this activity's
        // lifetime.
        Context appContext = activity.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GALA_LIFECYCLE_MESSAGE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.registerReceiver(receiver, filter, 4);
            } else {
                appContext.registerReceiver(receiver, filter);
            }
            // Recorded only after registration succeeds, so unregisterLifecycleReceiver never
            // tries to remove a receiver that was never added.
            receiverContext = appContext;
            receiverRegistered = true;
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
    }

    /**
     * Returns true only when a dialog is pending because of this call or an earlier one; false
     * means recording may go ahead now. That is the case below Q, when the manifest lacks the
     * permission, or when it is already granted.
     */
    private boolean requestRecordAudioPermissionIfNeeded(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        if (!AudioCapture.isPermissionDeclared(activity)) {
            return false;
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (waitingForRecordAudioPermission) {
            GalaLogManager.i(TAG, "正在等待 RECORD_AUDIO 权限结果，忽略重复申请");
            return true;
        }
        waitingForRecordAudioPermission = true;
        GalaLogManager.i(TAG, "接入方已声明 RECORD_AUDIO，开始申请运行时权限");
        try {
            // Request code RECORD_AUDIO must match the check in onRequestPermissionsResult.
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RequestCodes.Permissions.RECORD_AUDIO);
            return true;
        } catch (Exception e) {
            // If the request throws, the pending flag is cleared and the caller goes on as if no
            // request were needed.
            waitingForRecordAudioPermission = false;
            GalaLogManager.e(e);
            return false;
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results arriving when no request is pending, are
        // dropped.
        if (requestCode != RequestCodes.Permissions.RECORD_AUDIO || !waitingForRecordAudioPermission) {
            return;
        }
        waitingForRecordAudioPermission = false;
        // An empty result array, as happens when the dialog is cancelled, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        GalaLogManager.i(TAG, "RECORD_AUDIO 权限申请结果：" + (granted ? "已授予" : "被拒绝"));
        if (activity == null) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame(
                    "gala_base_sdk_recording_fail",
                    "Activity 已销毁");
            return;
        }
        // Recording proceeds whether the permission was granted or denied; false stops it from
        // asking again.
        startRecording(activity, false);
    }

    private void unregisterLifecycleReceiver() {
        if (!receiverRegistered) {
            return;
        }
        // The flag is cleared before the context check, so even a missing context leaves the
        // receiver marked as not registered.
        receiverRegistered = false;
        Context appContext = receiverContext;
        receiverContext = null;
        if (appContext == null) {
            return;
        }
        try {
            appContext.unregisterReceiver(receiver);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
    }

    /**
     * With an activity, teardown runs on its UI thread, and the activity is read again inside the
     * Runnable.
     */
    public void onStoppedBySystem() {

        GalaLogManager.i(TAG, "RecordManager onStoppedBySystem");
        Activity activity = getActivity();
        if (activity == null) {
            // With no activity left, reset state here.
            releaseBinding(null);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseBinding(getActivity());
            }
        });
    }

    /**
     * Resets per-session state but keeps intent and resultCode, so the consent can be reused.
     * isStopping is cleared last, so a new stop can begin only after teardown is finished.
     */
    private void releaseBinding(Activity activity) {

        isRunning = false;
        if (serviceContext != null && serviceConnection != null) {
            try {
                serviceContext.unbindService(serviceConnection);
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }
        unregisterLifecycleReceiver();
        serviceConnection = null;
        serviceContext = null;
        binder = null;
        isStopping.set(false);
    }

    /**
     * 停止录屏
     */
    public void stopRecording(Activity activity) {
        GalaLogManager.i(TAG, "RecordManager stopRecording, activity: " + activity);
        // Nothing to stop, or no activity: pending permission and auto-start requests are
        // cancelled, the receiver is removed and a failure is reported.
        if (!isRunning || activity == null) {
            waitingForRecordAudioPermission = false;
            autoRecordingAfterGranted = false;
            unregisterLifecycleReceiver();
            GalaBaseSdkInteractionHelper.dispatchEventToGame(
                    "gala_base_sdk_recording_fail",
                    "");
            return;
        }

        // A second stop request arriving while the first is still in progress is ignored here.
        if (!isStopping.compareAndSet(false, true)) {
            GalaLogManager.i(TAG, "录屏正在停止，忽略重复停止请求");
            return;
        }
        ScreenRecordService.ScreenRecordBinder currentBinder = binder;
        if (currentBinder == null) {
            GalaLogManager.e(TAG, "停止录屏失败：ScreenRecordBinder 为空");
            // Releasing also clears isStopping, so a later stop is not blocked by this failed
            // attempt.
            releaseBinding(activity);
            GalaBaseSdkInteractionHelper.dispatchEventToGame(
                    "gala_base_sdk_recording_fail",
                    "录屏服务未连接");
            return;
        }

        GalaLogManager.i(TAG, "开始停止录屏资源，完成后再解绑 ScreenRecordService");
        // Unbinding waits for this callback so the service is not released while it is still
        // stopping.
        currentBinder.stopRecordAsync(new ScreenRecordService.ScreenRecordBinder.StopCallback() {
            @Override
            public void onStopped(ScreenRecordService.ScreenRecordBinder.StopResult result, Exception error) {
                GalaLogManager.i(TAG, "录屏资源已停止，解绑 ScreenRecordService");
                // State is reset before the result or error is reported, so the game sees an idle
                // manager when the event arrives.
                releaseBinding(getActivity());
                if (error != null) {
                    GalaLogManager.e(error);
                    GalaBaseSdkInteractionHelper.dispatchEventToGame(
                            "gala_base_sdk_recording_fail",
                            "停止录屏失败");
                    return;
                }
                currentBinder.dispatchStopResult(result);
            }
        });
    }

    /**
     * Returns true when the caller claims the stop flag; false when another stop flow already
     * holds it. The flag is released only by releaseBinding.
     */
    boolean tryBeginStoppingBySystem() {
        boolean acquired = isStopping.compareAndSet(false, true);
        if (!acquired) {
            GalaLogManager.i(TAG, "已有停止流程，忽略重复的系统停止回调");
        }
        return acquired;
    }

    private void bindScreenRecordService(Activity activity, int resultCode, Intent intent) {
        GalaLogManager.i(TAG, "RecordManager bindScreenRecordService, activity: " + activity + ", intent: " + intent);
        if (activity == null) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame(
                    "gala_base_sdk_recording_fail",
                    "");
            return;
        }
        // Any previous connection is unbound first so that only one connection callback can update
        // binder.
        if (serviceConnection != null) {
            GalaLogManager.i(TAG, "serviceConnection != null，先解绑之前的录屏服务");
            activity.getApplicationContext().unbindService(serviceConnection);
        }

        Intent serviceIntent = new Intent(activity, ScreenRecordService.class);
        // The consent is passed both as extras and, after connecting, through prepareRecorder.
        serviceIntent.putExtra("resultCode", resultCode);
        serviceIntent.putExtra("data", intent);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                GalaLogManager.i(TAG, "ScreenRecordService onServiceConnected: " + service);
                binder = (ScreenRecordService.ScreenRecordBinder) service;
                binder.prepareRecorder(resultCode, intent);
                if (autoRecordingAfterGranted) {
                    GalaLogManager.i(TAG, "授权后自动开始录屏");
                    autoRecordingAfterGranted = false;
                    // False keeps the connection callback from raising an audio-permission dialog.
                    RecordManager.this.startRecording(activity, false);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                GalaLogManager.i(TAG, "ScreenRecordService onServiceDisconnected");
                // Clearing the binder makes the next startRecording bind again.
                binder = null;
            }
        };

        boolean bindService = false;
        try {
            // Stored before binding so releaseBinding can unbind even when bindService throws.
            serviceContext = activity.getApplicationContext();
            bindService = serviceContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            GalaLogManager.i(TAG, "bind ScreenRecordService: " + bindService);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        // Covers both a false return and an exception: auto-start is cancelled, state is reset and
        // a failure is reported.
        if (!bindService) {
            autoRecordingAfterGranted = false;
            releaseBinding(activity);
            GalaBaseSdkInteractionHelper.dispatchEventToGame(
                    "gala_base_sdk_recording_fail",
                    "录屏服务绑定失败");
        }
    }

    /**
     * The host activity must forward its results here; only REQUEST_CODE is handled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            GalaLogManager.i(TAG, "onActivityResult, resultCode: " + resultCode + ", data: " + data);
            // Consent counts only with RESULT_OK and non-null data.
            if (resultCode == Activity.RESULT_OK && data != null) {
                GalaLogManager.i(TAG, "用户允许录屏，data: " + data);
                GalaBaseSdkInteractionHelper.dispatchEventToGame(
                        "gala_base_sdk_recording_permitted",
                        "用户允许录屏");
                this.resultCode = resultCode;
                this.intent = data;
                // If the activity is already gone, getActivity returns null and
                // bindScreenRecordService reports a failure.
                bindScreenRecordService(getActivity(), resultCode, data);
            } else {
                GalaLogManager.i(TAG, "用户拒绝录屏，resultCode: " + resultCode);
                autoRecordingAfterGranted = false;
                unregisterLifecycleReceiver();
                GalaBaseSdkInteractionHelper.dispatchEventToGame(
                        "gala_base_sdk_recording_disallowed",
                        "用户拒绝录屏");
            }
        }
    }

    private Activity getActivity() {
        if (activityWeakReference == null) {
            return null;
        } else {
            return activityWeakReference.get();
        }
    }

    private void setActivity(Activity activity) {
        if (activityWeakReference != null) {
            // The previous reference is cleared before being replaced by the new activity.
            activityWeakReference.clear();
        }
        activityWeakReference =
                new WeakReference<>(activity);
    }

    public void onScreenRecordingFail() {

        GalaLogManager.i(TAG, "RecordManager onScreenRecordingFail");
        // Dropping the consent forces the consent screen on the next start; stopRecording then
        // tears down, or reports a failure if nothing is running.
        this.intent = null;
        stopRecording(getActivity());
    }
}
