package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.Interaction.GalaSdkCallUnityHelper;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;

/**
 * The game's side: calls a function by key through the SDK's game entry, and reads the events the SDK
 * sent back from the Unity stand-in ("event{|}data").
 */
final class GameEvents {
    /** Calls key with data as the game does, with activity as the game's activity. */
    static Object call(Activity activity, String key, String data) {
        GalaContext.mainActivityContext = activity;
        return GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(key, data);
    }

    private static final String PREFIX = "UnityNativeExtension|OnGALASDKBaseNativeMessage|";

    /** Installs the Unity sender as GalaBaseApplication does (other tests replace it) and forgets old events. */
    static void clear() {
        GalaBaseSdkInteractionHelper.setGameInteractionListener(new GalaSdkCallUnityHelper());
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
