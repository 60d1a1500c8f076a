/*
 * Runs a one-shot network diagnosis on a background thread and builds a plain-text report of it.
 * start spawns a thread that runs diagnose, which walks fixed steps in order: local network facts,
 * DNS lookups, a TCP connect test, pings, an optional timed download, fallback pings toward local
 * addresses, extra and default pings, and finally an MTR trace. Every step writes through
 * recordAndPublish, which appends to one shared StringBuilder and posts each line to the listener
 * on the main thread. The socket and ping helpers feed their own lines back through onUpdate. When
 * all steps are done, the whole report is posted once through onFinish.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.network.LocalDnsResult;
import com.rendario.galabasesdk.utils.network.NativeIcmp;
import com.rendario.galabasesdk.utils.network.NativeIcmpLogFormatter;
import com.rendario.galabasesdk.utils.network.NetworkUtil;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NetworkDiagnoseTask implements ExecutionCallback<String> {
    /**
     * Accumulates every published line for the final report; nothing here clears it, so one
     * instance builds one report.
     */
    private final StringBuilder stringBuilder = new StringBuilder();

    /**
     * Held weakly so a pending diagnosis does not keep the context alive; diagnose gives up when
     * it has been collected.
     */
    private final WeakReference<Context> contextWeakReference;
    private final DiagnoseListener listener;
    private final ProgressCallback progressCallback;
    private final Handler mainHandler;
    private final String defaultPingHost;

    public NetworkDiagnoseTask(Context context, DiagnoseListener listener, ProgressCallback progressCallback) {
        contextWeakReference = new WeakReference<>(context);
        // A null listener is replaced by a no-op, so the dispatch code never null-checks it;
        // progressCallback stays nullable and is checked at each use.
        this.listener = listener == null ? DiagnoseListener.EMPTY : listener;
        this.progressCallback = progressCallback;
        // Listener callbacks are posted here, so onUpdate and onFinish run on the main thread
        // whatever thread produced the line.
        mainHandler = new Handler(Looper.getMainLooper());

        String location = null;
        try {
            // Reads the gala_location manifest meta-data entry; a missing bundle or a package
            // lookup error leaves location null.
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                location = bundle.getString("gala_location");
            }
        } catch (PackageManager.NameNotFoundException e) {
            GalaLogManager.e(e);
        }
        // Chooses the host pinged at the end of every run: china and oversea each map to their own
        // fixed host, and any other value, including null, falls back to a third.
        if ("china".equals(location)) {
            defaultPingHost = "www.baidu.com";
        } else if ("oversea".equals(location)) {
            defaultPingHost = "www.google.com";
        } else {
            defaultPingHost = "www.apple.com";
        }
    }

    /**
     * Returns at once; each call runs the whole diagnosis on a fresh thread. A blank socketHost
     * leaves no TCP target, and null httpTestUrls or a blank download skip those steps.
     */
    public void start(String domainName, String socketHost, int socketPort, int pingCount,
                      List<String> httpTestUrls, String download) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                diagnose(domainName, socketHost, socketPort, pingCount, httpTestUrls, download);
            }
        }).start();
    }

    private void diagnose(String domainName, String socketHost, int socketPort, int pingCount,
                          List<String> httpTestUrls, String download) {
        // Without a live context or a domain nothing is logged and onFinish is never posted, so
        // the listener hears nothing.
        final Context context = contextWeakReference == null ? null : contextWeakReference.get();
        if (context == null || TextUtils.isEmpty(domainName)) {
            return;
        }

        recordAndPublish("开始诊断...");
        recordAndPublish("诊断域名：" + domainName + "...");

        int networkType = NetworkUtil.getNetworkType(context);
        recordAndPublish("网络状态：" + NetworkUtil.getNetworkTypeName(networkType));
        String localIp = NetworkUtil.getIpAddress(context);
        recordAndPublish("本地 IP 地址：" + localIp);
        // Placeholder only; it is pinged solely when isWiFi has replaced it with the real gateway.
        String gateWayIp = "0.0.0.0";
        boolean isWiFi = (networkType == ConnectivityManager.TYPE_WIFI);
        if (isWiFi) {
            gateWayIp = NetworkUtil.getGateWayInWiFi(context);
            recordAndPublish("本地网关：" + gateWayIp);
        }
        LocalDnsResult localDnsResult;
        // A failed DNS server lookup is logged and replaced by an empty result so the report
        // continues.
        try {
            localDnsResult = NetworkUtil.getLocalDns(context);
        } catch (Exception e) {
            GalaLogManager.e(e);
            localDnsResult = new LocalDnsResult();
        }
        recordAndPublish("本地 DNS：" + localDnsResult.dns1 + ", " + localDnsResult.dns2);

        recordAndPublish("远端域名：" + domainName);
        InetAddress[] domainAddresses = parseDomainName(domainName);

        InetAddress[] socketAddresses = null;
        if (!TextUtils.isEmpty(socketHost)) {
            // The same host as the domain reuses its addresses, skipping a second lookup and a
            // duplicate log line.
            if (socketHost.equals(domainName)) {
                socketAddresses = domainAddresses;
            } else {
                recordAndPublish("远端域名：" + socketHost);
                socketAddresses = parseDomainName(socketHost);
            }
        }

        recordAndPublish("\n开始 TCP 连接测试...");
        // socketAddresses stays null when socketHost is blank; together with the connect result it
        // decides whether the local fallback pings run below.
        LDNetSocket netSocket = new LDNetSocket(socketAddresses, socketPort, this, progressCallback);
        boolean connected = netSocket.connect();

        recordAndPublish("\n开始 ping...");
        LDNetPing netPing = new LDNetPing(this);
        recordAndPublish("ping..." + domainName);
        // Only this ping gets progressCallback, so only the domain ping reports progress steps;
        // the later pings just log.
        netPing.ping(domainName, pingCount, progressCallback);

        if (!TextUtils.isEmpty(download)) {
            recordAndPublish("\n开始下载测试..." + download);
            if (progressCallback != null) {
                progressCallback.onStepStart("test_download");
            }
            DownloadResult downloadResult = Utils.downloadSync(download);
            if (downloadResult.successful) {
                // Bytes per second from the counted bytes and elapsed time, truncated to a long:
                // 2,000,000 B in 4000 ms gives 2,000,000 / 4.0 = 500000 B/s.
                long avgSpeed = (long) (downloadResult.totalSize / (downloadResult.timeCostInMillis / 1000.0));
                if (progressCallback != null) {
                    // The test_download step ends with code 0 and the speed as text on success, or
                    // with -1 and an empty string on failure.
                    progressCallback.onStepEnd("test_download", 0, String.valueOf(avgSpeed));
                }
                recordAndPublish("下载成功\n总大小：" + downloadResult.totalSize + "B" +
                        "\n耗时：" + downloadResult.timeCostInMillis + "ms" +
                        "\n平均速度：" + avgSpeed + "B/s");
            } else {
                if (progressCallback != null) {
                    progressCallback.onStepEnd("test_download", -1, "");
                }
                recordAndPublish("下载失败：" + downloadResult.exception);
            }
        }

        // 无可用地址或 TCP 连接失败时，ping 本地相关地址
        if (socketAddresses == null || !connected) {
            // Pings outward from the device in a fixed order: loopback, own IP, the gateway when
            // on Wi-Fi, then both DNS servers.
            recordAndPublish("ping...127.0.0.1");
            netPing.ping("127.0.0.1", pingCount);

            recordAndPublish("\nping 本机IP..." + localIp);
            netPing.ping(localIp, pingCount);

            if (isWiFi) {
                recordAndPublish("\nping 本地网关..." + gateWayIp);
                netPing.ping(gateWayIp, pingCount);
            }

            String dns1 = localDnsResult.dns1;
            String dns2 = localDnsResult.dns2;
            recordAndPublish("\nping 本地 DNS1..." + dns1);
            netPing.ping(dns1, pingCount);
            recordAndPublish("\nping 本地 DNS2..." + dns2);
            netPing.ping(dns2, pingCount);
        }

        if (httpTestUrls != null && httpTestUrls.size() > 0) {
            for (String destination : httpTestUrls) {
                recordAndPublish("\nping..." + destination);
                netPing.ping(destination, pingCount);
            }
        }
        // Runs on every completed diagnosis, after any extra targets, against the host chosen in
        // the constructor.
        recordAndPublish("\nping..." + defaultPingHost);
        netPing.ping(defaultPingHost, pingCount);

        // Native Process Traceroute
        recordAndPublish("\n开始 MTR...");
        // Blocks this thread while tracing up to MTR_MAX_HOP hops in MTR_ROUNDS rounds of
        // MTR_ROUND_DURATION_MS each, then logs the formatter's text as one entry.
        recordAndPublish(NativeIcmpLogFormatter.format(NativeIcmp.mtr(domainName,
                MTR_MAX_HOP, MTR_ROUNDS, MTR_ROUND_DURATION_MS)).text);

        // Posted after every update this thread posted, so on the main looper the full log arrives
        // after those lines.
        dispatchOnFinish(stringBuilder.toString());
    }

    private static final int MTR_MAX_HOP = 30;
    private static final int MTR_ROUNDS = 10;
    private static final int MTR_ROUND_DURATION_MS = 1000;

    /**
     * Resolves a host, drops loopback addresses, logs the outcome with its duration, and returns
     * null when no usable address remains.
     */
    private InetAddress[] parseDomainName(String domainName) {
        long timeCost = 0;
        InetAddress[] addrs = null;
        // At most two attempts: the loop stops after the first unless that attempt found nothing
        // and took at least 10 s, so a failure after 12000 ms retries while a failure after 300 ms
        // does not.
        for (int i = 0; i < 2; i++) {
            long start = System.currentTimeMillis();
            try {
                InetAddress[] tempAddrs = InetAddress.getAllByName(domainName);
                if (tempAddrs != null) {
                    List<InetAddress> validAddrs = new ArrayList<>(tempAddrs.length);
                    for (InetAddress addr : tempAddrs) {
                        if (!addr.isLoopbackAddress()) {
                            validAddrs.add(addr);
                        }
                    }
                    int size = validAddrs.size();
                    if (size > 0) {
                        addrs = new InetAddress[size];
                        for (int j = 0; j < size; j++) {
                            addrs[j] = validAddrs.get(j);
                        }
                    }
                }
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            timeCost = System.currentTimeMillis() - start;
            if (addrs != null || timeCost < 10000) {
                break;
            }
        }

        StringBuilder sb = new StringBuilder("DNS 解析结果：");
        if (addrs == null) {
            sb.append("解析失败");
        } else {
            int size = addrs.length;
            sb.append(addrs[0].getHostAddress());
            for (int i = 1; i < size; i++) {
                sb.append(", ").append(addrs[i].getHostAddress());
            }
        }
        // Reports the time of the last attempt only.
        sb.append(" (").append(formatTime(timeCost)).append(')');
        recordAndPublish(sb.toString());
        return addrs;
    }

    /**
     * Splits whole seconds off only above 1000 ms: 1500 gives 1s500ms, while 1000 stays 1000ms.
     */
    private String formatTime(long timeInMillis) {
        StringBuilder sb = new StringBuilder();
        if (timeInMillis > 1000) {
            sb.append(timeInMillis / 1000).append('s');
            timeInMillis = timeInMillis % 1000;
        }
        sb.append(timeInMillis).append("ms");
        return sb.toString();
    }

    /**
     * Single path for every log line: appends a newline, stores it in the report and forwards it
     * to the listener.
     */
    private void recordAndPublish(String line) {
        line += '\n';
        stringBuilder.append(line);
        dispatchOnUpdate(line);
    }

    private void dispatchOnUpdate(final String line) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdate(line);
            }
        });
    }

    private void dispatchOnFinish(final String log) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(log);
            }
        });
    }

    /**
     * Lines reported by the socket and ping helpers join the same report and the same live
     * updates.
     */
    @Override
    public void onUpdate(String line) {
        recordAndPublish(line);
    }

}
