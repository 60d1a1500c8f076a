/*
 * Robolectric tests check the overlay layout's side rail in both orientations, the screen info
 * JSON, the window size event sent after resume, and the process lifecycle log. The rail tests
 * inflate the overlay layout into a plain activity and compare the bounds of the page area, the
 * rail and its buttons. The size test records events through Events and drives
 * ScreenAdapterManager's onResume, onWindowFocusChanged and onPause in that order.
 */
package com.rendario.galabasesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.base.util.ProcessHelper;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.screen.ScreenAdapterManager;
import com.rendario.galabasesdk.utils.screen.ScreenInfo;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The side rail, the screen info and size event, and the process log. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenTest {
    /** The overlay layout's page area (its placeholder, laid out like the page), rail, close and back buttons. */
    private View[] layOut() {
        // Content is set before setup so the first layout pass already holds the overlay layout
        // with its placeholder shown; 100 ms of idling lets layout settle before bounds are read.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        activity.setContentView(View.inflate(activity, R.layout.common_web, null));
        activity.findViewById(R.id.placeholderView).setVisibility(View.VISIBLE);
        controller.setup();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return new View[]{activity.findViewById(R.id.placeholderView), activity.findViewById(R.id.buttonLl),
                activity.findViewById(R.id.closeIv), activity.findViewById(R.id.backIv)};
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void landscapeRailIsARightColumnBesideThePage() {
        View[] v = layOut();
        // In landscape the rail ends at the right edge of the window and begins where the page
        // ends.
        assertEquals(v[1].getRootView().getWidth(), v[1].getRight());
        assertEquals(v[1].getLeft(), v[0].getRight());
        // The close button is square, and the back button sits in the same column below it.
        assertEquals(v[2].getWidth(), v[2].getHeight());
        assertEquals(v[2].getLeft(), v[3].getLeft());
        assertTrue(v[3].getTop() > v[2].getTop());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    public void portraitRailIsABottomRowUnderThePage() {
        View[] v = layOut();
        // In portrait the rail starts right under the page, and its buttons share a row at
        // different horizontal positions.
        assertEquals(v[1].getTop(), v[0].getBottom());
        assertEquals(v[2].getTop(), v[3].getTop());
        assertTrue(v[2].getLeft() != v[3].getLeft());
    }

    @Test
    public void screenInfoWithoutCutout() throws Exception {
        // A default Robolectric activity has no display cutout, so the info reports false and an
        // empty rect list.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject info = ScreenInfo.from(activity).toJson();
        assertFalse(info.getBoolean("hasCutout"));
        assertEquals(0, info.getJSONArray("cutoutRects").length());
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void stableWindowSizeIsSentOnceAfterResume() throws Exception {
        GalaContext.applicationContext = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalaContext.mainActivityContext = activity;
        Events.listen();

        // After resume and 500 ms of main-looper time, exactly one size event has been sent.
        ScreenAdapterManager.getInstance().onResume();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, Events.sent.size());
        // The event data is JSON after the first bar; the split limit of 2 keeps any bar inside
        // the JSON intact.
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
        // onPause ends the watching that onResume started.
        ScreenAdapterManager.getInstance().onPause();
    }

    @Test
    public void mainProcessKeepsItsLifecycleLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Robolectric application counts as the main process, so init installs the lifecycle
        // log.
        assertTrue(ProcessHelper.isMainProcess(app));
        ProcessHelper.init(app);
        Robolectric.buildActivity(Activity.class).setup();
        // The log is under files/process_logs and named after the package; building one activity
        // must write both its onCreate and onActivityResumed entries.
        File log = new File(app.getFilesDir(), "process_logs/" + app.getPackageName() + ".log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("onCreate") && text.contains("onActivityResumed"));
    }
}
