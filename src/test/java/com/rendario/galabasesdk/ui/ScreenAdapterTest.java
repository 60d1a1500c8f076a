package com.rendario.galabasesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.screen.ScreenAdapterManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w800dp-h400dp-land")
public class ScreenAdapterTest {

    @Test
    public void stableWindowSizeIsSentOnceAfterResume() throws Exception {
        GalaContext.applicationContext = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalaContext.mainActivityContext = activity;
        Events.listen();

        ScreenAdapterManager.getInstance().onResume();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, Events.sent.size());
        String[] event = Events.sent.get(0).split("\\|", 2);
        assertEquals("gala_base_display_size_changed", event[0]);
        JSONObject size = new JSONObject(event[1]);
        int width = activity.getWindow().getDecorView().getWidth();
        assertTrue(width > 0);
        assertEquals(width, size.getInt("width"));
        assertEquals(activity.getWindow().getDecorView().getHeight(), size.getInt("height"));

        // an unchanged size is not sent again
        ScreenAdapterManager.getInstance().onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, Events.sent.size());
        ScreenAdapterManager.getInstance().onPause();
    }
}
