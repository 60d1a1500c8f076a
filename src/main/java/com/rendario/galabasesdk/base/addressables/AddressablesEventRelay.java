/*
 * Bridges SDK download events and diagnostics to the host's external listener and technical
 * reporter, turning relevant download events into JSON status payloads built from the bound
 * controller's current snapshots. The adapter controller registers it as event listener and
 * diagnostic sink, supplies its snapshot source, and calls it to emit group size results. Each
 * workflow type's finished event is sent once until that type starts again. Errors from payload
 * building or from the receivers are swallowed here.
 */
package com.rendario.galabasesdk.base.addressables;

import com.rendario.addressables.diagnostics.AddressablesDiagnosticEvent;
import com.rendario.addressables.diagnostics.AddressablesDiagnosticSink;
import com.rendario.addressables.manager.ResourceDownloadEvent;
import com.rendario.addressables.manager.ResourceDownloadEventListener;
import com.rendario.addressables.manager.ResourceTaskType;
import com.rendario.addressables.metadata.PreparedGroupSize;
import com.rendario.addressables.task.CoordinatedTaskSnapshot;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;

final class AddressablesEventRelay implements
        ResourceDownloadEventListener, AddressablesDiagnosticSink {
    interface SnapshotSupplier {
        List<CoordinatedTaskSnapshot> get() throws IOException;
    }

    /**
     * Receivers default to no-ops and null resets them to a no-op, so callers never check for
     * null; volatile makes a swap visible to the thread delivering the next event.
     */
    private volatile AddressablesTechnicalEventReporter technicalReporter =
            event -> { };
    private volatile AddressablesSdkEventListener externalEventListener =
            (eventName, eventPayload) -> { };
    /**
     * With the default empty list, events delivered while no controller is bound, such as after a
     * cache clear, carry no snapshots.
     */
    private volatile SnapshotSupplier snapshotSupplier = Collections::emptyList;
    private final Object workflowCompletionLock = new Object();
    /**
     * Task types whose finished event was already sent, guarded by workflowCompletionLock.
     */
    private final EnumSet<ResourceTaskType> finishedWorkflows =
            EnumSet.noneOf(ResourceTaskType.class);

    void setTechnicalReporter(AddressablesTechnicalEventReporter reporter) {
        technicalReporter = reporter == null ? event -> { } : reporter;
    }

    void setExternalEventListener(AddressablesSdkEventListener listener) {
        externalEventListener = listener == null
                ? (eventName, payload) -> { }
                : listener;
    }

    void setSnapshotSupplier(SnapshotSupplier supplier) {
        snapshotSupplier = supplier == null ? Collections::emptyList : supplier;
    }

    @Override
    public void onEvent(ResourceDownloadEvent event) {
        // STATE_CHANGED events are never forwarded.
        if (event.type == ResourceDownloadEvent.Type.STATE_CHANGED) {
            return;
        }
        if (event.type == ResourceDownloadEvent.Type.WORKFLOW_STARTED
                || event.type == ResourceDownloadEvent.Type.STARTED) {
            // A new start clears the type's finished mark so its next completion is reported
            // again.
            synchronized (workflowCompletionLock) {
                finishedWorkflows.remove(event.taskType);
            }
        }
        // WORKFLOW_STARTED 只重置完成标记，不对外发送事件。
        if (event.type == ResourceDownloadEvent.Type.WORKFLOW_STARTED) {
            return;
        }
        List<CoordinatedTaskSnapshot> snapshots;
        boolean snapshotAvailable = true;
        // If the snapshot cannot be read, the event is still sent with an empty list, but no
        // finished event is sent for it.
        try {
            snapshots = snapshotSupplier.get();
        } catch (IOException | RuntimeException exception) {
            snapshots = Collections.emptyList();
            snapshotAvailable = false;
        }
        try {
            emit(
                    "on_base_call_back_addressables_download_event",
                    AddressablesStatusPayload.event(snapshots, event).toString()
            );
            if (snapshotAvailable
                    && shouldEmitWorkflowFinished(snapshots, event)) {
                emit(
                        "on_base_call_back_addressables_download_event",
                        AddressablesStatusPayload.finished(snapshots, event).toString()
                );
            }
        } catch (JSONException | RuntimeException ignored) {
            // 事件构造失败时忽略。
        }
    }

    private boolean shouldEmitWorkflowFinished(
            List<CoordinatedTaskSnapshot> snapshots,
            ResourceDownloadEvent event
    ) {
        // EnumSet.add returns true only when the type was absent. So if two GROUP events both look
        // finished, only the first emits, and the mark stays until the next STARTED or
        // WORKFLOW_STARTED for that type.
        if (!AddressablesStatusPayload.isFinishedAfter(snapshots, event)) {
            return false;
        }
        synchronized (workflowCompletionLock) {
            return finishedWorkflows.add(event.taskType);
        }
    }

    @Override
    public void onDiagnostic(AddressablesDiagnosticEvent event) {
        try {
            // Exceptions from the reporter are swallowed so the diagnostic path keeps going.
            technicalReporter.report(event);
        } catch (RuntimeException ignored) {
            // 忽略诊断接收器抛出的异常。
        }
    }

    void emitGroupSizesReady(List<PreparedGroupSize> groupSizes) {
        try {
            emit(
                    "on_base_call_back_addressables_download_event",
                    AddressablesStatusPayload.groupSizesReady(groupSizes).toString()
            );
        } catch (JSONException | RuntimeException ignored) {
            // 事件构造失败时忽略。
        }
    }

    void emitGroupSizesFailed(String errorCode, String errorMessage) {
        try {
            emit(
                    "on_base_call_back_addressables_download_event",
                    AddressablesStatusPayload.groupSizesFailed(errorCode, errorMessage)
                            .toString()
            );
        } catch (JSONException | RuntimeException ignored) {
            // 事件构造失败时忽略。
        }
    }

    /**
     * Every event in this class uses the same event name, so only the JSON payload tells them
     * apart.
     */
    private void emit(String eventName, String json) {
        try {
            externalEventListener.onEvent(eventName, json);
        } catch (RuntimeException ignored) {
            // 忽略外部监听器抛出的异常。
        }
    }
}
