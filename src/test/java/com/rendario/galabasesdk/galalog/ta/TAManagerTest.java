/*
 * Sends an analytics event from the game through callFunction and waits for it to reach the local
 * LogServer's event list after one failed upload. TAManager's static sInstance is cleared by
 * reflection, so GalaLogStarter.start builds a fresh manager for this run. The received event is
 * checked for the game's own ext field and for the common fields added to it: game id, system,
 * device model and channel.
 */
package com.rendario.galabasesdk.galalog.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.galalog.GalaLogStarter;
import com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys;

import host.LogServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TAManagerTest {

    @Test
    public void eventFromTheGameIsSentWithCommonFieldsAndResentAfterAnErrorStatus() throws Exception {
        String server = LogServer.start();
        Field instance = TAManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // as the app's start does: the game id comes from game_config.properties
        GalaLogStarter.start(RuntimeEnvironment.getApplication());

        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(GalaSdkFunctionKeys.FUNCTION_SDK_LOG_TA, "{\"eventName\":\"match_start\",\"ext\":\"mode=cup\"}");
        // the first upload (after 15 s) gets a 500: the batch stays queued for the next one
        LogServer.failNext(1);

        JSONObject event = null;
        // Polls up to 600 rounds of 100 ms, about 60 s, which leaves room for the failed first
        // upload and the retry after it.
        for (int i = 0; i < 600 && event == null; i++) {
            for (JSONObject e : LogServer.EVENTS) {
                if ("match_start".equals(e.optString("eventName"))) {
                    event = e;
                }
            }
            Thread.sleep(100);
        }
        assertTrue("TA server never received the event", event != null);
        assertEquals("mode=cup", event.getString("ext"));
        assertEquals(1001, event.getInt("game"));
        assertEquals("android", event.getString("system"));
        // deviceType must equal Build.MODEL as the platform reports it under Robolectric.
        assertEquals(Build.MODEL, event.getString("deviceType"));
        assertEquals("vng", event.getString("channel"));
    }
}
