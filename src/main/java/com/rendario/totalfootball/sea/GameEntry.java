/*
 * Game activity that wires in an app-inbox SDK and customizes the splash sequence and the calls
 * the game makes to native code. onCreate hides the inbox floating button and forwards in-app
 * message deep links to the game as events. The nested observer adds a video splash, handles three
 * extra function names before deferring to its parent, and fades a black overlay in and out after
 * the last video splash. The splash is removed at the peak of that fade.
 */
package com.rendario.totalfootball.sea;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.rendario.galabasesdk.base.splash.SplashScreen;
import com.rendario.galabasesdk.base.splash.SplashScreenConfig;
import com.rendario.galabasesdk.channel.SdkLifecycleObserver;
import com.rendario.galabasesdk.channel.VNGHelper;
import com.rendario.galabasesdk.lifecycle.GameActivityLifecycleObserver;
import com.rendario.galabasesdk.lifecycle.LifecycleObserver;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.sdkbase.CommonGameLifecycleObserver;
import com.rendario.sdkbase.GameActivity;

import vng.com.sdk.VGSDKAppInbox;
import vng.com.sdk.core.interfaces.VGSDKInAppMessageDeepLinkListener;

public class GameEntry extends GameActivity {
    private LinearLayout buttonContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button starts hidden, and the game can show it later through
        // show_vng_iam_float_button.
        VGSDKAppInbox.hideFloatingButton();
        VGSDKAppInbox.setInAppMessageDeepLinkListener(new VGSDKInAppMessageDeepLinkListener() {
            @Override
            public void onDeepLink(String deeplink) {
                GalaLogManager.i("VNG", "onDeepLink: " + deeplink);
                // The deep link string reaches the game unchanged under the event name
                // gala_base_sdk_vng_iam_deeplink.
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_vng_iam_deeplink", deeplink);
            }
        });
    }

    @Override
    protected LifecycleObserver getSdkLifecycleObserver() {
        return new SdkLifecycleObserver();
    }

    @Override
    protected GameActivityLifecycleObserver getGameActivityLifecycleObserver() {
        return new GameLifecycleObserver();
    }

    private static class GameLifecycleObserver extends CommonGameLifecycleObserver {

        @Override
        protected SplashScreenConfig getSplashScreenConfig() {
            final SplashScreenConfig splashScreenConfig = super.getSplashScreenConfig();
            final SplashScreen screen;
            if (shouldUseNoAudioVideoSplash()) {
                screen = SplashScreen.video(R.raw.vng_splash_no_audio_track);
            } else {
                screen = SplashScreen.video(R.raw.vng_splash);
            }
            screen.setLayoutId(R.layout.splash);
            // Index 1 keeps the parent's first splash at the front and pushes the rest back. This
            // assumes the list already holds at least one entry.
            splashScreenConfig.getSplashList().add(1, screen);
            return splashScreenConfig;
        }

        @Override
        protected String dealWithCustomFunctions(Activity activity, String functionName, String parm) {
            switch (functionName) {
                case "vng_show_cs":
                    VNGHelper.showCS(activity, parm);
                    return "";
                case "show_vng_iam_float_button":
                    // Any parameter other than exactly "true" or "false" leaves the button as it
                    // is. Every handled case returns an empty string.
                    if ("true".equals(parm)) {
                        VGSDKAppInbox.showFloatingButton();
                    } else if ("false".equals(parm)) {
                        VGSDKAppInbox.hideFloatingButton();
                    }
                    return "";
                case "vng_open_rating":
                    VNGHelper.goToStoreReview(activity, "");
                    return "";
                default:
                    return super.dealWithCustomFunctions(activity, functionName, parm);
            }
        }

        @Override
        protected void onLastVideoSplashEnd(Activity activity, Runnable removeSplashCallback) {
            GalaLogManager.i("Splash", "onLastVideoSplashEnd");
            final FrameLayout frameLayout = new FrameLayout(activity);
            // The overlay starts fully transparent over the whole content area so it can fade in
            // over the splash.
            frameLayout.setAlpha(0f);
            frameLayout.setBackgroundResource(android.R.color.black);
            GalaLogManager.i("Splash", "activity.addContentView");
            activity.addContentView(frameLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            final ObjectAnimator objectAnimator =
                    ObjectAnimator.ofFloat(frameLayout, "alpha", 0, 1)
                            .setDuration(250);
            objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
            // One repeat in REVERSE mode runs the alpha from 0 to 1 over 250 ms, then from 1 back
            // to 0 over another 250 ms.
            objectAnimator.setRepeatCount(1);

            objectAnimator.addListener(new AnimatorListenerAdapter() {
                private boolean animationRepeated = false;

                @Override
                public void onAnimationRepeat(Animator animation) {
                    GalaLogManager.i("Splash", "onAnimationRepeat");
                    animationRepeated = true;
                    // At the repeat the overlay is fully black, so the splash is removed while
                    // hidden. The reverse half then fades in the game view.
                    removeSplashCallback.run();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    GalaLogManager.i("Splash", "onAnimationEnd");

                    final ViewGroup parent = (ViewGroup) frameLayout.getParent();
                    if (parent != null) {
                        parent.removeView(frameLayout);
                    }
                    // Fallback for when no repeat was reported, such as an early cancel, so the
                    // removal callback still runs exactly once.
                    if (!animationRepeated) {
                        GalaLogManager.i("Splash", "onAnimationRepeat no called!");
                        removeSplashCallback.run();
                    }
                }
            });
            objectAnimator.start();
            GalaLogManager.i("Splash", "objectAnimator.start");
        }
    }

}
