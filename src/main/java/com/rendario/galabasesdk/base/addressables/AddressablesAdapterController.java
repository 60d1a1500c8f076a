/*
 * Translates JSON command strings from the Unity static entry into calls on the SDK task
 * controller, and turns every outcome into a small JSON reply with a numeric code and message.
 * Each public entry first parses and validates its request, then calls initialize. That call
 * registers the event relay as a diagnostic sink, installs the host lifecycle monitor, fetches the
 * controller and binds the relay as its event listener. Start commands also record which workflow
 * type getStatus should prefer. State under lock covers the observed controller and one in-flight
 * group size query, whose generation counter lets clearInternalCache discard late callbacks.
 */
package com.rendario.galabasesdk.base.addressables;

import android.app.Activity;

import com.rendario.addressables.diagnostics.AddressablesDiagnosticEvent;
import com.rendario.addressables.manager.ResourceTaskType;
import com.rendario.addressables.metadata.PreparedGroupSize;
import com.rendario.addressables.metadata.RemoteAllGroupsDownloadRequest;
import com.rendario.addressables.metadata.RemoteGroupDownloadRequest;
import com.rendario.addressables.metadata.RemoteStartupUpdateRequest;
import com.rendario.addressables.publish.StorageMode;
import com.rendario.addressables.publish.StorageTarget;
import com.rendario.addressables.runtime.AddressablesDownloadRuntime;
import com.rendario.addressables.task.AddressablesTaskController;
import com.rendario.addressables.task.CoordinatedTaskSnapshot;
import com.rendario.addressables.task.GroupSizeQueryListener;
import com.rendario.addressables.task.TaskConfigurationConflictException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity 静态入口到 SDK 任务控制器的协议适配点。
 */
public final class AddressablesAdapterController {
    /**
     * Reply codes are 0 for accepted, 1001 for a bad request or unknown action, 1002 for a named
     * task not found, 1003 for a configuration conflict or a group size query already running, and
     * 2001 for an unexpected failure.
     */
    private static final int CODE_OK = 0;
    private static final int CODE_INVALID_ARGUMENT = 1001;
    private static final int CODE_TASK_NOT_FOUND = 1002;
    private static final int CODE_CONFIG_CONFLICT = 1003;
    private static final int CODE_INTERNAL_ERROR = 2001;

    /**
     * Guards observedController, groupSizeQueryInProgress and groupSizeQueryGeneration, which are
     * touched both by the public entries and by the query listener callbacks.
     */
    private final Object lock = new Object();
    private final AddressablesEventRelay eventRelay = new AddressablesEventRelay();
    /**
     * The controller the relay is currently registered on, kept so the relay can be detached
     * before another controller is bound or when the cache is cleared.
     */
    private AddressablesTaskController observedController;
    private boolean groupSizeQueryInProgress;
    /**
     * Incremented for each submitted query and on every cache clear; a callback only counts if the
     * value it captured still matches.
     */
    private long groupSizeQueryGeneration;
    /**
     * Workflow type that getStatus passes as its preference. It is set by the last accepted start
     * and overwritten with whatever getStatus selected. It is volatile because it is written
     * outside the lock.
     */
    private volatile ResourceTaskType preferredWorkflowType = ResourceTaskType.GROUP;

    /** 设置 SDK 技术事件接收器；传入 null 表示清除。*/
    public void setTechnicalEventReporter(
            AddressablesTechnicalEventReporter technicalEventReporter
    ) {
        eventRelay.setTechnicalReporter(technicalEventReporter);
    }

    /** 设置外部事件监听器；传入 null 表示清除。 */
    public void setExternalEventListener(AddressablesSdkEventListener externalEventListener) {
        eventRelay.setExternalEventListener(externalEventListener);
    }

    /** 解除当前任务监听并重置组大小查询状态后清除内部缓存。 */
    public void clearInternalCache(Activity activity) throws IOException {
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        // Detaching before the cache is cleared keeps events from the old controller away from the
        // relay, and the snapshot supplier goes back to an empty list. Bumping the generation
        // without starting a query voids any pending one. With generation 4, a query runs as 5 and
        // the clear makes it 6, so the late callback for 5 is dropped and sends no event.
        synchronized (lock) {
            if (observedController != null) {
                observedController.removeEventListener(eventRelay);
                observedController = null;
            }
            eventRelay.setSnapshotSupplier(null);
            groupSizeQueryInProgress = false;
            ++groupSizeQueryGeneration;
        }
        // Runs outside the lock; the next entry call re-runs initialize and binds the relay to
        // whatever controller the runtime then returns.
        AddressablesDownloadRuntime.clearInternalCache(activity);
    }

