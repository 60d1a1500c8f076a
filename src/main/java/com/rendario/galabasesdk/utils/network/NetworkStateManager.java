/*
 * Eager singleton. startMonitoring asks ConnectivityManager for a cellular network with internet,
 * which keeps cellular up beside Wi-Fi. Its callback stores the latest available cellular Network
 * in a volatile field and reports each gain or loss with the milliseconds elapsed since monitoring
 * began. bindSocket reads that field to bind a socket to cellular, or else uses the active
 * network. stopMonitoring unregisters the request and clears the field; startMonitoring calls it
 * first, so at most one request is live.
 */
package com.rendario.galabasesdk.utils.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import java.io.IOException;

/**
 * 网络双通道: keeps the cellular network up beside Wi-Fi while monitoring, reports its state
 * changes, and binds the game's sockets to the cellular or the default network.
 */
public class NetworkStateManager {
    private static final NetworkStateManager INSTANCE = new NetworkStateManager();
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Volatile because the network callback writes this field, while bindSocket, which is not
     * synchronized, reads it from the game's thread.
     */
    private volatile Network cellularNetwork;

    public interface NetworkStateCallback {
        /**
         * @param timeoutMillis milliseconds since monitoring started
         * @param netWorkInfo   the network, as "cellular:<netId>"
         */
        void onAvailable(int timeoutMillis, String netWorkInfo);

        void onLost(int timeoutMillis, String netWorkInfo);
    }

    public static NetworkStateManager getInstance() {
        return INSTANCE;
    }

    public synchronized void startMonitoring(Activity activity, final NetworkStateCallback callback) {
        // Dropping any earlier request first means that repeated starts never leave an older
        // callback registered.
        stopMonitoring(activity);
        connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the reported delays. The
        // int cast holds for about 24.8 days of monitoring.
        final long start = SystemClock.elapsedRealtime();
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                cellularNetwork = network;
                // Network's string form is its netId, which gives for example "cellular:101".
                callback.onAvailable((int) (SystemClock.elapsedRealtime() - start), "cellular:" + network);
            }

            @Override
            public void onLost(Network network) {
                // The stored network is cleared only when the lost network is that same one, so
                // losing an older cellular network keeps a newer one. The loss is reported either
                // way.
                if (network.equals(cellularNetwork)) {
                    cellularNetwork = null;
                }
                callback.onLost((int) (SystemClock.elapsedRealtime() - start), "cellular:" + network);
            }
        };
        // The request stays registered, and cellular stays requested, until
        // unregisterNetworkCallback is called.
        connectivityManager.requestNetwork(request, networkCallback);
    }

    public synchronized void stopMonitoring(Activity activity) {
        // When monitoring was never started there is nothing to unregister. If the callback is no
        // longer registered, the IllegalArgumentException is logged and ignored.
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                GalaLogManager.e(e);
            }
        }
        networkCallback = null;
        cellularNetwork = null;
    }

    /**
     * Binds the socket with descriptor fd to the cellular network (networkType
     * ConnectivityManager.TYPE_MOBILE) or else to the default network.
     *
     * @throws IllegalStateException when that network is not up or the binding fails
     */
    public void bindSocket(int networkType, int fd) {
        // bindSocket also works before monitoring starts by falling back to the application
        // context's manager; GalaContext.applicationContext must then be set.
        ConnectivityManager cm = connectivityManager != null ? connectivityManager
                : (ConnectivityManager) GalaContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // TYPE_MOBILE uses only the network found by monitoring, so it throws if monitoring is off
        // or cellular was lost. Any other type binds to the system default network.
        Network network = networkType == ConnectivityManager.TYPE_MOBILE ? cellularNetwork : cm.getActiveNetwork();
        if (network == null) {
            throw new IllegalStateException("no network for type " + networkType);
        }
        // fromFd duplicates the descriptor, so closing pfd closes only the duplicate. The binding
        // applies to the underlying socket, and the caller's fd stays open.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(fd)) {
            network.bindSocket(pfd.getFileDescriptor());
        } catch (IOException e) {
            // Both a failed fromFd and a failed bind arrive here as IOException.
            throw new IllegalStateException("bindSocket failed for type " + networkType, e);
        }
    }
}
