/*
 * Supplies screen metrics, unit conversion, window and system-bar setup, main-thread toasts, and
 * detection of display cutouts (notches). On API 28 and above, getCutoutInfo reads the standard
 * DisplayCutout from the decor view's root insets and, when that reports nothing on devices
 * matched by isOplusDevice, rebuilds a cutout from framework string resources or system properties
 * through CutoutFallbackResolver, rotating it and mapping it into window coordinates. Below API
 * 28, vendor checks made by reflection, system properties and package features decide instead. The
 * normalized CutoutInfo feeds hasNotchInScreen, getNotchInScreenHeight and getCutoutPosition.
 */
package com.rendario.galabasesdk.utils.deviceInfo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 获取系统详细信息的工具
 */
public class AbScreenUtil {
    /**
     * the property for main screen cutout
     */
    private static final String OPLUS_MAIN_CUTOUT_PROPERTY = "ro.oplus.display.screen.heteromorphism";
    /**
     * the property for secondary screen cutout
     */
    private static final String OPLUS_SECONDARY_CUTOUT_PROPERTY = "ro.oplus.display.secondary.screenhole.position";
    private static final int ROUNDED_IN_SCREEN_VIVO = 0x00000008;

    /**
     * 屏蔽工具类中无用的构造方法
     */
    private AbScreenUtil() {
        // Throwing here also blocks reflective construction, so the class is only used through its
        // static methods.
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void setViewWH(View view, final int widthPix, final int heightPix) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view with no layout params yet gets no resize; sizes are in pixels.
        if (params == null) {
            return;
        }
        params.width = widthPix;
        params.height = heightPix;
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * 获得屏幕宽度(单位：像素)
     *
     * @param context
     * @return 获得屏幕宽度(单位：像素)
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getMetrics reports the app-usable display area, which can exclude system decorations;
        // the cutout code uses getRealMetrics for the full size.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * @param dp 是否转化为dp单位,为false的时候就是返回像素pix的宽度
     * @return 屏幕宽度
     */
    public static int getScreenWidth(Context context, boolean dp) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        if (dp) {
            // Divides then truncates: 1080 px at density 2.75 gives 392.7, returned as 392 dp.
            return (int) (outMetrics.widthPixels / outMetrics.density);
        }
        return outMetrics.widthPixels;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static int getScreenHeight(Context context, boolean dp) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        if (dp) {
            return (int) (outMetrics.heightPixels / outMetrics.density);
        }
        return outMetrics.heightPixels;
    }

