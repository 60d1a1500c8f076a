/*
 * Coordinates resumable bundle downloads for single groups or for the startup update, keyed by
 * task key in one map that a single lock guards. A start registers its tasks, emits STARTED and
 * hands each task to prepare. prepare fetches the metadata on a cached daemon pool, records the
 * bundle list and sizes, and marks bundles already on disk at full length as completed. schedule
 * then queues the rest on a fixed pool sized by maxConcurrency. Each bundle worker streams into a
 * staging part file and renames it into place, and the worker that finishes the last bundle
 * completes the task. Pause, resume, cancel and failure each bump the task's run counter, so
 * workers holding an older value stop without touching state.
 */
package com.rendario.addressables.task;

import com.rendario.addressables.diagnostics.AddressablesDiagnosticEvent;
import com.rendario.addressables.manager.GroupDownloadState;
import com.rendario.addressables.manager.PauseReason;
import com.rendario.addressables.manager.ResourceDownloadEvent;
import com.rendario.addressables.manager.ResourceDownloadEventListener;
import com.rendario.addressables.manager.ResourceTaskSnapshot;
import com.rendario.addressables.manager.ResourceTaskType;
import com.rendario.addressables.metadata.CatalogContentFormat;
import com.rendario.addressables.metadata.PreparedGroupSize;
import com.rendario.addressables.metadata.RemoteAllGroupsDownloadRequest;
import com.rendario.addressables.metadata.RemoteGroupDownloadRequest;
import com.rendario.addressables.metadata.RemoteGroupSizeQueryRequest;
import com.rendario.addressables.metadata.RemoteMetadata;
import com.rendario.addressables.metadata.RemoteMetadataUrls;
import com.rendario.addressables.metadata.RemoteStartupUpdateRequest;
import com.rendario.addressables.publish.StorageTarget;
import com.rendario.addressables.runtime.AddressablesDownloadRuntime;
import com.rendario.addressables.startup.StartupUpdateMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs group downloads and the startup update: metadata first, then the bundles with at most
 * maxConcurrency downloads at once. Group downloads and the startup update never run together.
 */
public final class AddressablesTaskController {
    /**
     * Key and name of the single startup-update task; group tasks use "GROUP:" plus the group
     * name, so the two kinds of key cannot collide.
     */
    private static final String STARTUP_KEY = "STARTUP_UPDATE";
    /**
     * Minimum gap between PROGRESS events of one task; a finished bundle emits regardless.
     */
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final File internalRoot;
    private final Object lock = new Object();
    /**
     * Task by key, in registration order. Finished tasks stay until the same key is started again
     * or clear runs, so status keeps showing them.
     */
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    /**
     * Last failure per task type that happened before any task existed, such as unreadable
     * metadata or a refused configuration; configuring that type again or calling clear removes
     * it.
     */
    private final Map<ResourceTaskType, WorkflowFailureSnapshot> workflowFailures =
            new EnumMap<>(ResourceTaskType.class);
    /**
     * Copy-on-write, so emit can iterate without the lock while listeners are added or removed.
     */
    private final List<ResourceDownloadEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Unbounded daemon pool for metadata fetches and size queries, kept apart from the bundle
     * workers so metadata never waits behind a full bundle pool.
     */
    private final ExecutorService metadataExecutor = Executors.newCachedThreadPool(daemon());
    /**
     * Replaced by configure when the concurrency changes; shutdown still lets work already queued
     * on the old pool run.
     */
    private ExecutorService bundleExecutor;
    private int maxConcurrency;
    /**
     * Setting of the current run; decides whether moving to the background pauses live tasks.
     */
    private boolean backgroundNotification;
    /**
     * True while the host is in the background; tasks started then begin paused unless the
     * notification is on.
     */
    private boolean background;

    public AddressablesTaskController(File internalRoot) {
        this.internalRoot = internalRoot;
    }