    /** 对单个或全部任务执行 start、pause、resume、cancel。 */
    public String controlGroup(String jsonText, Activity activity) {
        try {
            JSONObject json = parseObject(jsonText);
            // Lower-casing with a fixed locale makes START, Start and start equivalent on any
            // device language; a missing or empty action becomes JSONException and so 1001.
            String action = requireString(json, "action").toLowerCase(Locale.US);
            // groupName must be present but may be empty, and an empty name selects the all-groups
            // variant of every action.
            String groupName = requirePresentString(json, "groupName");
            // Runs after parsing, so a malformed request is rejected before the runtime is
            // touched.
            AddressablesTaskController controller = initialize(activity);

            switch (action) {
                case "start":
                    if (groupName.isEmpty()) {
                        startAllGroups(json, activity, controller);
                    } else {
                        startGroup(json, groupName, activity, controller);
                    }
                    // Recorded only after the start call returned, so a rejected start leaves the
                    // previous preference in place.
                    preferredWorkflowType = ResourceTaskType.GROUP;
                    return response(CODE_OK, "ACCEPTED");
                case "pause":
                    if (groupName.isEmpty()) {
                        controller.pauseAllGroups();
                    } else {
                        // runExistingIo rewraps any IllegalArgumentException from the controller
                        // as AddressablesTaskNotFoundException, so it is answered with 1002 rather
                        // than 1001.
                        runExistingIo(() -> controller.pauseGroup(groupName));
                    }
                    return response(CODE_OK, "ACCEPTED");
                case "resume":
                    if (groupName.isEmpty()) {
                        controller.resumeAllGroups();
                    } else {
                        runExistingIo(() -> controller.resumeGroup(groupName));
                    }
                    return response(CODE_OK, "ACCEPTED");
                case "cancel":
                    if (groupName.isEmpty()) {
                        controller.cancelAllGroups();
                    } else {
                        runExistingIo(() -> controller.cancelGroup(groupName));
                    }
                    return response(CODE_OK, "ACCEPTED");
                default:
                    return response(CODE_INVALID_ARGUMENT, "UNSUPPORTED_ACTION");
            }
        } catch (AddressablesTaskNotFoundException exception) {
            // This clause comes before the IllegalArgumentException clause, so errors rewrapped by
            // runExistingIo produce 1002.
            return response(CODE_TASK_NOT_FOUND, message(exception));
        } catch (TaskConfigurationConflictException exception) {
            return response(CODE_CONFIG_CONFLICT, message(exception));
        } catch (JSONException | IllegalArgumentException exception) {
            return response(CODE_INVALID_ARGUMENT, message(exception));
        } catch (IOException | RuntimeException exception) {
            // Only unexpected failures are forwarded as diagnostic events; validation errors are
            // returned to the caller alone.
            reportAdapterFailure("ADAPTER_COMMAND_FAILED", "FunctionControl", "", exception);
            return response(CODE_INTERNAL_ERROR, message(exception));
        }
    }

    /** 对独立启动阶段任务执行 start、pause、resume、cancel。 */
    public String controlStartupUpdate(String jsonText, Activity activity) {
        try {
            JSONObject json = parseObject(jsonText);
            String action = requireString(json, "action").toLowerCase(Locale.US);
            AddressablesTaskController controller = initialize(activity);
            switch (action) {
                case "start":
                    // The startup start ignores storageMode, because startStartup always builds a
                    // Unity cache target from storagePath.
                    startStartup(json, activity, controller);
                    preferredWorkflowType = ResourceTaskType.STARTUP_UPDATE;
                    return response(CODE_OK, "ACCEPTED");
                case "pause":
                    runExistingIo(controller::pauseStartupUpdate);
                    return response(CODE_OK, "ACCEPTED");
                case "resume":
                    runExistingIo(controller::resumeStartupUpdate);
                    return response(CODE_OK, "ACCEPTED");
                case "cancel":
                    runExistingIo(controller::cancelStartupUpdate);
                    return response(CODE_OK, "ACCEPTED");
                default:
                    return response(CODE_INVALID_ARGUMENT, "UNSUPPORTED_ACTION");
            }
        } catch (AddressablesTaskNotFoundException exception) {
            return response(CODE_TASK_NOT_FOUND, message(exception));
        } catch (TaskConfigurationConflictException exception) {
            return response(CODE_CONFIG_CONFLICT, message(exception));
        } catch (JSONException | IllegalArgumentException exception) {
            return response(CODE_INVALID_ARGUMENT, message(exception));
        } catch (IOException | RuntimeException exception) {
            reportAdapterFailure(
                    "STARTUP_UPDATE_COMMAND_FAILED", "StartupUpdateControl", "", exception);
            return response(CODE_INTERNAL_ERROR, message(exception));
        }
    }

