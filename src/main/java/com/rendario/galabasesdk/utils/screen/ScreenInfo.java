/*
 * Builds snapshots of the display's cutout and rounded-corner geometry and turns them into JSON.
 * from reads the activity's window directly. fromWeb runs captureWebInfo on the main thread,
 * waiting at most 200 ms when called from another thread, and reduces the cutout flag to whether
 * the web view's bounds overlap any cutout rectangle. When collection fails, fixed snapshots are
 * returned: unavailable reports no cutout, while unknownWebInfo reports a cutout with no
 * rectangles. Rectangles are stored as {left, top, right, bottom} and radii in CORNER_NAMES order.
 */
package com.rendario.galabasesdk.utils.screen;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.RoundedCorner;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.rendario.galabasesdk.utils.deviceInfo.AbScreenUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏屏幕信息快照。
 */
public final class ScreenInfo {
    /**
     * The key order matches radii indices 0 to 3, which from fills and createJson reads.
     */
    private static final String[] CORNER_NAMES = {
        "topLeft", "topRight", "bottomRight", "bottomLeft"
    };

    private final boolean hasCutout;
    /**
     * Each entry is {left, top, right, bottom}. The list is filled only on API 28 and up, so older
     * devices can report a cutout with an empty list.
     */
    private final List<int[]> cutoutRects;
    private final boolean roundedCornersAvailable;
    /**
     * Always four values, zero where a corner has no rounding or the API level is below 31.
     */
    private final int[] roundedCornerRadii;

    ScreenInfo(boolean hasCutout, List<int[]> cutoutRects, boolean roundedCornersAvailable,
               int[] roundedCornerRadii) {
        this.hasCutout = hasCutout;
        // The list and array are stored by reference, and forWebBounds passes the same ones to the
        // snapshot it derives.
        this.cutoutRects = cutoutRects;
        this.roundedCornersAvailable = roundedCornersAvailable;
        this.roundedCornerRadii = roundedCornerRadii;
    }

    /**
     * 同步采集原生屏幕安全区信息。
     */
    public static ScreenInfo from(Activity activity) {
        // A null activity or window yields the unavailable snapshot instead of throwing.
        Window window = activity == null ? null : activity.getWindow();
        if (window == null) {
            return unavailable();
        }

        AbScreenUtil.CutoutInfo cutoutInfo = AbScreenUtil.getCutoutInfo(activity);
        boolean hasCutout;
        List<int[]> rects = new ArrayList<>();
        // Below API 28 only a yes/no answer is available, so rects stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            hasCutout = cutoutInfo.hasCutout();
            for (Rect rect : cutoutInfo.boundingRects) {
                rects.add(new int[]{rect.left, rect.top, rect.right, rect.bottom});
            }
        } else {
            hasCutout = AbScreenUtil.hasNotchInScreen(activity);
        }

