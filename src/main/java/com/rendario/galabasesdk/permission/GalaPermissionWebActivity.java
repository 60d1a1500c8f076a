/*
 * Full-screen activity that shows a web page and a bar with close, reload and back buttons.
 * Callers start it through launch, passing the URL and whether the bar follows the cutout side.
 * onCreate adds gameType, channel and channelInfo from the game config to the URL when all three
 * and the URL are non-empty. It then sets up the WebView, loads the page and keeps link navigation
 * inside the same view. Reload and back share one 500 ms debounce timestamp. onDestroy detaches
 * and destroys the WebView.
 */
package com.rendario.galabasesdk.permission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.rendario.galabasesdk.utils.dataProcessing.PropertiesHelper;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesReader;
import com.rendario.galabasesdk.utils.deviceInfo.AbScreenUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.ui.CutoutAwareSideBarLayout;
import com.rendario.galabasesdk.utils.ui.DebouncedOnClickListener;

public class GalaPermissionWebActivity extends Activity {
    /**
     * Intent extra keys written by launch and read back in onCreate.
     */
    private static final String EXTRA_FOLLOW_CUTOUT_SIDE = "followCutoutSide";
    private static final String EXTRA_URL = "url";
    private String url;
    private WebView webView;

    /**
     * Minimum gap, in milliseconds, between accepted reload or back taps.
     */
    private static final int CLICK_TIME_INTERVAL = 500;
    /**
     * Shared by reload and back, so a tap on one also blocks the other. Example: back accepted at
     * 1000 ms, reload at 1300 ms is ignored (300 < 500), reload at 1600 ms runs.
     */
    private long lastClickTimeMillis;

    /**
     * 启动一个WebView，用以展示具体网页内容
     * @param activity 当前Activity引用
     * @param url 要加载的网页地址
     */
    public static void launch(final Activity activity, final String url) {
        // Same as the three-argument launch with followCutoutSide set to false.
        launch(activity, url, false);
    }

    public static void launch(final Activity activity, String url, boolean followCutoutSide) {
        // Both values travel as extras; onCreate reads them from getIntent().
        Intent intent = new Intent(activity, GalaPermissionWebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_FOLLOW_CUTOUT_SIDE, followCutoutSide);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AbScreenUtil.adaptNotchScreen(this, true);
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 显示加载布局
        this.setContentView(R.layout.gala_base_permission_activity_web);

        Intent intent = getIntent();
        if (intent != null) {
            // url stays null when there is no intent or no "url" extra.
            url = intent.getStringExtra(EXTRA_URL);
        }
        //设置gameType、channel、channelInfo
        PropertiesReader propertiesReader = PropertiesHelper.getGameConfig(this);
        // All three must be non-empty for them to be added to the URL.
        String readGameType = propertiesReader.getString("gameType");
        String readChannel = propertiesReader.getString("channel");
        String readChannelInfo = propertiesReader.getString("channelInfo");

        //如果能获取到gameType、channel、channelInfo，将gameType、channel、channelInfo配置到url中，没有则不配置
        if (!TextUtils.isEmpty(url) &&
                !TextUtils.isEmpty(readGameType) &&
                !TextUtils.isEmpty(readChannel) &&
                !TextUtils.isEmpty(readChannelInfo)) {
            // Example: gameType=a, channel=b, channelInfo=c turns url into url +
            // "?gameType=a&channel=b&channelInfo=c" ("&" when url has a query). The values are
            // appended as read.
            url += (url.contains("?") ? "&" : "?") + "gameType=" + readGameType + "&channel=" + readChannel + "&channelInfo=" + readChannelInfo;
        } else {
            // Logged whenever any of the three values or the URL itself is empty; the URL is then
            // used unchanged.
            GalaLogManager.LogE("GalaPermissionWebActivity get readGamePropertyInfo fail");
        }
        GalaLogManager.LogD("隐私政策请求链接:" + url);
        // With an empty URL the WebView is never set up and the field stays null. The reload and
        // back handlers and onDestroy check for that.
        if (!TextUtils.isEmpty(url)) {
            //初始化WebView
            webView = findViewById(R.id.activity_gala_permission_webView);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            WebSettings webSettings = webView.getSettings();
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // Lets a page loaded over HTTPS also load HTTP sub-resources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            // 开启JavaScript
            webSettings.setJavaScriptEnabled(true);
            // 支持缩放
            webSettings.setSupportZoom(true);

            //载入page
            webView.loadUrl(url);

            //在当前WebView内打开链接
            webView.setWebViewClient(new WebViewClient() {
                // Loading the URL here and returning true keeps clicked links inside this WebView
                // instead of handing them to another app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
        } else {
            Log.e("GalaLogManager", "GalaPermissionWebActivity:未设置URL");
        }

        // 按钮栏
        CutoutAwareSideBarLayout buttonLayout = this.findViewById(R.id.buttonLl);
        // Without an intent, the bar does not follow the cutout side.
        buttonLayout.setFollowCutoutSide(intent != null && intent.getBooleanExtra(EXTRA_FOLLOW_CUTOUT_SIDE, false));
        //点击退出
        ImageView mClosePage = buttonLayout.findViewById(R.id.closeIv);
        // Gives the close button the initial focus.
        mClosePage.requestFocus();
        // DebouncedOnClickListener does its own debouncing, separate from lastClickTimeMillis.
        mClosePage.setOnClickListener(new DebouncedOnClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                //销毁加载网页的Activity
                GalaPermissionWebActivity.this.finish();
            }
        });

        //点击刷新
        ImageView mRefreshPage = buttonLayout.findViewById(R.id.refreshIv);
        mRefreshPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebView webView = GalaPermissionWebActivity.this.webView;
                if (webView == null) {
                    return;
                }

                //防抖
                long currentTimeMillis = System.currentTimeMillis();
                // A tap within 500 ms of the last accepted reload or back tap is ignored.
                if (currentTimeMillis - lastClickTimeMillis < CLICK_TIME_INTERVAL) {
                    return;
                }

                lastClickTimeMillis = currentTimeMillis;
                webView.reload();
            }
        });

        //点击返回
        ImageView backPage = buttonLayout.findViewById(R.id.backIv);
        backPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebView webView = GalaPermissionWebActivity.this.webView;
                if (webView == null) {
                    return;
                }

                //防抖
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastClickTimeMillis < CLICK_TIME_INTERVAL) {
                    return;
                }

                lastClickTimeMillis = currentTimeMillis;
                // When there is no history, the tap does nothing but has still used up the
                // debounce window.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no URL was given, because the WebView was never set up.
        if (webView != null) {
            //防止内存泄漏
            removeView(webView);
            webView.destroy();
        }
    }

    /**
     * Detaches the WebView from its parent view before destroy() is called on it.
     */
    private void removeView(WebView webView) {
        ViewGroup group = (ViewGroup) webView.getParent();
        group.removeView(webView);
    }

}
