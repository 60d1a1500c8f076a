/*
 * Checks that ScreenshotHelper.capture writes a scaled-down image of the current activity's root
 * view to a file, and that the image width matches the root width divided by the scale factor.
 */
package com.rendario.perfmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.BitmapFactory;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PerfMonitorTest {

    @Test
    public void screenshotFromTheMainThreadIsSavedScaledDown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // capture is given the activity through UnityPlayer.currentActivity, which is set before
        // the call and reset to null at the end.
        UnityPlayer.currentActivity = activity;
        int width = activity.getWindow().getDecorView().getRootView().getWidth();
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shots/shot.jpg");

        assertTrue(ScreenshotHelper.capture(out.getAbsolutePath(), 80, 4));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels, which is all the size check needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getAbsolutePath(), options);
        // The expected width is the root width divided by 4, floored at 8. A 480-pixel root gives
        // 120, while a 0-pixel root, as a view that has not been laid out can report, gives 8.
        assertEquals(Math.max(8, width / 4), options.outWidth);
        UnityPlayer.currentActivity = null;
    }
}
