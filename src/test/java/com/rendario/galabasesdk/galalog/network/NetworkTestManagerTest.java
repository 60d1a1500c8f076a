/*
 * Runs NetworkTestManager's TCP and UDP checks against loopback servers started in the test and
 * reads the text report it passes to a callback. With echo servers on both ports, each check
 * succeeds and no traceroute is run. With a closed TCP port and a silent UDP socket, both checks
 * fail and the report carries a traceroute to the host at most once. A second test splits each TCP
 * echo into two writes to check that the client gathers its reply across segments.
 */
package com.rendario.galabasesdk.galalog.network;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkTestManagerTest {

    /**
     * Builds the parameters with fixed user and device ids and the host set to loopback, where the
     * test's sockets listen.
     */
    private static NetworkTestManager.Params params(int tcpPort, int udpPort) {
        NetworkTestManager.Params params = new NetworkTestManager.Params();
        params.host = "127.0.0.1";
        params.userId = "u1";
        params.devId = "d1";
        params.tcpPort = tcpPort;
        params.udpPort = udpPort;
        return params;
    }

    /**
     * Starts the check and blocks for up to 60 s for the report. poll returns null if none arrives
     * in time, so a hung run fails on the first assert.
     */
    private static String run(NetworkTestManager.Params params) throws InterruptedException {
        BlockingQueue<String> report = new ArrayBlockingQueue<>(1);
        NetworkTestManager.start(params, report::add);
        return report.poll(60, TimeUnit.SECONDS);
    }

    @Test
    public void echoedFramesSucceedAndSilentPortsFailWithOneTraceroute() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free loopback port; a backlog of 1 is enough for the
        // single client connection.
        try (ServerSocket tcp = new ServerSocket(0, 1, loopback); DatagramSocket udp = new DatagramSocket(0, loopback)) {
            Thread tcpEcho = new Thread(() -> {
                // Writes every chunk it reads straight back until the client closes the stream;
                // any exception just ends the thread.
                try (Socket socket = tcp.accept(); InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                    }
                } catch (Exception ignored) {
                }
            });
            Thread udpEcho = new Thread(() -> {
                try {
                    byte[] buffer = new byte[4096];
                    // Echoes at most four datagrams to their sender and then stops. The buffer
                    // holds 4096 bytes, so a longer datagram would come back cut short.
                    for (int i = 0; i < 4; i++) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udp.receive(packet);
                        // getLength is used, not the buffer size, so only the bytes actually
                        // received are sent back.
                        udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            tcpEcho.start();
            udpEcho.start();
            String report = run(params(tcp.getLocalPort(), udp.getLocalPort()));
            assertTrue(report, report.contains("TCP: SUCCESS"));
            assertTrue(report, report.contains("UDP: SUCCESS"));
            assertTrue(report, !report.contains("traceroute to"));
        }

        // Binds a free port and closes it again, so nothing listens there and the TCP connect is
        // refused.
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0, 1, loopback)) {
            closedPort = closed.getLocalPort();
        }
        // This socket stays bound but never reads or answers, so the UDP check gets no echo.
        try (DatagramSocket silent = new DatagramSocket(0, loopback)) {
            String report = run(params(closedPort, silent.getLocalPort()));
            assertTrue(report, report.contains("TCP: FAILED"));
            assertTrue(report, report.contains("UDP: FAILED"));
            // indexOf equal to lastIndexOf means the traceroute header appears at most once, even
            // though both checks failed.
            assertTrue(report, report.indexOf("traceroute to 127.0.0.1") == report.lastIndexOf("traceroute to 127.0.0.1"));
        }
    }

    @Test
    public void anEchoSplitOverSeveralSegmentsStillSucceeds() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (ServerSocket tcp = new ServerSocket(0, 1, loopback); DatagramSocket udp = new DatagramSocket(0, loopback)) {
            // each chunk comes back in two writes, so the length prefix arrives in pieces
            Thread tcpEcho = new Thread(() -> {
                try (Socket socket = tcp.accept(); InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
                    socket.setTcpNoDelay(true);
                    byte[] buffer = new byte[4096];
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        // The first write carries at most two bytes, and flushing with TCP_NODELAY
                        // set plus the 50 ms pause makes the two parts likely to arrive as
                        // separate segments.
                        int half = Math.min(2, read);
                        out.write(buffer, 0, half);
                        out.flush();
                        Thread.sleep(50);
                        out.write(buffer, half, read - half);
                        out.flush();
                    }
                } catch (Exception ignored) {
                }
            });
            tcpEcho.start();
            String report = run(params(tcp.getLocalPort(), udp.getLocalPort()));
            assertTrue(report, report.contains("TCP: SUCCESS"));
        }
    }
}
