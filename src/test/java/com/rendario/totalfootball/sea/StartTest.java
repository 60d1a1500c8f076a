/*
 * Runs the game's start sequence under Robolectric. InitActivity shows two consent dialogs, stores
 * the approval and hands over to GameEntry, passing on any deep link. GameEntry covers its content
 * with a splash and answers function calls through GalaBaseSdkManager. Messages for the game are
 * read from UnityPlayer.messages. setUp clears that list and the list of activities whose video
 * the run helper drives. Checks for a message poll up to 200 times at 10 ms intervals, about two
 * seconds.
 */
package com.rendario.totalfootball.sea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.unity3d.player.UnityPlayer;

import host.VideoPlayback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import vng.com.sdk.VGSDKAppInbox;

/** The start as Android runs it: consent pages, the game activity with its splash, the game's function entry. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * These are the activities whose decor view gets VideoPlayback.play on each run step. The list
     * is static so the static run helper can reach it, and it is cleared in setUp so one test's
     * activities do not carry into the next.
     */
    private static final java.util.List<android.app.Activity> started = new java.util.ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.messages.clear();
        started.clear();
    }

    /**
     * Starts InitActivity with the package's own launch intent, so the manifest's launcher entry
     * is what runs. The intent can carry a deep-link URI. The method then lets 200 ms of looper
     * time pass before returning, so the first page or the hand-over has happened by the time the
     * caller checks.
     */
    private InitActivity launch(Uri data) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.setData(data);
        InitActivity activity = Robolectric.buildActivity(InitActivity.class, intent).setup().get();
        run(200);
        return activity;
    }

    /**
     * Advances the main looper's clock in 20 ms steps until ms is reached; run(100) makes 5 steps
     * and run(15000) makes 750. After each step it plays video in every started activity, and the
     * 2 ms real sleep lets other threads make progress.
     */
    private static void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (android.app.Activity activity : started) {
                VideoPlayback.play(activity.getWindow().getDecorView());
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns the latest AlertDialog after asserting that it is showing and carries the given
     * title, so a missing or wrong page fails at this point.
     */
    private static AlertDialog page(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void consentPagesThenTheGame() {
        InitActivity activity = launch(null);
        page("User Agreement").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        page("Privacy and Permissions").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        // Accepting both pages starts GameEntry, finishes InitActivity and stores true under
        // agreements_approved.
        assertEquals(GameEntry.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(SharedPreferenceManager.getBoolean("agreements_approved", false, app));
    }

    @Test
    public void decliningClosesTheGameWithoutConsent() {
        InitActivity activity = launch(null);
        // Declining the first page finishes InitActivity, starts nothing and leaves the flag at
        // the false default passed to getBoolean.
        page("User Agreement").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(100);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(SharedPreferenceManager.getBoolean("agreements_approved", false, app));
    }

    @Test
    public void aLaterLaunchSkipsConsentAndHandsTheDeepLinkOn() throws Exception {
        // With approval already stored, no dialog appears. The link's data string is copied into
        // GameEntry's intent, and the start way read back for this link is promo.
        SharedPreferenceManager.putBoolean("agreements_approved", true, app);
        InitActivity activity = launch(Uri.parse("com.vnggames.totalfootball://page/promo"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameEntry.class.getName(), game.getComponent().getClassName());
        assertEquals("com.vnggames.totalfootball://page/promo", game.getDataString());
        assertEquals("promo", GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction("gala_base_app_start_way", ""));
        // The start-way callback message arrives separately from callFunction's immediate answer,
        // so the test waits for it.
        for (int i = 0; i < 200 && !UnityPlayer.messages.contains(
                "UnityNativeExtension|OnGALASDKBaseNativeMessage|gala_base_start_way_callback{|}promo"); i++) {
            Thread.sleep(10);
        }
        // The whole message list is the failure text, so a mismatch shows what was actually sent.
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains(
                "UnityNativeExtension|OnGALASDKBaseNativeMessage|gala_base_start_way_callback{|}promo"));
    }

    @Test
    public void aLinkToTheRunningGameReachesItAsANewIntent() throws Exception {
        ActivityController<GameEntry> game = Robolectric.buildActivity(GameEntry.class).setup();
        // The link reaches the running GameEntry as a new intent. Its callUnity query value,
        // replay7, is expected in a gala_base_scheme_call_unity message.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.vnggames.totalfootball://page/final?callUnity=replay7")));
        String sent = "UnityNativeExtension|OnGALASDKBaseNativeMessage|gala_base_scheme_call_unity{|}replay7";
        for (int i = 0; i < 200 && !UnityPlayer.messages.contains(sent); i++) {
            Thread.sleep(10);
        }
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains(sent));
    }

    @Test
    public void theGameShowsItsSplashThenAnswersItsFunctions() throws Exception {
        ActivityController<GameEntry> controller = Robolectric.buildActivity(GameEntry.class).setup();
        // Adding the activity to started makes every run step also play video in its window.
        started.add(controller.get());
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        run(300);
        // After 300 ms the content frame holds more than one child. After a further 15 s of looper
        // time, only the game view remains.
        assertTrue("the splash covers the game", content.getChildCount() > 1);
        run(15000);
        assertEquals("only the game is left", 1, content.getChildCount());

        GalaBaseSdkManager manager = GalaBaseSdkManager.getGalaBaseSdkManagerInstance();
        // A custom function is picked by the functionName in its JSON argument and answers an
        // empty string. This one sets VGSDKAppInbox's static floating-button flag, which is read
        // below by reflection.
        assertEquals("", manager.callFunction("gala_base_custom_function",
                "{\"functionName\":\"show_vng_iam_float_button\",\"parameter\":\"true\"}"));
        java.lang.reflect.Field visible = VGSDKAppInbox.class.getDeclaredField("isFloatingButtonVisible");
        visible.setAccessible(true);
        assertTrue(visible.getBoolean(null));
        // An unknown function key also answers an empty string.
        assertEquals("", manager.callFunction("gala_base_no_such_key", "{}"));

        // the game closed with its button shown, its windows gone as a phone drops them: the game starts again without it
        android.os.IBinder window = controller.get().getWindow().getDecorView().getWindowToken();
        controller.pause().stop().destroy();
        // closeAll removes every window tied to the old activity's token, so nothing from the
        // closed game stays attached when the new GameEntry is set up.
        android.view.WindowManagerGlobal.getInstance().closeAll(window, null, null);
        run(100);
        started.add(Robolectric.buildActivity(GameEntry.class).setup().get());
        assertFalse(visible.getBoolean(null));
    }
}
