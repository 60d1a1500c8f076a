package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.app.Application;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.Interaction.GalaSdkCallUnityHelper;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;

/**
 * The game's side: calls a function by key through the SDK's game entry from the game's activity,
 * and reads the events the SDK sent back from the Unity stand-in ("event{|}data").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class FunctionTestBase {
    private static final String PREFIX = "UnityNativeExtension|OnGALASDKBaseNativeMessage|";
    protected Activity activity;

    @Before
    public void startGame() {
        GalaContext.applicationContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalaContext.mainActivityContext = activity;
        // the Unity sender, as GalaBaseApplication installs it (other tests replace it)
        GalaBaseSdkInteractionHelper.setGameInteractionListener(new GalaSdkCallUnityHelper());
        UnityPlayer.messages.clear();
    }

    protected static Object call(String key, String data) {
        return GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(key, data);
    }

    /** The data of every event named name sent so far (null for an event without data). */
    protected static List<String> all(String name) {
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
    protected static String await(String name, int count) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            List<String> data = all(name);
            if (data.size() >= count) {
                return data.get(count - 1);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        fail("no event " + name + " #" + count + " in " + UnityPlayer.messages);
        return null;
    }

    protected static String await(String name) throws InterruptedException {
        return await(name, 1);
    }
}
