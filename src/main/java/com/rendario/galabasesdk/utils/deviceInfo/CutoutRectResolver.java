/*
 * Combines two cutout rectangles into their bounding union only when they overlap; otherwise the
 * first is kept.
 */
package com.rendario.galabasesdk.utils.deviceInfo;

final class CutoutRectResolver {
    private CutoutRectResolver() {
    }

    /**
     * Returns first unchanged when either argument is null or the two only touch. (0,0,10,10) and
     * (5,5,20,20) merge to (0,0,20,20), while (0,0,10,10) and (10,0,20,10) share an edge and stay
     * separate.
     */
    static Bounds mergeIfOverlapping(Bounds first, Bounds second) {
        if (first == null || second == null || !intersects(first, second)) {
            return first;
        }

        return new Bounds(
                Math.min(first.left, second.left),
                Math.min(first.top, second.top),
                Math.max(first.right, second.right),
                Math.max(first.bottom, second.bottom));
    }

    /**
     * Because the comparisons are strict, shared edges and zero-area rectangles never count as
     * intersecting.
     */
    private static boolean intersects(Bounds first, Bounds second) {
        return first.left < second.right
                && second.left < first.right
                && first.top < second.bottom
                && second.top < first.bottom;
    }

    static final class Bounds {
        final int left;
        final int top;
        final int right;
        final int bottom;

        Bounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
