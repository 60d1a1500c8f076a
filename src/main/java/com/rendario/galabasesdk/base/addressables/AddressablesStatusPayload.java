/*
 * Builds the JSON messages sent for Addressables status queries, download events and group size
 * results. Every message goes through encode, which writes a header of downloadType, eventType,
 * triggerName, code and message, plus an items array holding only snapshots of the selected task
 * type. item, eventItem and groupSizeItem give each entry the same ten core fields, and item adds
 * startupMetadata when present. Helper predicates decide which workflow a query reports and
 * whether an event ends it. A workflow-level failure always yields an empty items list.
 */
package com.rendario.galabasesdk.base.addressables;

import com.rendario.addressables.manager.GroupDownloadState;
import com.rendario.addressables.manager.PauseReason;
import com.rendario.addressables.manager.ResourceDownloadEvent;
import com.rendario.addressables.manager.ResourceTaskSnapshot;
import com.rendario.addressables.manager.ResourceTaskType;
import com.rendario.addressables.metadata.PreparedGroupSize;
import com.rendario.addressables.startup.StartupUpdateMetadata;
import com.rendario.addressables.task.CoordinatedTaskSnapshot;
import com.rendario.addressables.task.WorkflowFailureSnapshot;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 把内部快照适配成逐字段映射的业务 JSON。 */
final class AddressablesStatusPayload {
    /**
     * GROUP_DOWNLOAD and STARTUP_UPDATE are downloadType values, and STARTUP_UPDATE also names
     * startup items. METADATA_READY is a stage value; the rest are eventType values.
     */
    static final String GROUP_DOWNLOAD = "GROUP_DOWNLOAD";
    static final String STARTUP_UPDATE = "STARTUP_UPDATE";
    static final String STATUS_SNAPSHOT = "STATUS_SNAPSHOT";
    static final String GROUP_SIZES_READY = "GROUP_SIZES_READY";
    static final String GROUP_SIZES_FAILED = "GROUP_SIZES_FAILED";
    static final String STAGE_METADATA_READY = "METADATA_READY";
    static final String ITEM_STARTED = "ITEM_STARTED";
    static final String ITEM_COMPLETED = "ITEM_COMPLETED";
    static final String ITEM_FAILED = "ITEM_FAILED";
    static final String ITEM_CANCELED = "ITEM_CANCELED";
    static final String DOWNLOAD_FINISHED = "DOWNLOAD_FINISHED";
    static final String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";

    private AddressablesStatusPayload() {
    }

    /**
     * A failure replaces the snapshots with an empty list and supplies code and message. With no
     * failure both are empty, and items lists the snapshots of selectedType.
     */
    static JSONObject query(
            List<CoordinatedTaskSnapshot> snapshots,
            ResourceTaskType selectedType,
            WorkflowFailureSnapshot failure
    ) throws JSONException {
        return encode(
                failure != null ? Collections.emptyList() : snapshots,
                selectedType,
                STATUS_SNAPSHOT,
                "",
                failure == null ? "" : failure.errorCode,
                failure != null ? failure.message : ""
        );
    }

    static JSONObject groupSizesReady(
            List<PreparedGroupSize> sizes
    ) throws JSONException {
        // Encoded with no snapshots so the items array starts empty; then one entry per prepared
        // size is appended in list order.
        JSONObject root = encode(
                Collections.emptyList(),
                ResourceTaskType.GROUP,
                GROUP_SIZES_READY,
                "",
                "",
                ""
        );
        JSONArray items = root.getJSONArray("items");
        for (PreparedGroupSize size : sizes) {
            items.put(groupSizeItem(size));
        }
        return root;
    }

    static JSONObject groupSizesFailed(String code, String message)
            throws JSONException {
        return encode(
                Collections.emptyList(),
                ResourceTaskType.GROUP,
                GROUP_SIZES_FAILED,
                "",
                code,
                message
        );
    }

