/*
 * Robolectric tests that start the game activity, drive the publisher channel through the shared
 * function manager by key, and check what happens next: the Unity messages the game receives, the
 * SDK analytics tracker's last event, and the activities that start. setUp saves the functions
 * registered under the six keys, and the custom function listener, before the activity is built;
 * tearDown writes them back by reflection, answers the pending permission request and releases the
 * process log lock. Results come from SDK threads, so the waits poll: each round runs 10 ms of
 * main-looper time and sleeps 10 ms, for up to 300 rounds. login() writes a user straight into the
 * SDK's user config. The two server tests point vgsdk.api.url at a local server and afterwards
 * restore the value it had before.
 */
package com.rendario.galabasesdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.util.ProcessHelper;
import com.rendario.totalfootball.sea.GameEntry;
import com.unity3d.player.UnityPlayer;

import host.LocalServer;
import host.PublisherServer;
import host.VideoPlayback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import vng.com.gtsdk.GTSDK;
import vng.com.sdk.PASS;
import vng.com.sdk.VGSDKAppInbox;
import vng.com.sdk.core.data.models.UserInfo;
import vng.com.sdk.internal.core.SdkCore;
import vng.com.sdk.internal.core.ServiceLocator;
import vng.com.sdk.internal.core.analytic.BaseAnalytics;
import vng.com.sdk.internal.core.data.models.UserConfig;

/** The publisher SDK's channel functions as the game calls them, through GalaBaseSdkManager. */
@RunWith(RobolectricTestRunner.class)
public class VngChannelTest {
    /**
     * Prefix of the messages the waits look for; each test appends the event name and, after {|},
     * its data, and matches the whole string exactly.
     */
    private static final String EVENT = "UnityNativeExtension|OnGALASDKBaseNativeMessage|";
    private GameEntry game;
    private GalaBaseSdkManager manager;
    /**
     * The SDK core's service locator; the tests read the game context and the analytics trackers
     * from it.
     */
    private ServiceLocator locator;

    /**
     * Keys whose functions setUp saves and tearDown restores; a function swapped under any other
     * key stays in the shared manager after the test.
     */
    private static final String[] KEYS = {"gala_base_sdk_login", "gala_base_sdk_logout", "gala_base_sdk_pay",
            "gala_base_sdk_init_pay", "gala_base_sdk_update_userinfo", "gala_base_sdk_trace"};
    /**
     * Index-aligned with KEYS; an entry is null when nothing was registered under that key before
     * the test, and tearDown turns that null into a removal.
     */
    private final GalaSdkIFunction[] platformFunctions = new GalaSdkIFunction[KEYS.length];
    private GalaBaseSdkManager.CustomFunctionListener platformListener;

    @Before
    public void setUp() {
        // The message list is static and collects across tests, so it is emptied before anything
        // can send.
        UnityPlayer.messages.clear();
        manager = GalaBaseSdkManager.getGalaBaseSdkManagerInstance();
        // Read before the activity is built, because afterwards the manager holds the channel's
        // functions, not the ones to restore.
        for (int i = 0; i < KEYS.length; i++) {
            platformFunctions[i] = manager.getGalaBaseSdkFunction(KEYS[i]);
        }
        platformListener = GalaBaseSdkManager.getCustomFunctionListener();
        // setup() takes the activity through create, start and resume before returning.
        game = Robolectric.buildActivity(GameEntry.class).setup().get();
        // Taken from the same SdkCore instance that login() writes to, so a user set there is
        // visible through this locator.
        locator = SdkCore.getInstance().getLocator();
    }

