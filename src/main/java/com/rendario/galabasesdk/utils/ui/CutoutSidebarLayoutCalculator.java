/*
 * Places a column or row of equal square buttons so they stay clear of one obstacle rectangle, and
 * separately decides which short side of a landscape screen holds more cutout area. The column
 * variants put a rail of railWidth against maxRight and report a Mode. If the obstacle, widened by
 * rightEdgeSafeInset, touches the column, the buttons split above and below it when those gaps
 * hold them all, or else the rail shifts left of it. The row variants line the buttons up along
 * the bottom edge and either split them around the obstacle or lift them above it. All calculation
 * is static and stateless.
 */
package com.rendario.galabasesdk.utils.ui;

public final class CutoutSidebarLayoutCalculator {

    /**
     * Outcome of the column layout: EDGE keeps the original rail, SEGMENTED splits the buttons
     * above and below the obstacle, and INSET moves the rail to the left of the obstacle.
     */
    public enum Mode {
        EDGE,
        SEGMENTED,
        INSET
    }

    /**
     * Box whose right and bottom are exclusive, as isEmpty treats them; the constructor accepts
     * any values, including inverted ones.
     */
    public static final class Bounds {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        public Bounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * True for zero width or height as well as for inverted boxes, so the layout methods
         * ignore such a box as an obstacle.
         */
        public boolean isEmpty() {
            return left >= right || top >= bottom;
        }
    }

    /**
     * Column placement; buttonTops holds one top per button, ordered from top to bottom, and every
     * button shares buttonLeft and buttonSize.
     */
    public static final class Result {
        public final Mode mode;
        /**
         * Left edge of the rail; equal to maxRight minus railWidth except in INSET, where it is
         * moved left of the obstacle.
         */
        public final int actionRailLeft;
        public final int[] buttonTops;
        public final int buttonSize;
        /**
         * Horizontal position shared by every button; equals actionRailLeft unless a centered
         * variant was used, where it sits halfway into the spare rail width.
         */
        public final int buttonLeft;

        private Result(Mode mode, int actionRailLeft, int[] buttonTops, int buttonSize) {
            this(mode, actionRailLeft, buttonTops, buttonSize, actionRailLeft);
        }

        private Result(Mode mode, int actionRailLeft, int[] buttonTops, int buttonSize, int buttonLeft) {
            this.mode = mode;
            this.actionRailLeft = actionRailLeft;
            this.buttonTops = buttonTops;
            this.buttonSize = buttonSize;
            this.buttonLeft = buttonLeft;
        }
    }

    /**
     * Bottom row placement; buttonLefts[0] is the rightmost button, and railHeight always reaches
     * at least from buttonTop down to the screen bottom.
     */
    public static final class BottomResult {
        public final int[] buttonLefts;
        public final int buttonTop;
        public final int buttonSize;
        public final int railHeight;

        private BottomResult(int[] buttonLefts, int buttonTop, int buttonSize, int railHeight) {
            this.buttonLefts = buttonLefts;
            this.buttonTop = buttonTop;
            this.buttonSize = buttonSize;
            this.railHeight = railHeight;
        }
    }

    private CutoutSidebarLayoutCalculator() {
    }

