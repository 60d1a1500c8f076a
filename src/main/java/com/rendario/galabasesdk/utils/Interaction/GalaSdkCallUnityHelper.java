/*
 * Delivers an SDK event to the Unity side as a single string message, sent through
 * UnityPlayer.UnitySendMessage on one background worker thread. Messages are queued on one lazily
 * built single-thread executor shared by every instance, so they go out one at a time in the order
 * they were submitted.
 */
package com.rendario.galabasesdk.utils.Interaction;

import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GalaSdkCallUnityHelper implements GalaBaseSdkInteractionInterface {

    private static volatile Executor executor;

    @Override
    public void onInteractionEvent(String eventName, final String eventData) {

        String msg = eventName;
        // Without data the message is just the name; with data it is joined by "{|}", e.g. name
        // "login" and data "ok" give "login{|}ok".
        if(eventData !=null){
            msg  = eventName + "{|}" + eventData;
        }

        GalaLogManager.LogD("galaSdkCallUnity: call:::"+ eventName + "  msg:" + msg);
        final String finalMsg = msg;
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage("UnityNativeExtension", "OnGALASDKBaseNativeMessage", finalMsg);
            }
        });
    }

    /**
     * Double-checked locking on the volatile field builds the executor at most once, even when the
     * first events arrive on several threads at once.
     */
    private static Executor getExecutor() {
        if (executor == null) {
            synchronized (GalaSdkCallUnityHelper.class) {
                if (executor == null) {
                    // One core and max thread with an unbounded queue: tasks never get rejected
                    // and run strictly one after another.
                    executor = new ThreadPoolExecutor(1, 1, 0L,
                            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new GalaThreadFactory("gala-call-unity"));
                }
            }
        }
        return executor;
    }
}
