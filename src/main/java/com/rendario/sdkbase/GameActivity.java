/*
 * Unity game activity that logs its lifecycle callbacks, hands the UnityPlayer to the screen
 * adapter, and supplies CommonGameLifecycleObserver as its lifecycle observer. It also lets
 * outside callers resume the player and give it window focus.
 */
package com.rendario.sdkbase;

import android.os.Bundle;
import android.util.Log;

import com.rendario.galabasesdk.base.BaseUnityGameActivity;
import com.rendario.galabasesdk.lifecycle.GameActivityLifecycleObserver;
import com.rendario.galabasesdk.utils.screen.ScreenAdapterManager;
import com.rendario.sdkbase.utils.CustomLogHelper;
import com.unity3d.player.UnityPlayer;

public class GameActivity extends BaseUnityGameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("GalaLogManager", "GameActivity onCreate");
        CustomLogHelper.log("GameActivity onCreate");
        CustomLogHelper.log("UnityPlayer init");
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the adapter gets whatever mUnityPlayer the base class
        // assigned during creation.
        ScreenAdapterManager.getInstance().setUnityPlayerObject(mUnityPlayer);
    }

    @Override
    protected void onResume() {
        Log.i("GalaLogManager", "GameActivity onResume");
        CustomLogHelper.log("GameActivity onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("GalaLogManager", "GameActivity onPause");
        CustomLogHelper.log("GameActivity onPause");
        super.onPause();
    }

    @Override
    protected GameActivityLifecycleObserver getGameActivityLifecycleObserver() {
        return new CommonGameLifecycleObserver();
    }

    /**
     * Does nothing when mUnityPlayer is null. Otherwise it resumes the player and then reports
     * that the window has focus.
     */
    public void wakeUpUnityPlayer() {
        UnityPlayer player = mUnityPlayer;
        if (player != null) {
            player.onResume();
            player.windowFocusChanged(true);
        }
    }
}