    /**
     * Counts only cutouts nearer to the left or right edge than to the top or bottom, sums their
     * clipped areas per side, and reports whether the left total is strictly larger.
     */
    public static boolean cutoutOnLeft(int screenWidth, int screenHeight, Bounds[] bounds) {
        // Portrait or square screens, a non-positive height and a null array all give false
        // without inspecting any cutout.
        if (screenWidth <= screenHeight || screenHeight <= 0 || bounds == null) {
            return false;
        }

        long leftArea = 0L;
        long rightArea = 0L;
        for (Bounds item : bounds) {
            if (item == null) {
                continue;
            }
            // Clip to the screen so parts outside it add no area; boxes that vanish after clipping
            // are skipped.
            int left = Math.max(0, item.left);
            int right = Math.min(screenWidth, item.right);
            int top = Math.max(0, item.top);
            int bottom = Math.min(screenHeight, item.bottom);
            if (right <= left || bottom <= top) {
                continue;
            }

            // Depth is the gap to the nearest edge on each axis. On a 2400x1080 screen a box at x
            // 0..100, y 500..580 has horizontal depth 0 and vertical depth 500, so it counts as a
            // side cutout, while a notch at x 1150..1250, y 0..80 has depths 1150 and 0 and is
            // skipped.
            int horizontalDepth = Math.min(left, screenWidth - right);
            int verticalDepth = Math.min(top, screenHeight - bottom);
            if (horizontalDepth >= verticalDepth) {
                continue;
            }

            long area = (long) (right - left) * (bottom - top);
            // A box exactly centred horizontally goes to the right total.
            if (left < screenWidth - right) {
                leftArea += area;
            } else {
                rightArea += area;
            }
        }
        // Equal totals, including the case with no qualifying cutout, give false.
        return leftArea > rightArea;
    }

    public static BottomResult calculateBottom(int maxRight,
                                               int screenHeight,
                                               int buttonSize,
                                               int gap,
                                               int edgeInset,
                                               int rightEdgeSafeInset,
                                               int buttonCount,
                                               Bounds subtitleRoot) {
        return calculateBottomInternal(maxRight,
                screenHeight,
                buttonSize,
                buttonSize,
                gap,
                edgeInset,
                rightEdgeSafeInset,
                buttonCount,
                subtitleRoot,
                false);
    }

    public static BottomResult calculateBottomCentered(int maxRight,
                                                       int screenHeight,
                                                       int railHeightMax,
                                                       int buttonSize,
                                                       int gap,
                                                       int edgeInset,
                                                       int rightEdgeSafeInset,
                                                       int buttonCount,
                                                       Bounds subtitleRoot) {
        return calculateBottomInternal(maxRight,
                screenHeight,
                railHeightMax,
                buttonSize,
                gap,
                edgeInset,
                rightEdgeSafeInset,
                buttonCount,
                subtitleRoot,
                true);
    }

