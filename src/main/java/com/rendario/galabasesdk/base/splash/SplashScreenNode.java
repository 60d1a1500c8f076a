/*
 * Runs a list of splash screens as one node of a Chain, and calls the controller's next() when the
 * list ends, is skipped or cannot start. process() posts showSplash(0) to the UI thread.
 * showSplash gets a view through getView, which may inflate asynchronously, and
 * MyOnGetViewAsyncListener then plays either an alpha-keyframe image splash or a full-screen video
 * splash. When a splash ends and the end listener agrees, the next index is shown. skip(),
 * performCleanup() and releaseVideoResources() share the animator, current view, cached video root
 * and isFinished fields to tear the sequence down. A failed video is stored in shared preferences,
 * its slot is replayed as an image, and for three days later video splashes are shown as images
 * too.
 */
package com.rendario.galabasesdk.base.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater.OnInflateFinishedListener;
import androidx.core.util.Consumer;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.base.AbstractActivityLifecycleCallbacks;
import com.rendario.galabasesdk.base.ui.FullscreenVideoView;
import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.Chain.Controller;
import com.rendario.galabasesdk.chain.impl.AbstractActivityNode;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.deviceInfo.DisplayUtils;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * State is changed on the UI thread: process and skip post their work there, and inflation,
 * animator and media player callbacks are delivered there, so the plain fields below need no
 * locking.
 */
public class SplashScreenNode extends AbstractActivityNode {

    private static final String TAG = "SplashScreenNode";
    /**
     * Wall-clock time of the last video that played to completion; it is only read to add context
     * to failure log messages.
     */
    private static final String KEY_VIDEO_PLAY_SUCCESS_TIMESTAMP = "video_play_success_timestamp";
    /**
     * Wall-clock time of the last failed video; removed again when a later video completes, so a
     * value above 0 means the most recent recorded outcome was a failure.
     */
    private static final String KEY_VIDEO_PLAY_FAIL_TIMESTAMP = "video_play_fail_timestamp";
    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms. A failure stored at time T turns video splashes
     * into image splashes in showSplash until T + 259,200,000.
     */
    private static final long VIDEO_PLAY_RETRY_AFTER_FAILURE_INTERVAL_MS = 3 * 24 * 60 * 60 * 1000L;

    /**
     * Chosen once in the constructor; every show, hide and destroy in this node goes through it.
     */
    private final SplashContainer splashContainer;
    /**
     * Shared with the config. Entries are changed in place by setVideoSplash(false) when a video
     * fails or is inside the retry window.
     */
    private final List<SplashScreen> splashScreenList;
    /**
     * Only the image-splash alpha animator is kept here, so performCleanup can stop it without its
     * end callback firing.
     */
    private ObjectAnimator mCurrentAnimator;
    private Chain.Controller controller;
    /**
     * -1 until the first showSplash. Afterwards it is the last index passed in, which equals the
     * list size once the sequence has run past its end.
     */
    private int currentIndex = -1;
    /**
     * Once true, every pending callback (animator, video completion, skip) returns early, so
     * controller.next() is reached only once through them.
     */
    private boolean isFinished = false;
    /**
     * View currently on screen for the running splash; performCleanup and releaseVideoResources
     * hide it and null it.
     */
    private View mCurrentSplashView;
    private AbstractActivityLifecycleCallbacks mLifecycleCallbacks;
    private OnSplashStartedListener onSplashStartedListener;
    private OnSplashEndListener onSplashEndListener;
    /**
     * Inflated splash_video layout kept after the first video so later video splashes reuse it
     * instead of inflating again.
     */
    private View videoSplashRootView;
    /**
     * Play statistics keyed by splash index, filled only for video splashes and reported by
     * getVideoPlaySummary.
     */
    private final SparseArray<VideoSplashPlayInfo> videoSplashPlayInfos = new SparseArray<>();
    /**
     * Controller of the video splash still playing, so the summary can read its live position;
     * null between videos and after cleanup.
     */
    private SplashViewController lastVideoSplashViewController;

    /**
     * @param useDialog 是否使用 Dialog 作为开屏的容器
     */
    public SplashScreenNode(final @NonNull Activity activity, @NonNull SplashScreenConfig splashScreenConfig, boolean useDialog) {
        // The activity is passed to the base node, and getActivity() is asked for it again later,
        // where it can come back null.
        super(activity);
        splashScreenList = splashScreenConfig.getSplashList();
        if (useDialog) {
            splashContainer = new DialogSplashContainer();
        } else {
            splashContainer = new OldSplashContainer();
        }
    }