    /** 返回统一状态 JSON；失败时返回错误响应。 */
    public String getStatus(Activity activity) {
        try {
            // Unlike the command entries, a null activity here is a RuntimeException and is
            // answered with 2001 and reported.
            AddressablesTaskController controller = initialize(activity);
            List<CoordinatedTaskSnapshot> snapshots = controller.getAllStatus();
            // The stored preference is passed in and the chosen type is written back, so the next
            // call starts from what this call reported.
            ResourceTaskType workflowType = AddressablesStatusPayload.selectWorkflow(
                    snapshots, preferredWorkflowType);
            preferredWorkflowType = workflowType;
            // On success the full status payload is returned instead of a code and message pair.
            return AddressablesStatusPayload
                    .query(snapshots, workflowType, controller.getWorkflowFailure(workflowType))
                    .toString();
        } catch (JSONException exception) {
            // A failure to build the payload is answered with 2001 without a diagnostic event.
            return response(CODE_INTERNAL_ERROR, message(exception));
        } catch (IOException | RuntimeException exception) {
            reportAdapterFailure("ADAPTER_STATUS_FAILED", "FunctionStatus", "", exception);
            return response(CODE_INTERNAL_ERROR, message(exception));
        }
    }

    /** 提交只读组大小查询；结果通过事件回调返回。 */
    public String queryGroupSizes(String jsonText, Activity activity) {
        try {
            // Parsing precedes initialization, so an invalid request does not touch the runtime.
            AddressablesGroupSizeQueryPayload payload =
                    AddressablesGroupSizeQueryPayload.parse(parseObject(jsonText));
            AddressablesTaskController controller = initialize(activity);
            final long queryGeneration;
            // Only one query may be pending, so a second submission before the first callback gets
            // 1003 GROUP_SIZE_QUERY_IN_PROGRESS. The slot is claimed and a fresh generation taken
            // atomically under the lock.
            synchronized (lock) {
                if (groupSizeQueryInProgress) {
                    return response(CODE_CONFIG_CONFLICT, "GROUP_SIZE_QUERY_IN_PROGRESS");
                }
                groupSizeQueryInProgress = true;
                queryGeneration = groupSizeQueryGeneration + 1;
                groupSizeQueryGeneration = queryGeneration;
            }
            try {
                // Each callback releases the slot under the lock and emits its event outside it.
                // It does nothing if clearInternalCache voided the query or the slot was already
                // released.
                controller.queryGroupSizes(payload.request, new GroupSizeQueryListener() {
                    @Override
                    public void onCompleted(List<PreparedGroupSize> groupSizes) {
                        synchronized (lock) {
                            if (!finishGroupSizeQueryLocked(queryGeneration)) {
                                return;
                            }
                        }
                        eventRelay.emitGroupSizesReady(groupSizes);
                    }

                    @Override
                    public void onFailed(String errorCode, String errorMessage) {
                        synchronized (lock) {
                            if (!finishGroupSizeQueryLocked(queryGeneration)) {
                                return;
                            }
                        }
                        eventRelay.emitGroupSizesFailed(errorCode, errorMessage);
                    }
                });
            } catch (RuntimeException exception) {
                // Releases the slot before rethrowing; otherwise every later query would be
                // refused as in progress.
                synchronized (lock) {
                    finishGroupSizeQueryLocked(queryGeneration);
                }
                throw exception;
            }
            // ACCEPTED only means the query was submitted; the sizes or the failure arrive later
            // through the relay.
            return response(CODE_OK, "ACCEPTED");
        } catch (JSONException | IllegalArgumentException exception) {
            return response(CODE_INVALID_ARGUMENT, message(exception));
        } catch (IOException | RuntimeException exception) {
            reportAdapterFailure(
                    "GROUP_SIZES_QUERY_SUBMIT_FAILED", "GroupSizeQuerySubmit", "", exception);
            return response(CODE_INTERNAL_ERROR, message(exception));
        }
    }

