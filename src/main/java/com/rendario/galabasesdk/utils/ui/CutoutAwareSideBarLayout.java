/*
 * Arranges its visible children as square buttons in a rail that stays clear of display cutouts: a
 * column at the right edge in landscape (moved to the left edge when it follows a left-side
 * cutout) and a row along the bottom in portrait. onMeasure gathers the parent geometry, the rail
 * thickness and the merged cutout bounds. It hands them to CutoutSidebarLayoutCalculator and
 * stores the result in sideResult or bottomResult, which onLayout then uses to place the children.
 * configureParent rewrites this view's ConstraintLayout constraints, and those of siblings
 * anchored to it, whenever the orientation or the cutout side changes. Parent layout changes,
 * inset dispatches and parent moves seen in onLayout all post the same refreshLayout runnable.
 */
package com.rendario.galabasesdk.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.rendario.galabasesdk.utils.deviceInfo.AbScreenUtil;

import java.util.List;

public class CutoutAwareSideBarLayout extends ViewGroup {

    /**
     * Nominal button edge in dp; it is also the minimum rail thickness in railSize and an upper
     * bound on the button size assumed in cutout().
     */
    private static final int BUTTON_SIZE_DP = 48;
    /**
     * A single shared instance, so removeCallbacks can drop a pending refresh before posting again
     * and at most one stays queued.
     */
    private final Runnable refreshLayout = () -> requestLayout();
    /**
     * Filled in onMeasure and compared in onLayout with actualParentLocation, to notice that the
     * parent moved between the two passes.
     */
    private final int[] measuredParentLocation = new int[2];
    private final int[] actualParentLocation = new int[2];
    /**
     * Kept so detach removes the listener from the same view it was added to, even if getParent()
     * has changed since.
     */
    private View observedParent;
    private boolean followCutoutSide;
    /**
     * The configured* fields record the orientation and side that configureParent last applied;
     * UNDEFINED makes the first call with a ConstraintLayout parent apply them.
     */
    private int configuredOrientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean configuredLeftAligned;
    /**
     * Recomputed on every configureParent call; true only in landscape, with following enabled and
     * a cutout judged to be on the left.
     */
    private boolean leftAligned;
    /**
     * Only one of the two results is refreshed per measure pass; onLayout picks one by the current
     * orientation.
     */
    private CutoutSidebarLayoutCalculator.Result sideResult;
    private CutoutSidebarLayoutCalculator.BottomResult bottomResult;
    /**
     * Height the calculator worked with, before onMeasure replaced it with the rail height;
     * onLayout uses the difference to shift buttonTop into this view's coordinates.
     */
    private int layoutHeight;
    private int measuredParentWidth;
    private int measuredParentHeight;
    private final View.OnLayoutChangeListener parentLayoutListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        // Ignores parent layout passes that left its bounds unchanged, so an unmoved parent does
        // not trigger a refresh.
        if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
            return;
        }
        // The refresh is posted, so requestLayout runs after the current layout pass instead of
        // during it.
        removeCallbacks(refreshLayout);
        post(refreshLayout);
    };

    public CutoutAwareSideBarLayout(Context context) {
        this(context, null);
    }

    public CutoutAwareSideBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Changing the flag can move the rail to the other side, so the constraints are reapplied
     * before the relayout.
     */
    public void setFollowCutoutSide(boolean followCutoutSide) {
        if (this.followCutoutSide == followCutoutSide) {
            return;
        }
        this.followCutoutSide = followCutoutSide;
        configureParent();
        requestLayout();
    }

    public boolean isFollowCutoutSide() {
        return followCutoutSide;
    }

    /**
     * Returns false unless following is on, the device is in landscape and at least one cutout
     * rect overlaps the parent's window bounds; the side is then decided by the calculator from
     * the window size and the rects.
     */
    private boolean cutoutOnLeft() {
        if (!followCutoutSide || !landscape()) {
            return false;
        }
        View root = getRootView();
        List<Rect> rects = AbScreenUtil.getCutoutInfo(activity()).boundingRects;
        if (!intersectsContainer(rects)) {
            return false;
        }
        CutoutSidebarLayoutCalculator.Bounds[] bounds =
                new CutoutSidebarLayoutCalculator.Bounds[rects.size()];
        for (int i = 0; i < rects.size(); i++) {
            Rect rect = rects.get(i);
            bounds[i] = new CutoutSidebarLayoutCalculator.Bounds(rect.left, rect.top, rect.right, rect.bottom);
        }
        return CutoutSidebarLayoutCalculator.cutoutOnLeft(windowWidth(root), windowHeight(root), bounds);
    }

    /**
     * Falls back to the laid-out size while the root has not been measured yet and reports 0.
     */
    private int windowWidth(View root) {
        return root.getMeasuredWidth() > 0 ? root.getMeasuredWidth() : root.getWidth();
    }

    private int windowHeight(View root) {
        return root.getMeasuredHeight() > 0 ? root.getMeasuredHeight() : root.getHeight();
    }

    /**
     * Returns the parent's bounds in window coordinates, or an empty Rect at the origin when the
     * parent is not a View.
     */
    private Rect containerBounds() {
        if (!(getParent() instanceof View)) {
            return new Rect();
        }
        View parent = (View) getParent();
        int[] location = new int[2];
        parent.getLocationInWindow(location);
        int width = parent.getMeasuredWidth() > 0 ? parent.getMeasuredWidth() : parent.getWidth();
        int height = parent.getMeasuredHeight() > 0 ? parent.getMeasuredHeight() : parent.getHeight();
        return new Rect(location[0], location[1], location[0] + width, location[1] + height);
    }

    private boolean intersectsContainer(List<Rect> rects) {
        Rect container = containerBounds();
        for (Rect rect : rects) {
            if (Rect.intersects(container, rect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rail thickness is at least 48dp, widened to cover how far any cutout overlapping the parent
     * reaches from its window edge. Example at density 3 with a 2400x1080 root and a cutout of
     * left 0, right 90, top 500, bottom 600: the left distance 0 beats the smaller vertical
     * distance 480, so cover is 90, and the result stays 144 unless safeInsetLeft is larger.
     */
    private int railSize() {
        int size = dp(BUTTON_SIZE_DP);
        AbScreenUtil.CutoutInfo cutout = AbScreenUtil.getCutoutInfo(activity());
        Rect container = containerBounds();
        View root = getRootView();
        int rootWidth = windowWidth(root);
        int rootHeight = windowHeight(root);
        // Without a measured or laid-out root the edge distances cannot be computed, so the
        // default size is returned.
        if (rootWidth <= 0 || rootHeight <= 0) {
            return size;
        }
        for (Rect rect : cutout.boundingRects) {
            if (!Rect.intersects(container, rect)) {
                continue;
            }
            int leftDistance = Math.max(0, rect.left);
            int rightDistance = Math.max(0, rootWidth - rect.right);
            int topDistance = Math.max(0, rect.top);
            int bottomDistance = Math.max(0, rootHeight - rect.bottom);
            int cover;
            int safeInset;
            // The cutout belongs to the window edge it is closest to.
            if (Math.min(leftDistance, rightDistance) < Math.min(topDistance, bottomDistance)) {
                // Cover is the distance from the owning edge to the far side of the cutout; on
                // ties between top and bottom, the top edge wins.
                cover = leftDistance < rightDistance ? rect.right : rootWidth - rect.left;
                safeInset = leftDistance < rightDistance ? cutout.safeInsetLeft : cutout.safeInsetRight;
            } else {
                cover = topDistance <= bottomDistance ? rect.bottom : rootHeight - rect.top;
                safeInset = topDistance <= bottomDistance ? cutout.safeInsetTop : cutout.safeInsetBottom;
            }
            // Only when there is exactly one cutout rect does that edge's safe inset count, as the
            // larger of the two.
            if (cutout.boundingRects.size() == 1) {
                cover = Math.max(cover, safeInset);
            }
            size = Math.max(size, cover);
        }
        return size;
    }

    private boolean landscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Scales by display density and rounds to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Walks the ContextWrapper chain to the first Activity; returns null when there is none, or
     * when a wrapper's base context is itself.
     */
    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }

    /**
     * Predicts the band the buttons will occupy, using the same rail geometry, and returns the
     * union of the cutout rects that come within 4dp of it, in parent coordinates; null with no
     * View parent or no match. Landscape example with width 300, height 1080, railSize 144, 4
     * visible and 48dp = 144: railWidth 144, size min(144, 270) = 144, start 156, so the band runs
     * from 156 to 300.
     */
    private CutoutSidebarLayoutCalculator.Bounds cutout(
            int layoutWidth, int layoutHeight, boolean landscape, int railSize, int visibleCount) {
        if (!(getParent() instanceof View)) {
            return null;
        }
        int[] location = new int[2];
        ((View) getParent()).getLocationInWindow(location);
        int start;
        int size;
        int railStart;
        int railEnd;
        if (landscape) {
            int railWidth = Math.min(layoutWidth, railSize);
            // A visible count of zero uses the whole length instead of dividing by zero.
            size = Math.min(Math.min(railWidth, dp(BUTTON_SIZE_DP)),
                    visibleCount == 0 ? layoutHeight : layoutHeight / visibleCount);
            start = layoutWidth - railWidth + (railWidth - size) / 2;
            railStart = start;
            railEnd = start + size;
        } else {
            // Side margins of 8dp are dropped when they would take more than half the width; the
            // band is then the vertical span of the bottom row.
            int margin = dp(8) <= layoutWidth / 2 ? dp(8) : 0;
            int buttonArea = layoutWidth - margin * 2;
            size = Math.min(Math.min(dp(BUTTON_SIZE_DP), layoutHeight),
                    visibleCount == 0 ? buttonArea : buttonArea / visibleCount);
            int railHeight = Math.max(size, Math.min(layoutHeight, railSize));
            start = layoutHeight - railHeight + (railHeight - size) / 2;
            railStart = start;
            railEnd = start + size;
        }
        // Union of the cutouts, in parent coordinates, that overlap the button column or row.
        Rect merged = null;
        for (Rect source : AbScreenUtil.getCutoutInfo(activity()).boundingRects) {
            // Copies each rect, so the offset and the mirroring leave the cutout info's own rects
            // untouched.
            Rect rect = new Rect(source);
            rect.offset(-location[0], -location[1]);
            // With the rail mirrored to the left, the rect is reflected about layoutWidth so it is
            // tested and returned in the same right-aligned frame that railStart and railEnd were
            // computed in.
            if (landscape && leftAligned) {
                int left = rect.left;
                rect.left = layoutWidth - rect.right;
                rect.right = layoutWidth - left;
            }
            int overlap = dp(4);
            // Skips rects lying more than 4dp outside the layout, or more than 4dp off the band
            // along the rail's cross axis.
            if (rect.right <= -overlap
                    || rect.bottom <= -overlap
                    || rect.left >= layoutWidth + overlap
                    || rect.top >= layoutHeight + overlap
                    || (landscape && (rect.right <= railStart - overlap || rect.left >= railEnd + overlap))
                    || (!landscape && (rect.bottom <= railStart - overlap || rect.top >= railEnd + overlap))) {
                continue;
            }
            if (merged == null) {
                merged = rect;
            } else {
                merged.union(rect);
            }
        }
        if (merged == null) {
            return null;
        }
        return new CutoutSidebarLayoutCalculator.Bounds(merged.left, merged.top, merged.right, merged.bottom);
    }

    /**
     * Both GONE and INVISIBLE children are left out of the count, so they take no slot.
     */
    private int visibleCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == VISIBLE) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first, so leftAligned is current before cutout() mirrors rects with it.
        configureParent();
        boolean landscape = landscape();
        View parent = getParent() instanceof View ? (View) getParent() : null;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Measures across the parent's full extent along the cross axis, so the calculator sees
        // the whole area; the size is cut down to the rail afterwards.
        if (landscape && parent != null && parent.getMeasuredWidth() > 0) {
            widthSize = parent.getMeasuredWidth();
        }
        if (!landscape && parent != null && parent.getMeasuredHeight() > 0) {
            heightSize = parent.getMeasuredHeight();
        }
        int visibleCount = visibleCount();
        int railSize = railSize();
        // Saved before heightSize may be replaced, together with the parent geometry that onLayout
        // compares against.
        layoutHeight = heightSize;
        if (parent != null) {
            measuredParentWidth = parent.getMeasuredWidth();
            measuredParentHeight = parent.getMeasuredHeight();
            parent.getLocationInWindow(measuredParentLocation);
        }
        int buttonSize;
        if (landscape) {
            sideResult = CutoutSidebarLayoutCalculator.calculateCentered(widthSize, heightSize,
                    railSize, dp(BUTTON_SIZE_DP), dp(4), dp(8), dp(4),
                    visibleCount, cutout(widthSize, heightSize, true, railSize, visibleCount));
            buttonSize = sideResult.buttonSize;
            // Keeps only the span from the rail's left to the right edge; for example a width of
            // 2400 with actionRailLeft 2256 measures 144.
            widthSize -= sideResult.actionRailLeft;
        } else {
            bottomResult = CutoutSidebarLayoutCalculator.calculateBottomCentered(widthSize, heightSize,
                    railSize, dp(BUTTON_SIZE_DP), dp(4), dp(8), dp(4),
                    visibleCount, cutout(widthSize, heightSize, false, railSize, visibleCount));
            buttonSize = bottomResult.buttonSize;
            heightSize = bottomResult.railHeight;
        }
        // Every visible child is forced to an exact buttonSize square.
        int childSpec = MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            // Padding is a third of the button, capped at 14dp; for a 144px button at density 3
            // that gives min(48, 42) = 42.
            int padding = Math.min(buttonSize / 3, dp(14));
            child.setPadding(padding, padding, padding, padding);
            child.measure(childSpec, childSpec);
        }
        setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec), resolveSize(heightSize, heightMeasureSpec));
    }

    /**
     * Hidden children get empty bounds. Visible children take the calculated slots in order, with
     * visibleIndex counting only the placed ones. Children beyond the calculated slots are skipped
     * and not laid out in this pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int visibleIndex = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            int left;
            int top;
            if (landscape() && sideResult != null) {
                if (visibleIndex >= sideResult.buttonTops.length) {
                    continue;
                }
                // buttonLeft is in the full-width frame used in onMeasure, so actionRailLeft is
                // subtracted; when mirrored, for example width 200, left 30 and size 144 gives 26.
                left = sideResult.buttonLeft - sideResult.actionRailLeft;
                if (leftAligned) {
                    left = getWidth() - left - sideResult.buttonSize;
                }
                top = sideResult.buttonTops[visibleIndex];
            } else if (bottomResult != null && visibleIndex < bottomResult.buttonLefts.length) {
                left = bottomResult.buttonLefts[visibleIndex];
                // Shifts by the height trimmed in onMeasure; for example layoutHeight 2000, height
                // 160 and buttonTop 1850 give 10.
                top = bottomResult.buttonTop - (layoutHeight - getHeight());
            } else {
                continue;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            visibleIndex++;
        }
        // Measure again if the parent moved or resized since the last measure pass.
        if (getParent() instanceof View) {
            View parent = (View) getParent();
            parent.getLocationInWindow(actualParentLocation);
            // Size differences count only when the parent reports a non-zero size.
            if (actualParentLocation[0] != measuredParentLocation[0]
                    || actualParentLocation[1] != measuredParentLocation[1]
                    || (parent.getWidth() > 0 && parent.getWidth() != measuredParentWidth)
                    || (parent.getHeight() > 0 && parent.getHeight() != measuredParentHeight)) {
                removeCallbacks(refreshLayout);
                post(refreshLayout);
            }
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        removeCallbacks(refreshLayout);
        post(refreshLayout);
        // Returns the insets unchanged; the call is used only to schedule a refresh.
        return insets;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers on the current parent, then applies constraints, queues an initial refresh and
        // asks for insets to be dispatched.
        if (getParent() instanceof View) {
            observedParent = (View) getParent();
            observedParent.addOnLayoutChangeListener(parentLayoutListener);
        }
        configureParent();
        post(refreshLayout);
        requestApplyInsets();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (observedParent != null) {
            observedParent.removeOnLayoutChangeListener(parentLayoutListener);
        }
        observedParent = null;
        removeCallbacks(refreshLayout);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Orientation may have flipped, so constraints are reapplied before the relayout and the
        // insets request.
        super.onConfigurationChanged(newConfig);
        configureParent();
        requestLayout();
        requestApplyInsets();
    }

    private void configureParent() {
        int orientation = getResources().getConfiguration().orientation;
        // Computed before the early return, so leftAligned stays current even when nothing is
        // rewritten.
        leftAligned = cutoutOnLeft();
        if (configuredOrientation == orientation
                && configuredLeftAligned == leftAligned) {
            return;
        }
        // The configured state is saved only past this check, so a later call with a
        // ConstraintLayout parent still applies it.
        if (!(getParent() instanceof ConstraintLayout)) {
            return;
        }
        configuredOrientation = orientation;
        configuredLeftAligned = leftAligned;
        ConstraintLayout parent = (ConstraintLayout) getParent();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getLayoutParams();
        boolean landscape = landscape();
        // Landscape makes a full-height column anchored top and right (left when mirrored);
        // portrait makes a full-width row anchored right and bottom.
        params.width = landscape ? ConstraintLayout.LayoutParams.WRAP_CONTENT : ConstraintLayout.LayoutParams.MATCH_PARENT;
        params.height = landscape ? ConstraintLayout.LayoutParams.MATCH_PARENT : ConstraintLayout.LayoutParams.WRAP_CONTENT;
        params.leftToLeft = landscape && leftAligned ? ConstraintLayout.LayoutParams.PARENT_ID : ConstraintLayout.LayoutParams.UNSET;
        params.rightToRight = landscape && leftAligned ? ConstraintLayout.LayoutParams.UNSET : ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = landscape ? ConstraintLayout.LayoutParams.PARENT_ID : ConstraintLayout.LayoutParams.UNSET;
        params.bottomToBottom = landscape ? ConstraintLayout.LayoutParams.UNSET : ConstraintLayout.LayoutParams.PARENT_ID;
        setLayoutParams(params);
        removeCallbacks(refreshLayout);
        post(refreshLayout);
        int id = getId();
        // Siblings can reference this bar only by id, so without one there is nothing to
        // re-anchor.
        if (id == ConstraintLayout.LayoutParams.UNSET) {
            return;
        }
        // Re-anchor siblings constrained against this bar to its new side.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == this) {
                continue;
            }
            ConstraintLayout.LayoutParams childParams = (ConstraintLayout.LayoutParams) child.getLayoutParams();
            // Only siblings anchored to this bar by rightToLeft, bottomToTop or leftToRight are
            // rewritten.
            if (childParams.rightToLeft != id
                    && childParams.bottomToTop != id
                    && childParams.leftToRight != id) {
                continue;
            }
            // Landscape gives the sibling width 0, filling the space between the bar and the
            // opposite parent edge; portrait gives height 0, filling the space above the bar.
            childParams.width = landscape ? 0 : ConstraintLayout.LayoutParams.MATCH_PARENT;
            childParams.height = landscape ? ConstraintLayout.LayoutParams.MATCH_PARENT : 0;
            childParams.leftToLeft = landscape && leftAligned ? ConstraintLayout.LayoutParams.UNSET : ConstraintLayout.LayoutParams.PARENT_ID;
            childParams.leftToRight = landscape && leftAligned ? id : ConstraintLayout.LayoutParams.UNSET;
            childParams.rightToRight = landscape && leftAligned ? ConstraintLayout.LayoutParams.PARENT_ID : ConstraintLayout.LayoutParams.UNSET;
            childParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            childParams.rightToLeft = landscape && !leftAligned ? id : ConstraintLayout.LayoutParams.UNSET;
            childParams.bottomToTop = landscape ? ConstraintLayout.LayoutParams.UNSET : id;
            child.setLayoutParams(childParams);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params default to WRAP_CONTENT, although onMeasure sizes them
        // exactly anyway.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
}
