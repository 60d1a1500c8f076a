/*
 * Checks three things. LDPingParse is run on fixed ping output and on error text.
 * LDNetPing.findHost is run on host strings. GalaNetPing's batch ping is run and its JSON array
 * result is read from a one-slot queue fed by the callback.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PingTest {

    /**
     * Sample output whose statistics line reports 4 sent, 3 received and 25% loss, and whose rtt
     * line has 0.042 ms as its avg field.
     */
    private static final String OUTPUT = "PING 10.0.0.1 (10.0.0.1) 56(84) bytes of data.\n"
            + "64 bytes from 10.0.0.1: icmp_seq=1 ttl=64 time=0.045 ms\n"
            + "\n--- 10.0.0.1 ping statistics ---\n"
            + "4 packets transmitted, 3 received, 25% packet loss, time 3050ms\n"
            + "rtt min/avg/max/mdev = 0.031/0.042/0.055/0.009 ms\n";

    @Test
    public void pingOutputIsParsedAndMissingStatisticsCountAsFullLoss() {
        PingResult result = LDPingParse.parsePingResult(OUTPUT);
        // The percent becomes a fraction, so 25% gives 0.25; the average is the second number of
        // min/avg/max/mdev.
        assertEquals(0.25, result.packetLossRate, 1e-9);
        assertEquals(0.042, result.averageRttTime, 1e-9);
        // one of three lost: iputils prints the share with decimals
        assertEquals(1 / 3D, LDPingParse.parsePingResult(OUTPUT.replace("4 packets transmitted, 3 received, 25%",
                "3 packets transmitted, 2 received, 33.3333%")).packetLossRate, 1e-6);

        // Output with no statistics line, such as a resolve error, is parsed as a loss of 1.0,
        // meaning every packet lost.
        PingResult none = LDPingParse.parsePingResult("ping: unknown host nowhere\n");
        assertEquals(1.0, none.packetLossRate, 1e-9);
        assertEquals("ping: cannot resolve nowhere: Unknown host", LDPingParse.getFormattingStr("nowhere", "ping: unknown host"));

        // findHost takes the address inside the parentheses when there is one, and otherwise the
        // trimmed string.
        assertEquals("10.0.0.1", LDNetPing.findHost("gateway.lan (10.0.0.1)"));
        assertEquals("10.0.0.1", LDNetPing.findHost(" 10.0.0.1 "));
    }

    @Test
    public void batchPingReportsEveryHostAndAFailedPingAsFullLoss() throws Exception {
        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        // no answer here (no ping program, or no route): each host is reported as all lost
        GalaNetPing.getInstance().start(Arrays.asList("127.0.0.1", "-bad"), results::add);
        JSONArray array = new JSONArray(results.poll(60, TimeUnit.SECONDS));
        assertEquals(2, array.length());
        // Entries follow the order of the host list, so index 1 is the "-bad" host.
        JSONObject bad = array.getJSONObject(1);
        assertEquals("-bad", bad.getString("host"));
        // loss is a whole-percent string, "100" for all lost, and avg is -1 when no round-trip
        // time is known.
        assertEquals("100", bad.getString("loss"));
        assertEquals(-1, bad.getInt("avg"));
    }
}
