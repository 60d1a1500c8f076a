/*
 * Tests whether a port can be reached over TCP on each resolved address by timing repeated socket
 * connects, reporting each step as text through the callback. connect walks the addresses in
 * order, calling execIP for each, and signals the start and end of the test_tcp step to the
 * optional progress callback. execIP makes up to four connects through execSocket. That returns
 * elapsed milliseconds, -1 for a timeout or -2 for another I/O error. execIP prints an average
 * when the address did not fail.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class LDNetSocket {

    private static final int CONNECT_TIMES = 4;
    private static final String HOST_ERR = "DNS解析失败，主机地址不可达";

    private final InetAddress[] inetAddresses;
    private final int port;
    private final ExecutionCallback<String> callback;
    private final ProgressCallback progressCallback;
    /**
     * Shared by every address and overwritten per attempt; execIP averages it only when no early
     * break happened, so all four slots then belong to the current address.
     */
    private final long[] RttTimes = new long[CONNECT_TIMES];
    /**
     * Connect timeout in ms; each timeout adds 4000, and the increase carries over to later
     * attempts, addresses and connect calls.
     */
    private int timeOut = 6000;

    public LDNetSocket(final InetAddress[] inetAddresses, final int port, ExecutionCallback<String> callback, ProgressCallback progressCallback) {
        this.inetAddresses = inetAddresses;
        this.port = port;
        this.callback = callback;
        this.progressCallback = progressCallback;
    }

    /**
     * 主动TCP连接并测速
     */
    public boolean connect() {

        if (progressCallback != null) progressCallback.onStepStart("test_tcp");

        boolean connected = false;
        if (inetAddresses != null) {
            for (int i = 0, len = inetAddresses.length; i < len; i++) {
                // An empty update separates the output of consecutive addresses; callback is used
                // without a null check, unlike progressCallback.
                if (i > 0) callback.onUpdate("");

                final boolean temp = execIP(inetAddresses[i]);
                // execIP runs before the OR, so every address is tested even after one succeeds;
                // the result is true if any address passed.
                connected = connected || temp;
            }
        } else {
            // A null address array is reported as a DNS failure and connect returns false.
            callback.onUpdate(HOST_ERR);
        }

        // Ends the step with code 0 when some address connected and -1 otherwise.
        if (progressCallback != null) progressCallback.onStepEnd("test_tcp", connected ? 0 : -1, "");
        return connected;
    }

    private boolean execIP(final InetAddress inetAddress) {

        final String serverIp = inetAddress.getHostAddress();
        final InetSocketAddress address = new InetSocketAddress(inetAddress, port);

        callback.onUpdate("Connect to host: " + serverIp + ":" + port + "...");

        boolean noerr = true;
        final long[] RttTimes = this.RttTimes;

        for (int i = 0; i < CONNECT_TIMES; i++) {
            // 执行一次连接测试
            final long useSeconds = execSocket(address, timeOut);
            RttTimes[i] = useSeconds;

            // Only two consecutive failures of the same kind end the address with noerr false,
            // e.g. -1 then -1 stops after attempt 2, while -1 then -2 goes on.
            if (useSeconds == -1) {
                callback.onUpdate(i + 1 + "'s TimeOut");
                timeOut += 4000;
                if (i > 0 && RttTimes[i - 1] == -1) { //排除偶发因素
                    noerr = false;
                    break;
                }
            } else if (useSeconds != -2) {
                callback.onUpdate(i + 1 + "'s time=" + useSeconds + "ms");
            } else {
                callback.onUpdate(i + 1 + "'s IOException");
                if (i > 0 && RttTimes[i - 1] == -2) { //排除偶发因素
                    noerr = false;
                    break;
                }
            }
        }

        if (noerr) {
            long totalCost = 0;
            int count = 0;
            // Averages only positive times with integer division, e.g. 30, -1, 50, 40 gives 120 /
            // 3 = 40 ms; a 0 ms connect is left out too.
            for (long v : RttTimes) {
                if (v > 0) {
                    totalCost += v;
                    count++;
                }
            }
            if (count > 0) {
                final long averageTime = totalCost / count;
                callback.onUpdate("average=" + averageTime + "ms");
            }
        }

        return noerr;
    }

    /**
     * Times only the connect call; the socket is closed in the finally block whether the connect
     * succeeded or threw.
     */
    private long execSocket(final InetSocketAddress socketAddress, final int timeout) {
        Socket socket = null;
        try {
            socket = new Socket();
            final long startts = System.currentTimeMillis();
            socket.connect(socketAddress, timeout);
            return System.currentTimeMillis() - startts;
        } catch (SocketTimeoutException e) {
            GalaLogManager.e(e);
            return -1;
        } catch (IOException ex) {
            GalaLogManager.e(ex);
            return -2;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    GalaLogManager.e(e);
                }
            }
        }
    }
}
