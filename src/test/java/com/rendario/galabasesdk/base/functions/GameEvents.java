package com.rendario.galabasesdk.base.functions;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;

/** The events the SDK sent the game, read from the Unity stand-in ("event{|}data"). */
final class GameEvents {
    private static final String PREFIX = "UnityNativeExtension|OnGALASDKBaseNativeMessage|";

    static void clear() {
        UnityPlayer.messages.clear();
    }

    /** The data of every event named name sent so far. */
    static List<String> all(String name) {
        List<String> data = new ArrayList<>();
        for (String m : UnityPlayer.messages) {
            String msg = m.substring(PREFIX.length());
            if (msg.equals(name)) {
                data.add(null);
            } else if (msg.startsWith(name + "{|}")) {
                data.add(msg.substring(name.length() + 3));
            }
        }
        return data;
    }

    /** Waits up to 5 s for the count-th event named name and answers its data. */
    static String await(String name, int count) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            List<String> data = all(name);
            if (data.size() >= count) {
                return data.get(count - 1);
            }
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        fail("no event " + name + " #" + count + " in " + UnityPlayer.messages);
        return null;
    }

    static String await(String name) throws InterruptedException {
        return await(name, 1);
    }
}