    /** The game activity put the channel's functions in the process-wide manager: the platform's come back. */
    @After
    public void tearDown() throws Exception {
        // The private functions map is written directly; if the field is renamed, getDeclaredField
        // throws NoSuchFieldException and every test in this class fails in teardown.
        java.lang.reflect.Field field = GalaBaseSdkManager.class.getDeclaredField("functions");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Map<String, GalaSdkIFunction> functions = (java.util.Map<String, GalaSdkIFunction>) field.get(manager);
        for (int i = 0; i < KEYS.length; i++) {
            // A key that had no saved function is removed rather than mapped to null, so no
            // channel function stays behind under it.
            if (platformFunctions[i] == null) {
                functions.remove(KEYS[i]);
            } else {
                functions.put(KEYS[i], platformFunctions[i]);
            }
        }
        // Restored with the functions so that a listener set during the test does not reach later
        // tests.
        GalaBaseSdkManager.setCustomFunctionListener(platformListener);
        // a permission request left unanswered (the SDK's start) would hold the process-wide queue in the next test
        com.rendario.galabasesdk.permission.GalaPermissionRequestCoordinator.getInstance().onRequestPermissionsResult(game, 10999, new int[0]);
        // Shared with the other channel test classes, whose teardowns call this helper.
        releaseProcessLog();
    }

    /** The game's application started the process log once per JVM: a later test's application starts its own. */
    static void releaseProcessLog() throws Exception {
        // sExclusiveFileLock is static, so get and set take null as the instance.
        java.lang.reflect.Field lock = ProcessHelper.class.getDeclaredField("sExclusiveFileLock");
        lock.setAccessible(true);
        java.nio.channels.FileLock held = (java.nio.channels.FileLock) lock.get(null);
        // Null when no application took the lock in this JVM or a previous teardown already
        // released it; the release is skipped then, so repeated calls are harmless.
        if (held != null) {
            held.release();
            // Clearing the field after release leaves no released lock in it.
            lock.set(null, null);
        }
    }

    /** A signed-in user with a saved session. */
    static void login(String userId) {
        // Only userId and sessionId are filled; the session id is derived from the user id, so u1
        // gives s-u1, which the login test expects back in the success event.
        UserInfo user = new UserInfo();
        user.userId = userId;
        user.sessionId = "s-" + userId;
        // Set straight in the user config, with null for the other two parts, so no sign-in screen
        // or server call is involved.
        SdkCore.getInstance().getLocator().getUserConfig().set(new UserConfig(user, null, null));
    }

    /** Waits for the game to receive [event] (with its data), as the SDK sends it from its threads. */
    private void awaitEvent(String event) throws InterruptedException {
        // Each of up to 300 rounds runs main-looper tasks due in the next 10 ms, then sleeps 10 ms
        // so that background threads can post; the loop stops once the exact message is present.
        for (int i = 0; i < 300 && !UnityPlayer.messages.contains(EVENT + event); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The whole message list is the failure text, so a failure shows what the game did
        // receive.
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains(EVENT + event));
    }