    static JSONObject event(
            List<CoordinatedTaskSnapshot> snapshots,
            ResourceDownloadEvent event
    ) throws JSONException {
        // A WORKFLOW_FAILED event is global: no items, no trigger name, and the event's code and
        // diagnostic move to the top level. Other events name their group as trigger and leave the
        // top-level code empty.
        boolean global = event.type
                == ResourceDownloadEvent.Type.WORKFLOW_FAILED;
        JSONObject root = encode(
                global ? Collections.emptyList() : snapshots,
                event.taskType,
                eventType(event.type),
                global ? "" : event.groupName,
                global ? event.errorCode : "",
                global ? event.diagnostic : ""
        );
        // If the event's task is not among the snapshots, a synthesized entry is added so the item
        // the event concerns still appears.
        if (!global && !containsTask(snapshots, event.taskKey)) {
            root.getJSONArray("items").put(eventItem(event));
        }
        return root;
    }

    static JSONObject finished(
            List<CoordinatedTaskSnapshot> snapshots,
            ResourceDownloadEvent event
    ) throws JSONException {
        // Finished messages carry no trigger, code or message. They list the selected type's
        // snapshots, plus a synthesized entry when the event's task is not among them.
        JSONObject root = encode(
                snapshots,
                event.taskType,
                DOWNLOAD_FINISHED,
                "",
                "",
                ""
        );
        if (!containsTask(snapshots, event.taskKey)) {
            root.getJSONArray("items").put(eventItem(event));
        }
        return root;
    }

    /**
     * True only when the event itself is in a terminal state and no snapshot of the event's task
     * type is still non-terminal. Example: two GROUP snapshots, one COMPLETED and one PAUSED, give
     * false because PAUSED is not terminal. Once both are terminal and the event state is FAILED,
     * the result is true. Workflow failures never count as finished.
     */
    static boolean isFinishedAfter(
            List<CoordinatedTaskSnapshot> snapshots,
            ResourceDownloadEvent event
    ) {
        if (event.type == ResourceDownloadEvent.Type.WORKFLOW_FAILED) {
            return false;
        }
        for (CoordinatedTaskSnapshot snapshot : snapshots) {
            ResourceTaskSnapshot task = snapshot.task;
            if (task.taskType == event.taskType && !isTerminal(task.state)) {
                return false;
            }
        }
        return isTerminal(event.state);
    }

    /**
     * Returns the type of the non-terminal tasks and throws if non-terminal tasks of different
     * types coexist. When none are active, requested is kept if it has any snapshot. Otherwise
     * GROUP wins over STARTUP_UPDATE, and with no snapshots at all requested is returned. Example:
     * requesting STARTUP_UPDATE with only a COMPLETED GROUP snapshot yields GROUP.
     */
    static ResourceTaskType selectWorkflow(
            List<CoordinatedTaskSnapshot> snapshots,
            ResourceTaskType requested
    ) {
        ResourceTaskType active = null;
        for (CoordinatedTaskSnapshot snapshot : snapshots) {
            ResourceTaskSnapshot task = snapshot.task;
            if (isTerminal(task.state)) {
                continue;
            }
            if (active != null && active != task.taskType) {
                throw new IllegalStateException("组下载与启动热更不能同时存在");
            }
            active = task.taskType;
        }
        if (active != null) {
            return active;
        }
        if (!contains(snapshots, requested)) {
            if (contains(snapshots, ResourceTaskType.GROUP)) {
                return ResourceTaskType.GROUP;
            }
            if (contains(snapshots, ResourceTaskType.STARTUP_UPDATE)) {
                return ResourceTaskType.STARTUP_UPDATE;
            }
        }
        return requested;
    }

