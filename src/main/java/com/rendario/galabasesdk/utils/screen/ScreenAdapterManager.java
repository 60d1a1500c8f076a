/*
 * Keeps a Unity player view sized to the main activity's window when a properties switch enables
 * it, so the picture fits on foldables and in split screen. Lifecycle callbacks update the
 * visibility and multi-window flags, attach a layout listener to the decor view and queue a size
 * check on the UI thread. Each check takes one size sample every 120 ms until
 * StableWindowSizeTracker reports it stable. The stable size then resizes the player and is sent
 * to the game as JSON. In multi-window mode the player's height is capped at its width times a
 * configured scale, and touches outside the player are not passed to Unity.
 */
package com.rendario.galabasesdk.utils.screen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:    屏幕适配工具
 * 折叠屏多窗口模式下需要动态获取屏幕的高度，再动态调整布局，使得画面完全显示在屏幕上
 */
public class ScreenAdapterManager{
    /**
     * Sample count given to the tracker; a check keeps taking samples until the tracker's record
     * call accepts one.
     */
    private static final int REQUIRED_STABLE_SIZE_SAMPLES = 2;
    /**
     * Gap between two size samples while waiting for the window to settle.
     */
    private static final long STABLE_SIZE_CHECK_DELAY_MS = 120L;
    /**
     * Last size sent to the game, starting at 0; dispatchStableSize sends nothing when a new
     * stable size equals it.
     */
    protected int mAppWidth;
    protected int mAppHeight;
    /**
     * Set by getAdaptationLayoutParams; the height may be capped, and both values go into the JSON
     * sent to the game.
     */
    protected int displayWidth = 0;
    protected int displayHeight = 0;
    /**
     * Chooses getSize over getRealSize in getScreenPoint and allows the height cap.
     */
    protected boolean mIsInMultiWindowMode;
    /**
     * True between onResume and onPause; every scheduling and checking step returns early while it
     * is false.
     */
    protected boolean mIsVisible;
    /**
     * Stays 1.0 when the switch is off, because the constructor returns before reading the scale.
     */
    private float scale = 1.0F;
    /**
     * Read once in the constructor; when false every lifecycle method only logs and returns.
     */
    private boolean mIsOpen;
    private View mView;
    private UnityPlayer mUnityPlayer = null;
    private final StableWindowSizeTracker mStableSizeTracker = new StableWindowSizeTracker(REQUIRED_STABLE_SIZE_SAMPLES);
    /**
     * Held as fields so that removeOnLayoutChangeListener and removeCallbacks get the same
     * instances that were added and posted.
     */
    private final View.OnLayoutChangeListener mWindowLayoutChangeListener = new WindowLayoutChangeListener(this);
    private final Runnable mStableSizeCheckRunnable = new StableSizeCheckRunnable(this);
    /**
     * Decor view that holds the listener and any pending check; null while detached.
     */
    private View mObservedDecorView;

    private static final class StableSizeCheckRunnable implements Runnable {
        private final ScreenAdapterManager manager;

        StableSizeCheckRunnable(ScreenAdapterManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            manager.checkStableWidthAndHeight();
        }
    }

    private static final class ScheduleStableSizeCheckRunnable implements Runnable {
        private final ScreenAdapterManager manager;
        private final String reason;

        ScheduleStableSizeCheckRunnable(ScreenAdapterManager manager, String reason) {
            this.manager = manager;
            this.reason = reason;
        }

        /**
         * Resets the tracker so samples taken before this event do not count, and replaces any
         * queued check so only one is pending.
         */
        @Override
        public void run() {
            if (!manager.mIsVisible) {
                return;
            }

            manager.attachWindowSizeObserver();
            manager.mStableSizeTracker.reset();
            if (manager.mObservedDecorView == null) {
                return;
            }

            manager.mObservedDecorView.removeCallbacks(manager.mStableSizeCheckRunnable);
            manager.mObservedDecorView.postDelayed(manager.mStableSizeCheckRunnable, STABLE_SIZE_CHECK_DELAY_MS);
            GalaLogManager.LogD("计划检查稳定窗口尺寸, reason:" + reason);
        }
    }

