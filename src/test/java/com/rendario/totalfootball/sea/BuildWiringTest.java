/*
 * Checks that the test build loads the app's manifest: the application object is a
 * GameApplication, its package name equals the build's application ID, and the launcher entry
 * resolves to InitActivity.
 */
package com.rendario.totalfootball.sea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.rendario.galabasesdk.channel.GameApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildWiringTest {
    @Test
    public void manifestAndResourcesAreLoaded() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GameApplication);
        assertEquals(BuildConfig.APPLICATION_ID, app.getPackageName());
        // getLaunchIntentForPackage returns null when no activity declares the launcher category,
        // so a missing launcher filter also fails here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals("com.rendario.totalfootball.sea.InitActivity", launch.getComponent().getClassName());
    }
}