    public SplashScreenNode(final @NonNull Activity activity, @NonNull SplashScreenConfig splashScreenConfig) {
        this(activity, splashScreenConfig, false);
    }

    @Override
    public void process(final @NonNull Chain.Controller controller) {
        final Activity activity = getActivity();
        // Stored before the null check so skip() can still see a controller if called later.
        this.controller = controller;
        // Without an activity nothing can be shown, so the node marks itself finished and hands
        // control on at once.
        if (activity == null) {
            isFinished = true;
            splashContainer.destroy();
            controller.next();
            return;
        }
        // Posted because process may be called off the UI thread, while views and animators must
        // be touched on it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSplash(activity, controller, 0);
            }
        });
    }

    public void skip() {
        GalaLogManager.i(TAG, "skip");
        final Activity activity = getActivity();
        final Controller controller = this.controller;
        // Quick pre-check on the calling thread; skipping before process(), after the end, or with
        // no activity does nothing.
        if (activity == null || isFinished || controller == null) {
            GalaLogManager.i(TAG, "activity: " + activity + ", mIsFinished: " + isFinished + ", controller: " + controller);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the posted task because a splash may have ended between the
                // post and its run; this keeps next() from running twice.
                if (isFinished) {
                    return;
                }
                isFinished = true;
                GalaLogManager.i(TAG, "skip splash screen manually or by timeout");
                // Order matters: the animator is detached first so its cancel cannot start the
                // next splash, then views are hidden, then the container is destroyed, and only
                // then is the chain advanced.
                performCleanup(activity, true);
                releaseVideoResources();
                splashContainer.destroy();
                controller.next();
            }
        });
    }

    public boolean isViewDestroyed() {
        return splashContainer.isViewDestroyed();
    }

    /**
     * With releaseSplashView false the animator, lifecycle callbacks and video playback are
     * stopped, but the view stays on screen, as when an end listener returns false and keeps the
     * splash.
     */
    private void performCleanup(Activity activity, boolean releaseSplashView) {
        GalaLogManager.i(TAG, "performCleanup");
        ObjectAnimator animator = mCurrentAnimator;
        if (animator != null) {
            // cancel() also calls onAnimationEnd, which would run the end listener and show the
            // next splash, so listeners are removed first.
            animator.removeAllListeners();
            animator.cancel();
            mCurrentAnimator = null;
        }
        final AbstractActivityLifecycleCallbacks mLifecycleCallbacks = this.mLifecycleCallbacks;
        if (mLifecycleCallbacks != null && activity != null) {
            // The pause/resume hooks of a video splash are registered on the Application, so they
            // must be removed here or they keep driving a stopped video.
            activity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
            this.mLifecycleCallbacks = null;
        }
        final View mCurrentSplashView = this.mCurrentSplashView;
        if (mCurrentSplashView != null) {
            // An image splash has no R.id.videoView, so the lookup returns null and this step is
            // skipped.
            final FullscreenVideoView splashVideoView = mCurrentSplashView.findViewById(R.id.videoView);
            if (splashVideoView != null) {
                splashVideoView.stopPlayback();
            }
            if (releaseSplashView) {
                splashContainer.hideSplashView(mCurrentSplashView);
                this.mCurrentSplashView = null;
            }
        }
        // Stops getVideoPlaySummary from overwriting the stored position and duration with values
        // from a stopped view.
        lastVideoSplashViewController = null;
    }

    /**
     * Unlike performCleanup this drops the cached video layout, so a later video splash would
     * inflate a new one; used only when the whole node ends.
     */
    private void releaseVideoResources() {
        if (videoSplashRootView != null) {
            final FullscreenVideoView splashVideoView = videoSplashRootView.findViewById(R.id.videoView);
            if (splashVideoView != null) {
                splashVideoView.stopPlayback();
            }
            splashContainer.hideSplashView(videoSplashRootView);
            videoSplashRootView = null;

            // The cached root may be the current view, so the current view is cleared too to avoid
            // hiding it twice.
            mCurrentSplashView = null;
        }
    }

    private void showSplash(final @NonNull Activity activity, final Chain.Controller controller, int index) {
        // Set before the range check, so an index past the end is still recorded (see
        // getCurrentSplashIndex).
        currentIndex = index;
        List<SplashScreen> splashScreenList = this.splashScreenList;
        // Indices run from 0 up to size - 1; any other index, including an empty list at index 0,
        // ends the node.
        if (index >= 0 && index < splashScreenList.size()) {
            SplashScreen splashScreen = splashScreenList.get(index);
            if (splashScreen.isVideoSplash()) {
                final long lastVideoPlayFailTimestamp = SharedPreferenceManager.getLong(KEY_VIDEO_PLAY_FAIL_TIMESTAMP, 0, activity);
                // A stored value of 0 means no failure is on record. Example: a failure 2 days ago
                // gives 172,800,000 < 259,200,000, so this entry is shown as an image; after 4
                // days the video is tried again.
                if (lastVideoPlayFailTimestamp > 0 && System.currentTimeMillis() - lastVideoPlayFailTimestamp < VIDEO_PLAY_RETRY_AFTER_FAILURE_INTERVAL_MS) {
                    splashScreen.setVideoSplash(false); // 若上一次视频播放失败持续时间大于 3 天，那么仍播放视频
                }
            }
            // A new listener per index carries that index, so the result of an earlier, slower
            // inflation still applies to its own entry.
            getView(activity, splashScreen, controller, new MyOnGetViewAsyncListener(activity, controller, index));
        } else {
            isFinished = true;
            releaseVideoResources();
            splashContainer.destroy();
            controller.next();
        }
    }

    private void getView(Activity activity, @NonNull final SplashScreen splashScreen, Chain.Controller controller, final OnInflateFinishedListener listener) {
        final View videoSplashRootView = this.videoSplashRootView;
        // The first video inflation stores its root below; later video entries get it back at
        // once, synchronously, with resid 0.
        if (splashScreen.isVideoSplash() && videoSplashRootView != null) {
            if (listener != null) {
                listener.onInflateFinished(videoSplashRootView, 0, null);
            }
            return;
        } else if (!splashScreen.isVideoSplash() && splashScreen.getLayoutId() == 0) {
            // 图片开屏若是 View，则直接使用 View 开屏
            View view = splashScreen.getView();
            if (listener != null && view != null) {
                listener.onInflateFinished(view, 0, null);
            } else {
                isFinished = true;
                releaseVideoResources();
                splashContainer.destroy();
                controller.next();
            }
            return;
        }
        try {
            // AsyncLayoutInflater inflates off the main thread and reports on the main thread, so
            // the splash starts some time after showSplash returns.
            AsyncLayoutInflater asyncLayoutInflater = new AsyncLayoutInflater(activity);
            OnInflateFinishedListener newListener = new OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {
                    // Only a video root is cached, since image layouts differ for each entry.
                    if (splashScreen.isVideoSplash()) {
                        SplashScreenNode.this.videoSplashRootView = view;
                    }
                    if (listener != null) {
                        listener.onInflateFinished(view, resid, parent);
                    }
                }
            };
            asyncLayoutInflater.inflate(
                    splashScreen.isVideoSplash() ? R.layout.splash_video : splashScreen.getLayoutId(),
                    null,
                    newListener
            );
        } catch (Exception e) {
            GalaLogManager.e(e);
            controller.next();
        }
    }

    public void setOnSplashStartedListener(OnSplashStartedListener onSplashStartedListener) {
        this.onSplashStartedListener = onSplashStartedListener;
    }

    public void setOnSplashEndListener(OnSplashEndListener onSplashEndListener) {
        this.onSplashEndListener = onSplashEndListener;
    }

    /**
     * Returns -1 before the first splash, and the list size once the sequence has run past its
     * last entry.
     */
    public int getCurrentSplashIndex() {
        return currentIndex;
    }

    public String getVideoPlaySummary() {
        // Builds one text block per video splash played, separated by blank lines; returns an
        // empty string if no video was played.
        StringBuilder summary = new StringBuilder();
        final SparseArray<VideoSplashPlayInfo> videoSplashPlayInfos = this.videoSplashPlayInfos;
        final SplashViewController lastVideoSplashViewController = this.lastVideoSplashViewController;
        // A video still playing has no stored position yet, so its live position and duration are
        // copied in before printing.
        if (lastVideoSplashViewController != null) {
            VideoSplashPlayInfo info = videoSplashPlayInfos.get(lastVideoSplashViewController.getIndex());
            if (info != null) {
                info.lastPosition = lastVideoSplashViewController.getVideoCurrentPosition();
                info.duration = lastVideoSplashViewController.getVideoDuration();
            }
        }
        int size = videoSplashPlayInfos.size();
        // SparseArray keeps its keys sorted, so entries print in splash-index order.
        for (int i = 0; i < size; i++) {
            VideoSplashPlayInfo info = videoSplashPlayInfos.valueAt(i);
            if (info != null) {
                summary.append(info).append("\r\n\r\n");
            }
        }
        return summary.toString();
    }

    /**
     * Creates the entry for an index on first use and returns the same object afterwards.
     */
    private VideoSplashPlayInfo getVideoSplashPlayInfo(int index) {
        VideoSplashPlayInfo info = videoSplashPlayInfos.get(index);
        if (info == null) {
            info = new VideoSplashPlayInfo(index);
            videoSplashPlayInfos.put(index, info);
        }
        return info;
    }

    private static class VideoSplashPlayInfo {
        /**
         * Every field starts at -1 (or null) for "not recorded". Times are
         * SystemClock.elapsedRealtime() values, so differences are not affected by wall-clock
         * changes.
         */
        private long startTimeMillis = -1;
        private int lastPosition = -1;
        private int duration = -1;
        private long elapsedTimeMillisToCompletion = -1;
        private long elapsedTimeMillisToError = -1;
        /**
         * Holds the MediaPlayer error codes as "what: X, extra: Y"; stays null for a video that
         * completed.
         */
        private String errorMessage = null;
        private final int index;

        public VideoSplashPlayInfo(int index) {
            this.index = index;
        }

        @Override
        @NonNull
        public String toString() {
            return "[Video Splash " + index + "]"
                    + "\r\nstartTimeMillis: " + startTimeMillis
                    + "\r\nlastPosition: " + lastPosition
                    + "\r\nduration: " + duration
                    + "\r\nelapsedTimeMillisToCompletion: " + elapsedTimeMillisToCompletion
                    + "\r\nelapsedTimeMillisToError: " + elapsedTimeMillisToError
                    + "\r\nerrorMessage: " + errorMessage;
        }
    }

    @MainThread
    public interface OnSplashStartedListener {
        /**
         * Called once a splash is on screen, with a new SplashViewController for it, its 0-based
         * index and the list size.
         */
        void onSplashStarted(@NonNull Chain.Controller controller, @NonNull SplashViewController splashViewController, int index, int total);
    }

    @MainThread
    public interface OnSplashEndListener {
        /**
         * 返回 true 时移除当前开屏并继续显示下一个 splash
         */
        boolean onSplashEnd(@NonNull Chain.Controller controller, @NonNull SplashViewController splashViewController, int index, int total);
    }

    @UiThread
    public interface SplashViewController {
        /**
         * 返回开屏 View
         */
        View getSplashView();
        /**
         * 将开屏 View 移除并销毁其 SplashContainer
         */
        void removeSplashView();
        /**
         * 将视图添加到开屏容器中
         */
        void addContentView(Activity activity, @NonNull View view, ViewGroup.LayoutParams params);

        /**
         * True only when the splash view contains R.id.videoView and removeSplashView() has not
         * been called.
         */
        boolean isVideoSplash();

        boolean isVideoPlaying();

        /**
         * Returns milliseconds from the video view, or -1 for an image splash or after removal.
         */
        int getVideoCurrentPosition();

        int getVideoDuration();

        int getIndex();
    }

    /**
     * A thin wrapper over one splash view and the node's container. A new one is created at each
     * start and end callback of an image splash, but a video splash reuses one instance.
     */
    private static class SplashViewControllerImpl implements SplashViewController {
        private final int index;
        private final SplashContainer splashContainer;
        private final View splashView;
        private FullscreenVideoView videoView;

        public SplashViewControllerImpl(int index, @NonNull SplashContainer splashContainer, @NonNull View splashView) {
            this.index = index;
            this.splashContainer = splashContainer;
            this.splashView = splashView;
            if (splashView != null) {
                // Looked up once; null for image layouts, which makes every video query below
                // return false or -1.
                videoView = splashView.findViewById(R.id.videoView);
            }
        }

        @Override
        public View getSplashView() {
            return splashView;
        }

        @Override
        public void removeSplashView() {
            splashContainer.hideSplashView(splashView);
            // Destroys the whole shared container, not only this view, so no later splash can use
            // it.
            splashContainer.destroy();
            // After this the controller reports isVideoSplash() false and positions of -1.
            videoView = null;
        }

        @Override
        public void addContentView(Activity activity, @NonNull View view, ViewGroup.LayoutParams params) {
            splashContainer.addContentView(activity, view, params);
        }

        @Override
        public boolean isVideoSplash() {
            return videoView != null;
        }

        @Override
        public boolean isVideoPlaying() {
            return videoView != null && videoView.isPlaying();
        }

        @Override
        public int getVideoCurrentPosition() {
            if (videoView != null) {
                return videoView.getCurrentPosition();
            }
            return -1;
        }

        @Override
        public int getVideoDuration() {
            if (videoView != null) {
                return videoView.getDuration();
            }
            return -1;
        }

        @Override
        public int getIndex() {
            return index;
        }
    }

    /**
     * Receives the inflated or cached view for one index and starts the matching kind of splash.
     */
    private class MyOnGetViewAsyncListener implements OnInflateFinishedListener {

        /**
         * A weak reference because inflation finishes later; the activity may be gone by then and
         * must not be kept alive by this listener.
         */
        private final WeakReference<Activity> activityWeakRef;
        private final Controller controller;
        /**
         * Set in videoSplash; onVideoCompletion does nothing until then.
         */
        private Consumer<Boolean> onCompletion;
        private final int index;

        MyOnGetViewAsyncListener(@NonNull Activity activity, Controller controller, int index) {
            activityWeakRef = new WeakReference<>(activity);
            this.controller = controller;
            this.index = index;
        }

        @Override
        public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {
            Activity activity = activityWeakRef.get();
            // The activity ended while the view was inflating, so the container is destroyed and
            // the chain moves on without showing anything.
            if (activity == null || activity.isFinishing()) {
                if (splashContainer != null) {
                    splashContainer.destroy();
                }
                controller.next();
                return;
            }
            // The entry is read again here because showSplash may have turned it from video to
            // image before the view was asked for.
            SplashScreen splashScreen = splashScreenList.get(index);
            if (splashScreen.isVideoSplash()) {
                try {
                    videoSplash(activity, view, splashScreen);
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    controller.next();
                }
            } else {
                imageSplash(activity, view, splashScreen);
            }
        }

        private void imageSplash(Activity activity, View view, @NonNull SplashScreen splashScreen) {
            float[] floatValues = splashScreen.getValues();
            if (floatValues == null) {
                // Default keyframes fade in, hold, and fade out: 7 values make 6 equal intervals,
                // so with the 2000 ms default the view rises to full alpha in about 333 ms, stays
                // for about 1333 ms, and fades in the last 333 ms.
                float defaultAnimatorValue = 0f;
                floatValues = new float[]{defaultAnimatorValue, 1f, 1f, 1f, 1f, 1f, 0f};
            }
            long duration = splashScreen.getDuration();
            // A duration of 0 or less falls back to 2000 ms.
            if (duration <= 0) {
                duration = 2000;
            }
            mCurrentSplashView = view;

            final ObjectAnimator animator = ObjectAnimator.ofFloat(
                    view,
                    "alpha",
                    floatValues
            );
            // Kept so skip() and performCleanup can cancel it.
            mCurrentAnimator = animator;
            animator.setDuration(duration);

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Adding the view waits until the animation starts, and nothing is shown if
                    // the sequence was skipped or the activity is finishing.
                    if (activity.isFinishing() || isFinished) {
                        return;
                    }
                    splashContainer.showSplashView(activity, view);

                    OnSplashStartedListener onSplashStartedListener = SplashScreenNode.this.onSplashStartedListener;
                    if (onSplashStartedListener != null) {
                        onSplashStartedListener.onSplashStarted(
                                controller,
                                new SplashViewControllerImpl(
                                        index,
                                        splashContainer,
                                        view
                                ),
                                index,
                                splashScreenList.size()
                        );
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Also guards against a skip that ran after start; performCleanup strips the
                    // listener then, but this covers a finish that happened without it.
                    if (activity.isFinishing() || isFinished) {
                        return;
                    }
                    boolean isProcessed;
                    OnSplashEndListener onSplashEndListener = SplashScreenNode.this.onSplashEndListener;
                    if (onSplashEndListener != null) {
                        isProcessed = onSplashEndListener.onSplashEnd(
                                controller,
                                new SplashViewControllerImpl(
                                        index,
                                        splashContainer,
                                        view
                                ),
                                index,
                                splashScreenList.size()
                        );
                    } else {
                        // With no end listener every splash is released and the next one follows
                        // automatically.
                        isProcessed = true;
                    }
                    // Cleanup always runs; the view is hidden only when the splash is handed on.
                    performCleanup(activity, isProcessed);
                    if (isProcessed) {
                        showSplash(activity, controller, index + 1);
                    }
                }
            });
            animator.start();
        }

        private void videoSplash(Activity activity, View view, @NonNull SplashScreen splashScreen) {
            // Pixel size of the screen. The aspect ratio chooses the image set and the design
            // height that images are scaled from.
            final int screenWidth = DisplayUtils.getScreenWidth(activity);
            final int screenHeight = DisplayUtils.getScreenHeight(activity);
            final int[] largerDrawableRes;
            final int designedScreenHeight;
            // Example: 1080 x 1920 gives 0.5625 <= 1.5, so the larger images and a 2048 px design
            // height; 1920 x 1080 gives about 1.78 > 1.5, so the normal images and 1440 px.
            if ((screenWidth * 1.0f) / screenHeight <= 3.0f / 2) {
                largerDrawableRes = splashScreen.getLargerDrawableRes();
                designedScreenHeight = 2048;
            } else {
                largerDrawableRes = splashScreen.getDrawableRes();
                designedScreenHeight = 1440;
            }
            // A null array becomes empty, so both overlay images are cleared below and their
            // heights stay 0.
            final int[] drawableRes = largerDrawableRes == null ? new int[]{} : largerDrawableRes;

            final FullscreenVideoView videoView = view.findViewById(R.id.videoView);
            final ImageView warningIv = view.findViewById(R.id.warningIv);

            int warningImageHeight = 0;
            int bottomImageHeight = 0;

            // 使用 BitmapFactory 解码图片，可以不实际加载图片而获取其属性，如宽高等
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only outHeight and outWidth are filled; no bitmap memory is
            // used. The same options object is reused, so each height is read right after its own
            // decode.
            options.inJustDecodeBounds = true;

            // Index 0 is the warning image and index 1 the bottom image; a missing entry clears
            // that ImageView.
            if (drawableRes.length > 0) {
                int res = drawableRes[0];
                warningIv.setImageResource(res);
                // 解码位图以获取图片属性
                BitmapFactory.decodeResource(activity.getResources(), res, options);
                warningImageHeight = options.outHeight;
            } else {
                warningIv.setImageBitmap(null);
            }

            final ImageView bottomIv = view.findViewById(R.id.bottomIv);
            if (drawableRes.length > 1) {
                int res = drawableRes[1];
                bottomIv.setImageResource(res);
                // 解码位图以获取图片属性
                BitmapFactory.decodeResource(activity.getResources(), res, options);
                bottomImageHeight = options.outHeight;
            } else {
                bottomIv.setImageBitmap(null);
            }

            // The video is a raw resource of this app, addressed by package name and resource id.
            videoView.setVideoURI(Uri.parse("android.resource://"
                    + activity.getPackageName() + "/" + splashScreen.getVideoResId()));

            // Both overlays fade from alpha 0 to 1 together.
            final ObjectAnimator warningAnimator = ObjectAnimator.ofFloat(warningIv, "alpha", 0, 1);
            final ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomIv, "alpha", 0, 1);
            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(warningAnimator, bottomAnimator);
            // Started on the first rendered frame (see onInfo), so the overlays begin 1500 ms
            // after the video appears and are fully visible 500 ms later.
            animatorSet.setStartDelay(1500);
            animatorSet.setDuration(500);

            final int finalWarningImageHeight = warningImageHeight;
            final int finalBottomImageHeight = bottomImageHeight;
            videoView.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                private int lastVideoWidth;
                private int lastVideoHeight;

                @Override
                public void onVideoSizeChanged(@NonNull MediaPlayer mp, final int width, final int height) {
                    // The player may report the same size more than once; layout and volume are
                    // only redone when the size really changes.
                    if (lastVideoWidth == width && lastVideoHeight == height) {
                        return;
                    }
                    lastVideoWidth = width;
                    lastVideoHeight = height;
                    float volume = splashScreen.getVolume();
                    // Volume is set here because a MediaPlayer exists by the time this callback
                    // arrives.
                    mp.setVolume(volume, volume);
                    // Posted so the video view has been measured before its size is read.
                    videoView.post(new Runnable() {
                        @Override
                        public void run() {
                            final int videoViewWidth = videoView.getMeasuredWidth();
                            final int videoViewHeight = videoView.getMeasuredHeight();
                            // Width over height of the video stream, compared with the view's own
                            // ratio to see which side limits the picture.
                            float videoRatio = (width * 1.0f) / height;
                            float videoViewRatio;
                            float varHeight = videoViewHeight;
                            videoViewRatio = (videoViewWidth * 1.0f) / varHeight;

                            final ViewGroup.MarginLayoutParams warningIvLayoutParams =
                                    (ViewGroup.MarginLayoutParams) warningIv.getLayoutParams();
                            final ViewGroup.MarginLayoutParams bottomIvLayoutParams =
                                    (ViewGroup.MarginLayoutParams) bottomIv.getLayoutParams();

                            // 按视频比例计算提示图片可用的高度，再按设计高度缩放图片及其底部间距
                            int videoHeight;
                            // When the video is relatively narrower than the view, half of the
                            // extra view height over the screen is taken away. Example: view
                            // height 2000, screen 1920, so 800 - 40 = 760 px.
                            if (videoRatio < videoViewRatio) {
                                videoHeight = (int)(varHeight * 0.4f) - (videoViewHeight - screenHeight) / 2;
                            } else {
                                videoHeight = (int)(varHeight * 0.4f);
                            }

                            // Image pixel heights are taken as drawn for the design height.
                            // Example: screen 1920 with design 2048 gives scale 0.9375.
                            float scale = (screenHeight * 1.0f) / designedScreenHeight;

                            warningIvLayoutParams.height = (int)(finalWarningImageHeight * scale);
                            // The space left over after both images and a 40 px gap is split, with
                            // 3/5 of it placed below the warning image. Example: videoHeight 768,
                            // warning 200, bottom 100, scale 0.9375: (768 - 318.75) * 0.6 + 131.25
                            // = 400.8, so 400 px.
                            warningIvLayoutParams.bottomMargin = (int)((videoHeight - (finalWarningImageHeight + finalBottomImageHeight + 40) * scale) * 3 / 5.f + (finalBottomImageHeight + 40) * scale);
                            bottomIvLayoutParams.height = (int)(finalBottomImageHeight * scale);
                            // The bottom image sits 40 design pixels above the bottom, 37 px at
                            // scale 0.9375.
                            bottomIvLayoutParams.bottomMargin = (int)(40 * scale);

                            // Setting the params again triggers a new layout with the changed
                            // height and margin.
                            bottomIv.setLayoutParams(bottomIvLayoutParams);
                            warningIv.setLayoutParams(warningIvLayoutParams);
                        }
                    });
                }
            });
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    String msg = "videoView onInfo, what: " + what + ", extra: " + extra;
                    GalaLogManager.i(TAG, msg);
                    // Overlays fade in only when a frame is really rendered, not merely when
                    // start() is called.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        animatorSet.start();
                        return true;
                    } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING) {
                        long videoPlaySuccessTimestamp = SharedPreferenceManager.getLong(KEY_VIDEO_PLAY_SUCCESS_TIMESTAMP, 0, activity);
                        LogManager.platform().error(msg + "， 上次播放成功时间戳：" + videoPlaySuccessTimestamp, "视频闪屏");
                        onVideoCompletion(false);
                        return true;
                    }
                    return false;
                }
            });

            // Saves the position on pause and seeks back to it on resume, so the video carries on
            // after the app returns to the foreground; lastPosition starts at 0.
            AbstractActivityLifecycleCallbacks lifecycleCallbacks = new AbstractActivityLifecycleCallbacks() {
                private int lastPosition;

                @Override
                public void onActivityResumed(Activity a) {
                    videoView.seekTo(lastPosition);
                    videoView.start();
                }

                @Override
                public void onActivityPaused(Activity a) {
                    videoView.pause();
                    lastPosition = videoView.getCurrentPosition();
                }
            };
            // Kept so performCleanup can unregister these callbacks.
            mLifecycleCallbacks = lifecycleCallbacks;

            mCurrentSplashView = view;

            SplashViewControllerImpl splashViewController = new SplashViewControllerImpl(
                    index,
                    splashContainer,
                    view
            );

            // Lets getVideoPlaySummary read the live position while this video plays.
            lastVideoSplashViewController = splashViewController;

            onCompletion = new Consumer<Boolean>() {
                @Override
                public void accept(Boolean isCompleted) {
                    // Completion, error and "not playing" can all arrive; once the node is
                    // finished, later calls are ignored.
                    if (!isFinished) {
                        if (activity.isFinishing()) {
                            // Activity 正在结束，终止开屏流程
                            isFinished = true;
                            performCleanup(activity, true);
                            releaseVideoResources();
                            splashContainer.destroy();
                            controller.next();
                        } else {
                            boolean isProcessed;
                            OnSplashEndListener onSplashEndListener = SplashScreenNode.this.onSplashEndListener;
                            if (onSplashEndListener != null) {
                                isProcessed = onSplashEndListener.onSplashEnd(
                                        controller,
                                        splashViewController,
                                        index,
                                        splashScreenList.size()
                                );
                            } else {
                                isProcessed = true;
                            }
                            // Cleared before cleanup because the completion or error listener
                            // already stored the final numbers for this index.
                            lastVideoSplashViewController = null;
                            performCleanup(activity, isProcessed);
                            if (isProcessed) {
                                if (isCompleted) {
                                    // A completed play records success and removes any failure
                                    // mark, so later video splashes play normally again right
                                    // away.
                                    SharedPreferenceManager.putLong(KEY_VIDEO_PLAY_SUCCESS_TIMESTAMP, System.currentTimeMillis(), activity);
                                    long videoPlayFailTimestamp = SharedPreferenceManager.getLong(KEY_VIDEO_PLAY_FAIL_TIMESTAMP, 0, activity);
                                    if (videoPlayFailTimestamp > 0) {
                                        LogManager.platform().info("视频闪屏播放成功, 上次播放失败时间戳：" + videoPlayFailTimestamp, "视频闪屏");
                                        SharedPreferenceManager.remove(KEY_VIDEO_PLAY_FAIL_TIMESTAMP, activity);
                                    }
                                    showSplash(activity, controller, index + 1);
                                } else {
                                    // The failure time starts the three-day window in showSplash.
                                    // The entry is switched to an image and shown again at the
                                    // same index, so the sequence still advances from there.
                                    SharedPreferenceManager.putLong(KEY_VIDEO_PLAY_FAIL_TIMESTAMP, System.currentTimeMillis(), activity);
                                    splashScreen.setVideoSplash(false);
                                    showSplash(activity, controller, index);
                                }
                            }
                        }
                    }
                }
            };
            // Created now so the listeners below write to the entry for this index.
            final VideoSplashPlayInfo videoSplashPlayInfo = getVideoSplashPlayInfo(index);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    GalaLogManager.i(TAG, "videoView onCompletion");
                    videoSplashPlayInfo.duration = splashViewController.getVideoDuration();
                    // Time from start() to the end of playback, in ms; startTimeMillis is set at
                    // the end of this method.
                    videoSplashPlayInfo.elapsedTimeMillisToCompletion =
                            SystemClock.elapsedRealtime() - videoSplashPlayInfo.startTimeMillis;
                    onVideoCompletion(true);
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    videoSplashPlayInfo.lastPosition = splashViewController.getVideoCurrentPosition();
                    videoSplashPlayInfo.duration = splashViewController.getVideoDuration();
                    videoSplashPlayInfo.elapsedTimeMillisToError =
                            SystemClock.elapsedRealtime() - videoSplashPlayInfo.startTimeMillis;
                    // MediaPlayer's raw what/extra codes are kept as they are for the summary.
                    videoSplashPlayInfo.errorMessage = "what: " + what + ", extra: " + extra;
                    long videoPlaySuccessTimestamp = SharedPreferenceManager.getLong(KEY_VIDEO_PLAY_SUCCESS_TIMESTAMP, 0, activity);
                    String msg = "videoView onError, what: " + what + ", extra: " + extra + "，"
                            + " 上次播放成功时间戳：" + videoPlaySuccessTimestamp;
                    LogManager.platform().error(msg, "视频闪屏");
                    onVideoCompletion(false);
                    // Returning true marks the error as handled, so the player does not also call
                    // the completion listener.
                    return true;
                }
            });

            // Shown, hooked to the lifecycle, then started, so pause and resume already apply to a
            // video that is playing.
            splashContainer.showSplashView(activity, view);
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
            videoView.start();

            OnSplashStartedListener onSplashStartedListener = SplashScreenNode.this.onSplashStartedListener;
            if (onSplashStartedListener != null) {
                onSplashStartedListener.onSplashStarted(
                        controller,
                        splashViewController,
                        index,
                        splashScreenList.size()
                );
            }
            // Taken after start() and the started callback, so the elapsed times measure from this
            // point onward.
            videoSplashPlayInfo.startTimeMillis = SystemClock.elapsedRealtime();
        }

        private void onVideoCompletion(boolean isCompleted) {
            // A no-op if called before onCompletion is assigned, such as an error raised during
            // setup.
            if (onCompletion != null) {
                onCompletion.accept(isCompleted);
            }
        }
    }
}