    /**
     * Resolves storageMode and storagePath into a target before building the request, so an
     * unsupported mode fails before the controller is called.
     */
    private static void startGroup(
            JSONObject json,
            String groupName,
            Activity activity,
            AddressablesTaskController controller
    ) throws JSONException, IOException {
        AddressablesStartRequestPayload payload =
                AddressablesStartRequestPayload.parse(json, groupName);
        StorageTarget target = parseStorageTarget(payload, activity);
        RemoteGroupDownloadRequest request = new RemoteGroupDownloadRequest(
                groupName,
                payload.remoteLoadPath,
                payload.metadataUrls,
                target
        );
        controller.startGroup(
                request, payload.maxConcurrency, payload.showBackgroundNotification);
    }

    /**
     * Parses the payload with an empty group name and starts every group, sharing one storage
     * target and concurrency setting.
     */
    private static void startAllGroups(
            JSONObject json,
            Activity activity,
            AddressablesTaskController controller
    ) throws JSONException, IOException {
        AddressablesStartRequestPayload payload =
                AddressablesStartRequestPayload.parse(json, "");
        StorageTarget target = parseStorageTarget(payload, activity);
        RemoteAllGroupsDownloadRequest request = new RemoteAllGroupsDownloadRequest(
                payload.remoteLoadPath,
                payload.metadataUrls,
                target
        );
        controller.startAllGroups(
                request, payload.maxConcurrency, payload.showBackgroundNotification);
    }

    /**
     * Parses with parseStartup and always targets the Unity cache at storagePath, passing an empty
     * set together with the supported catalog formats.
     */
    private static void startStartup(
            JSONObject json,
            Activity activity,
            AddressablesTaskController controller
    ) throws JSONException, IOException {
        AddressablesStartRequestPayload payload =
                AddressablesStartRequestPayload.parseStartup(json);
        RemoteStartupUpdateRequest request = new RemoteStartupUpdateRequest(
                payload.remoteLoadPath,
                payload.metadataUrls,
                AddressablesDownloadRuntime.unityCacheTarget(
                        activity, new File(payload.storagePath)),
                Collections.emptySet(),
                payload.supportedCatalogFormats
        );
        controller.startStartupUpdate(
                request, payload.maxConcurrency, payload.showBackgroundNotification);
    }

    /**
     * Runs on every entry call; a null activity is rejected before any runtime step.
     */
    private AddressablesTaskController initialize(Activity activity) throws IOException {
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        AddressablesDownloadRuntime.addDiagnosticSink(eventRelay);
        AddressablesHostLifecycleMonitor.install(activity);
        AddressablesTaskController controller =
                AddressablesDownloadRuntime.getTaskController(activity, true);
        observe(controller);
        return controller;
    }

    /**
     * The identity check makes repeated calls with the same controller a no-op and avoids
     * registering the relay twice. When the runtime returns a different controller, the relay
     * moves to it and the snapshot supplier is rebound, so emitted events carry that controller's
     * status.
     */
    private void observe(AddressablesTaskController controller) {
        synchronized (lock) {
            if (observedController == controller) {
                return;
            }
            if (observedController != null) {
                observedController.removeEventListener(eventRelay);
            }
            observedController = controller;
            eventRelay.setSnapshotSupplier(() -> controller.getAllStatus());
            controller.addEventListener(eventRelay);
        }
    }

