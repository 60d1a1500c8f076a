/*
 * Shows a web page in a WebView activity started through the static launch overloads, which pack
 * the URL, orientation, failure and side-bar options into intent extras that onCreate, initViews
 * and initSideBar read back. The page talks to the host through the GalaJs bridge, whose jsSupport
 * dispatcher closes or reopens the activity, reports screen info, stores and reads prefixed cached
 * strings, shares content and hides the placeholder. File uploads keep a single pending
 * FileChooserRequest keyed by a unique request code, which onActivityResult matches, and each path
 * that drops a request answers its callback with null. Open and close events go to the game from
 * initViews and onDestroy, and a broadcast with the notify action finishes the page.
 */
package com.rendario.galabasesdk.base.ui.webCommunity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.functions.JumpAppFunction;
import com.rendario.galabasesdk.base.ui.commonWeb.WebViewPlaceholderHelper;
import com.rendario.galabasesdk.base.util.MediaFileChooser;
import com.rendario.galabasesdk.base.util.WebViewUtils;
import com.rendario.galabasesdk.logmanageradapter.LogManagerHelper;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.deviceInfo.DisplayUtils;
import com.rendario.galabasesdk.utils.image.ImageDispose;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.screen.ScreenInfo;
import com.rendario.galabasesdk.utils.ui.CutoutAwareSideBarLayout;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends Activity {
    /**
     * Function names the page passes as the first argument of GalaJs.jsSupport; a name not listed
     * here falls through the switch and returns "true".
     */
    private static final String GALAJS_CLOSEWEB = "GALAJS_CLOSEWEB";
    private static final String GALAJS_REOPENWEB = "GALAJS_REOPENWEB";
    private static final String GALAJS_GET_SCREEN_INFO = "GALAJS_GET_SCREEN_INFO";
    private static final String GALAJS_SETCACHESTRING = "GALAJS_SETCACHESTRING";
    private static final String GALAJS_GETCACHESTRING = "GALAJS_GETCACHESTRING";
    private static final String GALAJS_SHARE = "GALAJS_SHARE";
    private static final String GALAJS_SET_FILE_CHOOSE_TYPE = "GALAJS_SET_FILE_CHOOSE_TYPE";
    private static final String GALAJS_HIDE_PLACEHOLDER = "GALAJS_HIDE_PLACEHOLDER";

    /**
     * Tag value that turns on community behaviour: the stored orientation, the cutout layout in
     * every orientation, and the community event names.
     */
    public static final String TAG_COMMUNITY = "tag_community";

    /**
     * Intent extra keys written by launch and read back in onCreate, initViews, initSideBar and
     * onConfigurationChanged.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_IS_LANDSCAPE = "isLandscape";
    private static final String EXTRA_OPEN_IN_BROWSER_ON_FAIL = "openInBrowserOnFail";
    private static final String EXTRA_TAG = "tag";
    private static final String EXTRA_SHOW_CLOSE_BUTTON = "showCloseButton";
    private static final String EXTRA_SHOW_REFRESH_BUTTON = "showRefreshButton";
    private static final String EXTRA_SHOW_BACK_BUTTON = "showBackButton";
    private static final String EXTRA_SHOW_OPEN_IN_EXTERNAL_BROWSER_BUTTON = "showOpenInExternalBrowserButton";
    private static final String EXTRA_FOLLOW_CUTOUT_SIDE = "followCutoutSide";

    /**
     * Minimum gap in milliseconds between accepted side-bar clicks; refresh, back and browser
     * share lastClickTimeMillis, so a refresh accepted at 5000 blocks a back tap at 5600 but not
     * one at 6000.
     */
    private static final int CLICK_TIME_INTERVAL = 1000;
    /**
     * Shared by every instance, so request codes are unique across pages in the process; it starts
     * at 10000 and is never allowed to wrap.
     */
    private static final AtomicInteger NEXT_FILE_CHOOSER_CODE = new AtomicInteger(10000);

    private FrameLayout videoContainer;
    private WebView webView;
    private MyBroadcastReceiver myBroadcastReceiver;
    private IntentFilter intentFilter;
    /**
     * Tag from the launching intent; when none was passed it is null, which each comparison in
     * this class treats as neither a community nor a WebPay page.
     */
    private String webTag = "";
    /**
     * Set by the page through GALAJS_SET_FILE_CHOOSE_TYPE; defaults to 1.
     */
    private int fileChooseType = 1;
    private long lastClickTimeMillis;
    /**
     * Limits the open event to one per activity instance, because initViews runs again on
     * configuration changes.
     */
    private boolean isOpened = false;
    private final WebViewPlaceholderHelper webViewPlaceholderHelper = new WebViewPlaceholderHelper();
    /**
     * The one outstanding chooser request; an earlier request is cancelled before a new one is
     * stored, and the field is cleared before its callback runs.
     */
    private FileChooserRequest pendingFileChooser;

    public static void launch(Context context, String url, boolean isLandscape, String tag) {
        // Defaults to not following the cutout side.
        launch(context, url, isLandscape, tag, false);
    }

    public static void launch(Context context, String url, boolean isLandscape, String tag, boolean followCutoutSide) {
        // Defaults to no browser fallback on failure and no side-bar buttons.
        launch(
                context, url, isLandscape,
                false, tag, false,
                false, false, false,
                followCutoutSide);
    }

    public static void launch(
            Context context,
            String url,
            boolean isLandscape,
            boolean openInBrowserOnFail,
            String tag,
            boolean showCloseButton,
            boolean showRefreshButton,
            boolean showBackButton,
            boolean showOpenInExternalBrowserButton) {
        // Defaults followCutoutSide to false.
        launch(context, url, isLandscape, openInBrowserOnFail,
                tag, showCloseButton, showRefreshButton, showBackButton, showOpenInExternalBrowserButton, false);
    }

    public static void launch(
            Context context,
            String url,
            boolean isLandscape,
            boolean openInBrowserOnFail,
            String tag,
            boolean showCloseButton,
            boolean showRefreshButton,
            boolean showBackButton,
            boolean showOpenInExternalBrowserButton,
            boolean followCutoutSide) {
        // No intent flags are added, so the page starts in the caller's task.
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_FOLLOW_CUTOUT_SIDE, followCutoutSide);
        intent.putExtra(EXTRA_IS_LANDSCAPE, isLandscape);
        intent.putExtra(EXTRA_OPEN_IN_BROWSER_ON_FAIL, openInBrowserOnFail);
        intent.putExtra(EXTRA_TAG, tag);
        intent.putExtra(EXTRA_SHOW_CLOSE_BUTTON, showCloseButton);
        intent.putExtra(EXTRA_SHOW_REFRESH_BUTTON, showRefreshButton);
        intent.putExtra(EXTRA_SHOW_BACK_BUTTON, showBackButton);
        intent.putExtra(EXTRA_SHOW_OPEN_IN_EXTERNAL_BROWSER_BUTTON, showOpenInExternalBrowserButton);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        webTag = intent.getStringExtra(EXTRA_TAG);

        // A community page uses the orientation saved under GalaWebCommunityOrientation when one
        // exists, overriding the isLandscape extra; "landscape" in any letter case gives sensor
        // landscape and any other non-empty value, such as "Portrait" or "auto", locks portrait.
        String orientation = SharedPreferenceManager.getString("GalaWebCommunityOrientation", "", this);
        if (TAG_COMMUNITY.equals(webTag) && !TextUtils.isEmpty(orientation)) {
            GalaLogManager.LogD("WebviewActivity:orientation:" + orientation);
            if (orientation.equalsIgnoreCase("landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            // Other pages, and community pages with nothing stored, follow the launcher's
            // isLandscape flag, defaulting to portrait.
            boolean isLandscape = intent.getBooleanExtra(EXTRA_IS_LANDSCAPE, false);
            GalaLogManager.LogD("WebviewActivity:orientation:跟随上一个页面-isLandscape" + isLandscape);
            if (isLandscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Any broadcast with this action finishes the page through MyBroadcastReceiver; the
        // receiver is unregistered in onDestroy.
        intentFilter = new IntentFilter();
        intentFilter.addAction("gala.web.community.notify");
        myBroadcastReceiver = new MyBroadcastReceiver();
        // From API 26 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(myBroadcastReceiver, intentFilter);
        }
        initViews();
    }

    private void configureWindow() {
        // Community pages and any page currently in landscape get the cutout-aware full-screen
        // layout; portrait pages without the community tag only hide the navigation bar.
        if (TAG_COMMUNITY.equals(webTag) || DisplayUtils.isLandscape(this)) {
            adaptNotchScreen(this, true);
        } else {
            hideNavigation(this);
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        boolean openInBrowserOnFail = intent.getBooleanExtra(EXTRA_OPEN_IN_BROWSER_ON_FAIL, false);
        GalaLogManager.LogD("正在加载:" + url);
        configureWindow();
        try {
            // The WebView is created by inflating this layout, so a failure ends the page: a
            // toast, logs, a hand-off of the URL to an external browser only when
            // openInBrowserOnFail was set, then finish.
            setContentView(R.layout.activity_web_community_view);
        } catch (Exception e) {
            Toast.makeText(this, "WebView load failed!", Toast.LENGTH_SHORT).show();
            GalaLogManager.LogE("WebviewActivity setContentView 异常");
            GalaLogManager.logE(e);
            LogManagerHelper.getInstance().log(this, 3, "WebView 加载异常: " + e, "WebViewActivity");
            if (openInBrowserOnFail) {
                GalaLogManager.LogI("跳转到外部浏览器打开");
                JumpAppFunction.JumpByBrowser(this, url);
            }
            finish();
            return;
        }
        // When initViews re-runs from onConfigurationChanged the field still holds the previous
        // WebView, which is detached, destroyed and has its pending chooser cancelled before the
        // new one is looked up; on the first run the field is null and only the chooser cancel
        // runs.
        releaseWebView();

        // The placeholder is set up only when the layout has this container.
        ViewGroup placeholderContainer = findViewById(R.id.container);
        if (placeholderContainer != null) {
            webViewPlaceholderHelper.onViewCreate(placeholderContainer, url);
        }

        webView = findViewById(R.id.webview);
        videoContainer = findViewById(R.id.video);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Exposes JavascriptSupport to page scripts as GalaJs, for example
        // GalaJs.jsSupport("GALAJS_CLOSEWEB", "").
        webView.addJavascriptInterface(new JavascriptSupport(), "GalaJs");
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);

        // Appends a marker to the default user agent so the page and its server can recognise this
        // host.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " Gala/Community");

        webSettings.setDomStorageEnabled(true);
        // The chrome client keeps this WebView so chooser requests can be checked against the one
        // currently in the field.
        webView.setWebChromeClient(new MyWebChromeClient(webView));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true in every branch stops the WebView from navigating on its own:
                // http and https links are loaded in place, other schemes open an external app
                // only for WebPay pages and are dropped otherwise, and a failed hand-off is only
                // logged.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    webView.loadUrl(url);
                } else if ("WebPay".equals(webTag)) {
                    try {
                        // 非 http(s) 链接交给外部应用处理
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        webView.getContext().startActivity(intent);
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                Log.e("Ssl Error:", handler.toString() + "error:" + error);
                final AlertDialog.Builder builder = new AlertDialog.Builder(WebviewActivity.this);
                AlertDialog dialog = builder.create();
                String message = "SSL Certificate error.";
                // Picks a message from the primary error, e.g. SSL_EXPIRED gives "The certificate
                // has expired. The page cannot be loaded securely."; other codes keep the generic
                // text.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " The page cannot be loaded securely.";

                dialog.setTitle("SSL Certificate Error");
                dialog.setMessage(message);
                // Both buttons cancel the handler, so the load is refused whichever one is
                // pressed.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Page load errors are only logged; openInBrowserOnFail applies to layout
                // inflation, not to these.
                Log.d("Failure Url :", failingUrl);
            }

        });
        webView.loadUrl(url);

        // The flag survives re-runs of initViews, so a rebuild after a configuration change sends
        // no second open event.
        if (!isOpened) {
            isOpened = true;
            dispatchWebViewOpenEvent();
        }

        // Each button flag defaults to false, so pages started through the shorter launch
        // overloads show no side bar.
        boolean showCloseButton = intent.getBooleanExtra(EXTRA_SHOW_CLOSE_BUTTON, false);
        boolean showRefreshButton = intent.getBooleanExtra(EXTRA_SHOW_REFRESH_BUTTON, false);
        boolean showBackButton = intent.getBooleanExtra(EXTRA_SHOW_BACK_BUTTON, false);
        boolean showOpenInExternalBrowserButton = intent.getBooleanExtra(EXTRA_SHOW_OPEN_IN_EXTERNAL_BROWSER_BUTTON, false);
        initSideBar(showCloseButton, showRefreshButton, showBackButton, showOpenInExternalBrowserButton);

    }

    private void initSideBar(boolean showCloseButton, boolean showRefreshButton, boolean showBackButton, boolean showOpenInExternalBrowserButton) {
        // The bar shows when any of the four flags is set, and each button is then shown or hidden
        // on its own.
        boolean needShowButtonBar = showCloseButton || showRefreshButton || showBackButton || showOpenInExternalBrowserButton;
        CutoutAwareSideBarLayout buttonLinearLayout = findViewById(R.id.buttonLl);
        Intent intent = getIntent();
        boolean followCutoutSide = intent.getBooleanExtra(EXTRA_FOLLOW_CUTOUT_SIDE, false);
        // The cutout setting is applied before the visibility check, so it is set even when the
        // bar stays hidden.
        buttonLinearLayout.setFollowCutoutSide(followCutoutSide);
        if (needShowButtonBar) {
            buttonLinearLayout.setVisibility(View.VISIBLE);
            ImageView ivClose = buttonLinearLayout.findViewById(R.id.closeIv);
            if (showCloseButton) {
                ivClose.setVisibility(View.VISIBLE);
                ivClose.requestFocus();
                ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            } else {
                ivClose.setVisibility(View.GONE);
            }
            ImageView ivRefresh = buttonLinearLayout.findViewById(R.id.refreshIv);
            if (showRefreshButton) {
                ivRefresh.setVisibility(View.VISIBLE);
                ivRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is read at click time because initViews may have replaced the
                        // WebView or releaseWebView may have cleared it.
                        WebView localWebView = webView;
                        if (localWebView == null) {
                            return;
                        }
                        long currentTimeMillis = System.currentTimeMillis();
                        // A reload is accepted only once CLICK_TIME_INTERVAL has passed since the
                        // last accepted side-bar click, and the timestamp moves only on
                        // acceptance.
                        if (currentTimeMillis - lastClickTimeMillis >= CLICK_TIME_INTERVAL) {
                            localWebView.reload();
                            lastClickTimeMillis = currentTimeMillis;
                        }
                    }
                });
            } else {
                ivRefresh.setVisibility(View.GONE);
            }
            ImageView ivBack = buttonLinearLayout.findViewById(R.id.backIv);
            if (showBackButton) {
                ivBack.setVisibility(View.VISIBLE);
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebView localWebView = webView;
                        if (localWebView == null) {
                            return;
                        }
                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis - lastClickTimeMillis >= CLICK_TIME_INTERVAL) {
                            // A tap with no history to go back to still uses up the debounce
                            // window.
                            if (localWebView.canGoBack()) {
                                localWebView.goBack();
                            }
                            lastClickTimeMillis = currentTimeMillis;
                        }
                    }
                });
            } else {
                ivBack.setVisibility(View.GONE);
            }
            ImageView ivOpenInExternalBrowser = buttonLinearLayout.findViewById(R.id.browseIv);
            if (showOpenInExternalBrowserButton) {
                ivOpenInExternalBrowser.setVisibility(View.VISIBLE);
                ivOpenInExternalBrowser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A missing WebView or a page with no URL returns before the timestamp
                        // update, so the next tap is not blocked.
                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis - lastClickTimeMillis >= CLICK_TIME_INTERVAL) {
                            WebView localWebView = webView;
                            String url = localWebView == null ? null : localWebView.getUrl();
                            if (url == null) {
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            // When no app can open the URL, the exception is only logged.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                GalaLogManager.e(e);
                            }
                            lastClickTimeMillis = currentTimeMillis;
                        }
                    }
                });
            } else {
                ivOpenInExternalBrowser.setVisibility(View.GONE);
            }
        } else {
            buttonLinearLayout.setVisibility(View.GONE);
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast closes the page, whatever extras it carries.
            WebviewActivity.this.finish();
        }
    }

    /**
     * Methods here are called by page scripts through the GalaJs name given in initViews.
     */
    public class JavascriptSupport {
        @JavascriptInterface
        public void closeWeb() {
            // Same effect as jsSupport with GALAJS_CLOSEWEB.
            finish();
        }

        @JavascriptInterface
        public String jsSupport(String functionName, String data) {

            // An empty or null name returns "false"; every other name, unknown ones included,
            // returns "true" unless its case returns data.
            if (TextUtils.isEmpty(functionName)) {
                return "false";
            }

            GalaLogManager.LogI("Called jsSupport, functionName: " + functionName + ", data: " + data);
            switch (functionName) {
                //Web调用关闭
                case GALAJS_CLOSEWEB:
                    finish();
                    break;
                case GALAJS_REOPENWEB:
                    GalaLogManager.LogD("webCommunity-reopenWeb");
                    finish();
                    // Restarts the page with the same intent, so the URL, tag and all extras carry
                    // over; the zero transition hides the swap.
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);
                    break;
                case GALAJS_GET_SCREEN_INFO:
                    // Screen info is built against the current WebView through a supplier and
                    // returned as a JSON string.
                    ScreenInfo screenInfo = ScreenInfo.fromWeb(WebviewActivity.this, () -> webView);
                    return screenInfo.toJson().toString();
                case GALAJS_HIDE_PLACEHOLDER:
                    webViewPlaceholderHelper.hidePlaceholder();
                    break;
                case GALAJS_SETCACHESTRING: {
                    try {
                        // Stores each top-level key of a JSON object under WEB_CACHE_PREFIX, e.g.
                        // {"lang":"en"} saves "en" under the prefix plus "lang"; other value types
                        // are stored in string form. Malformed JSON is logged and still returns
                        // "true", and keys stored before a failure stay stored.
                        JSONObject josnObject = new JSONObject(data);
                        Iterator<String> it = josnObject.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = josnObject.getString(key);
                            GalaLogManager.LogD("webCommunity-setCacheString:key:" + key + " value:" + value);
                            SharedPreferenceManager.putString(SharedPreferenceManager.WEB_CACHE_PREFIX + key, value, WebviewActivity.this);
                        }
                    } catch (JSONException e) {
                        GalaLogManager.e(e);
                    }
                    break;
                }
                case GALAJS_GETCACHESTRING: {
                    GalaLogManager.LogD("webCommunity-getCacheString:key:" + data);
                    // Returns the value stored by GALAJS_SETCACHESTRING for the same key, or an
                    // empty string, e.g. data "lang" returns "en" after the example above.
                    return SharedPreferenceManager.getString(SharedPreferenceManager.WEB_CACHE_PREFIX + data, "", WebviewActivity.this);
                }
                case GALAJS_SHARE: {
                    try {
                        // All six fields are required; a missing one throws JSONException, which
                        // is logged, nothing is shared, and the call still returns "true".
                        JSONObject jsonObject = new JSONObject(data);
                        String shareWayType = jsonObject.getString("shareWayType");
                        String shareType = jsonObject.getString("shareType");
                        String imageUrl = jsonObject.getString("imageUrl");
                        String content = jsonObject.getString("content");
                        String title = jsonObject.getString("title");
                        String link = jsonObject.getString("link");
                        GalaLogManager.LogD("webCommunity-share" + "shareWayType:" + shareWayType +
                                "shareType:" + shareType + "imageUrl:" + imageUrl +
                                "content:" + content + "title:" + title +
                                "link:" + link);

                        // An imageUrl containing "http" is downloaded first and the share uses the
                        // value passed to the listener; any other imageUrl is passed on unchanged.
                        if (!imageUrl.contains("http")) {
                            callBaseShare(shareWayType, shareType, imageUrl, content, title, link);
                        } else {
                            ImageDispose.ImageListener imageListener = new ImageDispose.ImageListener() {
                                @Override
                                public void onResult(String imageURL) {
                                    // An empty download result is logged and no share happens.
                                    if (!TextUtils.isEmpty(imageURL)) {
                                        callBaseShare(shareWayType, shareType, imageURL, content, title, link);
                                    } else {
                                        Log.e("GalaLogManager", "web社区未正常分享！！");
                                    }
                                }
                            };
                            // 下载图片
                            ImageDispose.downloadImage(imageUrl, imageListener);
                        }
                    } catch (JSONException e) {
                        GalaLogManager.e(e);
                    }
                    break;
                }
                case GALAJS_SET_FILE_CHOOSE_TYPE: {
                    // Non-numeric data falls back to 1, e.g. "2" sets 2 while "abc" sets 1.
                    int chooseType = 1;
                    try {
                        chooseType = Integer.parseInt(data);
                    } catch (NumberFormatException e) {
                        GalaLogManager.logE(e);
                    }
                    fileChooseType = chooseType;
                    break;
                }
            }
            return "true";
        }
    }

    /**
     * Repacks the share fields as JSON and calls the function registered as gala_base_sdk_share,
     * passing the main activity from GalaContext rather than this page; a JSON error only prints
     * its stack trace.
     */
    private void callBaseShare(String shareWayType, String shareType, String imageUrl, String content, String title, String link) {
        try {
            JSONObject shareData = new JSONObject();
            shareData.put("shareWayType", shareWayType);
            shareData.put("shareType", shareType);
            shareData.put("title", title);
            shareData.put("content", content);
            shareData.put("imageUrl", imageUrl);
            shareData.put("link", link);
            GalaBaseSdkManager.getGalaBaseSdkManagerInstance()
                    .getGalaBaseSdkFunction("gala_base_sdk_share")
                    .call(shareData.toString(), (Activity) GalaContext.mainActivityContext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理全屏视频和文件选择
     */
    private class MyWebChromeClient extends WebChromeClient {

        /**
         * Fullscreen view handed over by the WebView, or null when none is showing; only one is
         * kept at a time.
         */
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        private final WebView owner;

        MyWebChromeClient(WebView owner) {
            this.owner = owner;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // A second request while one is showing is refused by telling its callback at once
            // that it is hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;
            view.setVisibility(View.VISIBLE);
            mCustomViewCallback = callback;
            // The view goes into the video container, which is raised above the WebView.
            videoContainer.addView(mCustomView);
            videoContainer.setVisibility(View.VISIBLE);
            videoContainer.bringToFront();
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Nothing to hide when no fullscreen view is showing.
            if (mCustomView == null) {
                return;
            }
            mCustomView.setVisibility(View.GONE);
            videoContainer.removeView(mCustomView);
            mCustomView = null;
            videoContainer.setVisibility(View.GONE);
            // The callback tells the WebView the fullscreen view is gone; an exception from it is
            // swallowed, and the container cleanup above has already run.
            try {
                mCustomViewCallback.onCustomViewHidden();
            } catch (Exception ignored) {
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            startFileChooser(owner, uploadMsg, null, null);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            startFileChooser(owner, uploadMsg, null, acceptType);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            startFileChooser(owner, uploadMsg, null, acceptType);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A callback from any WebView other than the owner is answered with null at once.
            if (webView != owner) {
                deliverFileValue(filePathCallback, null);
                return true;
            }

            startFileChooser(
                    owner, null, filePathCallback,
                    fileChooserParams == null || fileChooserParams.getAcceptTypes() == null || fileChooserParams.getAcceptTypes().length == 0 ? null : fileChooserParams.getAcceptTypes()[0]
            );
            return true;
        }

    }

    private void startFileChooser(WebView owner, ValueCallback<Uri> legacy, ValueCallback<Uri[]> modern, String acceptType) {
        // A request from a WebView that is no longer current, or from a finishing page, gets null
        // at once.
        if (!isCurrentFileOwner(owner)) {
            deliverFileValue(legacy, null);
            deliverFileValue(modern, null);
            return;
        }

        // Any earlier request is answered with null before a new one starts; the check after it
        // covers a callback that, while being cancelled, started another request or caused this
        // WebView to be released.
        cancelPendingFileChooser();
        if (pendingFileChooser != null || !isCurrentFileOwner(owner)) {
            deliverFileValue(legacy, null);
            deliverFileValue(modern, null);
            return;
        }

        // A negative code means the counter reached its cap, so no chooser opens.
        int requestCode = nextFileChooserCode();
        if (requestCode < 0) {
            deliverFileValue(legacy, null);
            deliverFileValue(modern, null);
            return;
        }

        FileChooserRequest request = new FileChooserRequest(
                requestCode,
                owner,
                legacy,
                modern
        );
        // The request is stored before launching so onActivityResult can match its code.
        pendingFileChooser = request;
        // An empty accept type becomes null. When this returns true the answer comes through
        // onActivityResult; on false the request is cancelled with null, but only if it is still
        // the pending one and not a newer request.
        if (MediaFileChooser.chooseFileWithMimeType(this, TextUtils.isEmpty(acceptType) ? null : acceptType, requestCode)) {
            return;
        }
        if (pendingFileChooser == request) {
            cancelPendingFileChooser();
        }
    }

    private boolean isCurrentFileOwner(WebView owner) {
        // A request belongs to the live page only when its WebView is still the one in the field,
        // which releaseWebView clears, and the activity is neither finishing nor destroyed.
        return owner != null
                && owner == webView
                && !isFinishing()
                && !isDestroyed();
    }

    private static int nextFileChooserCode() {
        // Compare-and-set loop hands out each code once across threads: the first call returns
        // 10000 and leaves 10001. At Integer.MAX_VALUE it returns -1 instead of wrapping into
        // negative codes.
        while (true) {
            int current = NEXT_FILE_CHOOSER_CODE.get();
            if (current == Integer.MAX_VALUE) {
                return -1;
            }
            if (NEXT_FILE_CHOOSER_CODE.compareAndSet(current, current + 1)) {
                return current;
            }
        }
    }

    private void cancelPendingFileChooser() {
        // The field is cleared before the callbacks run, so a callback that starts a new chooser
        // is not cancelled by this call.
        FileChooserRequest pending = pendingFileChooser;
        pendingFileChooser = null;
        if (pending != null) {
            deliverFileValue(pending.legacy, null);
            deliverFileValue(pending.modern, null);
        }
    }

    /**
     * Null callbacks are skipped, and a RuntimeException from one callback is logged so the caller
     * can still answer the other.
     */
    private static <T> void deliverFileValue(ValueCallback<T> callback, T value) {
        if (callback == null) {
            return;
        }
        try {
            callback.onReceiveValue(value);
        } catch (RuntimeException e) {
            GalaLogManager.e(e);
        }
    }

    /**
     * Binds a request code to the WebView that asked and to its callback; the shown callers set
     * exactly one of legacy and modern.
     */
    private static final class FileChooserRequest {
        final int code;
        final WebView owner;
        final ValueCallback<Uri> legacy;
        final ValueCallback<Uri[]> modern;

        FileChooserRequest(
                int code,
                WebView owner,
                ValueCallback<Uri> legacy,
                ValueCallback<Uri[]> modern
        ) {
            this.code = code;
            this.owner = owner;
            this.legacy = legacy;
            this.modern = modern;
        }
    }

    private void releaseWebView() {
        WebView old = webView;
        // The field is cleared first so isCurrentFileOwner rejects the old WebView while its
        // pending chooser is cancelled.
        webView = null;
        cancelPendingFileChooser();
        if (old == null) {
            return;
        }
        // Detaching from its parent leaves the old WebView out of the view tree before it is
        // destroyed.
        if (old.getParent() instanceof ViewGroup) {
            ((ViewGroup) old.getParent()).removeView(old);
        }
        // destroy sits in finally so it still runs if stopLoading throws.
        try {
            old.stopLoading();
        } finally {
            old.destroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FileChooserRequest pending = pendingFileChooser;
        // Results for other request codes, or when nothing is pending, are ignored.
        if (pending == null || pending.code != requestCode) {
            return;
        }
        // Cleared before delivery so each request is answered at most once.
        pendingFileChooser = null;
        if (!isCurrentFileOwner(pending.owner)) {
            deliverFileValue(pending.legacy, null);
            deliverFileValue(pending.modern, null);
            return;
        }
        // Only an OK result with data yields a single Uri; its presence decides the success or
        // failure mark and the CHOOSE_FILE_RESULT event, sent to the page as "true" or "false".
        Uri result = data != null && resultCode == RESULT_OK
                ? data.getData()
                : null;
        if (result == null) {
            MediaFileChooser.markCurrentChooseTypeFailed(this);
        } else {
            MediaFileChooser.markCurrentChooseTypeSuccess(this);
        }
        WebViewUtils.dispatchEventToWeb(pending.owner, "CHOOSE_FILE_RESULT", String.valueOf(result != null));
        // A multi-file callback gets the parsed array, which can hold several Uris; otherwise the
        // single-Uri callback gets result.
        if (pending.modern != null) {
            deliverFileValue(pending.modern, parseFileResults(resultCode, data));
        } else {
            deliverFileValue(pending.legacy, result);
        }
    }

    private static Uri[] parseFileResults(int resultCode, Intent data) {
        // A cancelled result or missing data gives null.
        if (resultCode != RESULT_OK || data == null) {
            return null;
        }
        Uri[] results = null;
        String dataString = data.getDataString();
        ClipData clipData = data.getClipData();
        // Clip data fills one slot per item, then a non-null data string replaces that array with
        // one Uri; e.g. two clip items and no data string give two Uris, while any data string
        // gives one.
        if (clipData != null) {
            results = new Uri[clipData.getItemCount()];
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                results[i] = item.getUri();
            }
        }
        if (dataString != null) {
            results = new Uri[]{Uri.parse(dataString)};
        }
        return results;
    }

    @Override
    protected void onDestroy() {
        GalaLogManager.LogD("WebviewActivity:onDestroy");
        // The close event is sent before teardown, pairing with the open event from initViews.
        dispatchWebViewCloseEvent();
        super.onDestroy();
        // Destroys the WebView and answers any pending chooser with null.
        releaseWebView();
        videoContainer = null;
        if (myBroadcastReceiver != null) {
            unregisterReceiver(myBroadcastReceiver);
            myBroadcastReceiver = null;
        }
        intentFilter = null;
        // A WebPay page reports payment success to the game whenever it is destroyed, however it
        // was closed.
        if (TextUtils.equals(webTag, "WebPay")) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_pay_success");
        }
    }

    // Lays the window out into the display cutout area; optionally hides the system bars
    public static void adaptNotchScreen (final Activity activity, boolean needsFullScreen) {
        // From API 28 the window extends into the short-edge cutout and is flagged full screen in
        // both modes, and needsFullScreen also hides the navigation bar with sticky immersion;
        // below API 28 only the navigation bar is hidden, and only when full screen is asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            if (needsFullScreen) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        } else if (needsFullScreen) {
            hideNavigation(activity);
        }
    }

    // 隐藏手机底部的虚拟按键栏
    public static void hideNavigation(Activity activity) {
        // Replaces all system UI flags with these two, so flags set earlier, such as by
        // adaptNotchScreen, are cleared.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void dispatchEventToGame(String eventName) {
        // Forwards only for community pages; any other tag, or a null one, sends nothing.
        if (!TextUtils.isEmpty(webTag)) {
            switch (webTag) {
                case TAG_COMMUNITY:
                    GalaBaseSdkInteractionHelper.dispatchEventToGame(eventName);
                    break;
                default:
                    break;
            }
        }
    }

    private void dispatchWebViewOpenEvent() {
        // The event name depends only on whether the tag is the community tag.
        if (TAG_COMMUNITY.equals(webTag)) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_web_community_open");
        } else {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_web_view_open");
        }
    }

    private void dispatchWebViewCloseEvent() {
        // Uses the same tag test as the open event, so each page sends a matching open and close
        // pair.
        if (TAG_COMMUNITY.equals(webTag)) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_web_community_close");
        } else {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_web_view_close");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Community pages and pages following the cutout side only reapply window flags and keep
        // the loaded page; others rebuild through initViews, which destroys the old WebView and
        // reloads the launch URL while isOpened stops a second open event.
        if (TAG_COMMUNITY.equals(webTag) || getIntent().getBooleanExtra(EXTRA_FOLLOW_CUTOUT_SIDE, false)) {
            configureWindow();
        } else {
            initViews();
        }
    }
}
