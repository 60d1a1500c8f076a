package com.rendario.galabasesdk.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * 网络状态工具：网络类型、本机 IP、网关、DNS、代理与 VPN
 */
public class NetworkUtil {

    /**
     * -1 lies below the ConnectivityManager.TYPE_* values, which start at 0 with TYPE_MOBILE.
     */
    public static final int TYPE_NONE = -1;

    /**
     * There are no instances; only the static methods are used.
     */
    private NetworkUtil() {
    }

    /**
     * @return ConnectivityManager.TYPE_*，无网络时为 TYPE_NONE
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is still connecting counts as none.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // Worked example: on Wi-Fi this returns ConnectivityManager.TYPE_WIFI, which
        // getNetworkTypeName turns into "WIFI".
        return info.getType();
    }

    public static String getNetworkTypeName(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_VPN:
                return "VPN";
            case TYPE_NONE:
                return "NONE";
            default:
                // Worked example: TYPE_BLUETOOTH (7) gives "UNKNOWN(7)".
                return "UNKNOWN(" + networkType + ")";
        }
    }

    /**
     * 第一个非回环的 IPv4 地址，取不到时为空字符串
     */
    public static String getIpAddress(Context context) {
        try {
            // The context is not used here. Interfaces come in system order, so when Wi-Fi and
            // cellular are both up, the address belongs to whichever is listed first. A null from
            // getNetworkInterfaces makes Collections.list throw, which the catch turns into "".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    /**
     * The method reads the active network, whatever its transport. The first default route that
     * has a gateway wins.
     */
    public static String getGateWayInWiFi(Context context) {
        LinkProperties properties = getLinkProperties(context);
        if (properties != null) {
            for (RouteInfo route : properties.getRoutes()) {
                if (route.isDefaultRoute() && route.getGateway() != null) {
                    return route.getGateway().getHostAddress();
                }
            }
        }
        return "0.0.0.0";
    }

    public static LocalDnsResult getLocalDns(Context context) {
        LocalDnsResult result = new LocalDnsResult();
        LinkProperties properties = getLinkProperties(context);
        if (properties != null) {
            List<InetAddress> servers = properties.getDnsServers();
            // Only the first two servers are kept. The fields stay null when there are fewer
            // servers.
            if (servers.size() > 0) {
                result.dns1 = servers.get(0).getHostAddress();
            }
            if (servers.size() > 1) {
                result.dns2 = servers.get(1).getHostAddress();
            }
        }
        return result;
    }

    public static boolean isWifiProxy(Context context) {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        // Both the host and the port must be set, and a port of "-1" counts as no proxy.
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(port) && !"-1".equals(port);
    }

    public static boolean isVPN(Context context) {
        ConnectivityManager manager = getConnectivityManager(context);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        // Only the active network is checked, so the result is true only when the default network
        // carries VPN transport.
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        // A null context sends every public helper that needs a manager to its fallback value.
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = getConnectivityManager(context);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private static LinkProperties getLinkProperties(Context context) {
        ConnectivityManager manager = getConnectivityManager(context);
        if (manager == null) {
            return null;
        }
        Network network = manager.getActiveNetwork();
        // The result is null when there is no active network.
        return network == null ? null : manager.getLinkProperties(network);
    }
}
