/*
 * Sends a CheckUrl log request through callFunction before the log system is up, then starts
 * LogManager and waits for the diagnosis report to reach the local LogServer. The game interaction
 * listener records each event the SDK sends back to the game as a "name data" string. It uses a
 * CopyOnWriteArrayList so it can be written and read from different threads. The report must
 * include the domain line, the TCP test, a ping of the server in serverList and an MTR section.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.galalog.log.internal.LogConfig;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import host.LogServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkDiagnoseTest {

    @Test
    public void checkUrlFromTheGameRunsTheDiagnosisAndStoresItsReportAsAGameLog() throws Exception {
        LogServer.start();
        List<String> events = new CopyOnWriteArrayList<>();
        GalaBaseSdkInteractionHelper.setGameInteractionListener((name, data) -> events.add(name + " " + data));
        Application app = RuntimeEnvironment.getApplication();
        GalaContext.applicationContext = app;
        Field logContext = LogManager.class.getDeclaredField("logContext");
        logContext.setAccessible(true);
        // Clearing logContext puts LogManager back in its not-started state, which is what lets
        // the report wait until init runs inside the loop below.
        logContext.set(LogManager.getInstance(), null);

        // before the log system has started: the report waits in its temp list
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(GalaSdkFunctionKeys.FUNCTION_SDK_LOG, "{\"logWayType\":\"ALL\",\"logType\":\"CheckUrl\",\"logContent\":\"diagnose\","
                + "\"extraInfos\":\"why=test\",\"checkUrl\":\"127.0.0.1\",\"socketHost\":\"127.0.0.1\",\"socketPort\":9,"
                + "\"pingCount\":1,\"serverList\":\"[\\\"127.0.0.2\\\"]\",\"shouldPublishProgress\":true}");

        JSONObject report = null;
        // Polls for up to 600 rounds of 100 ms, about 60 s, idling the main looper each round.
        // Round 0 skips both the search and the sleep, so the work posted by the call runs once
        // before init.
        for (int i = 0; i < 600 && report == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (i == 0) {
                continue;
            }
            if (i == 1) {
                // the listener's onFinish runs on the main looper, so the log is queued by now or later
                LogManager.getInstance().init(app, new LogConfig());
            }
            for (JSONObject log : LogServer.LOGS) {
                // A report is recognised by its text starting with the logContent value followed
                // by a newline.
                if (log.optString("logInfo").startsWith("diagnose\n")) {
                    report = log;
                }
            }
            Thread.sleep(100);
        }
        assertTrue("the diagnosis report never reached the log server", report != null);
        String text = report.getString("logInfo");
        assertTrue(text, text.contains("诊断域名：127.0.0.1"));
        assertTrue(text, text.contains("开始 TCP 连接测试"));
        assertTrue(text, text.contains("ping...127.0.0.2"));
        assertTrue(text, text.contains("开始 MTR"));
        // The listener is removed before the event checks so that a failing assert doesn't leave
        // it set for later tests; the events list is still read afterwards.
        GalaBaseSdkInteractionHelper.setGameInteractionListener(null);
        // Nothing answers on loopback port 9 here, so the TCP step is expected to start and then
        // end with code -1 and empty data.
        assertTrue(events.toString(), events.contains("on_base_call_back_network_diagnose_step_start test_tcp"));
        assertTrue(events.toString(), events.contains(
                "on_base_call_back_network_diagnose_step_end {\"step\":\"test_tcp\",\"code\":-1,\"data\":\"\"}"));
    }
}
