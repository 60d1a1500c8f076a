/*
 * Holds the settings for one web view opening: URL and tag, size and offset as ratios, a gravity
 * name, and flags for browser fallback, back-key closing, cutout side, side-bar buttons and JS
 * injection. Instances come only from the nested Builder, since the constructor is private. The
 * Builder writes into one object and build hands out that same object. Getters only read fields;
 * isShowSideBar derives one combined flag from the four button flags.
 */
package com.rendario.galabasesdk.base.ui.commonWeb;

/**
 * WebView 打开参数。
 * <p>
 * WebViewManager 根据这个对象决定打开哪个 URL、tag、尺寸、位置，
 * 以及关闭按钮、刷新按钮、JS 注入等行为。
 */
public class WebViewOptions {

    /**
     * Named gravity values; LEFT_BOTTOM is the default. The builder's gravity setter accepts any
     * string, so these two are not enforced.
     */
    public static final class Gravity {
        public static final String LEFT_BOTTOM = "LeftBottom";
        public static final String CENTER = "Center";
    }

    private String url;
    private String tag;

    /**
     * Size as fractions, defaulting to 1 for full width and height. Nothing in this class checks
     * the range, so values below 0 or above 1 are stored as given.
     */
    private double widthRatio = 1d;
    private double heightRatio = 1d;

    /**
     * Offsets as ratios, defaulting to 0 for no shift; how they combine with gravity is up to the
     * code that reads them.
     */
    private double offsetXRatio = 0d;
    private double offsetYRatio = 0d;

    /**
     * Defaults to LeftBottom; a null passed to the builder is stored as null, unlike url and tag.
     */
    private String gravity = Gravity.LEFT_BOTTOM;

    /**
     * Every behaviour flag starts false, so a Builder given only url and tag yields options with
     * all buttons off and isShowSideBar false.
     */
    private boolean openInBrowserOnFail = false;
    private boolean allowCloseWhenBack = false;
    private boolean followCutoutSide = false;

    private boolean showCloseButton = false;

    private boolean showRefreshButton = false;

    private boolean showBackButton = false;

    private boolean showOpenInExternalBrowserButton = false;

    private boolean enableJsInjection = false;

    /**
     * Private so instances can only be made through Builder.
     */
    private WebViewOptions() {
    }

    public String getUrl() {
        return url;
    }

    public String getTag() {
        return tag;
    }

    public double getWidthRatio() {
        return widthRatio;
    }

    public double getHeightRatio() {
        return heightRatio;
    }

    public double getOffsetXRatio() {
        return offsetXRatio;
    }

    public double getOffsetYRatio() {
        return offsetYRatio;
    }

    public String getGravity() {
        return gravity;
    }

    public boolean isOpenInBrowserOnFail() {
        return openInBrowserOnFail;
    }

    public boolean isAllowCloseWhenBack() {
        return allowCloseWhenBack;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

    public boolean isShowRefreshButton() {
        return showRefreshButton;
    }

    public boolean isShowBackButton() {
        return showBackButton;
    }

    public boolean isShowOpenInExternalBrowserButton() {
        return showOpenInExternalBrowserButton;
    }

    public boolean isEnableJsInjection() {
        return enableJsInjection;
    }

    public boolean isFollowCutoutSide() {
        return followCutoutSide;
    }

    /**
     * True when any one of the four button flags is set; for example only showBackButton true
     * gives true, and all four false gives false.
     */
    public boolean isShowSideBar() {
        return showCloseButton || showRefreshButton || showBackButton || showOpenInExternalBrowserButton;
    }

    /**
     * WebViewOptions 建造器。
     */
    public static class Builder {
        /**
         * The single object under construction; each setter writes straight into it and returns
         * this for chaining.
         */
        private final WebViewOptions webViewOptions;

        /**
         * A null url or tag becomes an empty string, so getUrl and getTag never return null.
         */
        public Builder(String url, String tag) {
            this.webViewOptions = new WebViewOptions();
            webViewOptions.url = url == null ? "" : url;
            webViewOptions.tag = tag == null ? "" : tag;
        }

        public Builder widthRatio(double widthRatio) {
            webViewOptions.widthRatio = widthRatio;
            return this;
        }

        public Builder heightRatio(double heightRatio) {
            webViewOptions.heightRatio = heightRatio;
            return this;
        }

        public Builder offsetXRatio(double offsetXRatio) {
            webViewOptions.offsetXRatio = offsetXRatio;
            return this;
        }

        public Builder offsetYRatio(double offsetYRatio) {
            webViewOptions.offsetYRatio = offsetYRatio;
            return this;
        }

        public Builder gravity(String gravity) {
            webViewOptions.gravity = gravity;
            return this;
        }

        public Builder openInBrowserOnFail(boolean openInBrowserOnFail) {
            webViewOptions.openInBrowserOnFail = openInBrowserOnFail;
            return this;
        }

        public Builder allowCloseWhenBack(boolean allowCloseWhenBack) {
            webViewOptions.allowCloseWhenBack = allowCloseWhenBack;
            return this;
        }

        public Builder showCloseButton(boolean showCloseButton) {
            webViewOptions.showCloseButton = showCloseButton;
            return this;
        }

        public Builder showRefreshButton(boolean showRefreshButton) {
            webViewOptions.showRefreshButton = showRefreshButton;
            return this;
        }

        public Builder showBackButton(boolean showBackButton) {
            webViewOptions.showBackButton = showBackButton;
            return this;
        }

        public Builder showOpenInExternalBrowserButton(boolean showOpenInExternalBrowserButton) {
            webViewOptions.showOpenInExternalBrowserButton = showOpenInExternalBrowserButton;
            return this;
        }

        public Builder enableJsInjection(boolean enableJsInjection) {
            webViewOptions.enableJsInjection = enableJsInjection;
            return this;
        }

        public Builder followCutoutSide(boolean followCutoutSide) {
            webViewOptions.followCutoutSide = followCutoutSide;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy: setters called on the same builder
         * afterwards also change options already handed out, and repeated build calls return the
         * same object.
         */
        public WebViewOptions build() {
            return webViewOptions;
        }
    }
}
