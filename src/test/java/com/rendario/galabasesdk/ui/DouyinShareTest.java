/*
 * Checks how share failures are reported. The manager's sdkShare is run with the target app
 * missing, then installed but with a missing media file, then with another share way. IntentShare
 * is run for an app that isn't installed, and the entry activity is started with an intent that
 * carries no answer. Each manager and entry-activity failure reaches the game as a
 * gala_base_sdk_share_fail event recorded by Events.listen in setUp. lastFail parses the JSON
 * after the '|' of the newest one.
 */
package com.rendario.galabasesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.rendario.galabasesdk.base.util.IntentShare;
import com.rendario.galabasesdk.douyin.GalaDouyinEntryActivity;
import com.rendario.galabasesdk.douyin.GalaDouyinManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DouyinShareTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events.listen();
    }

    private JSONObject lastFail() throws Exception {
        // Asserts that the newest event is a share failure before parsing, so any other last event
        // fails with its own text shown.
        String last = Events.sent.get(Events.sent.size() - 1);
        assertTrue(last, last.startsWith("gala_base_sdk_share_fail|"));
        return new JSONObject(last.substring(last.indexOf('|') + 1));
    }

    @Test
    public void shareFailsUntilDouyinIsInstalledAndFilesExist() throws Exception {
        // The media path names no file, so once the installed check passes, the share fails on the
        // file.
        String data = "{\"shareWayType\":\"DouyinPublish\",\"shareType\":\"Image\",\"mediaPaths\":\"/no/such.png\"}";
        new GalaDouyinManager().sdkShare(activity, data);
        assertEquals(2001, lastFail().getInt("code"));

        PackageInfo douyin = new PackageInfo();
        douyin.packageName = "com.ss.android.ugc.aweme";
        // Registering a package under the target's package name with the shadow package manager is
        // what moves the failure from 2001 to 2002.
        shadowOf(activity.getPackageManager()).installPackage(douyin);
        new GalaDouyinManager().sdkShare(activity, data);
        JSONObject fail = lastFail();
        assertEquals(2002, fail.getInt("code"));
        assertEquals("DouyinPublish", fail.getString("shareWayType"));

        // Another share way also ends in a failure event whose shareWayType echoes the request.
        new GalaDouyinManager().sdkShare(activity, "{\"shareWayType\":\"Weibo\"}");
        assertEquals("Weibo", lastFail().getString("shareWayType"));
    }

    @Test
    public void intentShareToAMissingAppFailsWith2001() {
        // With checkActivities on, starting an activity that no installed component handles
        // throws, as on a device without the app, so the share takes the onFail path.
        shadowOf(activity.getApplication()).checkActivities(true);
        StringBuilder result = new StringBuilder();
        IntentShare.shareText(activity, IntentShare.SocialPlatform.LINE, "hi", new IntentShare.onShareListener() {
            public void onSuccess() { result.append("ok"); }
            public void onFail(int errno, String msg, String platform) { result.append(errno).append(platform); }
        });
        // onFail gives errno 2001 and the platform name LINE, which the listener appends in that
        // order.
        assertEquals("2001LINE", result.toString());
    }

    @Test
    public void unreadableAnswerFromDouyinFailsAndCloses() throws Exception {
        // The entry activity is started with an intent holding no answer from the target app; it
        // reports code -1 and finishes itself.
        GalaDouyinEntryActivity entry = Robolectric.buildActivity(GalaDouyinEntryActivity.class,
                new Intent(activity, GalaDouyinEntryActivity.class)).setup().get();
        assertEquals(-1, lastFail().getInt("code"));
        assertTrue(entry.isFinishing());
    }
}
