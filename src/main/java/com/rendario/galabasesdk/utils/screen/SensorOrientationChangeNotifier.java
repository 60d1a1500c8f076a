/*
 * Lazy singleton that shares one OrientationEventListener among all listeners. addListener creates
 * the sensor listener if needed and enables it. remove disables it when the last listener leaves
 * and resets rotation to -1, so the next reading becomes a new baseline. onSensorOrientation
 * rounds the sensor's degrees to the nearest quarter turn and notifies only on a change.
 */
package com.rendario.galabasesdk.utils.screen;

import android.content.Context;
import android.view.OrientationEventListener;

import com.rendario.galabasesdk.utils.macro.GalaContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's rotation sensor while at least one listener is added, and tells the
 * listeners each time the rotation settles on another quarter turn (0, 90, 180 or 270).
 */
public class SensorOrientationChangeNotifier {

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile SensorOrientationChangeNotifier instance;
    /**
     * Copy-on-write lets onSensorOrientation loop over the listeners without the lock while add
     * and remove change the list.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private OrientationEventListener orientationEventListener;
    /**
     * -1 means there is no baseline reading yet.
     */
    private int rotation = -1;

    public static SensorOrientationChangeNotifier getInstance() {
        if (instance == null) {
            synchronized (SensorOrientationChangeNotifier.class) {
                if (instance == null) {
                    instance = new SensorOrientationChangeNotifier();
                }
            }
        }
        return instance;
    }

    public synchronized void addListener(Listener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (orientationEventListener == null) {
            // The application context is preferred. If no context is set at all, the listener
            // stays in the list but no sensor is created, so no events arrive until a later add
            // finds a context.
            Context context = GalaContext.applicationContext != null ? GalaContext.applicationContext : GalaContext.getContext();
            if (context == null) {
                return;
            }
            orientationEventListener = new OrientationEventListener(context) {
                @Override
                public void onOrientationChanged(int orientation) {
                    onSensorOrientation(orientation);
                }
            };
        }
        // On devices without a usable sensor, the listener is built but never enabled.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    public synchronized void remove(Listener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && orientationEventListener != null) {
            orientationEventListener.disable();
            // Resetting rotation makes the first reading after re-enabling set the baseline again
            // instead of firing a change.
            rotation = -1;
        }
    }

    /**
     * The first reading after enabling only sets the starting rotation; later readings notify when
     * they round to another quarter turn.
     */
    void onSensorOrientation(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, 314 gives 270, and 315
        // gives 360 / 90 = 4, which % 4 wraps to 0.
        int newRotation = ((orientation + 45) / 90 % 4) * 90;
        int oldRotation = rotation;
        if (newRotation == oldRotation) {
            return;
        }
        rotation = newRotation;
        // This is the first reading after enabling: it is stored as the baseline and is not
        // reported.
        if (oldRotation == -1) {
            return;
        }
        for (Listener listener : listeners) {
            listener.onOrientationChange(newRotation);
        }
    }

    public interface Listener {
        void onOrientationChange(int rotation);
    }
}