    private static BottomResult calculateBottomInternal(int maxRight,
                                                        int screenHeight,
                                                        int railHeightMax,
                                                        int buttonSize,
                                                        int gap,
                                                        int edgeInset,
                                                        int rightEdgeSafeInset,
                                                        int buttonCount,
                                                        Bounds subtitleRoot,
                                                        boolean centerButtonsInRail) {
        // Negative arguments are treated as zero so the sizes below start from non-negative
        // values.
        maxRight = Math.max(0, maxRight);
        screenHeight = Math.max(0, screenHeight);
        buttonCount = Math.max(0, buttonCount);
        buttonSize = Math.max(0, buttonSize);
        gap = Math.max(0, gap);
        edgeInset = Math.max(0, edgeInset);
        rightEdgeSafeInset = Math.max(0, rightEdgeSafeInset);

        // An inset wider than half the width would leave no room, so it is dropped entirely; with
        // maxRight 1000 an inset of 501 becomes 0 while 500 is kept.
        if (edgeInset > maxRight / 2) {
            edgeInset = 0;
        }

        // usableWidth is the right limit of the row; firstRight takes the inset off both sides, so
        // safeWidth is the span the buttons must share.
        int usableWidth = maxRight - edgeInset;
        int firstRight = usableWidth - edgeInset;
        int safeWidth = firstRight;
        // safeHeight is each button's share of safeWidth and caps buttonSize so the row fits; with
        // no buttons the whole width is the cap. For example, maxRight 1000 and edgeInset 20 give
        // safeWidth 960, and 3 buttons of 120 keep size 120 because the share is 320.
        int safeHeight = buttonCount == 0 ? safeWidth : safeWidth / buttonCount;
        buttonSize = Math.min(Math.min(buttonSize, screenHeight), safeHeight);
        if (buttonCount > 1) {
            // The gap shrinks until all buttons fit the safe width: continuing the example, a
            // requested gap of 500 becomes (960 - 360) / 2 = 300.
            gap = Math.min(gap, (safeWidth - buttonCount * buttonSize) / (buttonCount - 1));
        }

        // The rail is at least one button tall and at most the screen height; only the centered
        // variant keeps it taller than a button.
        int railHeight = Math.max(buttonSize, Math.min(screenHeight, Math.max(0, railHeightMax)));
        int buttonTop;
        if (centerButtonsInRail) {
            // Centre the button vertically in a rail flush with the screen bottom: height 1080,
            // rail 200 and size 120 give 880 + 40 = 920.
            buttonTop = screenHeight - railHeight + (railHeight - buttonSize) / 2;
        } else {
            railHeight = buttonSize;
            buttonTop = screenHeight - buttonSize;
        }
        int buttonBottom = buttonTop + buttonSize;
        boolean segmented = false;
        boolean shrunk = false;
        int[] lefts = new int[buttonCount];

        // Tests whether the obstacle, widened by rightEdgeSafeInset on every side, overlaps the
        // row's span from 0 to maxRight and from buttonTop to buttonBottom; long arithmetic keeps
        // large coordinates from overflowing.
        if (buttonCount > 0
                && buttonSize > 0
                && subtitleRoot != null
                && !subtitleRoot.isEmpty()
                && subtitleRoot.right > -(long) rightEdgeSafeInset
                && subtitleRoot.left < (long) maxRight + rightEdgeSafeInset
                && subtitleRoot.top < (long) buttonBottom + rightEdgeSafeInset
                && subtitleRoot.bottom > (long) buttonTop - rightEdgeSafeInset) {
            segmented = true;
            // rightStart is where the free space left of the obstacle ends and leftStart is where
            // the space right of it begins, both kept between edgeInset and usableWidth.
            int rightStart = (int) Math.max(edgeInset, Math.min(usableWidth, subtitleRoot.left - (long) rightEdgeSafeInset));
            int leftStart = (int) Math.min(usableWidth, Math.max(edgeInset, subtitleRoot.right + (long) rightEdgeSafeInset));
            long step = (long) buttonSize + gap;
            // n buttons need n*size + (n-1)*gap, so adding one gap before dividing by size+gap
            // counts how many fit. rightCapacity covers the space left of the obstacle and
            // leftCapacity the space right of it; 410 free pixels with size 100 and gap 10 give
            // 420 / 110 = 3.
            long rightCapacity = (rightStart - (long) edgeInset + gap) / step;
            long leftCapacity = (usableWidth - (long) leftStart + gap) / step;
            if (rightCapacity + leftCapacity < buttonCount) {
                // Not enough room beside the cutout: keep the buttons above it instead
                segmented = false;
                shrunk = true;
                // The new row bottom is the obstacle top minus the safe inset, kept within the
                // screen, and the buttons shrink if that leaves less than one button of height.
                buttonBottom = (int) Math.max(0L, Math.min(screenHeight, subtitleRoot.top - (long) rightEdgeSafeInset));
                buttonSize = Math.min(buttonSize, buttonBottom);
            } else {
                // Fill the space right of the obstacle first, from the right edge leftwards, then
                // continue leftwards from the obstacle's left side. An obstacle at x 400..600 with
                // usableWidth 1000, size 100, gap 10 and 4 buttons gives lefts 900, 790, 680 and
                // 300.
                int rightPlaced = (int) Math.min(buttonCount, leftCapacity);
                for (int i = 0; i < rightPlaced; i++) {
                    lefts[i] = (int) (usableWidth - buttonSize - i * step);
                }
                for (int i = rightPlaced; i < buttonCount; i++) {
                    lefts[i] = (int) (rightStart - buttonSize - (i - rightPlaced) * step);
                }
            }
        }

        if (!segmented) {
            for (int index = 0; index < buttonCount; index++) {
                // Plain right-to-left row with index 0 flush against usableWidth; each stored
                // value is a button's left edge.
                int right = (int) (usableWidth - buttonSize - index * (buttonSize + (long) gap));
                lefts[index] = right;
            }
            if (shrunk) {
                // When the row is lifted above the obstacle, its top follows the new bottom and
                // the possibly reduced size.
                buttonTop = buttonBottom - buttonSize;
            }
            // Extend the rail down to the screen bottom, which makes it taller than a button when
            // the row was lifted.
            int rightRailHeight = Math.max(railHeight, screenHeight - buttonTop);
            return new BottomResult(lefts, buttonTop, buttonSize, rightRailHeight);
        }

        railHeight = Math.max(railHeight, screenHeight - buttonTop);
        return new BottomResult(lefts, buttonTop, buttonSize, railHeight);
    }