    /**
     * A listener already registered is ignored, so each one is called once per event.
     */
    public void addEventListener(ResourceDownloadEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeEventListener(ResourceDownloadEventListener listener) {
        listeners.remove(listener);
    }

    public void startGroup(RemoteGroupDownloadRequest request, int maxConcurrency,
            boolean backgroundNotification) {
        start(Collections.singletonList(new Task(ResourceTaskType.GROUP,
                "GROUP:" + request.groupName, request.groupName, request.remoteLoadPath,
                request.metadataUrls, request.target)), maxConcurrency, backgroundNotification,
                null);
    }

    public void startAllGroups(RemoteAllGroupsDownloadRequest request, int maxConcurrency,
            boolean backgroundNotification) {
        // Checks and applies the configuration before announcing the workflow, so a conflict
        // throws to the caller synchronously.
        synchronized (lock) {
            configure(ResourceTaskType.GROUP, maxConcurrency, backgroundNotification);
        }
        emit(workflowEvent(ResourceDownloadEvent.Type.WORKFLOW_STARTED, ResourceTaskType.GROUP,
                "", ""));
        // The group list is known only after the metadata arrives, so the rest runs on a worker
        // and reports failure through a workflow event instead of throwing.
        metadataExecutor.execute(() -> {
            RemoteMetadata metadata;
            try {
                metadata = RemoteMetadata.fetch(request.metadataUrls);
            } catch (IOException exception) {
                diagnose("METADATA_UNAVAILABLE", "AllGroupsMetadata", "", "",
                        request.metadataUrls.collectGroupUrl, exception);
                groupWorkflowFailed("METADATA_UNAVAILABLE", exception.getMessage());
                return;
            }
            // One task per group in the collection; an empty collection starts nothing, because
            // start returns early.
            List<Task> groups = new ArrayList<>();
            for (String group : metadata.groups.keySet()) {
                groups.add(new Task(ResourceTaskType.GROUP, "GROUP:" + group, group,
                        request.remoteLoadPath, request.metadataUrls, request.target));
            }
            try {
                // The fetched metadata is passed on so prepare does not download it again for each
                // group, and being non-null it tells start that WORKFLOW_STARTED was already
                // emitted.
                start(groups, maxConcurrency, backgroundNotification, metadata);
            } catch (TaskConfigurationConflictException exception) {
                diagnose("TASK_CONFIGURATION_CONFLICT", "AllGroupsStart", "", "", "", exception);
                groupWorkflowFailed("TASK_CONFIGURATION_CONFLICT", exception.getMessage());
            }
        });
    }

    private void groupWorkflowFailed(String code, String message) {
        synchronized (lock) {
            // Recorded before emitting, so a listener that reads getWorkflowFailure on the event
            // sees the new value.
            workflowFailures.put(ResourceTaskType.GROUP, new WorkflowFailureSnapshot(code, message));
        }
        emit(workflowEvent(ResourceDownloadEvent.Type.WORKFLOW_FAILED, ResourceTaskType.GROUP,
                code, message));
    }

    public void startStartupUpdate(RemoteStartupUpdateRequest request, int maxConcurrency,
            boolean backgroundNotification) {
        Task task = new Task(ResourceTaskType.STARTUP_UPDATE, STARTUP_KEY, STARTUP_KEY,
                request.remoteLoadPath, request.metadataUrls, request.target);
        // An empty selection means every group; formats limits which catalog encodings the task
        // accepts.
        task.selectedGroups = request.selectedGroups;
        task.formats = request.supportedCatalogFormats;
        start(Collections.singletonList(task), maxConcurrency, backgroundNotification, null);
    }

    public void pauseAllGroups() {
        forEachGroup(task -> pause(task, PauseReason.USER_REQUEST));
    }

    public void resumeAllGroups() {
        forEachGroup(task -> resume(task, PauseReason.USER_REQUEST));
    }

    public void cancelAllGroups() {
        forEachGroup(this::cancel);
    }

    /** Unknown names throw IllegalArgumentException, as for resume and cancel. */
    public void pauseGroup(String groupName) {
        pause(require("GROUP:" + groupName), PauseReason.USER_REQUEST);
    }

    public void resumeGroup(String groupName) {
        resume(require("GROUP:" + groupName), PauseReason.USER_REQUEST);
    }

    public void cancelGroup(String groupName) {
        cancel(require("GROUP:" + groupName));
    }

    public void pauseStartupUpdate() {
        pause(require(STARTUP_KEY), PauseReason.USER_REQUEST);
    }

    public void resumeStartupUpdate() {
        resume(require(STARTUP_KEY), PauseReason.USER_REQUEST);
    }

    public void cancelStartupUpdate() {
        cancel(require(STARTUP_KEY));
    }

    public List<CoordinatedTaskSnapshot> getAllStatus() {
        List<CoordinatedTaskSnapshot> snapshots = new ArrayList<>();
        // Snapshots are built under the lock so each task's counters agree with one another; the
        // returned list is a fresh copy.
        synchronized (lock) {
            for (Task task : tasks.values()) {
                snapshots.add(new CoordinatedTaskSnapshot(task.snapshot(), task.stage,
                        task.startupMetadata));
            }
        }
        return snapshots;
    }

    public WorkflowFailureSnapshot getWorkflowFailure(ResourceTaskType type) {
        synchronized (lock) {
            return workflowFailures.get(type);
        }
    }

    /** Reads the metadata on a worker and answers once; an unknown group fails the whole query. */
    public void queryGroupSizes(RemoteGroupSizeQueryRequest request,
            GroupSizeQueryListener listener) {
        metadataExecutor.execute(() -> {
            List<PreparedGroupSize> sizes = new ArrayList<>();
            try {
                RemoteMetadata metadata = RemoteMetadata.fetch(request.metadataUrls);
                // An empty name list sizes every group in the collection; otherwise the names are
                // sized in the given order, duplicates included.
                for (String group : request.groupNames.isEmpty()
                        ? metadata.groups.keySet() : request.groupNames) {
                    sizes.add(metadata.size(group));
                }
            } catch (IllegalArgumentException exception) {
                listener.onFailed("GROUP_NOT_FOUND", exception.getMessage());
                return;
            } catch (IOException exception) {
                diagnose("METADATA_UNAVAILABLE", "GroupSizeQuery", "", "",
                        request.metadataUrls.collectGroupUrl, exception);
                listener.onFailed("METADATA_UNAVAILABLE", exception.getMessage());
                return;
            }
            // Reached only when every group was sized; the listener is called on the metadata
            // worker thread.
            listener.onCompleted(sizes);
        });
    }

    /**
     * In the background, live tasks pause (BACKGROUND_TIME_LIMIT) unless they were started with
     * the background notification; back in the foreground they go on. Returns whether downloads
     * are running in the background.
     */
    public boolean onHostForegroundChanged(boolean foreground) {
        List<Task> live = new ArrayList<>();
        // Live tasks are collected under the lock and paused or resumed after it, so their events
        // are emitted outside the lock.
        synchronized (lock) {
            background = !foreground;
            for (Task task : tasks.values()) {
                if (!task.isFinal()) {
                    live.add(task);
                }
            }
        }
        for (Task task : live) {
            if (foreground) {
                // Lifts only BACKGROUND_TIME_LIMIT (and LOW_STORAGE), so a task the user paused
                // stays paused.
                resume(task, PauseReason.BACKGROUND_TIME_LIMIT);
            } else if (!backgroundNotification) {
                pause(task, PauseReason.BACKGROUND_TIME_LIMIT);
            }
        }
        // True only when the host is backgrounded with the notification on and at least one task
        // is still live.
        return !foreground && backgroundNotification && !live.isEmpty();
    }

    /** Drops every task (running ones stop without events) and deletes the internal files. */
    public void clear() throws IOException {
        synchronized (lock) {
            for (Task task : tasks.values()) {
                // Bumping run makes any worker of a dropped task fail isCurrent and stop without
                // emitting; removal from the map has the same effect.
                task.run++;
            }
            tasks.clear();
            workflowFailures.clear();
        }
        // Runs outside the lock and removes the staging part files and the saved startup files,
        // both kept under internalRoot.
        delete(internalRoot);
    }

    /**
     * Registers the tasks together, then fetches their metadata. The same live task started again
     * with the same request is left running; with another request the start is refused.
     */
    private void start(List<Task> requested, int maxConcurrency, boolean backgroundNotification,
            RemoteMetadata metadata) {
        // Nothing to register, so no WORKFLOW_STARTED is emitted either.
        if (requested.isEmpty()) {
            return;
        }
        List<Task> started = new ArrayList<>();
        synchronized (lock) {
            // Every conflict is checked before anything is registered or configured, so a refused
            // start leaves all tasks unchanged.
            for (Task task : requested) {
                Task existing = tasks.get(task.key);
                if (existing != null && !existing.isFinal() && !existing.sameRequest(task)) {
                    throw new TaskConfigurationConflictException(
                            task.key + " is running with another request");
                }
            }
            // The tasks of one call all share a type, so the first task's type stands for all of
            // them.
            configure(requested.get(0).type, maxConcurrency, backgroundNotification);
            for (Task task : requested) {
                Task existing = tasks.get(task.key);
                // A live task with the same request keeps running and gets no second STARTED. A
                // finished one is replaced by the new task, which starts over, though prepare
                // counts bundles already on disk at full size as completed.
                if (existing != null && !existing.isFinal()) {
                    continue;
                }
                tasks.put(task.key, task);
                started.add(task);
                // The metadata is still fetched, but schedule leaves the task idle until the
                // foreground resume lifts this reason.
                if (background && !backgroundNotification) {
                    task.pauseReasons.add(PauseReason.BACKGROUND_TIME_LIMIT);
                    task.state = GroupDownloadState.PAUSED;
                }
            }
        }
        if (metadata == null) {  // startAllGroups has already announced its workflow
            emit(workflowEvent(ResourceDownloadEvent.Type.WORKFLOW_STARTED, requested.get(0).type,
                    "", ""));
        }
        // Only newly registered tasks get STARTED, and both the events and the metadata work
        // happen outside the lock.
        for (Task task : started) {
            emit(task.event(ResourceDownloadEvent.Type.STARTED));
            prepare(task, metadata);
        }
    }

    /** Caller holds lock. */
    private void configure(ResourceTaskType type, int maxConcurrency,
            boolean backgroundNotification) {
        // Refuses when a live task of the other type exists, or when live tasks of this type run
        // with other settings; for example, starting a group with concurrency 4 while groups run
        // with 3 throws.
        boolean live = false;
        for (Task task : tasks.values()) {
            if (task.isFinal()) {
                continue;
            }
            if (task.type != type) {
                throw new TaskConfigurationConflictException(
                        "group downloads and the startup update cannot run together");
            }
            live = true;
        }
        if (live && (maxConcurrency != this.maxConcurrency
                || backgroundNotification != this.backgroundNotification)) {
            throw new TaskConfigurationConflictException(
                    "running downloads use another concurrency or notification setting");
        }
        // A new start of this type clears its earlier workflow failure.
        workflowFailures.remove(type);
        this.backgroundNotification = backgroundNotification;
        // The pool is rebuilt only when the concurrency changes, which the check above allows only
        // with no live task; a maxConcurrency below 1 makes newFixedThreadPool throw
        // IllegalArgumentException.
        if (bundleExecutor == null || maxConcurrency != this.maxConcurrency) {
            if (bundleExecutor != null) {
                bundleExecutor.shutdown();
            }
            bundleExecutor = Executors.newFixedThreadPool(maxConcurrency, daemon());
            this.maxConcurrency = maxConcurrency;
        }
    }

    /**
     * start passes any preloaded metadata here and resume passes null.
     */
    private void prepare(Task task, RemoteMetadata preloaded) {
        boolean ready;
        synchronized (lock) {
            // The metadata is stored once per task: after that a call goes straight to schedule,
            // and while a fetch is in flight a second call returns, so only one fetch runs at a
            // time.
            ready = task.bundles != null;
            if (!ready && task.preparing) {
                return;
            }
            task.preparing = !ready;
        }
        if (ready) {
            schedule(task);
            return;
        }
        metadataExecutor.execute(() -> {
            try {
                // Groups started by startAllGroups reuse the shared metadata; other tasks, and any
                // resume before the metadata landed, fetch it again.
                RemoteMetadata metadata = preloaded != null ? preloaded
                        : RemoteMetadata.fetch(task.urls);
                StartupUpdateMetadata startup = null;
                // A set, so a bundle shared by several selected groups is downloaded and counted
                // once, in the order it is first seen.
                Set<String> bundles = new LinkedHashSet<>();
                if (task.type == ResourceTaskType.GROUP) {
                    bundles.addAll(metadata.bundlesOf(task.name));
                } else {
                    startup = prepareStartup(task, metadata, bundles);
                }
                Map<String, Long> sizes = new HashMap<>();
                // Sizes are looked up before any state changes, so a bundle missing from the size
                // file fails the task with nothing recorded.
                for (String bundle : bundles) {
                    sizes.put(bundle, metadata.sizeOf(bundle));
                }
                // Stored even if the task was paused or cancelled in the meantime; schedule then
                // ignores any task that is not QUEUED or DOWNLOADING.
                synchronized (lock) {
                    task.preparing = false;
                    task.contentVersion = metadata.catalogHash;
                    task.bundles = new ArrayList<>(bundles);
                    task.sizes = sizes;
                    task.startupMetadata = startup;
                    task.stage = "METADATA_READY";
                    for (String bundle : bundles) {
                        task.totalBytes += sizes.get(bundle);
                        File file = task.target.bundleFile(bundle, task.contentVersion);
                        // A final file already at the expected length counts as done and is not
                        // fetched again; File.length gives 0 for a missing file, so a zero-size
                        // bundle counts as done even when absent.
                        if (file.length() == sizes.get(bundle)) {
                            task.completed.add(bundle);
                        }
                    }
                }
                emit(task.event(ResourceDownloadEvent.Type.STATE_CHANGED));
                schedule(task);
            } catch (IllegalArgumentException exception) {
                // bundlesOf throws this for a group that is absent from the collection.
                failMetadata(task, "GROUP_NOT_FOUND", exception.getMessage());
            } catch (UnsupportedFormatException exception) {
                failMetadata(task, "CATALOG_FORMAT_UNSUPPORTED", exception.getMessage());
            } catch (IOException exception) {
                diagnose("METADATA_UNAVAILABLE", "TaskMetadata", task.key, "",
                        task.urls.collectGroupUrl, exception);
                failMetadata(task, "METADATA_UNAVAILABLE", exception.getMessage());
            } finally {
                // Clears the in-flight flag on every path, failures included, so a later resume
                // can fetch again.
                synchronized (lock) {
                    task.preparing = false;
                }
            }
        });
    }

    /** A task paused meanwhile does not fail: its resume fetches the metadata again. */
    private void failMetadata(Task task, String code, String message) {
        int run;
        synchronized (lock) {
            // Any other state means the task was paused or cancelled in the meantime, or is
            // already final.
            if (task.state != GroupDownloadState.QUEUED) {
                return;
            }
            run = task.run;
        }
        fail(task, run, code, message);
    }

    /** Saves the catalog, its hash and the group data; collects the selected groups' bundles. */
    private StartupUpdateMetadata prepareStartup(Task task, RemoteMetadata metadata,
            Set<String> bundles) throws IOException {
        // The format comes from the package URL's extension alone: a name ending ".BIN" or ".bin"
        // is BINARY, and any other name is JSON.
        CatalogContentFormat format = task.urls.catalogPackageUrl.toLowerCase(java.util.Locale.US)
                .endsWith(".bin") ? CatalogContentFormat.BINARY : CatalogContentFormat.JSON;
        // Checked before any file is written, so an unsupported format leaves the startup
        // directory as it was.
        if (!task.formats.contains(format)) {
            throw new UnsupportedFormatException("catalog format " + format + " is not supported");
        }
        File dir = new File(internalRoot, "startup");
        // The catalog package is fetched here rather than in RemoteMetadata.fetch; each write
        // replaces any earlier file of the same name.
        File catalog = write(new File(dir, format == CatalogContentFormat.BINARY
                ? "catalog.bin" : "catalog.json"), RemoteMetadata.fetchBytes(task.urls.catalogPackageUrl));
        File hash = write(new File(dir, "catalog.hash"),
                metadata.catalogHash.getBytes(StandardCharsets.UTF_8));
        File groupData = write(new File(dir, "collect_group.json"),
                metadata.groupData.getBytes(StandardCharsets.UTF_8));
        // Selected names are sorted so the result does not depend on set order; for example {ui,
        // audio} is named "audio,ui".
        Set<String> groups = task.selectedGroups.isEmpty()
                ? metadata.groups.keySet() : new TreeSet<>(task.selectedGroups);
        for (String group : groups) {
            bundles.addAll(metadata.bundlesOf(group));
        }
        // An empty selection is named "ALL" rather than listing every group.
        String selection = task.selectedGroups.isEmpty() ? "ALL" : String.join(",", groups);
        return new StartupUpdateMetadata(metadata.catalogHash, selection,
                sha256(String.join("\n", new TreeSet<>(bundles))), bundles.size(), catalog,
                format, groupData, hash);
    }

    /** Queues every bundle not yet complete; completes the task when none is left. */
    private void schedule(Task task) {
        ResourceDownloadEvent event = null;
        synchronized (lock) {
            // Tasks that are paused or final are left alone, so calls from prepare after a pause,
            // or from a bundle worker, do nothing unless the task is running.
            if (task.state != GroupDownloadState.QUEUED
                    && task.state != GroupDownloadState.DOWNLOADING) {
                return;
            }
            // Reached from prepare and after each finished bundle. The first call that finds every
            // bundle complete sets COMPLETED, and later calls stop at the state check. A task
            // whose bundles were all on disk completes with no download.
            if (task.completed.size() == task.bundles.size()) {
                task.state = GroupDownloadState.COMPLETED;
                task.stage = "DONE";
                event = task.event(ResourceDownloadEvent.Type.COMPLETED);
            } else if (task.state == GroupDownloadState.QUEUED) {
                task.state = GroupDownloadState.DOWNLOADING;
                task.stage = "BUNDLES";
                event = task.event(ResourceDownloadEvent.Type.STATE_CHANGED);
                // Captured so that the workers queued now stop once any pause, resume, cancel or
                // failure bumps run.
                int run = task.run;
                for (String bundle : task.bundles) {
                    if (!task.completed.contains(bundle)) {
                        bundleExecutor.execute(() -> download(task, bundle, run));
                    }
                }
            }
        }
        emit(event);
    }

    /** Fetches one bundle into its part file (continuing with Range), then moves it in place. */
    private void download(Task task, String bundle, int run) {
        // prepare sets sizes and contentVersion before any worker is queued, so they are read here
        // without the lock.
        long size = task.sizes.get(bundle);
        File target = task.target.bundleFile(bundle, task.contentVersion);
        File part = partFile(target);
        // The key is joined to the load path with a slash; for example base "cdn/p" and key
        // "Android/ui_a.bundle" give "cdn/p/Android/ui_a.bundle".
        String url = task.loadPath + "/" + bundle;
        if (!isCurrent(task, run)) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            for (File dir : new File[]{part.getParentFile(), target.getParentFile()}) {
                if (!dir.mkdirs() && !dir.isDirectory()) {  // another bundle's worker may have just made it
                    fail(task, run, "STORAGE_UNAVAILABLE", "cannot create " + dir);
                    return;
                }
            }
            long have = part.length();
            // Only the missing bytes must fit: a 1000-byte bundle with 400 bytes already staged
            // needs 600 free. Too little space pauses the task with LOW_STORAGE instead of failing
            // it.
            if (target.getParentFile().getUsableSpace() < size - have) {
                pause(task, PauseReason.LOW_STORAGE);
                return;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A non-empty part file asks the server to continue from its length.
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new HttpStatusException(code, url);
            }
            // Only a 206 appends. A 200 carries the whole bundle, so the part file is overwritten
            // and counting restarts; with 400 bytes staged, a 206 goes on from 400 and a 200
            // starts from 0.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long written = append ? have : 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part, append)) {
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    // The run check and the write share the lock, so once a pause or cancel
                    // returns, no further byte lands in the part file, and cancel can delete it.
                    synchronized (lock) {
                        if (!isCurrent(task, run)) {
                            return;
                        }
                        out.write(buffer, 0, read);
                    }
                    written += read;
                    // Reports this bundle's bytes so far, including a resumed part; events are
                    // throttled per task.
                    progress(task, bundle, written, false);
                }
            }
            if (!isCurrent(task, run)) {
                return;
            }
            // The count must equal the size file's value exactly. On a mismatch the part is
            // deleted, so a later start downloads the bundle from zero.
            if (written != size) {
                part.delete();
                fail(task, run, "SIZE_MISMATCH", bundle + ": " + written + " of " + size + " bytes");
                return;
            }
            // A failed move is reported like any other I/O error and leaves the part file in
            // staging.
            if (!part.renameTo(target)) {
                throw new IOException("cannot move " + part + " to " + target);
            }
            synchronized (lock) {
                task.completed.add(bundle);
            }
            // The byte count is ignored for a finished bundle: it leaves partial, and its full
            // size now counts through completed.
            progress(task, bundle, 0, true);
            // Completes the task if this was the last bundle.
            schedule(task);
        } catch (IOException exception) {
            // Errors from a stale run are dropped silently. Otherwise an HTTP status becomes a
            // code such as "HTTP_404", and any other I/O error becomes BUNDLE_DOWNLOAD_FAILED.
            if (isCurrent(task, run)) {
                String code = exception instanceof HttpStatusException
                        ? "HTTP_" + ((HttpStatusException) exception).status : "BUNDLE_DOWNLOAD_FAILED";
                diagnose(code, "BundleDownload", task.key, bundle, url, exception);
                fail(task, run, code, exception.getMessage());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Keeps each bundle's bytes for snapshots and emits at most one PROGRESS per interval per
     * task, except a finished bundle, which always emits. For example, after an event at 1000 ms,
     * a read at 1040 emits nothing and one at 1120 emits.
     */
    private void progress(Task task, String bundle, long bytes, boolean bundleDone) {
        ResourceDownloadEvent event = null;
        synchronized (lock) {
            if (bundleDone) {
                task.partial.remove(bundle);
            } else {
                task.partial.put(bundle, bytes);
            }
            long now = System.currentTimeMillis();
            if (bundleDone || now - task.lastProgress >= PROGRESS_INTERVAL_MS) {
                task.lastProgress = now;
                event = task.event(ResourceDownloadEvent.Type.PROGRESS);
            }
        }
        emit(event);
    }

    /**
     * A worker may continue only while its run matches, its task is still the one registered under
     * its key (not dropped by clear or replaced by a new start), and the task is DOWNLOADING.
     */
    private boolean isCurrent(Task task, int run) {
        synchronized (lock) {
            return task.run == run && tasks.get(task.key) == task
                    && task.state == GroupDownloadState.DOWNLOADING;
        }
    }

    /**
     * The reason is added even when the task is already paused, so every reason must be lifted
     * before it runs again; only the first pause bumps run and emits PAUSED.
     */
    private void pause(Task task, PauseReason reason) {
        ResourceDownloadEvent event = null;
        synchronized (lock) {
            if (task.isFinal()) {
                return;
            }
            task.pauseReasons.add(reason);
            if (task.state != GroupDownloadState.PAUSED) {
                task.state = GroupDownloadState.PAUSED;
                task.run++;
                event = task.event(ResourceDownloadEvent.Type.PAUSED);
            }
        }
        emit(event);
    }

    /** Lifts one reason (and LOW_STORAGE, which the next bundle checks again); runs when none is left. */
    private void resume(Task task, PauseReason reason) {
        ResourceDownloadEvent event;
        synchronized (lock) {
            task.pauseReasons.remove(reason);
            task.pauseReasons.remove(PauseReason.LOW_STORAGE);
            // Nothing runs while another reason remains; a task paused by both USER_REQUEST and
            // BACKGROUND_TIME_LIMIT stays paused after a return to the foreground until the user
            // resumes it.
            if (task.state != GroupDownloadState.PAUSED || !task.pauseReasons.isEmpty()) {
                return;
            }
            // Back to QUEUED with a new run, so workers of the paused run stay stopped; prepare
            // then fetches the metadata if it never arrived, or schedules the remaining bundles.
            task.state = GroupDownloadState.QUEUED;
            task.run++;
            event = task.event(ResourceDownloadEvent.Type.RESUMED);
        }
        emit(event);
        prepare(task, null);
    }

    /**
     * Part files are deleted under the lock, so no worker can write to them afterwards; completed
     * bundle files stay.
     */
    private void cancel(Task task) {
        ResourceDownloadEvent event;
        synchronized (lock) {
            if (task.isFinal()) {
                return;
            }
            task.state = GroupDownloadState.CANCELED;
            task.run++;
            event = task.event(ResourceDownloadEvent.Type.CANCELED);
            if (task.bundles != null) {
                for (String bundle : task.bundles) {
                    partFile(task.target.bundleFile(bundle, task.contentVersion)).delete();
                }
                task.partial.clear();
            }
        }
        emit(event);
    }

    /**
     * Applies only when the task is live and the caller's run is still current, so a late failure
     * from an old run is ignored; the first failing worker wins and bumps run to stop the others.
     */
    private void fail(Task task, int run, String code, String message) {
        ResourceDownloadEvent event;
        synchronized (lock) {
            if (task.isFinal() || task.run != run) {
                return;
            }
            task.state = GroupDownloadState.FAILED;
            task.errorCode = code;
            task.diagnostic = message == null ? "" : message;
            task.run++;
            event = task.event(ResourceDownloadEvent.Type.FAILED);
        }
        emit(event);
    }

    /**
     * Throws for a key that was never started or was dropped by clear; finished tasks are still
     * found.
     */
    private Task require(String key) {
        synchronized (lock) {
            Task task = tasks.get(key);
            if (task == null) {
                throw new IllegalArgumentException("no task " + key);
            }
            return task;
        }
    }

    /**
     * Copies the group tasks under the lock and acts on them after it, so each action emits
     * outside the lock; the startup task is skipped.
     */
    private void forEachGroup(java.util.function.Consumer<Task> action) {
        List<Task> groups = new ArrayList<>();
        synchronized (lock) {
            for (Task task : tasks.values()) {
                if (task.type == ResourceTaskType.GROUP) {
                    groups.add(task);
                }
            }
        }
        for (Task task : groups) {
            action.accept(task);
        }
    }

    /**
     * Workflow events carry no name or key; WORKFLOW_FAILED reports state FAILED and every other
     * type QUEUED.
     */
    private static ResourceDownloadEvent workflowEvent(ResourceDownloadEvent.Type type,
            ResourceTaskType taskType, String code, String message) {
        return new ResourceDownloadEvent(type, taskType, "", "",
                type == ResourceDownloadEvent.Type.WORKFLOW_FAILED
                        ? GroupDownloadState.FAILED : GroupDownloadState.QUEUED,
                code, message == null ? "" : message);
    }

    /**
     * Listeners run on the calling thread, which may be a metadata or bundle worker, and an
     * exception from a listener reaches that caller.
     */
    private void emit(ResourceDownloadEvent event) {
        if (event == null) {
            return;
        }
        for (ResourceDownloadEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    /**
     * The name joins the hex hash of the target's absolute path with its file name, so the many
     * "__data" files of the Unity layout get distinct part files.
     */
    private File partFile(File target) {
        return new File(new File(internalRoot, "staging"),
                Integer.toHexString(target.getAbsolutePath().hashCode()) + "_" + target.getName()
                        + ".part");
    }

    /**
     * IOExceptions are marked retryable and anything else unknown; String.valueOf turns a null
     * message into "null".
     */
    private static void diagnose(String code, String operation, String taskKey, String item,
            String url, Exception exception) {
        AddressablesDownloadRuntime.reportDiagnostic(new AddressablesDiagnosticEvent(
                System.currentTimeMillis(), AddressablesDiagnosticEvent.Severity.ERROR,
                exception instanceof IOException
                        ? AddressablesDiagnosticEvent.Recoverability.RETRYABLE
                        : AddressablesDiagnosticEvent.Recoverability.UNKNOWN,
                code, operation, String.valueOf(exception.getMessage()), taskKey, item, url, "",
                exception.getClass().getName(), null));
    }

    /**
     * Creates missing parent directories and replaces any existing file.
     */
    private static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /**
     * Deletes depth first; listFiles gives null for a plain or missing file, and a missing root is
     * not an error.
     */
    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    /**
     * Lower-case hex, two digits per byte, 64 characters in all.
     */
    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Daemon threads, so the pools never keep the process alive.
     */
    private static java.util.concurrent.ThreadFactory daemon() {
        return runnable -> {
            Thread thread = new Thread(runnable, "addressables");
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Carries the status so that download can build its error code.
     */
    private static final class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status, String url) {
            super("HTTP " + status + " for " + url);
            this.status = status;
        }
    }

    /**
     * A subtype of IOException, so it passes through the throws clause of prepareStartup; prepare
     * catches it before the general IOException handler.
     */
    private static final class UnsupportedFormatException extends IOException {
        UnsupportedFormatException(String message) {
            super(message);
        }
    }

    /**
     * Per-task state; the controller writes the fields that change under its lock.
     */
    private final class Task {
        final ResourceTaskType type;
        final String key;
        final String name;
        final String loadPath;
        final RemoteMetadataUrls urls;
        final StorageTarget target;
        /**
         * The defaults mean all groups and every catalog format; only startStartupUpdate sets
         * other values.
         */
        Set<String> selectedGroups = Collections.emptySet();
        Set<CatalogContentFormat> formats = EnumSet.allOf(CatalogContentFormat.class);
        GroupDownloadState state = GroupDownloadState.QUEUED;
        /**
         * Coarse progress label: METADATA, then METADATA_READY, BUNDLES and DONE.
         */
        String stage = "METADATA";
        String contentVersion = "";
        String errorCode = "";
        String diagnostic = "";
        final Set<PauseReason> pauseReasons = EnumSet.noneOf(PauseReason.class);
        StartupUpdateMetadata startupMetadata;
        /**
         * Null until the metadata is ready; prepare and snapshot read null as not yet fetched.
         */
        List<String> bundles;
        Map<String, Long> sizes;
        /**
         * Bundles whose final file is in place; compared with the number of bundles to decide
         * completion.
         */
        final Set<String> completed = new HashSet<>();
        /**
         * Bytes of unfinished bundles, kept across a pause and cleared by cancel or when the
         * bundle finishes.
         */
        final Map<String, Long> partial = new HashMap<>();
        /**
         * Sum of all bundle sizes, added once, when the metadata is stored.
         */
        long totalBytes;
        long lastProgress;
        boolean preparing;
        /** Bumped by every pause, resume, cancel and failure, so older workers stop. */
        int run;

        Task(ResourceTaskType type, String key, String name, String loadPath,
                RemoteMetadataUrls urls, StorageTarget target) {
            this.type = type;
            this.key = key;
            this.name = name;
            this.loadPath = loadPath;
            this.urls = urls;
            this.target = target;
        }

        boolean isFinal() {
            return state == GroupDownloadState.COMPLETED || state == GroupDownloadState.FAILED
                    || state == GroupDownloadState.CANCELED;
        }

        /**
         * Decides whether a start may join a live task; the key already fixes type and name, so
         * they are not compared.
         */
        boolean sameRequest(Task other) {
            return loadPath.equals(other.loadPath) && urls.equals(other.urls)
                    && target.equals(other.target) && selectedGroups.equals(other.selectedGroups)
                    && formats.equals(other.formats);
        }

        /** Caller holds lock. */
        ResourceTaskSnapshot snapshot() {
            // Completed bundles count at full size and unfinished ones at their bytes so far; for
            // example, one completed 300-byte bundle and 120 bytes of another give 420.
            long downloaded = 0;
            if (bundles != null) {
                for (String bundle : completed) {
                    downloaded += sizes.get(bundle);
                }
                for (long bytes : partial.values()) {
                    downloaded += bytes;
                }
            }
            return new ResourceTaskSnapshot(type, state, key, name, contentVersion, downloaded,
                    totalBytes, completed.size(), bundles == null ? 0 : bundles.size(), errorCode,
                    diagnostic, EnumSet.copyOf(pauseReasons));
        }

        ResourceDownloadEvent event(ResourceDownloadEvent.Type eventType) {
            // Group events carry the group name; the startup task's events leave it empty.
            return new ResourceDownloadEvent(eventType, type,
                    type == ResourceTaskType.GROUP ? name : "", key, state, errorCode, diagnostic);
        }
    }
}
