/*
 * A single end-to-end test of the log system against a local log server. It clears the manager's
 * context so that init runs fresh, logs once before init, then inits with a game version and waits
 * until the context and its upload service exist. Next it sets user and server info, logs through
 * LogHelper and the manager's log function, records breadcrumbs and feeds an exception to the
 * crash handler. It then checks that each entry reaches LogServer.LOGS with the expected tag,
 * level and fields. awaitLog and freshLogManager are package-level static helpers.
 */
package com.rendario.galabasesdk.galalog.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rendario.galabasesdk.galalog.log.internal.LogConfig;
import com.rendario.galabasesdk.galalog.log.internal.LogContext;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys;
import com.rendario.galabasesdk.utils.log.LogHelper;
import com.rendario.galabasesdk.utils.log.QueuedLog;
import com.rendario.sdkbase.utils.CustomLogHelper;

import host.LogServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * A plain Application is used, so no game application class starts anything for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogSystemTest {

    /** Waits for the log server to receive an entry with this logInfo. */
    static JSONObject awaitLog(String logInfo) throws InterruptedException {
        // uploads run 2 s after the service starts, then every 15 s
        for (int i = 0; i < 200; i++) {
            // LOGS is scanned on each of up to 200 rounds of 100 ms, about 20 s, which covers the
            // 2 s first upload and one 15 s repeat.
            for (JSONObject log : LogServer.LOGS) {
                if (logInfo.equals(log.optString("logInfo"))) {
                    return log;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("log server never received " + logInfo);
    }

    static void freshLogManager() throws Exception {
        // Setting the private logContext to null puts the singleton back to its state before init.
        Field field = LogManager.class.getDeclaredField("logContext");
        field.setAccessible(true);
        field.set(LogManager.getInstance(), null);
    }

    @Test
    public void logsFromGameAndCrashesAndDirectUploadsReachTheLogServer() throws Exception {
        LogServer.start();
        freshLogManager();
        Application app = RuntimeEnvironment.getApplication();
        // logged before init: kept in the temp list, stored once init has run
        LogManager.platform().warn("before init", "k=v");
        LogConfig config = new LogConfig();
        new LogConfig.Editor(config).gameVersion("1.2.3").apply();
        LogManager.getInstance().init(app, config);
        // the editor edits the manager's config only once init's task has run (its last step starts the upload service)
        Field logContext = LogManager.class.getDeclaredField("logContext");
        logContext.setAccessible(true);
        // Polls with no time limit until init has set logContext and its upload service.
        while (logContext.get(LogManager.getInstance()) == null
                || ((LogContext) logContext.get(LogManager.getInstance())).uploadLogService == null) {
            Thread.sleep(10);
        }
        // Set after the wait, so userId and serverName land in later entries such as "game error".
        LogManager.getInstance().configEditor().userId("u1").serverId("s1").serverName("S One").apply();

        // modules that only know LogHelper reach the log system once it has started
        LogHelper.error("package check", "竞品");
        // Game log JSON; the asserts below expect the stored entry to have tag 3 and level 3, with
        // extraInfos stored as extraInfo.
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(GalaSdkFunctionKeys.FUNCTION_SDK_LOG, "{\"logWayType\":\"GalaLog\",\"logType\":\"Error\","
                + "\"logContent\":\"game error\",\"extraInfos\":\"scene=1\"}");

        // breadcrumbs: CustomLogHelper keeps them (with a memory sample) for the crash log
        CustomLogHelper.log("first step");
        CustomLogHelper.log("second step");
        // Waits up to 5 s (100 rounds of 50 ms) for the queued logs to hold the second breadcrumb.
        for (int i = 0; i < 100 && !QueuedLog.getLogs().toString().contains("second step"); i++) {
            Thread.sleep(50);
        }
        // The default handler is saved and put back in finally, so the installed crash handler
        // does not outlive the test.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler.init(app);
        try {
            // The handler is called directly on the current thread with a new exception; nothing
            // is thrown.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        JSONObject early = awaitLog("before init");
        assertEquals(0, early.getInt("tag"));
        assertEquals(2, early.getInt("logLevel"));
        // The warning logged before init still carries the game version set at init, so it was
        // stored after init had run.
        assertEquals("1.2.3", early.getString("gameVersion"));

        JSONObject bridged = awaitLog("package check");
        assertEquals(3, bridged.getInt("logLevel"));
        assertEquals("竞品", bridged.getString("extraInfo"));

        JSONObject game = awaitLog("game error");
        assertEquals(3, game.getInt("tag"));
        assertEquals(3, game.getInt("logLevel"));
        assertEquals("scene=1", game.getString("extraInfo"));
        assertEquals("u1", game.getString("userId"));
        assertEquals("S One", game.getString("serverName"));

        // direct uploads need the running upload service, which the stored logs above went through
        LogManager.uploadLogDirectly("direct upload", "direct");
        JSONObject direct = awaitLog("direct upload");
        assertEquals(0, direct.getInt("tag"));
        assertEquals(3, direct.getInt("logLevel"));

        // the crash and the breadcrumbs before it, newest first
        boolean crashStored = false;
        String breadcrumbs = null;
        for (int i = 0; i < 200 && (!crashStored || breadcrumbs == null); i++) {
            for (JSONObject log : LogServer.LOGS) {
                String info = log.optString("logInfo");
                // A crash entry has level 4 and the fixed crash marker as its extraInfo; the crash
                // text and the breadcrumbs may sit in separate entries, so both are looked for.
                boolean crashLog = log.getInt("logLevel") == 4 && "GalaPhoneCrash_Android".equals(log.optString("extraInfo"));
                crashStored |= crashLog && info.startsWith("java.lang.IllegalStateException: boom");
                if (crashLog && info.contains("first step")) {
                    breadcrumbs = info;
                }
            }
            Thread.sleep(100);
        }
        assertTrue(crashStored);
        // Newest first, so "second step" appears at a lower index than "first step".
        assertTrue(breadcrumbs, breadcrumbs.indexOf("second step | memory: ") < breadcrumbs.indexOf("first step | memory: "));
    }
}