        boolean roundedCornersAvailable = false;
        int[] roundedCornerRadii = new int[]{0, 0, 0, 0};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WindowInsets rootInsets = window.getDecorView().getRootWindowInsets();
            // Root insets are null while the decor view is not attached; corners then stay
            // unavailable with zero radii.
            if (rootInsets != null) {
                roundedCornersAvailable = true;
                roundedCornerRadii[0] =
                    getRoundedCornerRadius(rootInsets, RoundedCorner.POSITION_TOP_LEFT);
                roundedCornerRadii[1] =
                    getRoundedCornerRadius(rootInsets, RoundedCorner.POSITION_TOP_RIGHT);
                roundedCornerRadii[2] =
                    getRoundedCornerRadius(rootInsets, RoundedCorner.POSITION_BOTTOM_RIGHT);
                roundedCornerRadii[3] =
                    getRoundedCornerRadius(rootInsets, RoundedCorner.POSITION_BOTTOM_LEFT);
            }
        }

        return new ScreenInfo(hasCutout, rects, roundedCornersAvailable, roundedCornerRadii);
    }

    /**
     * 采集网页区域的屏幕信息。非主线程调用时投递到主线程并最多等待 200 毫秒，
     * 失败或超时时返回保守的 unknown 结果。
     */
    public static ScreenInfo fromWeb(Activity activity, Callable<? extends View> webViewProvider) {
        Callable<ScreenInfo> collector = () -> captureWebInfo(activity, webViewProvider);
        // On the main thread the collector runs inline. Posting the task and then waiting here
        // would block the looper that has to run it, so the wait could only time out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return collector.call();
            } catch (Exception e) {
                GalaLogManager.e("ScreenInfo", "\u7f51\u9875\u5c4f\u5e55\u4fe1\u606f\u91c7\u96c6\u5931\u8d25", e);
                return unknownWebInfo();
            }
        }

        FutureTask<ScreenInfo> task = new FutureTask<>(collector);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // post returns false when the main looper is quitting, and the task would then never run.
        if (!mainHandler.post(task)) {
            return unknownWebInfo();
        }
        try {
            return task.get(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by get; the unknown result below is still
            // returned.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            GalaLogManager.e("ScreenInfo",
                "\u7f51\u9875\u5c4f\u5e55\u4fe1\u606f\u91c7\u96c6\u672a\u5b8c\u6210\uff0c\u4fdd\u5b88\u62a5\u544a\u5218\u6d77",
                e);
        } finally {
            // After a timeout, cancel stops a task that has not started yet and removeCallbacks
            // drops it from the queue. cancel(false) lets a capture that is already running
            // finish.
            task.cancel(false);
            mainHandler.removeCallbacks(task);
        }
        return unknownWebInfo();
    }

    private static ScreenInfo captureWebInfo(Activity activity,
                                             Callable<? extends View> webViewProvider) {
        if (activity == null) {
            return unknownWebInfo();
        }
        // This physical-screen snapshot is the result for every early return below, so a finishing
        // activity or a missing web view still reports whole-screen cutout data.
        ScreenInfo screenInfo = from(activity);
        if (activity.isFinishing() || activity.isDestroyed()) {
            return screenInfo;
        }

        try {
            View webView = webViewProvider == null ? null : webViewProvider.call();
            // A view with no window token or a zero size is not laid out, so its bounds would mean
            // nothing.
            if (webView == null || webView.getWindowToken() == null
                || webView.getWidth() <= 0 || webView.getHeight() <= 0) {
                return screenInfo;
            }
            int[] location = new int[2];
            // Bounds are in window coordinates; e.g. a 1080x2000 view placed at (0, 120) gives {0,
            // 120, 1080, 2120}.
            webView.getLocationInWindow(location);
            int webLeft = location[0];
            int webTop = location[1];
            int webRight = webLeft + webView.getWidth();
            int webBottom = location[1] + webView.getHeight();
            return screenInfo.forWebBounds(new int[]{
                webLeft, webTop, webRight, webBottom
            });
        } catch (Exception e) {
            GalaLogManager.e("ScreenInfo",
                "\u7f51\u9875\u51e0\u4f55\u4e0d\u53ef\u7528\uff0c\u4fdd\u7559\u7269\u7406\u5c4f\u5e55\u4fe1\u606f",
                e);
        }
        return screenInfo;
    }

    /**
     * 按网页区域是否与刘海矩形相交，从同一份采集快照派生网页结果。
     */
    ScreenInfo forWebBounds(int[] webBounds) {
        // Malformed or empty bounds, or no rectangles to test, return this snapshot unchanged,
        // including a hasCutout that came from the pre-API-28 check.
        if (webBounds == null || webBounds.length != 4
            || webBounds[0] >= webBounds[2] || webBounds[1] >= webBounds[3]
            || cutoutRects.isEmpty()) {
            return this;
        }
        boolean intersectsHole = false;
        for (int[] rect : cutoutRects) {
            // The comparisons are strict, so rectangles that only share an edge do not count. E.g.
            // cutout {500, 0, 580, 80} against web {0, 120, 1080, 2120}: 120 < 80 fails, so
            // hasCutout becomes false.
            if (rect[0] < webBounds[2] && webBounds[0] < rect[2]
                && rect[1] < webBounds[3] && webBounds[1] < rect[3]) {
                intersectsHole = true;
                break;
            }
        }
        // Only hasCutout changes; the rectangles remain the full-screen ones.
        return new ScreenInfo(intersectsHole, cutoutRects, roundedCornersAvailable,
            roundedCornerRadii);
    }

    private static ScreenInfo unknownWebInfo() {
        // hasCutout is true so that a caller without geometry assumes an obstruction is present.
        return new ScreenInfo(true, new ArrayList<int[]>(), false, new int[]{0, 0, 0, 0});
    }

    private static ScreenInfo unavailable() {
        return new ScreenInfo(false, new ArrayList<int[]>(), false, new int[]{0, 0, 0, 0});
    }

    private static int getRoundedCornerRadius(WindowInsets insets, int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RoundedCorner corner = insets.getRoundedCorner(position);
            // A corner without rounding yields null and maps to 0.
            return corner == null ? 0 : corner.getRadius();
        }
        return 0;
    }

    public JSONObject toJson() {
        try {
            // If serializing the real data throws, a second attempt with unavailable values is
            // made, and an empty object is the last resort, so callers get an object rather than
            // an exception.
            return createJson(hasCutout, cutoutRects, roundedCornersAvailable, roundedCornerRadii);
        } catch (Exception e) {
            GalaLogManager.e("ScreenInfo",
                "\u5c4f\u5e55\u4fe1\u606f\u5e8f\u5217\u5316\u5931\u8d25\uff0c\u8fd4\u56de\u4e0d\u53ef\u7528\u72b6\u6001",
                e);
            try {
                return createJson(false, new ArrayList<int[]>(), false, new int[]{0, 0, 0, 0});
            } catch (JSONException ignored) {
                return new JSONObject();
            }
        }
    }

    private static JSONObject createJson(boolean hasCutout, List<int[]> cutoutRects,
                                         boolean roundedCornersAvailable,
                                         int[] roundedCornerRadii) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("hasCutout", hasCutout);

        JSONArray rects = new JSONArray();
        // A rect with fewer than four entries throws here, and toJson turns that into the
        // fallback.
        for (int[] rect : cutoutRects) {
            JSONObject item = new JSONObject();
            item.put("left", rect[0]);
            item.put("top", rect[1]);
            item.put("right", rect[2]);
            item.put("bottom", rect[3]);
            rects.put(item);
        }
        json.put("cutoutRects", rects);

        json.put("roundedCornersAvailable", roundedCornersAvailable);
        JSONObject corners = new JSONObject();
        for (int index = 0; index < CORNER_NAMES.length; index++) {
            // E.g. radii {40, 40, 0, 0} become topLeft 40, topRight 40, bottomRight 0, bottomLeft
            // 0.
            corners.put(CORNER_NAMES[index], roundedCornerRadii[index]);
        }
        json.put("roundedCorners", corners);
        return json;
    }
}