    /**
     * CUSTOM_DIRECTORY with an empty path falls back to the runtime's default completed-bundle
     * root, while UNITY_CACHE requires a path. Any other mode string, matched case-sensitively
     * against the enum names, is rejected with IllegalArgumentException.
     */
    static StorageTarget parseStorageTarget(
            AddressablesStartRequestPayload payload,
            Activity activity
    ) throws IOException {
        String value = payload.storageMode;
        String path = payload.storagePath;
        if (StorageMode.CUSTOM_DIRECTORY.name().equals(value)) {
            return AddressablesDownloadRuntime.customDirectoryTarget(
                    activity,
                    path.isEmpty()
                            ? AddressablesDownloadRuntime.defaultCompletedBundleRoot(activity)
                            : new File(path));
        }
        if (!StorageMode.UNITY_CACHE.name().equals(value)) {
            throw new IllegalArgumentException("不支持的 storageMode：" + value);
        }
        if (path.isEmpty()) {
            throw new IllegalArgumentException("UNITY_CACHE 必须传 storagePath");
        }
        return AddressablesDownloadRuntime.unityCacheTarget(activity, new File(path));
    }

    private static JSONObject parseObject(String jsonText) throws JSONException {
        // Null, empty and whitespace-only bodies are rejected as JSONException, which the entries
        // answer with 1001.
        if (jsonText == null || jsonText.trim().isEmpty()) {
            throw new JSONException("请求 JSON 为空");
        }
        return new JSONObject(jsonText);
    }

    /**
     * Works like requirePresentString but also rejects an empty value; both failures are
     * JSONException.
     */
    private static String requireString(JSONObject json, String fieldName) throws JSONException {
        String value = requirePresentString(json, fieldName);
        if (value.isEmpty()) {
            throw new JSONException("字段不能为空：" + fieldName);
        }
        return value;
    }

    /**
     * Must be called holding lock. It returns true, and clears the in-progress flag, only for the
     * current query's first finishing callback. A stale generation or an already released slot
     * returns false, so a duplicate callback is ignored too.
     */
    private boolean finishGroupSizeQueryLocked(long queryGeneration) {
        if (!groupSizeQueryInProgress || queryGeneration != groupSizeQueryGeneration) {
            return false;
        }
        groupSizeQueryInProgress = false;
        return true;
    }

    private static String requirePresentString(JSONObject json, String fieldName)
            throws JSONException {
        // A missing key and an explicit JSON null are treated alike, while an empty string passes.
        if (!json.has(fieldName) || json.isNull(fieldName)) {
            throw new JSONException("缺少字段：" + fieldName);
        }
        return json.getString(fieldName);
    }

    /**
     * For example, response(1002, null) yields {"code":1002,"message":""}. The hand-built fallback
     * is used only if building the JSONObject throws.
     */
    private static String response(int code, String message) {
        try {
            return new JSONObject()
                    .put("code", code)
                    .put("message", message == null ? "" : message)
                    .toString();
        } catch (JSONException exception) {
            return "{\"code\":" + code + ",\"message\":\"INTERNAL_ERROR\"}";
        }
    }

    /**
     * Falls back to toString when there is no message, so a bare IOException gives
     * java.io.IOException.
     */
    static String message(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null ? throwable.toString() : message;
    }

    /**
     * IOException is flagged RETRYABLE and anything else UNKNOWN, and a null subtaskId becomes an
     * empty string. The lifecycle monitor reports through this method too.
     */
    static void reportAdapterFailure(
            String code,
            String operation,
            String subtaskId,
            Exception exception
    ) {
        AddressablesDownloadRuntime.reportDiagnostic(new AddressablesDiagnosticEvent(
                System.currentTimeMillis(),
                AddressablesDiagnosticEvent.Severity.ERROR,
                exception instanceof IOException
                        ? AddressablesDiagnosticEvent.Recoverability.RETRYABLE
                        : AddressablesDiagnosticEvent.Recoverability.UNKNOWN,
                code,
                operation,
                message(exception),
                "",
                subtaskId == null ? "" : subtaskId,
                "",
                "",
                exception.getClass().getName(),
                null
        ));
    }

    /**
     * IllegalArgumentException is rewrapped as AddressablesTaskNotFoundException, while
     * IOException and other exceptions pass through unchanged.
     */
    private static void runExistingIo(IoCommand command) throws IOException {
        try {
            command.run();
        } catch (IllegalArgumentException exception) {
            throw new AddressablesTaskNotFoundException(message(exception));
        }
    }

    /**
     * Lets lambdas and method references that throw IOException be passed to runExistingIo.
     */
    private interface IoCommand {
        void run() throws IOException;
    }

}
