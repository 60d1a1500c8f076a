/*
 * Runs the MTR network test through the SDK's callFunction entry point and checks that its outcome
 * arrives at the local LogServer as a single log. LogManager's private logContext is cleared by
 * reflection before init. That lets init run again on this test's application, even if an earlier
 * test already set the singleton up.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.galalog.log.internal.LogConfig;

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
public class MtrBatchLogTest {

    @Test
    public void mtrTestAgainstLoopbackLeavesItsBatchLogOnTheLogServer() throws Exception {
        LogServer.start();
        Field logContext = LogManager.class.getDeclaredField("logContext");
        logContext.setAccessible(true);
        logContext.set(LogManager.getInstance(), null);
        LogManager.getInstance().init(RuntimeEnvironment.getApplication(), new LogConfig());

        // A single loopback host and one round keep the run short; requestId is the value the
        // batch log is found by below.
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(GalaSdkFunctionKeys.FUNCTION_NETWORK_MTR_TEST, "{\"hosts\":\"127.0.0.1\",\"requestId\":\"mtr-1\",\"rounds\":1}");

        JSONObject batch = null;
        // Polls LogServer.LOGS for up to 300 rounds of 100 ms, about 30 s, because the batch log
        // is written and sent asynchronously.
        for (int i = 0; i < 300 && batch == null; i++) {
            for (JSONObject log : LogServer.LOGS) {
                if (log.optString("logInfo").contains("mtr-1")) {
                    batch = log;
                }
            }
            Thread.sleep(100);
        }
        assertTrue("no MTR batch log", batch != null);
        String text = batch.getString("logInfo");
        // no ICMP engine on this host: the batch reports the engine's own error for the target
        assertTrue(text, text.contains("127.0.0.1"));
        assertTrue(text, text.contains("NATIVE_LOAD_FAILED") || text.contains("UNSUPPORTED_ABI"));
    }
}
