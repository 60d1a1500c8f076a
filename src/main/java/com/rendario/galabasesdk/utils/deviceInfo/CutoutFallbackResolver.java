/*
 * Turns textual display-cutout descriptions into integer rectangles and maps them into window
 * coordinates. parsePropertyRect reads a "left,top:right,bottom" string, while parseFrameworkRect
 * walks a restricted path of M, L, H, V and Z commands, absolute or relative, and takes the
 * bounding box of the points it visits. That box is shifted by an @left, @right or centred anchor
 * and scaled by density when @dp appears. rotate remaps a rectangle for a Surface rotation,
 * shouldUseSecondary tests whether a rectangle sits near the horizontal middle, and toWindow
 * translates physical bounds into a window and derives per-edge safe insets. The parsers and
 * rotate build results through normalized, so an empty or inverted shape comes back as null rather
 * than a zero-size Bounds.
 */
package com.rendario.galabasesdk.utils.deviceInfo;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CutoutFallbackResolver {
    /**
     * Matches either one letter (a path command) or a signed decimal number with optional fraction
     * and exponent, such as "-1.5e2". A trailing dot as in "12." leaves a stray "." that
     * tokenizePath rejects.
     */
    private static final Pattern PATH_TOKEN = Pattern.compile(
            "[A-Za-z]|[-+]?(?:\\d*\\.?\\d+)(?:[eE][-+]?\\d+)?");
    /**
     * The whole string must be four signed integers in the form "left,top:right,bottom", with
     * optional whitespace, such as " 10, 0 : 90, 40 ".
     */
    private static final Pattern PROPERTY_RECT = Pattern.compile(
            "\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*:\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*");

    private CutoutFallbackResolver() {
    }

    /**
     * Returns null on null input, on text that does not match PROPERTY_RECT, or on a zero-width or
     * zero-height rectangle. Corners may come in either order because normalized sorts them. A
     * number outside int range still matches the pattern, but Integer.parseInt then throws
     * NumberFormatException, and this method does not catch it.
     */
    static Bounds parsePropertyRect(String value) {
        if (value == null) {
            return null;
        }

        Matcher matcher = PROPERTY_RECT.matcher(value);
        if (!matcher.matches()) {
            return null;
        }

        return normalized(
                Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)),
                Integer.parseInt(matcher.group(4)));
    }

    static Bounds parseFrameworkRect(String value, int width, float density) {
        if (value == null || value.trim().isEmpty() || width <= 0) {
            return null;
        }

        // The @dp test runs on the raw value, but the anchor tests use the lower-cased copy, so
        // "@LEFT" is honoured while "@DP" does not scale.
        float scale = value.contains("@dp") ? density : 1f;
        String suffix = value.toLowerCase(Locale.US);
        float offsetX = suffix.contains("@left") ? 0f
                : (suffix.contains("@right") ? width : width / 2f);
        // Everything from the first '@' on is treated as suffix, so combined suffixes such as
        // "@dp@right" all fall after the path.
        int suffixIndex = value.indexOf('@');
        String path = suffixIndex >= 0 ? value.substring(0, suffixIndex) : value;
        // A null list means the path held something other than tokens, commas and whitespace.
        List<String> tokens = tokenizePath(path);
        if (tokens == null || tokens.isEmpty()) {
            return null;
        }

        float x = 0f;
        float y = 0f;
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        // Stays 0 until the first command letter, so a path that starts with a number reaches the
        // default case and yields null.
        char command = 0;
        int index = 0;
        while (index < tokens.size()) {
            String token = tokens.get(index);
            // A number token keeps the previous command, so "M 0 0 10 10" reads the second pair as
            // another M.
            if (isCommand(token)) {
                command = token.charAt(0);
                index++;
                // Z adds no point. A number that follows Z is then read under command Z, reaches
                // the default case and rejects the path.
                if (command == 'Z' || command == 'z') {
                    continue;
                }
            }

            // Lower-case commands add their offsets to the current pen position. The offsets are
            // scaled before they are added, which matches the already scaled pen.
            boolean relative = Character.isLowerCase(command);
            switch (Character.toUpperCase(command)) {
                case 'M':
                case 'L': {
                    // Both coordinates must be present and numeric. A missing value or a letter in
                    // their place rejects the whole path instead of skipping the segment.
                    if (index + 1 >= tokens.size()
                            || isCommand(tokens.get(index))
                            || isCommand(tokens.get(index + 1))) {
                        return null;
                    }
                    float nextX = Float.parseFloat(tokens.get(index++)) * scale;
                    float nextY = Float.parseFloat(tokens.get(index++)) * scale;
                    if (relative) {
                        nextX += x;
                        nextY += y;
                    }
                    x = nextX;
                    y = nextY;
                    break;
                }
                // H moves only x, and y keeps its last value; V below does the reverse.
                case 'H': {
                    if (index >= tokens.size() || isCommand(tokens.get(index))) {
                        return null;
                    }
                    float nextX = Float.parseFloat(tokens.get(index++)) * scale;
                    if (relative) {
                        nextX += x;
                    }
                    x = nextX;
                    break;
                }
                case 'V': {
                    if (index >= tokens.size() || isCommand(tokens.get(index))) {
                        return null;
                    }
                    float nextY = Float.parseFloat(tokens.get(index++)) * scale;
                    if (relative) {
                        nextY += y;
                    }
                    y = nextY;
                    break;
                }
                // Curves, arcs and any other letter are unsupported and make the whole result
                // null.
                default:
                    return null;
            }

            // Each pen position reached by M, L, H or V is folded into the bounding box.
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }

        // These stay infinite only when no point was recorded, as with a path of just "Z".
        if (!Float.isFinite(minX) || !Float.isFinite(minY)) {
            return null;
        }

        // Rounding happens after the anchor offset is added. A single point or a flat line gives
        // zero height or width, so normalized returns null.
        return normalized(
                Math.round(minX + offsetX),
                Math.round(minY),
                Math.round(maxX + offsetX),
                Math.round(maxY));
    }

    /**
     * Width and height are the dimensions of the unrotated frame. For ROTATION_90 with width 1080,
     * Bounds(490,0,590,80) becomes (0,490,80,590). Unknown rotation values return the input
     * unchanged, and a null input returns null.
     */
    static Bounds rotate(Bounds bounds, int width, int height, int rotation) {
        if (bounds == null) {
            return null;
        }

        switch (rotation) {
            case Surface.ROTATION_90:
                return normalized(
                        bounds.top,
                        width - bounds.right,
                        bounds.bottom,
                        width - bounds.left);
            case Surface.ROTATION_180:
                return normalized(
                        width - bounds.right,
                        height - bounds.bottom,
                        width - bounds.left,
                        height - bounds.top);
            case Surface.ROTATION_270:
                return normalized(
                        height - bounds.bottom,
                        bounds.left,
                        height - bounds.top,
                        bounds.right);
            case Surface.ROTATION_0:
            default:
                return bounds;
        }
    }

    /**
     * True when left + right is within tolerance of width, meaning the rectangle's centre lies
     * near the horizontal middle. Tolerance is the larger of 24 and 8% of width. With width 1080
     * the tolerance is 86: Bounds(490,0,590,80) sums to 1080 and returns true, while
     * Bounds(0,0,100,80) sums to 100 and returns false.
     */
    static boolean shouldUseSecondary(Bounds bounds, int width) {
        if (bounds == null || width <= 0) {
            return false;
        }

        int gap = bounds.left + bounds.right;
        int tolerance = Math.max(24, Math.round(width * 0.08f));
        return Math.abs(gap - width) <= tolerance;
    }

    /**
     * Returns null for null bounds, any non-positive size, or a translated rectangle lying wholly
     * outside the window. A safe inset is non-zero only on an edge where the physical cutout
     * touches or crosses the screen edge.
     */
    static WindowCutout toWindow(Bounds physical, int physicalWidth, int physicalHeight,
                                 int windowLeft, int windowTop, int windowWidth, int windowHeight) {
        if (physical == null
                || physicalWidth <= 0
                || physicalHeight <= 0
                || windowWidth <= 0
                || windowHeight <= 0) {
            return null;
        }

        // This rectangle skips normalized and keeps its translated coordinates even where they
        // extend past the window; it is the rectangle stored in WindowCutout.bounds.
        Bounds window = new Bounds(
                physical.left - windowLeft,
                physical.top - windowTop,
                physical.right - windowLeft,
                physical.bottom - windowTop);

        // A rectangle whose edge lies exactly on the window border counts as outside.
        if (window.right <= 0
                || window.bottom <= 0
                || window.left >= windowWidth
                || window.top >= windowHeight) {
            return null;
        }

        // For example, physical top 0 and bottom 80 with window top 24 give window.bottom 56, so
        // the top inset is 56. A window starting at 100 would give -20, which the check above
        // already rejected.
        int left = physical.left <= 0 ? Math.max(0, window.right) : 0;
        int top = physical.top <= 0 ? Math.max(0, window.bottom) : 0;
        // On the right and bottom edges, the inset is the distance from the cutout's translated
        // near edge to the window's far edge.
        int right = physical.right >= physicalWidth ? Math.max(0, windowWidth - window.left) : 0;
        int bottom = physical.bottom >= physicalHeight ? Math.max(0, windowHeight - window.top) : 0;
        return new WindowCutout(window, left, top, right, bottom);
    }

    /**
     * Sorts each axis so swapped corners are accepted. Returns null unless both width and height
     * are positive.
     */
    private static Bounds normalized(int left, int top, int right, int bottom) {
        int normalizedLeft = Math.min(left, right);
        int normalizedTop = Math.min(top, bottom);
        int normalizedRight = Math.max(left, right);
        int normalizedBottom = Math.max(top, bottom);
        if (normalizedRight <= normalizedLeft || normalizedBottom <= normalizedTop) {
            return null;
        }
        return new Bounds(normalizedLeft, normalizedTop, normalizedRight, normalizedBottom);
    }

    /**
     * PATH_TOKEN emits letters singly, so any one-letter token counts as a command, including
     * unsupported letters.
     */
    private static boolean isCommand(String token) {
        return token.length() == 1 && Character.isLetter(token.charAt(0));
    }

    /**
     * Returns the tokens in order, so "M10-5" gives M, 10, -5. Returns null as soon as the gap
     * before a match, or the tail after the last match, holds anything besides commas and
     * whitespace. An empty path yields an empty list, which the caller rejects.
     */
    private static List<String> tokenizePath(String path) {
        Matcher matcher = PATH_TOKEN.matcher(path);
        List<String> tokens = new ArrayList<>();
        int cursor = 0;
        while (matcher.find()) {
            if (!isSeparatorOnly(path, cursor, matcher.start())) {
                return null;
            }
            tokens.add(matcher.group());
            cursor = matcher.end();
        }
        return isSeparatorOnly(path, cursor, path.length()) ? tokens : null;
    }

    /**
     * An empty range, where start equals end, counts as separator-only.
     */
    private static boolean isSeparatorOnly(String value, int start, int end) {
        for (int index = start; index < end; index++) {
            char character = value.charAt(index);
            if (character != ',' && !Character.isWhitespace(character)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Immutable integer rectangle. Values built by normalized always have right > left and bottom
     * > top.
     */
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

    /**
     * Pairs the window-relative cutout rectangle with four safe insets; each inset is 0 on an edge
     * the cutout does not touch.
     */
    static final class WindowCutout {
        final Bounds bounds;
        final int safeInsetLeft;
        final int safeInsetTop;
        final int safeInsetRight;
        final int safeInsetBottom;

        WindowCutout(Bounds bounds,
                     int safeInsetLeft,
                     int safeInsetTop,
                     int safeInsetRight,
                     int safeInsetBottom) {
            this.bounds = bounds;
            this.safeInsetLeft = safeInsetLeft;
            this.safeInsetTop = safeInsetTop;
            this.safeInsetRight = safeInsetRight;
            this.safeInsetBottom = safeInsetBottom;
        }
    }
}
