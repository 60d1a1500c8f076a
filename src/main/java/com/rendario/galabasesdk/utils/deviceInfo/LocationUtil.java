/*
 * Asks the system location service for a fresh fix, turns it into an Address with Geocoder and
 * reports the outcome through Callback. getLocationInfo prefers the network provider over GPS,
 * reads the last known location as a fallback and registers a MyLocationListener. The listener
 * either receives an update or, after 3000 ms, falls back to that stored location. Both paths run
 * dispatchCallback on the main looper, and its dispatched flag lets each listener call the
 * callback at most once. When no provider is enabled, onFailed fires and the location settings
 * screen may be opened.
 */
package com.rendario.galabasesdk.utils.deviceInfo;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtil {
    private static final String TAG = "位置信息";

    public static void getLocationInfo(Context context, Callback callback) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            callback.onFailed();
            return;
        }
        // getProviders(true) returns only enabled providers, so a provider that exists but is
        // switched off is never picked.
        List<String> providers = manager.getProviders(true);
        String provider;
        // The network provider wins whenever both are enabled, and GPS is used only when network
        // is absent.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            GalaLogManager.d(TAG, "使用网络定位");
            //如果有网络定位
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            GalaLogManager.d(TAG, "使用 GPS 定位");
            provider = LocationManager.GPS_PROVIDER;
        } else {
            GalaLogManager.w(TAG, "没有可用的位置提供器");
            // The caller is told about the failure before the settings screen is launched.
            callback.onFailed();

            // The settings screen opens only while GPS is disabled, and an exception from starting
            // it is only logged.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (Exception e) {
                    GalaLogManager.e(e);
                }
            }
            return;
        }

        // This may be null. If the timeout fires with a null location, getAddressFromLocation
        // returns null and onFailed is called.
        Location bestLocation = manager.getLastKnownLocation(provider);
        // A minimum time and distance of 0 ask for updates as often as the provider delivers them.
        // This overload delivers on the calling thread's Looper, so the calling thread must have
        // one.
        manager.requestLocationUpdates(provider, 0, 0, new MyLocationListener(context, manager, bestLocation, callback));
    }

    /**
     * Returns the first of at most one reverse-geocoded result. It returns null for a null
     * location, an empty or null result list, or an IOException. The Geocoder call is synchronous.
     */
    private static Address getAddressFromLocation(Context context, Location location) {
        if (location == null) {
            return null;
        }
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addressList != null && !addressList.isEmpty()) {
                return addressList.get(0);
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static class MyLocationListener implements LocationListener {
        /**
         * Posting both the timeout and the dispatch to the main looper keeps dispatched confined
         * to one thread, so it needs no locking.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Context context;
        private final LocationManager locationManager;
        private final Callback callback;
        // Read and written only on the main thread.
        private boolean dispatched;

        public MyLocationListener(Context context, LocationManager locationManager, Location bestLocation, Callback callback) {
            this.context = context;
            this.locationManager = locationManager;
            this.callback = callback;
            // The timeout removes the listener first and then dispatches the location read at
            // registration.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeListener();
                    GalaLogManager.i(TAG, "超时，使用上一次的位置信息");
                    dispatchCallback(bestLocation);
                }
            }, 3000);
        }

        @Override
        public void onLocationChanged(Location location) {
            GalaLogManager.i(TAG, "onLocationChanged: " + location);
            // 取消超时任务、保证执行下面代码的是主线程
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The first update to run wins. Later posted dispatches return early through
                    // the dispatched flag.
                    dispatchCallback(location);
                    removeListener();
                }
            });
        }

        private void removeListener() {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }

        /**
         * Geocoding happens here, on the main thread, inside the one call that gets past the flag.
         */
        private void dispatchCallback(Location location) {
            if (dispatched) {
                return;
            }
            dispatched = true;
            Address address = getAddressFromLocation(context, location);
            if (address == null) {
                callback.onFailed();
            } else {
                callback.onSuccess(address);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    public interface Callback {
        void onSuccess(Address address);

        void onFailed();
    }

}
