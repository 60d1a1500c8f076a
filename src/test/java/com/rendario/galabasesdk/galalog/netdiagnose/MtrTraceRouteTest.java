/*
 * Starts a batch MTR traceroute for two hosts and waits up to 60 s for the single result string
 * the callback puts into a one-slot queue. It also reads the private static sThreadPoolExecutor by
 * reflection. That checks that maxThreadCount from the options becomes the pool's core size.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MtrTraceRouteTest {

    @Test
    public void everyHostGetsItsHopTableAndALargerThreadCountIsApplied() throws Exception {
        GalaNetMtrTraceRoute.Options options = new GalaNetMtrTraceRoute.Options();
        options.maxThreadCount = 16;
        options.pingCount = 1;
        options.timeoutSecondsForPingTask = 1;
        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);

        // Both host names start with a dash. The result must still hold a hop table for each one,
        // found by its host header line.
        GalaNetMtrTraceRoute.getInstance().start(Arrays.asList("-a", "-b"), options, results::add);
        String result = results.poll(60, TimeUnit.SECONDS);

        Field pool = GalaNetMtrTraceRoute.class.getDeclaredField("sThreadPoolExecutor");
        pool.setAccessible(true);
        // A value of 16 must appear as the core size, so the option changes the shared static pool
        // rather than being ignored.
        assertEquals(16, ((ThreadPoolExecutor) pool.get(null)).getCorePoolSize());
        // hosts that ping refuses: 29 silent hops each
        assertTrue(result, result.startsWith("耗时："));
        assertTrue(result, result.contains("-a: MTR 结果\n1  timeout\n"));
        assertTrue(result, result.contains("-b: MTR 结果\n"));
        assertTrue(result, result.contains("29  timeout\n"));
    }
}
