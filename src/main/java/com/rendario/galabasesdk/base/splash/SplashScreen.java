/*
 * Holds the settings for one splash screen: a layout resource id, a ready View, or a video
 * resource made through video(), plus float values, a duration, a volume and two arrays of
 * drawable resources. It only stores these values, and nothing here checks which source is set.
 */
package com.rendario.galabasesdk.base.splash;

import android.view.View;

public class SplashScreen {

    /**
     * 0 means no layout was given; the View constructor and video() leave it at 0.
     */
    private int layoutId = 0;
    private View view;

    private float[] values;
    private long duration;

    // video
    private int videoResId = 0;
    private boolean videoSplash = false;

    // volume
    private float volume = 1f;

    private int[] drawableRes;

    private int[] largerDrawableRes;

    /**
     * Private, so a splash with neither layout nor view can only be made through video().
     */
    private SplashScreen() {
    }

    public SplashScreen(int layoutId) {
        this.layoutId = layoutId;
    }

    public SplashScreen(View view) {
        this.view = view;
    }

    public static SplashScreen video(int videoResId) {
        SplashScreen splashScreen = new SplashScreen();
        // videoResId has no setter, so only this factory gives it a value.
        splashScreen.videoResId = videoResId;
        splashScreen.videoSplash = true;
        return splashScreen;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public float[] getValues() {
        return values;
    }

    /**
     * The varargs array is stored as given, so later changes to an array passed in show through
     * here.
     */
    public void setValues(float... values) {
        this.values = values;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getVideoResId() {
        return videoResId;
    }

    public int[] getDrawableRes() {
        return drawableRes;
    }

    public void setDrawableRes(int[] drawableRes) {
        this.drawableRes = drawableRes;
    }

    public int[] getLargerDrawableRes() {
        return largerDrawableRes;
    }

    public void setLargerDrawableRes(int[] largerDrawableRes) {
        this.largerDrawableRes = largerDrawableRes;
    }

    public boolean isVideoSplash() {
        return videoSplash;
    }

    public void setVideoSplash(boolean videoSplash) {
        this.videoSplash = videoSplash;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * For example, 1.5 is stored as 1 and -0.2 as 0; NaN fails both tests and is stored unchanged.
     */
    public void setVolume(float volume) {
        // clamp to [0, 1]
        if (volume < 0) {
            volume = 0;
        } else if (volume > 1) {
            volume = 1;
        }
        this.volume = volume;
    }
}