    private static JSONObject encode(
            List<CoordinatedTaskSnapshot> snapshots,
            ResourceTaskType selectedType,
            String eventType,
            String triggerName,
            String code,
            String message
    ) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("downloadType", downloadType(selectedType));
        root.put("eventType", eventType);
        // Null trigger, code and message become empty strings, so these keys are always present.
        root.put("triggerName", triggerName == null ? "" : triggerName);
        root.put("code", code == null ? "" : code);
        root.put("message", message == null ? "" : message);
        JSONArray items = new JSONArray();
        for (CoordinatedTaskSnapshot coordinated : snapshots) {
            // Only the selected type is listed; snapshots of any other type are left out.
            if (coordinated.task.taskType == selectedType) {
                items.put(item(coordinated));
            }
        }
        root.put("items", items);
        return root;
    }

    private static JSONObject item(CoordinatedTaskSnapshot coordinated)
            throws JSONException {
        ResourceTaskSnapshot snapshot = coordinated.task;
        JSONObject item = new JSONObject();
        item.put("name", itemName(snapshot));
        item.put("contentVersion", snapshot.contentVersion);
        item.put("state", snapshot.state.name());
        item.put("stage", coordinated.stage);
        item.put("downloadedBytes", snapshot.downloadedBytes);
        item.put("totalBytes", snapshot.totalBytes);
        item.put("completedFileCount", snapshot.completedFileCount);
        item.put("totalFileCount", snapshot.totalFileCount);
        String errorCode = snapshot.errorCode;
        String diagnostic = snapshot.diagnostic;
        // A paused task without its own error code reports the highest-priority pause constraint
        // instead. With no known reason, both code and message end up empty.
        if (snapshot.state == GroupDownloadState.PAUSED
                && errorCode.isEmpty()) {
            Constraint constraint = visibleConstraint(snapshot);
            errorCode = constraint.code;
            diagnostic = constraint.message;
        }
        item.put("code", errorCode);
        item.put("message", diagnostic);
        appendStartupMetadata(item, coordinated.startupMetadata);
        return item;
    }

    private static JSONObject eventItem(ResourceDownloadEvent event)
            throws JSONException {
        JSONObject item = new JSONObject();
        item.put(
                "name",
                event.taskType == ResourceTaskType.GROUP
                        ? event.groupName
                        : STARTUP_UPDATE
        );
        item.put("contentVersion", "");
        item.put("state", event.state.name());
        item.put("stage", "");
        item.put("downloadedBytes", 0);
        // The event supplies no progress figures, so the counters are zero, totalBytes is -1, and
        // version and stage are empty.
        item.put("totalBytes", -1);
        item.put("completedFileCount", 0);
        item.put("totalFileCount", 0);
        item.put("code", event.errorCode);
        item.put("message", event.diagnostic);
        return item;
    }

    private static JSONObject groupSizeItem(PreparedGroupSize size)
            throws JSONException {
        JSONObject item = new JSONObject();
        item.put("name", size.groupName);
        item.put("contentVersion", size.contentVersion);
        // Every size entry is fixed to NOT_REQUESTED at the METADATA_READY stage with zero
        // progress. Only name, version and the two totals vary.
        item.put("state", GroupDownloadState.NOT_REQUESTED.name());
        item.put("stage", STAGE_METADATA_READY);
        item.put("downloadedBytes", 0);
        item.put("totalBytes", size.totalBytes);
        item.put("completedFileCount", 0);
        item.put("totalFileCount", size.totalFileCount);
        item.put("code", "");
        item.put("message", "");
        return item;
    }

    private static void appendStartupMetadata(
            JSONObject item, StartupUpdateMetadata metadata
    ) throws JSONException {
        // When metadata is null, the startupMetadata key is omitted rather than written as null;
        // file locations are written as absolute paths.
        if (metadata == null) {
            return;
        }
        JSONObject startup = new JSONObject();
        startup.put("catalogHash", metadata.catalogHash);
        startup.put("selection", metadata.selectionName);
        startup.put("bundleListSha256", metadata.bundleListSha256);
        startup.put("bundleCount", metadata.bundleCount);
        startup.put("catalogPath", metadata.catalogFile.getAbsolutePath());
        startup.put("catalogFormat", metadata.catalogFormat.name());
        startup.put("groupDataPath", metadata.groupDataFile.getAbsolutePath());
        startup.put(
                "catalogHashPath",
                metadata.catalogHashFile.getAbsolutePath()
        );
        item.put("startupMetadata", startup);
    }

    private static Constraint visibleConstraint(ResourceTaskSnapshot task) {
        // Reasons are checked in a fixed priority order and the first match wins. With both
        // LOW_STORAGE and NETWORK_POLICY set, LOW_STORAGE is reported; NETWORK_POLICY is exposed
        // under the code NETWORK_UNAVAILABLE.
        if (task.pauseReasons.contains(PauseReason.LOW_STORAGE)) {
            return new Constraint(
                    "LOW_STORAGE",
                    "可用存储空间不足，条件恢复后将自动继续"
            );
        }
        if (task.pauseReasons.contains(PauseReason.NETWORK_POLICY)) {
            return new Constraint(
                    "NETWORK_UNAVAILABLE",
                    "当前网络不可用，网络恢复后将自动继续"
            );
        }
        if (task.pauseReasons.contains(PauseReason.BACKGROUND_TIME_LIMIT)) {
            return new Constraint(
                    "BACKGROUND_TIME_LIMIT",
                    "后台执行时间受限，回到前台后将继续"
            );
        }
        if (task.pauseReasons.contains(PauseReason.SYSTEM_CONSTRAINT)) {
            return new Constraint(
                    "SYSTEM_CONSTRAINT",
                    "当前系统条件不允许继续下载"
            );
        }
        // No recognized reason yields an empty code and message.
        return Constraint.NONE;
    }

    private static String itemName(ResourceTaskSnapshot task) {
        if (task.taskType != ResourceTaskType.GROUP) {
            return STARTUP_UPDATE;
        }
        // Group keys of the form GROUP:name lose the prefix, so GROUP:maps gives maps. Other group
        // keys fall back to displayName, and every non-group task is named STARTUP_UPDATE.
        if (task.taskKey.startsWith("GROUP:")) {
            return task.taskKey.substring("GROUP:".length());
        }
        return task.displayName;
    }

    private static String downloadType(ResourceTaskType type) {
        // Anything other than STARTUP_UPDATE, including null, maps to GROUP_DOWNLOAD.
        return type == ResourceTaskType.STARTUP_UPDATE
                ? STARTUP_UPDATE : GROUP_DOWNLOAD;
    }

    private static String eventType(ResourceDownloadEvent.Type type) {
        switch (type) {
            case STARTED: return ITEM_STARTED;
            case COMPLETED: return ITEM_COMPLETED;
            case FAILED: return ITEM_FAILED;
            case CANCELED: return ITEM_CANCELED;
            case WORKFLOW_FAILED: return DOWNLOAD_FAILED;
            // Event types without their own mapping are reported as STATE_CHANGED.
            default: return "STATE_CHANGED";
        }
    }

    private static boolean contains(
            List<CoordinatedTaskSnapshot> snapshots, ResourceTaskType type
    ) {
        for (CoordinatedTaskSnapshot snapshot : snapshots) {
            if (snapshot.task.taskType == type) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsTask(
            List<CoordinatedTaskSnapshot> snapshots, String taskKey
    ) {
        for (CoordinatedTaskSnapshot snapshot : snapshots) {
            // Tasks are matched by exact key equality.
            if (snapshot.task.taskKey.equals(taskKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * COMPLETED, FAILED and CANCELED are terminal; every other state, including PAUSED and
     * NOT_REQUESTED, counts as still active.
     */
    private static boolean isTerminal(GroupDownloadState state) {
        return state == GroupDownloadState.COMPLETED
                || state == GroupDownloadState.FAILED
                || state == GroupDownloadState.CANCELED;
    }

    /**
     * Code and message pair for a paused task; NONE is the shared empty value.
     */
    private static final class Constraint {
        static final Constraint NONE = new Constraint("", "");
        final String code;
        final String message;

        Constraint(String code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
