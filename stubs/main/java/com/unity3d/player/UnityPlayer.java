// Stand-in for the Unity engine's player view (a host program that is not rebuilt here).
// It is a plain FrameLayout; UnitySendMessage records and prints each message the SDK sends to the game.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    /** Every message sent to the game, as "object|method|message". */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String object, String method, String message) {
        messages.add(object + "|" + method + "|" + message);
        System.out.println("[unity] " + object + "." + method + "(" + message + ")");
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(MotionEvent event) {
        return true;
    }

    public void destroy() {
    }
}
