/*
 * Wraps the platform render-accelerating system service in a lazily created singleton that native
 * code and static callers drive. getInstance builds the client once: init starts a looper thread,
 * looks the service up through the Activity from PxlwSDKLib, registers a state listener on a
 * single-thread executor and caches the capability bits, then the native side is initialised.
 * Query and control methods call the manager when it exists; otherwise they report ERROR_NO_INIT
 * to native eventHandler and return a fallback value. State reports flow from the executor thread
 * through the listener to the looper thread's handler, which passes them to eventHandler; reset
 * tears this down and clears the singleton.
 */
package com.prinovik.iris.mvdlibrary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.renderacc.RenderAcceleratingManager;
import android.os.renderacc.RenderAcceleratingStateListener;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RenderAMClient {

    /**
     * Overwritten with the argument of every getInstance call, even when the singleton already
     * exists.
     */
    public static String mUnityPlayerClassName ="com.unity3d.player.UnityPlayer";
    /**
     * Static capability bits read from the manager in init; stays 0 when no manager was found and
     * is not cleared by reset, so checkDeviceCapability keeps its last value across instances.
     */
    private static int mChipCapability = 0;
    private static final String RENDER_ACCELERATING_SERVICE = "render_accelerating";
    private static final String TAG = "RenderAMClient";

    public class IrisEventThread extends Thread {
        public static final String TAG = "RenderAMClient";

        /**
         * Prepares a looper for this thread and publishes it under the client's lock so reset can
         * quit it. If reset has already cleared eventThread, or a newer thread replaced it, this
         * thread returns before creating a handler or looping.
         */
        public void run(){
            Looper.prepare();
            synchronized (RenderAMClient.this) {
                mLooper=Looper.myLooper();
                if (eventThread != this) {
                    return;
                }
            }
            // Until this assignment, forwardIrisEvent sees a null handler and delivers events on
            // the calling thread instead.
            mIrisEventHandler = new Handler(mLooper)
            {
                public void handleMessage(Message msg)
                {
                    Log.d(TAG,"Message:"+msg);
                    // Only arg1 is read; it carries the event value set in forwardIrisEvent.
                    eventHandler(msg.arg1);
                }
            };
            // Blocks, dispatching queued messages, until reset calls quit on mLooper.
            Looper.loop();
        }

        /**
         * Volatile so the listener's executor thread sees the handler once run() assigns it.
         */
        public volatile Handler mIrisEventHandler = null;
    }

    private ExecutorService mExecutorService;
    private RenderAcceleratingManager mRaManager;
    private RaStateListener mListener;
    private IrisEventThread eventThread = null;
    /**
     * Looper of the event thread; written by that thread and read by reset, both while holding the
     * client's monitor.
     */
    private Looper mLooper=null;

    private RenderAMClient() {
    }

    /**
     * Volatile so a thread that sees a non-null value in the unlocked check also sees the client
     * fully built by init.
     */
    private static volatile RenderAMClient instance;
    public static RenderAMClient getInstance(String activityName) {
        mUnityPlayerClassName = activityName;
        if (instance == null) {
            synchronized (RenderAMClient.class) {
                if (instance == null) {
                    RenderAMClient client = new RenderAMClient();
                    getActivity();
                    // init runs before instance is published, so other threads only see a client
                    // whose thread, manager and listener are already set up.
                    client.init();
                    instance = client;

                    try {
                        // Failures here are only logged; the client is still returned.
                        initJNILib();
                    } catch (NoSuchMethodError e) {
                        Log.i(TAG, e.getMessage());
                    } catch (Exception e) {
                        Log.i(TAG, e.getMessage());
                    }
                }
            }
        }
        return instance;
    }

    protected static Activity getActivity() {
        return PxlwSDKLib.getActivity();
    }

    public boolean checkDeviceCapability() {
        // True when either bit of mask 0x28 is set: 0x08, 0x20 or 0x2C pass, while 0x14 gives 0
        // and fails.
        if ((mChipCapability & 0x28) > 0) {
            return true;
        }
        return false;
    }

    private void init() {
        Activity activity = getActivity();

        // The event thread starts before the listener is registered. Its handler is created
        // asynchronously in run(), so events that arrive before that are delivered directly.
        eventThread = new IrisEventThread();
        eventThread.start();

        // Without an Activity there is no service to look up; the client then has no manager.
        mRaManager = activity == null ? null : (RenderAcceleratingManager)
                activity.getSystemService(RENDER_ACCELERATING_SERVICE);
        // The listener's callbacks run on this single executor thread, so reports are handled one
        // at a time.
        mExecutorService = Executors.newSingleThreadExecutor();
        if (null != mRaManager) {
            mListener = new RaStateListener();
            mRaManager.addStateListener(mExecutorService, mListener);
            // Cached statically for checkDeviceCapability; queryChipCapability asks the manager
            // again instead.
            mChipCapability = mRaManager.getDeviceCapability();
        }
    }

    public void reset() {
        // Native teardown runs first, even when no manager was found.
        uninitJNILib();
        // The listener is created only when the manager was found, so this branch runs only for a
        // client whose init registered one.
        if (null!=mRaManager&&null!=mListener) {
            mRaManager.removeStateListener(mListener);
            mListener = null;
            mRaManager = null;
            mExecutorService.shutdown();
            mExecutorService = null;
        }
        // The event thread may not have prepared its looper yet; it then exits without looping.
        synchronized (this) {
            if (mLooper != null) {
                mLooper.quit();
            }
            // Clearing eventThread makes a thread still in run() return early and sends later
            // forwarded events straight to eventHandler.
            eventThread = null;
        }
        // The next getInstance call builds a new client with a new thread and listener.
        instance = null;
    }

    public boolean isSupportGameFrc() {
        if (null!=mRaManager) {
            int freqInfo = mRaManager.isSupportGameFrc();
            // Game FRC is supported if the low 4 bits are 0xB
            return (freqInfo & 0xf) == 11;
        } else {
            Log.i(TAG, "IrisManger service NOT found");
            eventHandler(EventValue.ERROR_NO_INIT);
            return false;
        }
    }

    // return TRUE only if the given game FRC mode is supported
    public boolean isSupportGameFrcMode(int frcMode) {
        if (null!=mRaManager) {
            int freqInfo = mRaManager.isSupportGameFrc();
            // Bits 16 to 23 select extra modes: 0x00290000 gives frcType 41, adding single-channel
            // EMV and dual-channel IMV to the base single-channel IMV.
            int frcType = (freqInfo >> 16) & 0xff;
            Log.d(TAG, "IrisManger call isSupportGameFrcMode -> " + frcType + ", mode:" + frcMode);
            int supportFlag = FRCMode.FRC_X7_SINGLE_CH_IMV;
            switch (frcType) {
            case 40:
                supportFlag |= FRCMode.FRC_X7_SINGLE_CH_EMV;
                break;
            case 41:
                supportFlag |= FRCMode.FRC_X7_SINGLE_CH_EMV|FRCMode.FRC_X7_DUAL_CH_IMV;
                break;
            case 42:
                supportFlag |= FRCMode.FRC_X7_DUAL_CH_IMV;
                break;
            case 43:
                supportFlag |= FRCMode.FRC_X7_SINGLE_CH_EMV|FRCMode.FRC_X7_DUAL_CH_IMV
                    |FRCMode.FRC_X7_DUAL_CH_EMV3;
                break;
            default:
                break;
            }
            // Every bit of frcMode must be in supportFlag, so frcMode 0 passes whenever the
            // manager exists, and an unknown frcType allows only FRC_X7_SINGLE_CH_IMV.
            boolean result = (frcMode&supportFlag) == frcMode;
            Log.d(TAG, "IrisManger call isSupportGameFrcMode, supportFlag: " + supportFlag + "& mode:" + frcMode + " -> " + result);
            return result;

        } else {
            Log.i(TAG, "IrisManger service NOT found");
            eventHandler(EventValue.ERROR_NO_INIT);
            return false;
        }
    }

    public int queryChipCapability() {
        if (null!=mRaManager) {
            return mRaManager.getDeviceCapability();
        } else {
            Log.i(TAG, "IrisManger service NOT found");
            eventHandler(EventValue.ERROR_NO_INIT);
            return 0;
        }
    }

    public String getDeviceCommand(String cmd) {
        String result = null;
        // The manager is asked only when bit 24 of the isSupportGameFrc value is set; otherwise,
        // or when the platform manager lacks the method, the result is an empty string rather than
        // null.
        if (null!=mRaManager&&(mRaManager.isSupportGameFrc()>>24&1)>0) {
            try {
                result = mRaManager.getDeviceCommand(cmd);
            } catch (NoSuchMethodError e) {
                Log.i(TAG, "IrisManger::getDeviceCommand NOT found");
            }
        }
        if (null==result) result = "";
        Log.d(TAG, "getDeviceCommand("+cmd+") -> " + result);
        return result;
    }

    public int getRaApiVersion() {
        int result = 0;
        if (null!=mRaManager) {
            try {
                // An empty reply makes parseInt throw NumberFormatException, which is logged,
                // leaving the version at 0.
                String versionString = getDeviceCommand("tas-api-version");
                if (null!=versionString) {
                    result = Integer.parseInt(versionString);
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, e.getMessage());
            } catch (NoSuchMethodError e) {
                Log.w(TAG, e.getMessage());
            }
        } else {
            Log.i(TAG, "IrisManger service NOT found");
            eventHandler(EventValue.ERROR_NO_INIT);
        }
        return result;
    }

    public int getIrisHwSt() {
        //Get IRIS Manager Object and Verify
        if (null!=mRaManager) {
            int result = mRaManager.getDeviceWorkMode();
            Log.d(TAG, "call IrisManger to getDeviceType returned: " + result);
            return result;
        } else {
            Log.i(TAG, "IrisManger service NOT found");
            eventHandler(EventValue.ERROR_NO_INIT);
            // -1 marks a missing manager, which getIrisHwStStatic passes on to its callers.
            return -1;
        }
    }

    public void turnOnFrc(int type, int step) {
        Log.d(TAG, "IrisManger turnOnFrc: ("+type+", "+step+")");
        int result;
        //Get IRIS Manager Object and Verify
        if (null!=mRaManager) {
            // The manager's status code is only logged; callers get no result.
            result = mRaManager.turnOnGameFrc(type, step);
            Log.d(TAG, "IrisManger call turnOnGameFrc -> " + result);
        } else {
            Log.i(TAG, "IrisManger service NOT found");
            eventHandler(EventValue.ERROR_NO_INIT);
        }
    }

    public void turnOffFrc() {
        Log.d(TAG, "IrisManger turnOffFrc");
        int result;
        //Get IRIS Manager Object and Verify
        if (null!=mRaManager) {
            result = mRaManager.turnOffGameFrc();
            Log.d(TAG, "IrisManger call turnOffGameFrc -> " + result);
        } else {
            Log.i(TAG, "IrisManger service NOT found");
            eventHandler(EventValue.ERROR_NO_INIT);
        }
    }

    public boolean isSupportSuperResolution() {
        Log.d(TAG, "IrisManger isSupportSuperResolution");
        int result;
        //Get IRIS Manager Object and Verify
        if (null!=mRaManager) {
            result = mRaManager.isSupportSuperResolution();
            Log.d(TAG, "IrisManger call isSupportSuperResolution -> " + result);
        } else {
            Log.i(TAG, "IrisManger service NOT found");
            eventHandler(EventValue.ERROR_NO_INIT);
            result = -1;
        }
        // Only a reply of exactly 1 counts as support; the -1 fallback yields false.
        return result == 1;
    }

    public int turnOnSuperResolution() {
        Log.d(TAG, "IrisManger turnOnSuperResolution");
        int result;
        //Get IRIS Manager Object and Verify
        if (null!=mRaManager) {
            result = mRaManager.turnOnSuperResolution();
            Log.d(TAG, "IrisManger call turnOnSuperResolution -> " + result);
        } else {
            Log.i(TAG, "IrisManger service NOT found");
            eventHandler(EventValue.ERROR_NO_INIT);
            result = -1;
        }
        return result;
    }

    public int turnOffSuperResolution() {
        Log.d(TAG, "IrisManger turnOffSuperResolution");
        int result;
        //Get IRIS Manager Object and Verify
        if (null!=mRaManager) {
            result = mRaManager.turnOffSuperResolution();
            Log.d(TAG, "IrisManger call turnOffSuperResolution -> " + result);
        } else {
            Log.i(TAG, "IrisManger service NOT found");
            eventHandler(EventValue.ERROR_NO_INIT);
            result = -1;
        }
        return result;
    }

    public void setDeviceCommand(String cmd) {
        // cmd must not be empty, and IrisManager must not be null
        if (cmd.length()==0) {
            eventHandler(EventValue.ERROR_PARAM);
            return;
        }
        if (null!=mRaManager) {
            try {
                mRaManager.setDeviceCommand(cmd);
                Log.d(TAG, "IrisManger call setDeviceCommand(" + cmd + ")");
            } catch (NoSuchMethodError e) {
                Log.i(TAG, "IrisManger::setDeviceCommand NOT found");
                // A platform manager without setDeviceCommand is reported as ERROR_NO_INIT, the
                // same code as a missing service.
                eventHandler(EventValue.ERROR_NO_INIT);
            }
        } else {
            Log.i(TAG, "IrisManger service NOT found");
            eventHandler(EventValue.ERROR_NO_INIT);
        }
    }

    //RA listener called in another thread
    private class RaStateListener implements RenderAcceleratingStateListener {

        // forward the reported state to the event thread
        @Override
        public void onStateReport(int event) {
            Log.d(TAG, "onStateReport:" + event);

            // Values at or above IRIS_SYS_CTRL_BASE pass through unchanged; below it,
            // IRIS_USER_STATE_FRC becomes FRC_ON and any other value becomes FRC_OFF.
            if (event < EventValue.IRIS_SYS_CTRL_BASE) {
                // the user FRC state only maps to on/off
                if (event == EventValue.IRIS_USER_STATE_FRC) {
                    forwardIrisEvent(EventValue.IRIS_USER_STATE_FRC_ON);
                } else {
                    forwardIrisEvent(EventValue.IRIS_USER_STATE_FRC_OFF);
                }

            } else {
                forwardIrisEvent(event);
            }
        }
    }


    private void forwardIrisEvent(int event)
    {
        if(eventThread!=null)
        {
            // Message.obtain takes a message from the pool; the handler reads only arg1.
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = event;
            msg.arg2 = 2;
            if (eventThread.mIrisEventHandler!=null) {
                Log.d(TAG, "forward message to LooperThread:" + event);
                eventThread.mIrisEventHandler.sendMessage(msg);
            } else {
                // The handler is not built yet, so the event is delivered synchronously on the
                // calling thread instead of being queued.
                eventHandler(event);
            }
        }
        else
        {
            // After reset, events still reported are delivered synchronously on the calling
            // thread.
            eventHandler(event);
        }
    }

    // static wrappers to turn FRC on/off
    public static void turnOnFrcStatic(int type, int step) {
        // Static entry points do nothing, or return -1, when no instance exists, as before
        // getInstance or after reset.
        if (null!=instance) {
            instance.turnOnFrc(type, step);
        }
    }
    public static void turnOffFrcStatic() {
        if (null!=instance) {
            instance.turnOffFrc();
        }
    }
    public static int getIrisHwStStatic() {
        if (null!=instance) {
            return instance.getIrisHwSt();
        }
        return -1;
    }

    /**
     * initJNILib runs once for each client getInstance creates and uninitJNILib at each reset;
     * eventHandler receives every forwarded event and error code.
     */
    private static native void initJNILib();
    private static native void uninitJNILib();
    private static native void eventHandler(int event);
    private static native boolean checkProp();
}
