/*
 * Drives the four addressables functions through the `functions` map, keyed by the names the game
 * uses, against bundles that `AddressablesContent.make` writes into a temporary folder and a local
 * HTTP server serves under `/cdn/`. The server handler records every `Range` header. It can also
 * cut the first request for the bundle named in `gated`: that request gets half the bytes and then
 * blocks on `gate`, which lets tests catch a download midway. Each test sends single-quoted JSON
 * through `call`, checks the synchronous result code, and then either awaits events from the
 * `events` queue or polls status snapshots through `item` and `waitFor`. `tearDown` opens the gate
 * before stopping the server, so no handler is left waiting.
 */
package com.rendario.galabasesdk.base.addressables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import com.rendario.addressables.background.AddressablesBackgroundController;
import com.rendario.galabasesdk.base.addressables.functions.ControlAddressablesGroupDownloadFunction;
import com.rendario.galabasesdk.base.addressables.functions.ControlAddressablesStartupUpdateFunction;
import com.rendario.galabasesdk.base.addressables.functions.GetAddressablesDownloadStatusFunction;
import com.rendario.galabasesdk.base.addressables.functions.QueryAddressablesGroupSizesFunction;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import host.AddressablesContent;
import host.LocalServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The four addressables functions as the game calls them, against content on the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AddressablesDownloadTest {
    /**
     * Keys of the `functions` map; `call` looks a function up by one of these, so a key missing
     * here throws a NullPointerException in `call`.
     */
    private static final String GROUP = "gala_base_control_addressables_group_download";
    private static final String STARTUP = "gala_base_control_addressables_startup_update";
    private static final String STATUS = "gala_base_get_addressables_download_status";
    private static final String SIZES = "gala_base_query_addressables_group_sizes";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by the game listener and drained by `await`; every event `await` skips over is
     * consumed, so a later `await` only sees events that came after the last match.
     */
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    /**
     * One entry per `/cdn/` request, holding the `Range` header, or the string "null" when there
     * is none; server threads add to it while the test thread reads it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final Map<String, GalaSdkIFunction> functions = new HashMap<>();
    /** The first request for this bundle gets half of it, then hangs until the gate opens. */
    private volatile String gated = "";
    /**
     * Count of one: `countDown` frees a handler stuck in `halfThenHang`. A latch that has reached
     * zero stays open, so tests put in a new one before gating a second bundle.
     */
    private volatile CountDownLatch gate = new CountDownLatch(1);
    private File content;
    private LocalServer server;
    private String base;
    /**
     * Content hash from `AddressablesContent.make`, expected as `contentVersion`, as
     * `catalogHash`, and as a folder name in the startup cache path.
     */
    private String hash;
    private Activity activity;
    private AddressablesAdapterController adapter;

    @Before
    public void setUp() throws Exception {
        content = tmp.newFolder("cdn");
        hash = AddressablesContent.make(content);
        HttpHandler files = LocalServer.files(content);
        // Every `/cdn/` request passes through here, on the server's threads.
        server = new LocalServer().handle("/cdn/", exchange -> {
            ranges.add(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            // Matches by path suffix, so "ui_b.bundle" catches `/cdn/Android/ui_b.bundle`; an
            // empty `gated` turns the cut off.
            if (!gated.isEmpty() && exchange.getRequestURI().getPath().endsWith(gated)) {
                // Cleared before cutting, so only the first request is cut and the resumed request
                // for the same bundle is served in full by `files`.
                gated = "";
                halfThenHang(exchange);
            } else {
                files.handle(exchange);
            }
        });
        // Server root plus "/cdn"; tests add "/Android" for resource roots, or use it bare as the
        // startup `remoteRootUrl`.
        base = server.start() + "/cdn";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As install and the SDK manager wire them.
        adapter = new AddressablesAdapterController();
        // Adapter events go out through the helper's static dispatch, which reaches the listener
        // set below.
        adapter.setExternalEventListener(GalaBaseSdkInteractionHelper::dispatchEventToGame);
        functions.put(GROUP, new ControlAddressablesGroupDownloadFunction(adapter));
        functions.put(STARTUP, new ControlAddressablesStartupUpdateFunction(adapter));
        functions.put(STATUS, new GetAddressablesDownloadStatusFunction(adapter));
        functions.put(SIZES, new QueryAddressablesGroupSizesFunction(adapter));
        // Only `DOWNLOAD_EVENT` payloads are queued, parsed as JSON; events under any other name
        // are dropped.
        GalaBaseSdkInteractionHelper.setGameInteractionListener((name, data) -> {
            if (AddressablesSdkEventListener.DOWNLOAD_EVENT.equals(name)) {
                events.add(json(data));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Opened first, so a handler blocked in `halfThenHang` returns at once instead of holding
        // the exchange for up to 20 seconds while the server stops.
        gate.countDown();
        adapter.clearInternalCache(activity);
        server.stop();
        // The listener is held by a static setter, so it is cleared here to keep it from reaching
        // the next test.
        GalaBaseSdkInteractionHelper.setGameInteractionListener(null);
    }

    @Test
    public void groupSizesArriveAsEvent() throws Exception {
        // Code 0 only means accepted; the sizes come later as a `GROUP_SIZES_READY` event. Its
        // items follow the request order: ui first, then maps.
        assertEquals(0, call(SIZES, "{'resourceRootUrl':'" + base + "/Android/','groupNames':['ui','maps']}").getInt("code"));
        JSONArray items = await(e -> e.optString("eventType").equals("GROUP_SIZES_READY")).getJSONArray("items");
        assertEquals(2, items.length());
        assertItem(items.getJSONObject(0), "ui", "NOT_REQUESTED", 61000, 2);
        assertEquals(hash, items.getJSONObject(0).getString("contentVersion"));
        assertItem(items.getJSONObject(1), "maps", "NOT_REQUESTED", 30000, 1);
    }

    @Test
    public void groupDownloadsWithProgress() throws Exception {
        File dir = tmp.newFolder("bundles");
        assertEquals(0, call(GROUP, start("START", "ui", dir)).getInt("code"));
        await(e -> e.optString("eventType").equals("ITEM_STARTED"));
        // `STATE_CHANGED` events reporting 0 bytes are consumed and skipped until one shows real
        // progress.
        JSONObject progress = await(e -> e.optString("eventType").equals("STATE_CHANGED")
                && e.optJSONArray("items").optJSONObject(0).optLong("downloadedBytes") > 0);
        assertEquals("GROUP_DOWNLOAD", progress.getString("downloadType"));
        JSONObject done = await(e -> e.optString("eventType").equals("DOWNLOAD_FINISHED"));
        assertItem(done.getJSONArray("items").getJSONObject(0), "ui", "COMPLETED", 61000, 2);
        // With `CUSTOM_DIRECTORY` storage, each bundle lands directly under the folder with its
        // own name and the same bytes the server holds.
        assertSameBundle("ui_a.bundle", new File(dir, "ui_a.bundle"));
        assertSameBundle("ui_b.bundle", new File(dir, "ui_b.bundle"));
    }

    @Test
    public void pauseResumeAndCancel() throws Exception {
        File dir = tmp.newFolder("bundles");
        // The ui group is ui_a (1000 bytes) plus ui_b (60000), which makes 61000. Cutting ui_b at
        // half stalls progress at 1000 + 30000 = 31000.
        gated = "ui_b.bundle";
        assertEquals(0, call(GROUP, start("start", "ui", dir)).getInt("code"));
        waitFor(() -> item("ui").optLong("downloadedBytes") == 1000 + 30000);
        // Actions are accepted in any letter case here: "Pause", "resume", "START".
        assertEquals(0, call(GROUP, "{'action':'Pause','groupName':'ui'}").getInt("code"));
        assertEquals("PAUSED", item("ui").getString("state"));
        // A user pause has an empty `code`, while a background pause carries
        // `BACKGROUND_TIME_LIMIT`.
        assertEquals("", item("ui").getString("code"));
        // Ends the cut response before resuming, so the hung first request does not keep running
        // next to the resumed one.
        gate.countDown();
        assertEquals(0, call(GROUP, "{'action':'resume','groupName':'ui'}").getInt("code"));
        await(e -> e.optString("eventType").equals("DOWNLOAD_FINISHED"));
        // The resume asked for ui_b from byte 30000, the half that had already arrived, and the
        // result is still byte-identical.
        assertTrue(ranges.contains("bytes=30000-"));
        assertSameBundle("ui_b.bundle", new File(dir, "ui_b.bundle"));

        gate = new CountDownLatch(1);
        gated = "maps.bundle";
        assertEquals(0, call(GROUP, start("start", "maps", dir)).getInt("code"));
        // maps.bundle is 30000 bytes, so the cut stalls it at 15000.
        waitFor(() -> item("maps").optLong("downloadedBytes") == 15000);
        assertEquals(0, call(GROUP, "{'action':'cancel','groupName':'maps'}").getInt("code"));
        await(e -> e.optString("eventType").equals("ITEM_CANCELED"));
        assertEquals("CANCELED", item("maps").getString("state"));
        // A cancel leaves no partial maps.bundle in the folder.
        assertFalse(new File(dir, "maps.bundle").exists());
    }

    @Test
    public void startupUpdateFetchesCatalogAndBundles() throws Exception {
        File cache = tmp.newFolder("unitycache");
        assertEquals(0, call(STARTUP, "{'action':'start','remoteRootUrl':'" + base + "','metadataRootUrl':'" + base
                + "/Android','maxConcurrentDownloads':2,'showNotificationInBackground':false,'unityCachePath':'"
                + cache + "'}").getInt("code"));
        assertEquals("STARTUP_UPDATE", await(e -> e.optString("eventType").equals("DOWNLOAD_FINISHED"))
                .getString("downloadType"));
        JSONObject status = call(STATUS, null);
        assertEquals("STARTUP_UPDATE", status.getString("downloadType"));
        JSONObject item = status.getJSONArray("items").getJSONObject(0);
        // The startup update covers every bundle: ui's 61000 bytes in 2 files plus maps' 30000 in
        // 1 gives 91000 in 3.
        assertItem(item, "STARTUP_UPDATE", "COMPLETED", 91000, 3);
        JSONObject startup = item.getJSONObject("startupMetadata");
        assertEquals(hash, startup.getString("catalogHash"));
        assertEquals("ALL", startup.getString("selection"));
        assertEquals(3, startup.getInt("bundleCount"));
        assertEquals("JSON", startup.getString("catalogFormat"));
        // The catalog is stored at `catalogPath` as an exact copy of the served
        // `Android/catalog.json`.
        assertArrayEquals(Files.readAllBytes(new File(content, "Android/catalog.json").toPath()),
                Files.readAllBytes(new File(startup.getString("catalogPath")).toPath()));
        // In the cache, bundles are laid out as `<bundle name>/<catalog hash>/__data`.
        assertSameBundle("maps.bundle", new File(cache, "maps.bundle/" + hash + "/__data"));
    }

    @Test
    public void statusShowsSnapshotsAndWorkflowFailure() throws Exception {
        // Before any download, status returns an empty `GROUP_DOWNLOAD` snapshot rather than an
        // error.
        JSONObject empty = call(STATUS, null);
        assertEquals("GROUP_DOWNLOAD", empty.getString("downloadType"));
        assertEquals("STATUS_SNAPSHOT", empty.getString("eventType"));
        assertEquals(0, empty.getJSONArray("items").length());
        // All groups ("") from a root the server does not have: the workflow fails before any item exists.
        assertEquals(0, call(GROUP, start("start", "", tmp.newFolder("b")).replace("/cdn/Android", "/cdn/none/Android"))
                .getInt("code"));
        // The call itself returned 0; the failure arrives only as a `DOWNLOAD_FAILED` event.
        assertEquals("METADATA_UNAVAILABLE", await(e -> e.optString("eventType").equals("DOWNLOAD_FAILED"))
                .getString("code"));
        // The workflow's failure code stays in later status snapshots.
        assertEquals("METADATA_UNAVAILABLE", call(STATUS, null).getString("code"));
    }

    @Test
    public void wrongGroupNameIsRefusedOrFails() throws Exception {
        // Pausing a group that is not known is refused at once with 1002. Starting it is accepted
        // and then fails per item with `GROUP_NOT_FOUND`.
        assertEquals(1002, call(GROUP, "{'action':'pause','groupName':'nope'}").getInt("code"));
        assertEquals(0, call(GROUP, start("start", "nope", tmp.newFolder("b"))).getInt("code"));
        JSONObject failed = await(e -> e.optString("eventType").equals("ITEM_FAILED"));
        assertEquals("GROUP_NOT_FOUND", failed.getJSONArray("items").getJSONObject(0).getString("code"));
        // This root has no trailing slash, while the one in `groupSizesArriveAsEvent` has one;
        // both reach the same catalog.
        assertEquals(0, call(SIZES, "{'resourceRootUrl':'" + base + "/Android','groupNames':['nope']}").getInt("code"));
        assertEquals("GROUP_NOT_FOUND", await(e -> e.optString("eventType").equals("GROUP_SIZES_FAILED"))
                .getString("code"));
    }

    @Test
    public void aFolderThatCannotBeMadeFailsTheItem() throws Exception {
        // A regular file, so the `bundles` folder beneath it can never be created.
        File notADir = tmp.newFile("file");
        assertEquals(0, call(GROUP, start("start", "ui", new File(notADir, "bundles"))).getInt("code"));
        JSONObject failed = await(e -> e.optString("eventType").equals("ITEM_FAILED"));
        assertEquals("STORAGE_UNAVAILABLE", failed.getJSONArray("items").getJSONObject(0).getString("code"));
    }

    @Test
    public void conflictingStartsAreRefused() throws Exception {
        File dir = tmp.newFolder("bundles");
        // Gated so the first ui download is still running while the conflicting calls below are
        // made.
        gated = "ui_b.bundle";
        assertEquals(0, call(GROUP, start("start", "ui", dir)).getInt("code"));
        // Repeating the same start for the same folder returns 0 and adds no second item.
        assertEquals(0, call(GROUP, start("start", "ui", dir)).getInt("code"));
        assertEquals(1, call(STATUS, null).getJSONArray("items").length());
        // Codes seen below: 1003 for a start that conflicts with the running download (same group
        // in another folder, or a startup update), 1002 for a startup pause with no startup update
        // running, 1001 for a `maxConcurrentDownloads` of 17 or an unknown action such as "stop".
        assertEquals(1003, call(GROUP, start("start", "ui", tmp.newFolder("other"))).getInt("code"));
        assertEquals(1003, call(STARTUP, "{'action':'start','remoteRootUrl':'" + base + "','maxConcurrentDownloads':1,"
                + "'showNotificationInBackground':false,'unityCachePath':'" + dir + "'}").getInt("code"));
        assertEquals(1002, call(STARTUP, "{'action':'pause'}").getInt("code"));
        assertEquals(1001, call(GROUP, start("start", "maps", dir).replace(":1,", ":17,")).getInt("code"));
        assertEquals(1001, call(GROUP, "{'action':'stop','groupName':'ui'}").getInt("code"));
    }

    @Test
    public void backgroundPausesUntilForegroundAndUserPauseOutlastsIt() throws Exception {
        File dir = tmp.newFolder("bundles");
        gated = "ui_b.bundle";
        assertEquals(0, call(GROUP, start("start", "ui", dir)).getInt("code"));
        waitFor(() -> item("ui").optLong("downloadedBytes") == 31000);
        // Going to the background pauses the group on its own, with no pause call.
        AddressablesBackgroundController.onHostForegroundChanged(activity.getApplication(), false);
        // Matches any event whose first item is `PAUSED`, whatever its `eventType`.
        JSONObject paused = await(e -> e.optJSONArray("items").optJSONObject(0).optString("state").equals("PAUSED"));
        assertEquals("BACKGROUND_TIME_LIMIT", paused.getJSONArray("items").getJSONObject(0).getString("code"));
        gate.countDown();
        // Returning to the foreground resumes the background pause without a resume call; the gate
        // is opened first so the cut ui_b request is not left hanging.
        AddressablesBackgroundController.onHostForegroundChanged(activity.getApplication(), true);
        await(e -> e.optString("eventType").equals("DOWNLOAD_FINISHED"));

        gate = new CountDownLatch(1);
        gated = "maps.bundle";
        assertEquals(0, call(GROUP, start("start", "maps", dir)).getInt("code"));
        waitFor(() -> item("maps").optLong("downloadedBytes") == 15000);
        // An empty `groupName` pauses every group, as it does for resume below.
        assertEquals(0, call(GROUP, "{'action':'pause','groupName':''}").getInt("code"));
        AddressablesBackgroundController.onHostForegroundChanged(activity.getApplication(), false);
        AddressablesBackgroundController.onHostForegroundChanged(activity.getApplication(), true);
        // A user pause outlasts a background and foreground round trip; only the explicit resume
        // below restarts it.
        assertEquals("PAUSED", item("maps").getString("state"));
        gate.countDown();
        assertEquals(0, call(GROUP, "{'action':'resume','groupName':''}").getInt("code"));
        await(e -> e.optString("eventType").equals("DOWNLOAD_FINISHED"));
        assertSameBundle("maps.bundle", new File(dir, "maps.bundle"));
    }

    /**
     * Builds the start request with single quotes, for `call` to convert.
     * `conflictingStartsAreRefused` relies on the ":1," text of `maxConcurrentDownloads` to
     * rewrite it to 17.
     */
    private String start(String action, String group, File dir) {
        return "{'action':'" + action + "','groupName':'" + group + "','resourceRootUrl':'" + base
                + "/Android','maxConcurrentDownloads':1,'showNotificationInBackground':false,"
                + "'storageMode':'CUSTOM_DIRECTORY','storagePath':'" + dir + "'}";
    }

    private JSONObject call(String key, String data) {
        // Every single quote becomes a double quote, so the data cannot hold an apostrophe. Null
        // data is passed through unchanged. A result that is not a JSON string fails the test.
        return json((String) functions.get(key).call(data == null ? null : data.replace('\'', '"'), activity));
    }

    /**
     * Returns an empty object when the status snapshot has no item with this name. `optLong` then
     * reads 0 and `waitFor` keeps polling, while `getString` on it would throw.
     */
    private JSONObject item(String name) {
        JSONArray items = call(STATUS, null).optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.optJSONObject(i).optString("name").equals(name)) {
                return items.optJSONObject(i);
            }
        }
        return new JSONObject();
    }

    /**
     * Waits up to 10 seconds for each event and drops the ones that do not match. It fails only
     * after a 10-second gap with no event, so a steady stream of non-matching events keeps it
     * waiting.
     */
    private JSONObject await(Predicate<JSONObject> wanted) throws InterruptedException {
        for (JSONObject event; (event = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (wanted.test(event)) {
                return event;
            }
        }
        throw new AssertionError("no such event");
    }

    /**
     * Checks every 20 ms for up to 10 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("condition not reached");
    }

    private static void assertItem(JSONObject item, String name, String state, long total, int files)
            throws JSONException {
        assertEquals(name, item.getString("name"));
        assertEquals(state, item.getString("state"));
        assertEquals(total, item.getLong("totalBytes"));
        assertEquals(files, item.getInt("totalFileCount"));
        // Downloaded byte and file counts only have to equal the totals once the item is
        // `COMPLETED`.
        if (state.equals("COMPLETED")) {
            assertEquals(total, item.getLong("downloadedBytes"));
            assertEquals(files, item.getInt("completedFileCount"));
        }
    }

    private void assertSameBundle(String name, File downloaded) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(content, "Android/" + name).toPath()),
                Files.readAllBytes(downloaded.toPath()));
    }

    private void halfThenHang(HttpExchange exchange) throws java.io.IOException {
        // `substring(5)` drops "/cdn/", so `/cdn/Android/ui_b.bundle` is read from
        // `Android/ui_b.bundle` inside the content folder.
        byte[] data = Files.readAllBytes(new File(content, exchange.getRequestURI().getPath().substring(5)).toPath());
        // Announces the full length but writes only half, so when the exchange closes the client
        // sees a body cut short.
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data, 0, data.length / 2);
        out.flush();
        try {
            // Waits at most 20 seconds even if the gate never opens; an interrupt is recorded
            // again on the thread before the exchange closes.
            gate.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        exchange.close();
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Keeps the text that failed to parse as the assertion message.
            throw new AssertionError(text, e);
        }
    }
}
