package com.prinovik.iris.mvdlibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class PxlwSDKLib {
    public static Activity mActivity = null;
    public static String mEngineClassName = null;
    private static boolean mLoaded = false;
    private static RenderAMClient mRAMClient;
    private static MVDView mMVDView;
    private final static String TAG = "PwSdkLib";
    public final static String mUnityPlayerClassName = "com.unity3d.player.UnityPlayer";
    public final static String mEpicPlayerClassName = "com.epicgames.ue4.GameActivity";

    private native static int initNativeLib();
    private native static void uninitNativeLib();

    static{
        System.loadLibrary("native-mvd-render");
    }
    public synchronized static void load(Activity activity, String engineClassName, String gameViewName){
        if(mLoaded == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d(TAG,"PxlwSDKLib.load(activity,"+engineClassName+","+gameViewName+")");
            mActivity = activity;
            // engine
            if(engineClassName != null){
                mEngineClassName = engineClassName;
                MVDView.mUnityPlayerClassName = engineClassName;
            }
            // RA client
            mRAMClient = RenderAMClient.getInstance(mEngineClassName);
            // mvd view
            mMVDView = MVDView.getInstance(mEngineClassName);
            if(gameViewName != null) {
                MVDView.mGameViewName = gameViewName;
            }

            try {
                initNativeLib();
            } catch (NoSuchMethodError e) {
                Log.i(TAG, e.getMessage());
            } catch (Exception e1) {
                Log.i(TAG, e1.getMessage());
                mLoaded = false;
                return;
            }

            mLoaded = true;
        }
    }
    public static void load(Activity activity, String engineClassName) {
        load(activity, engineClassName, "SurfaceView");
    }
    public synchronized static void load(String engineClassName, String gameViewName){
        mEngineClassName = engineClassName;
        Activity activity = getActivity();
        load(activity, engineClassName, gameViewName);
    }
    public static void load(String engineClassName) {
        load(engineClassName, "SurfaceView");
    }

    synchronized public static void unload() {
        if (mLoaded == true) {
            Log.d(TAG, "");

            uninitNativeLib();

            mRAMClient.reset();
            mRAMClient = null;
            mMVDView.reset();
            mMVDView = null;
            mLoaded = false;
            mActivity = null;
        }
    }

    public static Activity getActivity(){
        if(mActivity != null)return mActivity;
        else{
            if(mEngineClassName != null){
                Class gameClass = null;
                try {
                    gameClass = Class.forName(mEngineClassName);
                    Activity activity = null;
                    if(mEngineClassName.equals(mUnityPlayerClassName)){
                        Field field = gameClass.getDeclaredField("currentActivity");
                        activity =  (Activity)field.get(gameClass);
                    }else if(mEngineClassName.equals(mEpicPlayerClassName)){
                        Field field = gameClass.getDeclaredField("_activity");
                        field.setAccessible(true);
                        activity =  (Activity)field.get(gameClass);
                    }
                    mActivity = activity;
                    return mActivity;
                } catch (ClassNotFoundException e) {
                    Log.d(TAG,"ClassNotFoundException:"+e);
                } catch (IllegalAccessException e) {
                    Log.d(TAG,"IllegalAccessException:"+e);
                } catch (NoSuchFieldException e) {
                    Log.d(TAG,"NoSuchFieldException:"+e);
                }
            }
        }
        return null;
    }

    public static boolean checkDeviceCapability() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (mRAMClient != null) {
                return mRAMClient.checkDeviceCapability();
            }
        }
        return false;
    }

    public static boolean isSupportGameFrc()
    {
        if (mRAMClient != null) {
            return mRAMClient.isSupportGameFrc();
        }
        return false;
    }

    public static boolean isSupportGameFrcMode(int frcMode) {
        if (mRAMClient != null) {
            return mRAMClient.isSupportGameFrcMode(frcMode);
        }
        return false;
    }

    public static int getDeviceWorkMode() {
        if (mRAMClient != null) {
            return mRAMClient.getIrisHwSt();
        }
        return 0;
    }

    public static boolean isSupportSuperResolution() {
        if (mRAMClient != null) {
            return mRAMClient.isSupportSuperResolution();
        }
        return false;
    }

    public static int turnOnSuperResolution() {
        if (mRAMClient != null) {
            return mRAMClient.turnOnSuperResolution();
        }
        return -1;
    }

    public static int turnOffSuperResolution() {
        if (mRAMClient != null) {
            return mRAMClient.turnOffSuperResolution();
        }
        return -1;
    }

    public static void setDeviceCommand(String string){
        if(mRAMClient != null){
            mRAMClient.setDeviceCommand(string);
        }
    }

    public static int queryChipCapability() {
        if (mRAMClient != null) {
            return mRAMClient.queryChipCapability();
        }

        return 0;
    }

    public static int getRaApiVersion() {
        if (mRAMClient != null) {
            return mRAMClient.getRaApiVersion();
            }
        return 1;
    }

    public static String getDeviceCommand(String string){
        String result = null;
        if (mRAMClient != null){
            result = mRAMClient.getDeviceCommand(string);
        }
        return result == null ? "" : result;
    }

    public static float getScreenRefreshRate(){
        float refreshRate = 0;
        if(mActivity != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                refreshRate =  mActivity.getDisplay().getRefreshRate();
            }
            else{
                refreshRate = ((WindowManager)(mActivity.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getRefreshRate();
            }
        }

        return refreshRate;
    }

    public static Point getPhysicalScreenSize(Context mContext){
        Point point = new Point();

        if(mContext != null){
            ((WindowManager)(mContext.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getRealSize(point);
        }

        return point;
    }

    public static int getScreenWidth(){
        Point point = getPhysicalScreenSize(mActivity);
        return point.x;
    }

    public static int getScreenHeight(){
        Point point = getPhysicalScreenSize(mActivity);
        return point.y;
    }
}