    /**
     * Polls the first tracker until its last event name equals expected, for up to 300 rounds, and
     * returns the name held at that moment; only the most recent event is visible, so a later
     * event replaces an earlier one.
     */
    private String lastEvent(String expected) throws InterruptedException {
        // The cast to BaseAnalytics throws ClassCastException if the first registered analytics is
        // another type.
        BaseAnalytics tracker = (BaseAnalytics) locator.getAnalytics().get(0);
        for (int i = 0; i < 300 && !expected.equals(tracker.getLastEventName()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return tracker.getLastEventName();
    }

    @Test
    public void theSplashEndStartsThePublisherSdkWhichAsksForItsBootConfig() throws Exception {
        LocalServer local = new LocalServer();
        // Attached to the local server; it records the requests it gets, keyed by endpoint name.
        PublisherServer publisher = new PublisherServer(local);
        // setProperty returns the previous value, which is kept so it can be restored afterwards.
        String given = System.setProperty("vgsdk.api.url", local.start());
        // Runs at least 15000 ms of looper time in 20 ms steps, and up to 60000 ms while no boot
        // request has arrived; each step also plays the video in the decor view so the splash can
        // reach its end.
        for (int t = 0; t < 15000 || (publisher.received("boot").isEmpty() && t < 60000); t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            VideoPlayback.play(game.getWindow().getDecorView());
            Thread.sleep(2);
        }
        // The server stops and the property is restored before the asserts, so a failed assertion
        // does not leave them set for later tests.
        local.stop();
        if (given == null) System.clearProperty("vgsdk.api.url"); else System.setProperty("vgsdk.api.url", given);
        // Reads game_id from requestParams of the first boot request; get(0) throws if none came.
        assertEquals("totalfootball", publisher.received("boot").get(0)
                .getAsJsonObject("requestParams").get("game_id").getAsString());
        // the permissions the SDK's registry finds missing on this device: its own that the manifest declares
        assertEquals(List.of(android.Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(game).getLastRequestedPermission().requestedPermissions));
    }

    /** Waits for the game's next permission request (after [previous]): the names it asks for. */
    private List<String> nextRequest(Object previous) throws InterruptedException {
        // Compares by identity: it loops until the last request object differs from previous, so
        // passing null waits for the first request.
        for (int i = 0; i < 300 && shadowOf(game).getLastRequestedPermission() == previous; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Returns the latest request's names even after a timeout, so the caller's assertEquals
        // reports what was actually asked.
        return List.of(shadowOf(game).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void deniedPermissionsAreSavedSoTheNextRequestAsksOnlyCoreOnes() throws Exception {
        String notify = android.Manifest.permission.POST_NOTIFICATIONS, camera = android.Manifest.permission.CAMERA;
        // Each listener answer is appended: "granted" on success, the failure message otherwise.
        List<String> answers = new java.util.ArrayList<>();
        vng.com.sdk.core.interfaces.RequestPermissionListener listener = new vng.com.sdk.core.interfaces.RequestPermissionListener() {
            @Override public void onSuccess() { answers.add("granted"); }
            @Override public void onFailed(int errorCode, String message) { answers.add(message); }
        };
        // Asks for the camera only; the expected request also has the SDK's notification
        // permission in front of it.
        PASS.requestPermission(new java.util.ArrayList<>(List.of(camera)), listener);
        assertEquals(List.of(notify, camera), nextRequest(null));
        // Both are denied (-1 is PERMISSION_DENIED); the answer goes through the activity under
        // the same request code that tearDown uses.
        game.onRequestPermissionsResult(10999, new String[]{notify, camera}, new int[]{-1, -1});
        // A single failure names both permissions, in request order.
        assertEquals(List.of("not granted: [" + notify + ", " + camera + "]"), answers);
        // the saved camera (a core entry now) is asked again, the non-core notification is not
        PASS.requestPermission(new java.util.ArrayList<>(), listener);
        // The previous request object is passed, so the wait ends only when a new request is made.
        assertEquals(List.of(camera), nextRequest(shadowOf(game).getLastRequestedPermission()));
    }

    @Test
    public void loginWithTheSavedSessionThenLogoutThenLoginAgain() throws Exception {
        // With a saved session, login answers with that user, and the event carries userID,
        // sessionID and the channel name as JSON.
        login("u1");
        manager.callFunction("gala_base_sdk_login", "");
        awaitEvent("gala_base_sdk_login_success{|}{\"userID\":\"u1\",\"sessionID\":\"s-u1\",\"sdkChannelName\":\"VNGGAMES\"}");

        manager.callFunction("gala_base_sdk_logout", "");
        // Idling runs the posted logout work before the test checks that the current user is
        // cleared.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PASS.getCurrentUserInfo());

        // No saved session: the SDK's login flow opens.
        manager.callFunction("gala_base_sdk_login", "");
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent started;
        // Takes started activities in order and skips any that is not the SDK's screen; started
        // ends null if the queue empties first.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && (started.getComponent() == null
                || !vng.com.sdk.internal.core.ui.SdkActivity.class.getName().equals(started.getComponent().getClassName())));
        assertNotNull(started);
    }

    @Test
    public void storeBillingAnswersUnpaid() throws Exception {
        login("u1");
        // Product ids are joined by {#}; with no paying store, init is expected to fail.
        manager.callFunction("gala_base_sdk_init_pay", "{\"payIds\":\"gem1{#}gem2\"}");
        awaitEvent("gala_base_sdk_init_pay_fail");
        manager.callFunction("gala_base_sdk_pay", "{\"orderId\":\"o1\",\"productId\":\"gem1\"}");
        // The fail event carries the order id after {|}.
        awaitEvent("gala_base_sdk_pay_fail{|}o1");
        // Also checks that no success event arrived, whatever data it might carry.
        assertTrue(!UnityPlayer.messages.toString().contains("gala_base_sdk_pay_success"));
    }

    @Test
    public void enterServerSetsTheGameContextAndSendsTheHeartbeat() throws Exception {
        login("u1");
        // The asserts follow with no wait, so the role and zone must be in the game context when
        // the call returns.
        manager.callFunction("gala_base_sdk_update_userinfo", "{\"type\":\"enterServer\",\"roleId\":\"r1\",\"zoneId\":\"z1\"}");
        assertEquals("r1", locator.getCurrentGameContext().getRoleId());
        assertEquals("z1", locator.getCurrentGameContext().getServerId());
        // The heartbeat shows as the tracker's last event, named online_status.
        assertEquals("online_status", lastEvent("online_status"));
    }

    @Test
    public void eachTraceTypeReachesItsAnalyticsEvent() throws Exception {
        // Pairs of trace type and the analytics event it must end as; the same full payload is
        // sent for every type.
        String[][] cases = {
                {"OnRegister", "nru_create_role_success"},
                {"OnLogin", "misc_config_analytics"},
                {"OnSetLevel", "mda_level_up"},
                {"OnStartPay", "mda_buy_item"},
                {"OnPay", "iap_purchased_item"},
                {"OnEvent", "tutorial_done"},
        };
        for (String[] c : cases) {
            manager.callFunction("gala_base_sdk_trace", "{\"traceType\":\"" + c[0] + "\",\"roleId\":\"r1\",\"roleName\":\"Ann\","
                    + "\"zoneId\":\"z1\",\"level\":\"5\",\"productId\":\"gem1\",\"productName\":\"Gems\",\"currencyAmount\":\"199\","
                    + "\"currencyType\":\"USD-2\",\"eventId\":\"tutorial_done\"}");
            // The trace type is the failure message, so a failure names its case.
            assertEquals(c[0], c[1], lastEvent(c[1]));
        }
    }

    @Test
    public void inAppMessageDeepLinksReachTheGame() throws Exception {
        // Delivered through the inbox class; the game receives the link unchanged after {|}.
        VGSDKAppInbox.deliverDeepLink("com.vnggames.totalfootball://page/event");
        awaitEvent("gala_base_sdk_vng_iam_deeplink{|}com.vnggames.totalfootball://page/event");
    }

    @Test
    public void theGamesTextIsTranslatedAtThePublishersServerAndARefusedOneComesBack() throws Exception {
        LocalServer local = new LocalServer();
        new PublisherServer(local);
        String given = System.setProperty("vgsdk.api.url", local.start());
        // A thread-safe list, since the translation answers arrive from other threads.
        List<String> out = new java.util.concurrent.CopyOnWriteArrayList<>();
        GTSDK.translate("Xin chào", "en", out::add);
        GTSDK.translate("", "en", out::add);  // no text: the server refuses it
        // Waits up to 500 rounds for both answers.
        for (int i = 0; i < 500 && out.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        local.stop();
        if (given == null) System.clearProperty("vgsdk.api.url"); else System.setProperty("vgsdk.api.url", given);
        // Compared as sets because the answers may come in either order: the server's translation
        // for the first text and an empty string for the refused one.
        assertEquals(java.util.Set.of("[en] Xin chào", ""), new java.util.HashSet<>(out));
    }

    @Test
    public void aGameLogIsTrackedAsTheSdksCustomEvent() throws Exception {
        // Only the tracked event name is checked, not the map's content.
        GTSDK.sendLog(new java.util.HashMap<>(java.util.Map.of("event", "match_end")));
        assertEquals("sdk_custom_event", lastEvent("sdk_custom_event"));
    }

    @Test
    public void oldCallersGetTheOldModels() {
        login("u1");
        // Server, then role; the old model reports them with the signed-in user's id, and the test
        // joins them as user/server/role.
        GTSDK.setUserGame("z1", "r1");
        vng.com.gtsdk.core.model.GameUser user = GTSDK.getUserGame();
        assertEquals("u1/z1/r1", user.userID + "/" + user.serverID + "/" + user.roleID);
        // The old user info carries the session id that login() derived.
        assertEquals("s-u1", GTSDK.currentUserInfo().sessionId);
    }
}
