/*
 * Drives the online and offline logcat managers against a GalaLog folder under the app's external
 * files directory and the local LogServer. The platform config comes from the deviceLogAttach
 * system property. With the property set, the online manager uploads existing log files and
 * deletes them; without it, the folder is removed. The work finishes on background threads and
 * main-looper tasks, so the tests poll by idling the main looper and sleeping. tearDown clears the
 * property and the static log listener and switch, so what one test sets doesn't reach the next.
 */
package com.rendario.galabasesdk.galalog.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rendario.galabasesdk.galalog.logcat.offline.OfflineLogcatManager;
import com.rendario.galabasesdk.galalog.logcat.online.OnlineLogcatManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import host.LogServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogcatManagerTest {

    @After
    public void tearDown() {
        System.clearProperty("deviceLogAttach");
        GalaLogManager.setLogListener(null);
        GalaLogManager.setLogSwitch(false);
    }

    /**
     * Writes a file whose content is its own name and backdates its modification time by
     * ageMillis, which is what the age check of the offline test relies on. mkdirs comes first
     * because the GalaLog folder may not exist yet.
     */
    private static File logFile(File dir, String name, long ageMillis) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(name);
        }
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        return file;
    }

    @Test
    public void whitelistedDeviceUploadsItsLogFilesAndKeepsAFallbackLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GalaContext.applicationContext = app;
        LogServer.start();
        System.setProperty("deviceLogAttach", "enableFallbackLogging=1&type=io");
        File dir = new File(app.getExternalFilesDir(null), "GalaLog");
        File earlier = logFile(dir, "earlier.txt", 0);
        // Records how many uploads the server already holds, so this test's upload is the entry at
        // this index even if earlier tests added some.
        int uploads = LogServer.UPLOADS.size();

        new OnlineLogcatManager().init(app);
        // Polls up to 200 rounds of 50 ms, about 10 s, until a new upload has arrived and the file
        // is gone. The main looper is idled each round because part of the work is posted there.
        for (int i = 0; i < 200 && (LogServer.UPLOADS.size() == uploads || earlier.exists()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList("earlier.txt"), LogServer.UPLOADS.get(uploads));
        assertFalse("uploaded files are deleted", earlier.exists());
        // enableFallbackLogging: the SDK's own log lines go to a GalaLog_*.txt file
        GalaLogManager.i("LogcatManagerTest", "fallback line");
        File[] fallback = dir.listFiles((d, name) -> name.startsWith("GalaLog_") && name.endsWith(".txt"));
        assertEquals(1, fallback.length);
        assertTrue(new String(Files.readAllBytes(fallback[0].toPath())).contains("[LogcatManagerTest] fallback line"));
    }

    @Test
    public void deviceOffTheWhitelistDeletesItsLogsAndOfflineKeepsThirtyDays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GalaContext.applicationContext = app;
        LogServer.start();
        File dir = new File(app.getExternalFilesDir(null), "GalaLog");
        // At 31 days old the first file falls outside the thirty days the offline manager keeps,
        // and at 29 days the second falls inside them, so exactly one of the two is deleted.
        File old = logFile(dir, "old.txt", 31L * 24 * 60 * 60 * 1000);
        File recent = logFile(dir, "recent.txt", 29L * 24 * 60 * 60 * 1000);

        new OfflineLogcatManager().init(app);
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // No deviceLogAttach property is set in this test, so the online manager has no platform
        // config; the loop waits up to 100 rounds of 50 ms for the folder to disappear.
        new OnlineLogcatManager().init(app);
        for (int i = 0; i < 100 && dir.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse("no platform config: the log folder is removed", dir.exists());
    }
}