    private static final class WindowLayoutChangeListener implements View.OnLayoutChangeListener {
        private final ScreenAdapterManager manager;

        WindowLayoutChangeListener(ScreenAdapterManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only a change of width or height matters; a view that moves from 0..1080 to
            // 100..1180 keeps width 1080 and is ignored.
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                return;
            }
            manager.scheduleStableSizeCheck("windowLayoutChanged");
        }
    }

    //静态内部类实现延迟加载的单例
    private static class SingletonHolder {
        /**
         * Created on the first getInstance call; JVM class initialisation makes this run once.
         */
        private static final ScreenAdapterManager sInstance = new ScreenAdapterManager();
    }

    private ScreenAdapterManager() {
        String open = FileUtil.readSDKPropertyInfo(GalaContext.applicationContext, "gala_base_screen_adapter_switch");
        // The constant is on the left, so a missing property gives false rather than an exception.
        mIsOpen = "true".equalsIgnoreCase(open);
        GalaLogManager.LogD("是否启用折叠屏适配:" + mIsOpen);
        if (!mIsOpen) {
            //不启用折叠屏适配
            GalaLogManager.LogD("不启用折叠屏适配");
            return;
        }

        //折叠屏适配 屏幕比例
        String szscale = FileUtil.readSDKPropertyInfo(GalaContext.applicationContext, "gala_base_screen_adapter_scale");
        // The value "unknow" counts as unset; any other value must parse as a float.
        if (!TextUtils.isEmpty(szscale) && !szscale.equals("unknow")) {
            scale = Float.valueOf(szscale);
        } else {
            // 未配置时使用默认比例
            scale = 0.7692308F;
        }
    }

    public static ScreenAdapterManager getInstance() {
        return SingletonHolder.sInstance;
    }

    public FrameLayout.LayoutParams getAdaptationLayoutParams() {
        Point point = getScreenPoint();
        return getAdaptationLayoutParams(point.x, point.y);
    }

    /**
     * 分屏支持
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    private FrameLayout.LayoutParams getAdaptationLayoutParams(int screenX, int screenY) {
        // Example: in multi-window mode at 2000x1800 with scale 0.7692308, the height becomes
        // min(1538, 1800) = 1538 and the player is centred at full width.
        displayWidth = screenX;
        displayHeight = screenY;
        if (isScreenAdaptationNeed() && mIsOpen && mIsInMultiWindowMode) {//验证分屏
            displayHeight = Math.min((int) (displayWidth * scale), displayHeight);
            GalaLogManager.LogD("需要屏幕适配 宽:" + displayWidth + " 高:" + displayHeight);
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, displayHeight, Gravity.CENTER);
        }

        if (!mIsInMultiWindowMode) {
            GalaLogManager.LogD("全屏模式 不需要屏幕适配 宽:" + displayWidth + " 高:" + displayHeight);
        }
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    }

    public Boolean isScreenAdaptationNeed() {
        // Read on every call, so a change to the property applies at the next check.
        boolean ignoreAdapter = FileUtil.readSDKPropertyInfo(GalaContext.applicationContext, "gala_base_screen_adapter_ignore").equalsIgnoreCase("true");
        if (ignoreAdapter) {
            //强制不适配
            GalaLogManager.LogD("不适配分屏");
            return false;
        }
        if ((Build.MANUFACTURER.contains("VIVO") || Build.MANUFACTURER.contains("vivo")) && (Build.MODEL.contains("x21") || Build.MODEL.contains("X21"))) {
            //vivo X21 不做适配
            return false;
        }
        return true;
    }

    public int getAppWidth() {
        // Measures again on each call instead of returning the last stable value in mAppWidth.
        return getScreenPoint().x;
    }

    public int getAppHeight() {
        return getScreenPoint().y;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    private Point getScreenPoint() {
        Activity activity = getMainActivity();
        if (activity == null) {
            // Without an activity the size is 0x0.
            return new Point();
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        if (mIsInMultiWindowMode) {
            GalaLogManager.LogD("当前是多窗口模式");
            display.getSize(point);
        } else {
            GalaLogManager.LogD("当前是全屏模式");
            display.getRealSize(point);
        }
        // The decor view's laid-out size wins; the display size is only used when neither the
        // decor view nor the content view has a size yet.
        Point windowPoint = getWindowPoint(activity);
        return windowPoint != null ? windowPoint : point;
    }

    /**
     * 将触屏事件传给 unity
     *
     * @param event 触屏事件
     * @return 是否已传给 unity 并被处理
     */
    public boolean onTouchEvent(MotionEvent event) {
        // A touch goes to Unity only when a player is set and the raw point lies inside the
        // player, so touches on the area left by a shrunk player return false.
        boolean mCanInject = true;
        if (mUnityPlayer == null) {
            mCanInject = false;
        } else {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            if (!isTouchPointInView(mUnityPlayer, x, y)) {
                mCanInject = false;
                GalaLogManager.LogE("触碰区域在屏幕外,不传入unity");
            }
        }
        if (mCanInject) {
            return mUnityPlayer.injectEvent(event);
        }
        return false;
    }

    /**
     * 触摸点是否在view范围内
     */
    private Boolean isTouchPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        // Screen coordinates are used so they match getRawX and getRawY; the bounds check includes
        // both edges.
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        return y >= top && y <= bottom && x >= left && x <= right;
    }

    public void onResume() {
        if (!mIsOpen) {
            //不启用折叠屏适配
            GalaLogManager.LogD("不启用折叠屏适配");
            return;
        }
        // Set before attaching, because attachWindowSizeObserver does nothing while not visible.
        mIsVisible = true;
        attachWindowSizeObserver();
        scheduleStableSizeCheck("onResume");
    }

    public void onPause() {
        if (!mIsOpen) {
            //不启用折叠屏适配
            GalaLogManager.LogD("不启用折叠屏适配");
            return;
        }
        mIsVisible = false;
        // Removes the listener, cancels the pending check and resets the tracker.
        detachWindowSizeObserver();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (!mIsOpen) {
            //不启用折叠屏适配
            GalaLogManager.LogD("不启用折叠屏适配");
            return;
        }

        GalaLogManager.LogD("onWindowFocusChanged hasFocus:" + hasFocus);
        // Losing focus only logs; only gaining it starts a check.
        if (hasFocus) {
            attachWindowSizeObserver();
            scheduleStableSizeCheck("onWindowFocusChanged");
        }
    }

    @TargetApi(24)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (!mIsOpen) {
            //不启用折叠屏适配
            GalaLogManager.LogD("不启用折叠屏适配");
            return;
        }
        GalaLogManager.LogD("onMultiWindowModeChanged");
        mIsInMultiWindowMode = isInMultiWindowMode;
        attachWindowSizeObserver();
        scheduleStableSizeCheck("onMultiWindowModeChanged");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (!mIsOpen) {
            //不启用折叠屏适配
            GalaLogManager.LogD("不启用折叠屏适配");
            return;
        }
        GalaLogManager.LogD("onConfigurationChanged");
        Activity activity = getMainActivity();
        // Always false below API 24, where isInMultiWindowMode is not available.
        mIsInMultiWindowMode = activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
        attachWindowSizeObserver();
        scheduleStableSizeCheck("onConfigurationChanged");
    }

    private void checkStableWidthAndHeight() {
        if (!mIsVisible) {
            return;
        }

        attachWindowSizeObserver();
        Point point = getScreenPoint();
        int width = point.x;
        int height = point.y;
        // Not stable yet: take another sample later, so polling goes on until record returns true
        // or the activity is paused.
        if (!mStableSizeTracker.record(width, height)) {
            GalaLogManager.LogD("等待窗口尺寸稳定:" + width + ":" + height);
            postNextStableSizeCheck();
            return;
        }

        // Sends the tracker's candidate size rather than this sample.
        dispatchStableSize(mStableSizeTracker.getCandidateWidth(), mStableSizeTracker.getCandidateHeight());
    }

    private void dispatchStableSize(int currentAppWidth, int currentAppHeight) {
        if ((currentAppWidth != mAppWidth || currentAppHeight != mAppHeight) && mIsVisible) {
            // Params are built before mAppWidth and mAppHeight are updated; building them also
            // sets displayWidth and displayHeight for the JSON below.
            FrameLayout.LayoutParams layoutParams = getAdaptationLayoutParams(currentAppWidth, currentAppHeight);
            mAppWidth = currentAppWidth;
            mAppHeight = currentAppHeight;
            GalaLogManager.LogD("稳定应用宽高发生变化需要处理:" + mAppWidth + ":" + mAppHeight);

            // The event below is still sent to the game when no player is set or adaptation is
            // ignored.
            if (isScreenAdaptationNeed() && mUnityPlayer != null) {
                mUnityPlayer.setLayoutParams(layoutParams);
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("width", mAppWidth);
                jsonObject.put("height", mAppHeight);
                jsonObject.put("displayWidth", displayWidth);
                jsonObject.put("displayHeight", displayHeight);
                GalaLogManager.LogD("分屏-当前屏幕宽高：" + jsonObject.toString());
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_display_size_changed", jsonObject.toString());
            } catch (JSONException e) {
                GalaLogManager.e(e);
            }
            return;
        }

        GalaLogManager.LogD("应用宽高未发生变化或者当前不可见不必处理:" + mAppWidth + ":" + mAppHeight);
    }

    private void scheduleStableSizeCheck(String reason) {
        Activity activity = getMainActivity();
        if (activity == null) {
            GalaLogManager.LogD("无法检查窗口尺寸, Activity 为空, reason:" + reason);
            return;
        }

        // Listener registration and view posts happen on the UI thread, so callers may use any
        // thread.
        activity.runOnUiThread(new ScheduleStableSizeCheckRunnable(this, reason));
    }

    private void postNextStableSizeCheck() {
        if (mObservedDecorView == null || !mIsVisible) {
            return;
        }

        // Removing first keeps at most one check queued on the decor view.
        mObservedDecorView.removeCallbacks(mStableSizeCheckRunnable);
        mObservedDecorView.postDelayed(mStableSizeCheckRunnable, STABLE_SIZE_CHECK_DELAY_MS);
    }

    private void attachWindowSizeObserver() {
        if (!mIsVisible) {
            return;
        }

        Activity activity = getMainActivity();
        if (activity == null || activity.getWindow() == null) {
            return;
        }

        View decorView = activity.getWindow().getDecorView();
        // The same decor view already holds the listener; adding it again would register it twice.
        if (decorView == mObservedDecorView) {
            return;
        }

        // Detaching also resets the tracker, so samples from the old decor view are dropped.
        detachWindowSizeObserver();
        mObservedDecorView = decorView;
        mObservedDecorView.addOnLayoutChangeListener(mWindowLayoutChangeListener);
    }

    private void detachWindowSizeObserver() {
        if (mObservedDecorView != null) {
            mObservedDecorView.removeCallbacks(mStableSizeCheckRunnable);
            mObservedDecorView.removeOnLayoutChangeListener(mWindowLayoutChangeListener);
            mObservedDecorView = null;
        }
        mStableSizeTracker.reset();
    }

    private Activity getMainActivity() {
        if (GalaContext.mainActivityContext instanceof Activity) {
            return (Activity) GalaContext.mainActivityContext;
        }
        return null;
    }

    private Point getViewPoint(View view) {
        if (view == null) {
            return null;
        }

        int width = view.getWidth();
        int height = view.getHeight();
        // Before the first layout the width and height are 0, so the measured size is tried, and
        // null is returned if that is 0 too.
        if (width <= 0 || height <= 0) {
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }

        if (width <= 0 || height <= 0) {
            return null;
        }

        return new Point(width, height);
    }

    private Point getWindowPoint(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return null;
        }

        Point decorViewPoint = getViewPoint(activity.getWindow().getDecorView());
        if (decorViewPoint != null) {
            return decorViewPoint;
        }

        // Used when the decor view has no size yet.
        return getViewPoint(activity.findViewById(android.R.id.content));
    }

    public void setUnityPlayerObject(UnityPlayer unityPlayer) {
        mUnityPlayer = unityPlayer;
        // While paused no check is queued; the next onResume will schedule one.
        if (mIsVisible) {
            scheduleStableSizeCheck("setUnityPlayerObject");
        }
    }

}