    public static int getStatusHeight(Context context) {
        // -1 is returned when the reflective lookup below fails.
        int statusHeight = -1;
        try {
            // Reads the status_bar_height resource id from the internal R$dimen class by
            // reflection, then resolves it to pixels with this context's resources.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusHeight = context.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    public static int titleBarHeight(Activity activity) {
        Rect outRect1 = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
        int statusTop = outRect1.top;

        Window window = activity.getWindow();

        View contentView = window.findViewById(Window.ID_ANDROID_CONTENT);
        int contentViewTop = contentView.getTop();

        // Only meaningful after layout has run; before that the content view's top is 0 and the
        // result is zero or negative.
        int titleBarHeight = contentViewTop - statusTop;
        return titleBarHeight;
    }

    /**
     * 根据手机分辨率从 dp单位 转换为 px(像素)
     *
     * @param context
     * @param dpValue dp
     * @return 像素 px
     */
    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 27 dp at
        // density 2.75 is 74.25, plus 0.5 gives 74.75, returned as 74.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Shared by showToast and execute; showToast assigns it before calling execute, which needs it
     * to be set when posting from a background thread.
     */
    private static Handler mainHandler;

    /**
     * 展示toast
     *
     * @param context
     * @param msg
     */
    public static void showToast(final Context context, final String msg) {
        mainHandler = new Handler(Looper.getMainLooper());
        execute(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


    private static void execute(Runnable runnable) {
        // On the main thread the toast is shown inline; from any other thread it is posted, so the
        // Toast is always created on the main looper.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * 刘海屏| 水滴屏适配与隐藏系统上下导航
     *
     * @param activity
     * @param hideNavigation
     */
    public static void adaptNotchScreen(Activity activity, boolean hideNavigation) {
        // From API 28 the window goes fullscreen and its content may extend into the short-edge
        // cutout area; on older versions only the optional navigation hiding below applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        if (hideNavigation) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            hideNavigation(activity);
        }
    }

    public static void hideNavigation(Activity activity) {
        // This call sets the whole visibility value, so flags set earlier on the decor view, such
        // as the fullscreen flags from adaptNotchScreen, are replaced by these two.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }


    /**
     * 获取设备是否有刘海屏
     *
     * @param activity
     * @return
     */
    public static boolean hasNotchInScreen(Activity activity) {
        // From API 28 only the normalized cutout counts; below it the vendor checks run in order
        // and stop at the first true result.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                hasNotchInScreenAtAndroidP(activity) :
                (hasNotchInScreenAtHW(activity)
                        || hasNotchInScreenAtXiaomi()
                        || hasNotchInScreenAtOppo(activity)
                        || hasNotchInScreenAtVivo(activity));
    }

    private static boolean hasNotchInScreenAtAndroidP(Activity activity) {
        return getCutoutInfo(activity).hasCutout();
    }

    private static final int NOTCH_IN_SCREEN_VIVO = 0x00000020;//是否有刘海

    /**
     * 是否有刘海屏幕
     *
     * @param context
     * @return
     */
    public static boolean hasNotchInScreenAtHW(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            // Fails with an exception on devices without this class, leaving ret false; the
            // reflected result is read through its string form.
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            Object result = get.invoke(HwNotchSizeUtil);
            ret = result != null ? Boolean.parseBoolean(result.toString()) : false;
        } catch (Exception e) {
            GalaLogManager.logE(e);
        }
        return ret;
    }

    private static boolean hasNotchInScreenAtXiaomi() {
        // A notch is reported only when the property equals "1"; an unset property or a reflection
        // failure falls back to "0", giving false.
        return getProperty("ro.miui.notch", "0").equals("1");
    }

    /**
     * 通过反射读取系统属性，失败时返回默认值
     */
    private static String getProperty(String key, String defaultValue) {
        try {
            // SystemProperties is not public API, so it is reached by reflection; get is static,
            // so the receiver passed to invoke is ignored.
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(systemProperties, key, defaultValue);
        } catch (Exception e) {
            GalaLogManager.logE(e);
            return defaultValue;
        }
    }

    private static boolean hasNotchInScreenAtOppo(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * Check if there's a notch.
     */
    private static boolean hasNotchInScreenAtVivo(Context context) {
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class ftFeature = classLoader.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            // The flag constant is passed as the feature id; any reflection failure is logged and
            // reported as no notch.
            Object ret = get.invoke(ftFeature, NOTCH_IN_SCREEN_VIVO);
            return ret != null ? Boolean.parseBoolean(ret.toString()) : false;
        } catch (Exception e) {
            GalaLogManager.logE(e);
        }
        return false;
    }


    private static int getNotchInScreenSizeAtAndroidP(Activity activity) {
        CutoutInfo cutoutInfo = getCutoutInfo(activity);
        GalaLogManager.LogI("刘海信息来源:" + cutoutInfo.source
                + " 安全距离:" + cutoutInfo.safeInsetLeft + ","
                + cutoutInfo.safeInsetTop + ","
                + cutoutInfo.safeInsetRight + ","
                + cutoutInfo.safeInsetBottom);
        // Returns the first non-zero safe inset rather than the height of the cutout's bounding
        // rect.
        return cutoutInfo.getPrimarySafeInset();
    }

    /**
     * 获取 刘海 /打孔屏 高度
     *
     * @return
     */
    public static int getNotchInScreenHeight(Activity activity) {
        // The first matching branch wins: API 28+ uses the cutout safe inset, hasNotchInScreenAtHW
        // uses the second entry of [width, height] (0 if the lookup failed), two vendor branches
        // use fixed pixel values, and hasNotchInScreenAtVivo converts 27 dp to pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int ret = getNotchInScreenSizeAtAndroidP(activity);
            return ret;
        } else if (hasNotchInScreenAtHW(activity)) {
            int[] ret = getNotchInScreenSizeAtHW(activity);
            return ret[1];
        } else if (hasNotchInScreenAtXiaomi()) {
            return 89;//小米的刘海的高度是固定的
        } else if (hasNotchInScreenAtOppo(activity)) {
            return 80;
        } else if (hasNotchInScreenAtVivo(activity)) {
            return dp2px(activity, 27);
        } else {
            return 0;
        }
    }

    /**
     * 刘海屏信息封装类
     */
    public static final class CutoutInfo {

        /**
         * Shared no-cutout result: no rects and zero insets, so hasCutout returns false.
         */
        private static final CutoutInfo NONE = new CutoutInfo(
                Collections.<Rect>emptyList(), 0, 0, 0, 0, "NONE");

        @NonNull
        public final List<Rect> boundingRects;
        public final int safeInsetLeft;
        public final int safeInsetTop;
        public final int safeInsetRight;
        public final int safeInsetBottom;
        @NonNull
        public final String source;

        private CutoutInfo(
                @NonNull List<Rect> boundingRects,
                int safeInsetLeft,
                int safeInsetTop,
                int safeInsetRight,
                int safeInsetBottom,
                @NonNull String source) {
            // The list is copied and wrapped read-only, so later edits to the caller's list do not
            // reach it; the Rect objects themselves are shared, not copied.
            this.boundingRects = Collections.unmodifiableList(new ArrayList<>(boundingRects));
            this.safeInsetLeft = safeInsetLeft;
            this.safeInsetTop = safeInsetTop;
            this.safeInsetRight = safeInsetRight;
            this.safeInsetBottom = safeInsetBottom;
            this.source = source;
        }

        public boolean hasCutout() {
            // Presence depends only on bounding rects, not on the insets.
            return !boundingRects.isEmpty();
        }

        public int getPrimarySafeInset() {
            // Checks left, right, top, then bottom and returns the first non-zero value; insets
            // (0, 80, 0, 0) give 80, and all zeros give 0.
            if (safeInsetLeft != 0) {
                return safeInsetLeft;
            }
            if (safeInsetRight != 0) {
                return safeInsetRight;
            }
            if (safeInsetTop != 0) {
                return safeInsetTop;
            }
            return safeInsetBottom;
        }
    }

    /**
     * 获取刘海屏标准化信息。
     * <p>
     * Android P 及以上系统优先使用系统提供的 {@link DisplayCutout}。
     * 如果是 OPPO/一加/realme 且标准接口未返回刘海，则读取厂商 fallback。
     */
    @NonNull
    public static CutoutInfo getCutoutInfo(@Nullable Activity activity) {
        // A null activity or an API level below 28 always yields NONE.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return CutoutInfo.NONE;
        }
        CutoutInfo standardInfo = getStandardCutoutInfo(activity);
        if (standardInfo.hasCutout()) {
            return standardInfo;
        }
        // The vendor fallback runs only when the standard cutout reported no rects.
        CutoutInfo oplusInfo = getFrameworkOrOplusCutoutInfo(activity);
        if (oplusInfo.hasCutout()) {
            return oplusInfo;
        }
        return CutoutInfo.NONE;
    }

    /**
     * 获取刘海区域信息 外部接口
     *
     * @param activity
     * @return left|top|right|bottom{#}side|align
     */
    public static String getCutoutPosition(Activity activity) {
        CutoutInfo cutoutInfo = getCutoutInfo(activity);
        // No cutout gives an empty string; otherwise only the first bounding rect is described.
        if (!cutoutInfo.hasCutout()) {
            return "";
        }
        Rect bounds = cutoutInfo.boundingRects.get(0);
        DisplayMetrics realMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);

        String side;
        String align;
        // The side is the first positive safe inset in the order left, right, top; anything else,
        // including a rect with all insets zero, is reported as Bottom.
        if (cutoutInfo.safeInsetLeft > 0) {
            side = "Left";
            // Math.max(1, ...) keeps the ratio finite if the reported size is zero.
            align = secondaryDirection((float) bounds.centerY() / Math.max(1, realMetrics.heightPixels),
                    "Top", "Bottom");
        } else if (cutoutInfo.safeInsetRight > 0) {
            side = "Right";
            align = secondaryDirection((float) bounds.centerY() / Math.max(1, realMetrics.heightPixels),
                    "Top", "Bottom");
        } else if (cutoutInfo.safeInsetTop > 0) {
            side = "Top";
            align = secondaryDirection((float) bounds.centerX() / Math.max(1, realMetrics.widthPixels),
                    "Left", "Right");
        } else {
            side = "Bottom";
            align = secondaryDirection((float) bounds.centerX() / Math.max(1, realMetrics.widthPixels),
                    "Left", "Right");
        }
        // For example a rect (500, 0, 580, 80) with a top inset on a 1080-wide display has centerX
        // 540, ratio 0.5, giving "500|0|580|80{#}Top|Middle".
        String info = bounds.left + "|" + bounds.top + "|" + bounds.right + "|" + bounds.bottom
                + "{#}" + side + "|" + align;
        GalaLogManager.LogD("刘海位置数据：" + info + " 来源：" + cutoutInfo.source);
        return info;
    }

