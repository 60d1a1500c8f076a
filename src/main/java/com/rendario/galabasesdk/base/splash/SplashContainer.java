/*
 * Defines the steps a splash holder goes through: views are shown or added into it, single views
 * are hidden, and destroy tears it down, with isViewDestroyed reporting whether that teardown has
 * happened.
 */
package com.rendario.galabasesdk.base.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

interface SplashContainer {
    void showSplashView(@NonNull Activity activity, @NonNull View view);

    void hideSplashView(@Nullable View view);

    void destroy();

    void addContentView(@NonNull Activity activity, View view, ViewGroup.LayoutParams layoutParams);

    boolean isViewDestroyed();
}
