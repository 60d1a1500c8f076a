/*
 * Keeps one lazily created instance that holds an engine class name, plus two public static
 * class-name strings that any code may change.
 */
package com.prinovik.iris.mvdlibrary;

/**
 * 游戏画面所在的 View：引擎类名与游戏 View 的类名
 */
public class MVDView {
    public static String mUnityPlayerClassName = PxlwSDKLib.mUnityPlayerClassName;
    public static String mGameViewName = "SurfaceView";

    private static MVDView sInstance;
    private final String engineClassName;

    private MVDView(String engineClassName) {
        this.engineClassName = engineClassName;
    }

    public static synchronized MVDView getInstance(String engineClassName) {
        // While an instance exists, the name passed on later calls is ignored; reset clears the
        // instance, so the next getInstance builds a new one.
        if (sInstance == null) {
            sInstance = new MVDView(engineClassName);
        }
        return sInstance;
    }

    public String getEngineClassName() {
        return engineClassName;
    }

    public void reset() {
        synchronized (MVDView.class) {
            sInstance = null;
        }
    }
}