    public static Result calculate(int maxRight,
                                   int screenHeight,
                                   int railWidth,
                                   int buttonSize,
                                   int gap,
                                   int edgeInset,
                                   int rightEdgeSafeInset,
                                   int buttonCount,
                                   Bounds subtitleRoot) {
        return calculateInternal(maxRight,
                screenHeight,
                railWidth,
                buttonSize,
                gap,
                edgeInset,
                rightEdgeSafeInset,
                buttonCount,
                subtitleRoot,
                false);
    }

    public static Result calculateCentered(int maxRight,
                                           int screenHeight,
                                           int railWidth,
                                           int buttonSize,
                                           int gap,
                                           int edgeInset,
                                           int rightEdgeSafeInset,
                                           int buttonCount,
                                           Bounds subtitleRoot) {
        return calculateInternal(maxRight,
                screenHeight,
                railWidth,
                buttonSize,
                gap,
                edgeInset,
                rightEdgeSafeInset,
                buttonCount,
                subtitleRoot,
                true);
    }

    private static Result calculateInternal(int maxRight,
                                            int screenHeight,
                                            int railWidth,
                                            int buttonSize,
                                            int gap,
                                            int edgeInset,
                                            int rightEdgeSafeInset,
                                            int buttonCount,
                                            Bounds subtitleRoot,
                                            boolean centerButtonsInRail) {
        maxRight = Math.max(0, maxRight);
        screenHeight = Math.max(0, screenHeight);
        buttonCount = Math.max(0, buttonCount);
        // The rail never exceeds the available width, and buttonSize is capped by the rail width
        // and by an equal share of the screen height, so the buttons alone never exceed the screen
        // height.
        railWidth = Math.min(maxRight, Math.max(0, railWidth));
        buttonSize = Math.min(Math.min(railWidth, Math.max(0, buttonSize)),
                buttonCount == 0 ? screenHeight : screenHeight / buttonCount);
        gap = Math.max(0, gap);
        edgeInset = Math.max(0, edgeInset);
        rightEdgeSafeInset = Math.max(0, rightEdgeSafeInset);

        if (buttonCount > 1) {
            // Shrink the gap so the column fits the height; because size is at most screenHeight /
            // count, the result is not negative. Height 600 with 4 buttons of 100 allows a gap of
            // at most 200 / 3 = 66.
            gap = Math.min(gap, (screenHeight - buttonCount * buttonSize) / (buttonCount - 1));
        }

        int actionRailLeft = maxRight - railWidth;
        int buttonLeft = centerButtonsInRail
                ? actionRailLeft + (railWidth - buttonSize) / 2
                : actionRailLeft;
        // Computed before the obstacle test because the EDGE result returns these tops unchanged.
        int[] edgeButtonTops = sequentialTops(screenHeight, buttonSize, gap, edgeInset, buttonCount);
        // Returns EDGE when there is nothing to avoid, or when the obstacle, widened by
        // rightEdgeSafeInset, misses the button column horizontally or the screen vertically.
        if (buttonCount == 0
                || buttonSize == 0
                || subtitleRoot == null
                || subtitleRoot.isEmpty()
                || subtitleRoot.bottom <= -rightEdgeSafeInset
                || subtitleRoot.top >= screenHeight + rightEdgeSafeInset
                || subtitleRoot.right <= buttonLeft - rightEdgeSafeInset
                || subtitleRoot.left >= buttonLeft + buttonSize + rightEdgeSafeInset) {
            return new Result(Mode.EDGE, actionRailLeft, edgeButtonTops, buttonSize, buttonLeft);
        }

        // The free bands run from edgeInset down to safeTop and from safeBottom to edgeInset above
        // the screen bottom, with the safe inset kept around the obstacle.
        int safeTop = Math.max(0, subtitleRoot.top - rightEdgeSafeInset);
        int safeBottom = Math.min(screenHeight, subtitleRoot.bottom + rightEdgeSafeInset);
        int topCapacity = capacity(safeTop - edgeInset, buttonSize, gap);
        int bottomCapacity = capacity(screenHeight - edgeInset - safeBottom, buttonSize, gap);
        // Split only if both bands together hold every button; the top band is filled first.
        if (topCapacity + bottomCapacity >= buttonCount) {
            int topCount = Math.min(topCapacity, buttonCount);
            int[] segmentedTops = new int[buttonCount];
            for (int index = 0; index < topCount; index++) {
                segmentedTops[index] = edgeInset + index * (buttonSize + gap);
            }
            for (int index = topCount; index < buttonCount; index++) {
                // The lower group starts right at safeBottom rather than against the bottom edge.
                segmentedTops[index] = safeBottom + (index - topCount) * (buttonSize + gap);
            }
            return new Result(Mode.SEGMENTED, actionRailLeft, segmentedTops, buttonSize, buttonLeft);
        }

        // The rail's right edge moves to the obstacle's left minus the safe inset, keeping the
        // full rail width where possible without crossing x 0 or moving right of the original
        // rail. With maxRight 1000, railWidth 120, inset 8 and obstacle left 900, right is 892 and
        // left is min(880, 772) = 772.
        int insetRailRight = subtitleRoot.left - rightEdgeSafeInset;
        int insetRailLeft = Math.max(0, Math.min(actionRailLeft, insetRailRight - railWidth));
        int insetButtonSize = Math.min(buttonSize, Math.max(0, insetRailRight - insetRailLeft));
        int insetRailWidth = Math.max(0, insetRailRight - insetRailLeft);
        // Centering uses the narrower of the requested rail width and the squeezed one.
        int insetButtonLeft = centerButtonsInRail
                ? insetRailLeft + (Math.min(railWidth, insetRailWidth) - insetButtonSize) / 2
                : insetRailLeft;
        int[] insetTops = sequentialTops(screenHeight, insetButtonSize, gap, edgeInset, buttonCount);
        return new Result(Mode.INSET, insetRailLeft, insetTops, insetButtonSize, insetButtonLeft);
    }

    /**
     * Number of buttons that fit in height with gaps between them: height 350, size 100 and gap 25
     * give 375 / 125 = 3, and a height below one button gives 0.
     */
    private static int capacity(int height, int buttonSize, int gap) {
        if (buttonSize <= 0 || height < buttonSize) {
            return 0;
        }
        return (height + gap) / (buttonSize + gap);
    }

    private static int[] sequentialTops(int screenHeight,
                                        int buttonSize,
                                        int gap,
                                        int edgeInset,
                                        int buttonCount) {
        int[] tops = new int[buttonCount];
        int contentHeight = buttonCount * buttonSize + Math.max(0, buttonCount - 1) * gap;
        // Start at edgeInset unless it exceeds half the free space, in which case start at 0.
        // Height 600 with 4 buttons of 100 and gap 20 leaves 140 free, so an inset of 50 is kept
        // while an inset of 80 drops to 0.
        int top = edgeInset > (screenHeight - contentHeight) / 2 ? 0 : edgeInset;
        for (int index = 0; index < buttonCount; index++) {
            tops[index] = top + index * (buttonSize + gap);
        }
        return tops;
    }
}
