package com.rendario.sdkbase;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.base.BaseGameLifecycleObserver;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.splash.SplashScreen;
import com.rendario.galabasesdk.base.splash.SplashScreenConfig;
import com.rendario.galabasesdk.base.splash.SplashScreenNode;
import com.rendario.galabasesdk.chain.Chain;

/**
 * The game activity's observer: the base splash from the game's splash art, the custom functions
 * the game calls by name, and the hook after the last video splash.
 */
public class CommonGameLifecycleObserver extends BaseGameLifecycleObserver {
    private Context context;

    @Override
    public void onCreate(final Activity activity, Bundle savedInstanceState) {
        context = activity.getApplicationContext();
        GalaBaseSdkManager.setCustomFunctionListener(new GalaBaseSdkManager.CustomFunctionListener() {
            @Override
            public Object onEvent(String functionName, String parameter) {
                return dealWithCustomFunctions(activity, functionName, parameter);
            }
        });
        super.onCreate(activity, savedInstanceState);
    }

    @Override
    protected SplashScreenConfig getSplashScreenConfig() {
        SplashScreenConfig config = super.getSplashScreenConfig();
        config.getSplashList().add(new SplashScreen(R.layout.gala_splash_image));
        return config;
    }

    @Override
    public SplashScreenNode newSplashScreenNode(final Activity activity, SplashScreenConfig splashScreenConfig) {
        SplashScreenNode node = super.newSplashScreenNode(activity, splashScreenConfig);
        node.setOnSplashEndListener(new SplashScreenNode.OnSplashEndListener() {
            @Override
            public boolean onSplashEnd(@NonNull final Chain.Controller controller, @NonNull final SplashScreenNode.SplashViewController splashViewController, int index, int total) {
                if (!splashViewController.isVideoSplash() || index != total - 1) {
                    return true;
                }
                // The video stays on screen until the hook has covered it, then the chain moves on.
                onLastVideoSplashEnd(activity, new Runnable() {
                    @Override
                    public void run() {
                        splashViewController.removeSplashView();
                        controller.next();
                    }
                });
                return false;
            }
        });
        return node;
    }

    /**
     * Answers the game's custom function calls; unknown names answer "".
     */
    protected String dealWithCustomFunctions(Activity activity, String functionName, String parm) {
        return "";
    }

    /**
     * Called when the last splash, a video, has ended; removeSplashCallback removes it and lets the
     * game start.
     */
    protected void onLastVideoSplashEnd(Activity activity, Runnable removeSplashCallback) {
        removeSplashCallback.run();
    }

    /**
     * The silent variant of the video splash is used while other audio is playing, so the splash
     * does not cut into it.
     */
    protected boolean shouldUseNoAudioVideoSplash() {
        AudioManager audioManager = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.isMusicActive();
    }
}