    @NonNull
    private static String secondaryDirection(float ratio,
                                             @NonNull String firstDirection,
                                             @NonNull String lastDirection) {
        // Above 0.6 picks the last direction, below 0.4 the first, and 0.4 to 0.6 inclusive gives
        // "Middle".
        if (ratio > 0.6f) {
            return lastDirection;
        }
        if (ratio < 0.4f) {
            return firstDirection;
        }
        return "Middle";
    }

    @NonNull
    @TargetApi(Build.VERSION_CODES.P)
    private static CutoutInfo getStandardCutoutInfo(@NonNull Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (root == null) {
            return CutoutInfo.NONE;
        }
        // Root insets are null while the decor view is not attached to a window, so calling this
        // too early reports no cutout.
        WindowInsets windowInsets = root.getRootWindowInsets();
        if (windowInsets == null) {
            return CutoutInfo.NONE;
        }
        DisplayCutout cutout = windowInsets.getDisplayCutout();
        if (cutout == null || cutout.getBoundingRects().isEmpty()) {
            return CutoutInfo.NONE;
        }
        // Copies are made so the merge below can widen a rect without touching the platform's
        // objects.
        List<Rect> boundingRects = copyRects(cutout.getBoundingRects());
        // Path merging needs API 31 and is applied only when there is exactly one rect, so the
        // path cannot be matched to the wrong one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && boundingRects.size() == 1) {
            mergeCutoutPathBounds(cutout, root, boundingRects.get(0));
        }
        return new CutoutInfo(
                boundingRects,
                cutout.getSafeInsetLeft(),
                cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(),
                cutout.getSafeInsetBottom(),
                "DisplayCutout");
    }

    @NonNull
    private static List<Rect> copyRects(@NonNull List<Rect> source) {
        List<Rect> copy = new ArrayList<>(source.size());
        for (Rect rect : source) {
            copy.add(new Rect(rect));
        }
        return copy;
    }

    @TargetApi(Build.VERSION_CODES.S)
    private static void mergeCutoutPathBounds(@NonNull DisplayCutout cutout,
                                              @NonNull View root,
                                              @NonNull Rect boundingRect) {
        Path path = cutout.getCutoutPath();
        if (path == null || path.isEmpty()) {
            return;
        }
        RectF pathBounds = new RectF();
        // The exact bounds of the cutout path are computed, not an approximation of its control
        // points.
        path.computeBounds(pathBounds, true);
        if (pathBounds.isEmpty()) {
            return;
        }
        // The path bounds are treated as screen coordinates and shifted by the decor view's
        // on-screen position to match the bounding rect's frame; floor and ceil widen them outward
        // so partial pixels are covered.
        int[] rootLocation = new int[2];
        root.getLocationOnScreen(rootLocation);
        CutoutRectResolver.Bounds standardRect = new CutoutRectResolver.Bounds(
                boundingRect.left,
                boundingRect.top,
                boundingRect.right,
                boundingRect.bottom);
        CutoutRectResolver.Bounds merged = CutoutRectResolver.mergeIfOverlapping(
                standardRect,
                new CutoutRectResolver.Bounds(
                        (int) Math.floor(pathBounds.left) - rootLocation[0],
                        (int) Math.floor(pathBounds.top) - rootLocation[1],
                        (int) Math.ceil(pathBounds.right) - rootLocation[0],
                        (int) Math.ceil(pathBounds.bottom) - rootLocation[1]));
        // The rect is updated only when mergeIfOverlapping hands back a different Bounds object
        // than the one passed in.
        if (merged != standardRect) {
            boundingRect.set(merged.left, merged.top, merged.right, merged.bottom);
        }
    }

    @NonNull
    private static CutoutInfo getFrameworkOrOplusCutoutInfo(@NonNull Activity activity) {
        if (!isOplusDevice()) {
            return CutoutInfo.NONE;
        }
        View root = activity.getWindow().getDecorView();
        // Needs an attached, laid-out decor view, because its size and screen position are used to
        // map the cutout into window coordinates.
        if (root == null || root.getWindowToken() == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return CutoutInfo.NONE;
        }
        DisplayMetrics realMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealMetrics(realMetrics);
        int rotation = display.getRotation();
        // In 90 and 270 degree rotations the real metrics are swapped relative to the natural
        // orientation, so they are swapped back: a real 2400x1080 landscape display gives logical
        // width 1080 and height 2400.
        boolean landscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        int logicalWidth = landscape ? realMetrics.heightPixels : realMetrics.widthPixels;
        int logicalHeight = landscape ? realMetrics.widthPixels : realMetrics.heightPixels;

        // An unset property comes back as the empty default before parsing.
        CutoutFallbackResolver.Bounds mainProperty = CutoutFallbackResolver.parsePropertyRect(
                getProperty(OPLUS_MAIN_CUTOUT_PROPERTY, ""));
        CutoutFallbackResolver.Bounds secondaryProperty = CutoutFallbackResolver.parsePropertyRect(
                getProperty(OPLUS_SECONDARY_CUTOUT_PROPERTY, ""));
        boolean useSecondary = CutoutFallbackResolver.shouldUseSecondary(secondaryProperty, logicalWidth);
        String frameworkResourceName = useSecondary
                ? "config_secondaryBuiltInDisplayCutoutRectApproximation"
                : "config_mainBuiltInDisplayCutoutRectApproximation";
        // The framework resource for the chosen display is tried first; the matching property rect
        // is used only when that parse yields null, and source records which one won.
        String frameworkValue = getAndroidStringResource(activity, frameworkResourceName);
        CutoutFallbackResolver.Bounds logicalRect = CutoutFallbackResolver.parseFrameworkRect(
                frameworkValue, logicalWidth, realMetrics.density);
        String source = "Framework:" + frameworkResourceName;
        if (logicalRect == null) {
            source = useSecondary ? OPLUS_SECONDARY_CUTOUT_PROPERTY : OPLUS_MAIN_CUTOUT_PROPERTY;
            logicalRect = useSecondary ? secondaryProperty : mainProperty;
        }
        if (logicalRect == null) {
            return CutoutInfo.NONE;
        }
        // Turns the rect from natural-orientation coordinates into the current rotation; a null
        // result means no cutout.
        CutoutFallbackResolver.Bounds physicalRect = CutoutFallbackResolver.rotate(
                logicalRect, logicalWidth, logicalHeight, rotation);
        if (physicalRect == null) {
            return CutoutInfo.NONE;
        }

        int[] rootLocation = new int[2];
        root.getLocationOnScreen(rootLocation);
        // Maps the display-space rect into the decor view's coordinates using the real display
        // size and the view's position and size, which also yields the safe insets.
        CutoutFallbackResolver.WindowCutout windowCutout = CutoutFallbackResolver.toWindow(
                physicalRect,
                realMetrics.widthPixels,
                realMetrics.heightPixels,
                rootLocation[0],
                rootLocation[1],
                root.getWidth(),
                root.getHeight());
        if (windowCutout == null) {
            return CutoutInfo.NONE;
        }
        Rect rect = new Rect(windowCutout.bounds.left, windowCutout.bounds.top,
                windowCutout.bounds.right, windowCutout.bounds.bottom);
        return new CutoutInfo(Collections.singletonList(rect),
                windowCutout.safeInsetLeft,
                windowCutout.safeInsetTop,
                windowCutout.safeInsetRight,
                windowCutout.safeInsetBottom,
                source);
    }

    private static boolean isOplusDevice() {
        String manufacturer = Build.MANUFACTURER;
        // Manufacturer names are compared ignoring case.
        return "OPPO".equalsIgnoreCase(manufacturer)
                || "OnePlus".equalsIgnoreCase(manufacturer)
                || "realme".equalsIgnoreCase(manufacturer);
    }

    @NonNull
    private static String getAndroidStringResource(@NonNull Context context, @NonNull String name) {
        try {
            // getIdentifier returns 0 when no such framework string exists; that case and any
            // exception both give "".
            int resourceId = context.getResources().getIdentifier(name, "string", "android");
            if (resourceId == 0) {
                return "";
            }
            return context.getResources().getString(resourceId);
        } catch (Exception e) {
            GalaLogManager.logE(e);
            return "";
        }
    }

    /**
     * 返回[width height]
     */
    public static int[] getNotchInScreenSizeAtHW(Context context) {
        // Returned as [0, 0] when any reflective step fails; on success the vendor's array is cast
        // and returned as is.
        int[] empty = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            return (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            GalaLogManager.logE(e);
        }
        return empty;
    }


}
