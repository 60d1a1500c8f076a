/*
 * Hosts one embedded web page for the game and ties a WebViewController's lifecycle to the SDK.
 * GalaWebViewEventListener receives the controller's callbacks: it configures the WebView,
 * registers the two JavaScript bridges and the two client classes, and can start script injection.
 * Page requests travel back through JavascriptSupport and JsHandlerSupport, which forward data to
 * the game, read and write a prefixed preference cache, share content or close the page. Closing
 * goes through close(), then an optional override, then closeInternal(), which a single atomic
 * flag guards so resources are released at most once. After that flag is set, every later
 * callback, chooser request or game event is dropped.
 */
package com.rendario.galabasesdk.base.ui.commonWeb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.functions.JumpAppFunction;
import com.rendario.galabasesdk.base.util.MediaFileChooser;
import com.rendario.galabasesdk.base.util.WebViewUtils;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.image.ImageDispose;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.screen.ScreenInfo;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewHelper {
    /**
     * Event names sent to the game through GalaBaseSdkInteractionHelper when the page opens, sends
     * data and closes.
     */
    private static final String ON_BASE_CALL_BACK_WEB_OPEN = "on_base_call_back_new_web_open";
    private static final String ON_BASE_CALL_BACK_WEB_SEND_DATA = "on_base_call_back_new_web_send_data";
    private static final String ON_BASE_CALL_BACK_WEB_CLOSE = "on_base_call_back_new_web_close";

    /**
     * Held weakly so the helper does not keep the activity alive. releaseResources clears it,
     * after which getActivity returns null and activity-dependent work is skipped or answers
     * "false".
     */
    private final WeakReference<Activity> activityWeakReference;
    protected final WebViewController webViewController;
    private final WebViewPlaceholderHelper webViewPlaceholderHelper = new WebViewPlaceholderHelper();
    /**
     * Set once by closeInternal. The callbacks and bridge methods check it so that work arriving
     * after close does nothing.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Used when closeInternal runs off the main thread, so that releaseResources still runs on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * An optional override from setCloseRequest that close() runs instead of closeInternal.
     * closeInternal nulls it.
     */
    private Runnable closeRequest;
    /**
     * Created in onInitWebView only when JS injection is enabled. The page clients read it, and
     * releaseResources nulls it and destroys it.
     */
    private WebScriptInjectionManager webScriptInjectionManager;

    /*图片选择回调*/
    private ValueCallback<Uri> uploadMessage;
    /**
     * At most one of these two is normally pending. WebView expects each chooser callback to
     * receive exactly one onReceiveValue call, with null meaning cancel.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * The request code the chooser is launched with. onActivityResult matches it to tell the
     * chooser's result apart from other results.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 30001;

    /**
     * Registers close as the controller's close-request listener, so a close started by the
     * controller takes the same guarded path as one started by the page or the game.
     */
    public WebViewHelper(Activity activity, WebViewController controller) {
        activityWeakReference = new WeakReference<>(activity);
        webViewController = controller;
        controller.setCloseRequestListener(this::close);
    }

    public WebViewHelper(Activity activity, WebViewOptions options) {
        activityWeakReference = new WeakReference<Activity>(activity);
        webViewController = new WebViewController(activity, options);
        webViewController.setCloseRequestListener(this::close);
    }

    /**
     * A closed helper cannot be reopened. The flag never resets, so a new helper is needed.
     */
    public void open() {
        if (closed.get()) {
            return;
        }
        webViewController.open();
    }

    public void close() {
        Runnable runnable = closeRequest;
        if (runnable != null) {
            runnable.run();
        } else {
            closeInternal();
        }
    }

    /**
     * If the runnable set here never reaches closeInternal, the closed flag stays false and no
     * resources are released.
     */
    void setCloseRequest(Runnable closeRequest) {
        this.closeRequest = closeRequest;
    }

    void closeInternal() {
        // compareAndSet lets only the first caller through, even when the page bridge and the UI
        // call close at the same moment.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        closeRequest = null;
        // On the main thread, resources are released synchronously. The controller closes in
        // finally, so the view still closes if a release step throws.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                releaseResources();
            } finally {
                webViewController.close();
            }
            return;
        }
        // Off the main thread, for example from a JavaScript bridge call, the release is posted to
        // the main thread. The controller closes right away, so it may close before the release
        // runs.
        mainHandler.post(this::releaseResources);
        webViewController.close();
    }

    private void releaseResources() {
        // Each field is copied and nulled before its callback is answered. Re-entrant code then
        // finds nothing pending and cannot answer twice.
        WebScriptInjectionManager scriptManager = webScriptInjectionManager;
        webScriptInjectionManager = null;
        if (scriptManager != null) {
            scriptManager.destroy();
        }
        webViewPlaceholderHelper.onClosed();
        ValueCallback<Uri> callback = uploadMessage;
        ValueCallback<Uri[]> arrayCallback = uploadMessageAboveL;
        uploadMessage = null;
        uploadMessageAboveL = null;
        activityWeakReference.clear();
        cancelUpload(callback);
        cancelUpload(arrayCallback);
    }

    /**
     * Answering null tells WebView the choice was cancelled. A RuntimeException is logged so that
     * a failing callback does not stop the second callback from being answered.
     */
    private static <T> void cancelUpload(ValueCallback<T> callback) {
        if (callback == null) {
            return;
        }
        try {
            callback.onReceiveValue(null);
        } catch (RuntimeException ex) {
            GalaLogManager.e(ex);
        }
    }

    void handleScriptInjectionConfigFailure() {
        // The activity is read before close(), because on the main thread close clears the weak
        // reference and the toast would have no context.
        Activity activity = getActivity();
        close();
        if (activity != null) {
            Toast.makeText(activity, "网络异常，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    public void setVisibility(boolean visible) {
        webViewController.setVisibility(visible);
    }


    public boolean onBackPressed() {
        return webViewController.onBackPressed();
    }

    /**
     * The result is the intent's single data URI only when the result is RESULT_OK and data is
     * present, and null otherwise. MediaFileChooser records success or failure for the current
     * choose type. The page gets CHOOSE_FILE_RESULT with "true" or "false" before the pending
     * callback is answered. The array callback takes priority over the single-URI one.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (uploadMessage != null || uploadMessageAboveL != null) {
                Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                Activity activity = getActivity();
                if (result == null) {
                    if (activity != null) {
                        MediaFileChooser.markCurrentChooseTypeFailed(activity);
                    }
                } else if (activity != null) {
                    MediaFileChooser.markCurrentChooseTypeSuccess(activity);
                }
                WebViewUtils.dispatchEventToWeb(
                    webViewController.getWebView(),
                    "CHOOSE_FILE_RESULT",
                    String.valueOf(result != null)
                );
                if (uploadMessageAboveL != null) {
                    onActivityResultAboveL(requestCode, resultCode, data);
                } else if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
            }
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        } else if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    /**
     * Multi-select results come from the ClipData items, one URI per item. A non-null data string
     * is checked afterwards and yields a one-element array. A cancelled result or a null intent
     * leaves results null, which WebView treats as a cancel.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && uploadMessageAboveL != null) {
            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            uploadMessageAboveL.onReceiveValue(results);
            uploadMessageAboveL = null;
        }
    }


    /**
     * Returns null once the activity has been collected or releaseResources has cleared the
     * reference.
     */
    protected Activity getActivity() {
        return activityWeakReference.get();
    }

    /**
     * Package-private factory whose listener routes configuration failures to
     * handleScriptInjectionConfigFailure, which closes the page and shows a retry toast.
     */
    WebScriptInjectionManager createScriptInjectionManager(WebView webView) {
        return new WebScriptInjectionManager(webView, new WebScriptInjectionManager.ConfigFailureListener() {
            @Override
            public void onConfigFailure() {
                handleScriptInjectionConfigFailure();
            }
        });
    }

    /**
     * Called by the game. It does nothing without both an activity and a WebView. The work runs on
     * the UI thread as a handleSdkEvent dispatch carrying the event name and data.
     */
    public void unityCallWeb(String eventName,String eventData){
        WebView webView = webViewController.getWebView();
        Activity activity = getActivity();
        if(activity != null  && webView != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both checks run again at execution time, because between posting and running
                    // the helper may have closed or the controller may now hold a different
                    // WebView.
                    if (closed.get()) {
                        return;
                    }
                    if (webViewController.getWebView() != webView) {
                        return;
                    }
                    WebViewUtils.dispatchEventToWeb(webView,"handleSdkEvent",eventName,eventData);
                }
            });
        }
    }


    /**
     * 扩展WebViewClient
     */
    protected class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The field is read once into a local, because releaseResources may null it between
            // the check and the call.
            WebScriptInjectionManager manager = webScriptInjectionManager;
            if (manager != null) {
                manager.onPageStarted();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            WebScriptInjectionManager manager = webScriptInjectionManager;
            if (manager != null) {
                manager.onPageFinished(url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
            } catch (Exception e) {
                return true;

            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            Log.e("Ssl Error:", handler.toString() + "error:" + error);
            final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            AlertDialog dialog = builder.create();
            String message = "SSL Certificate error.";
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
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
            dialog.show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("Failure Url :", failingUrl);
        }
    }

    /**
     * 在 WebChromeClient 中扩展我们的 WebView
     */
    protected class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, final CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            webViewController.onShowCustomView(view,callback);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            webViewController.onHideCustomView();
        }

        /**
         * 扩展支持的方法
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            if (closed.get()) {
                cancelUpload(uploadMsg);
                return;
            }
            uploadMessage = uploadMsg;
            openImageChooserActivity(null);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            if (closed.get()) {
                cancelUpload(uploadMsg);
                return;
            }
            uploadMessage = uploadMsg;
            openImageChooserActivity(acceptType);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            if (closed.get()) {
                cancelUpload(uploadMsg);
                return;
            }
            uploadMessage = uploadMsg;
            openImageChooserActivity(acceptType);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (closed.get()) {
                cancelUpload(filePathCallback);
                return true;
            }
            uploadMessageAboveL = filePathCallback;
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            openImageChooserActivity(acceptTypes == null || acceptTypes.length == 0 ? null : acceptTypes[0]);
            return true;
        }

        private void openImageChooserActivity(String type) {
            Activity activity = getActivity();
            // An input without accept gives "", which means any file; a chooser that does not open
            // answers the page at once, so it can ask again.
            if (activity == null || !MediaFileChooser.chooseFileWithMimeType(activity, TextUtils.isEmpty(type) ? null : type, FILE_CHOOSER_REQUEST_CODE)) {
                // Both fields are cleared together and before answering, so a later
                // onActivityResult finds nothing pending and cannot answer a second time.
                ValueCallback<Uri> callback = uploadMessage;
                ValueCallback<Uri[]> arrayCallback = uploadMessageAboveL;
                uploadMessage = null;
                uploadMessageAboveL = null;
                cancelUpload(callback);
                cancelUpload(arrayCallback);
            }
        }

    }

    /**
     * Exposed to the page as "JsHandler". JavaScript bridge calls arrive on a WebView background
     * thread, not on the UI thread.
     */
    public class JsHandlerSupport {
        private static final String CMD_SDK_PASS_GAME = "SDKPassGame";

        @JavascriptInterface
        public void AppSDKexecute(String command) {
            AppSDKexecute(command, null);
        }

        @JavascriptInterface
        public void AppSDKexecute(String command, String content) {
            GalaLogManager.LogI("JsHandler.AppSDKexecute called, command=" + command + ", data=" + content);
            if (TextUtils.isEmpty(command)) {
                return;
            }

            // The match ignores case, so "sdkpassgame" also matches. With tag "menu" and content
            // "abc", the game receives "menu{#}abc". A null tag or null content becomes an empty
            // string, so a null content gives "menu{#}".
            if (CMD_SDK_PASS_GAME.equalsIgnoreCase(command)) {
                String menuTag = webViewController.getWebViewOptions().getTag();
                GalaBaseSdkInteractionHelper.dispatchEventToGame(
                        ON_BASE_CALL_BACK_WEB_SEND_DATA,
                        TextUtils.join("{#}", new String[]{
                                menuTag != null ? menuTag : "",
                                content == null ? "" : content
                        })
                );

                Activity activity = getActivity();
                if (activity != null) {
                    // close is posted to the UI thread so closeInternal takes its main-thread
                    // path. Without an activity, close runs on the bridge thread and the release
                    // is posted through mainHandler.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    });
                } else {
                    close();
                }
            }

        }
    }

    /**
     * js 交互支持
     */
    public class JavascriptSupport {
        private static final String GALAJS_SHARE = "GALAJS_SHARE";
        private static final String GALAJS_CLOSEWEB = "GALAJS_CLOSEWEB";
        private static final String GALAJS_SENDDATA = "GALAJS_SENDDATA";
        private static final String GALAJS_GETCACHESTRING = "GALAJS_GETCACHESTRING";
        private static final String GALAJS_SETCACHESTRING = "GALAJS_SETCACHESTRING";
        private static final String GALAJS_HIDE_PLACEHOLDER = "GALAJS_HIDE_PLACEHOLDER";
        private static final String GALAJS_GET_SCREEN_INFO = "GALAJS_GET_SCREEN_INFO";


        @JavascriptInterface
        public void closeWeb() {
            // This runs on the bridge thread, so closeInternal posts the release to the main
            // thread.
            close();
        }


        @JavascriptInterface
        public String jsSupport(String functionName, String data) {
            if (TextUtils.isEmpty(functionName)) {
                return "false";
            }
            GalaLogManager.LogI("Called jsSupport, functionName: " + functionName + ", data: " + data);
            switch (functionName) {
                case GALAJS_CLOSEWEB:
                    close();
                    break;
                case GALAJS_SENDDATA:
                    // The payload is the options tag and the page data joined by "{#}", the same
                    // layout that SDKPassGame uses.
                    GalaBaseSdkInteractionHelper.dispatchEventToGame(
                            ON_BASE_CALL_BACK_WEB_SEND_DATA,
                            TextUtils.join("{#}", new String[]{
                                    webViewController.getWebViewOptions().getTag(),
                                    data
                            })
                    );
                    break;
                //share
                case GALAJS_SHARE:
                    JSONObject shareJson;
                    try {

                        // All six keys must be present, because getString throws JSONException
                        // when one is missing. The exception is only logged and no share happens.
                        shareJson = new JSONObject(data);
                        final String shareWayType = shareJson.getString("shareWayType");
                        String shareType = shareJson.getString("shareType");
                        String imageUrl = shareJson.getString("imageUrl");
                        final String content = shareJson.getString("content");
                        final String title = shareJson.getString("title");
                        final String link = shareJson.getString("link");

                        GalaLogManager.LogD("webCommunity-share" + "shareWayType:" + shareWayType + "shareType:" + shareType + "imageUrl:" + imageUrl + "content:" + content + "title:" + title + "link:" + link);

                        // An imageUrl containing "http" is downloaded first and its local path is
                        // shared. If the download yields an empty path, the failure is only
                        // logged. Any other value is passed on unchanged as the image path.
                        if (imageUrl.contains("http")) {
                            ImageDispose.downloadImage(imageUrl, new ImageDispose.ImageListener() {
                                @Override
                                public void onResult(String path) {
                                    if (!TextUtils.isEmpty(path)) {
                                        callBaseShare(shareWayType, shareType, path, content, title, link);
                                    } else {
                                        Log.e("GalaLogManager", "web社区未正常分享！！");
                                    }
                                }
                            });
                        } else {
                            callBaseShare(shareWayType, shareType, imageUrl, content, title, link);
                        }
                    } catch (JSONException e) {
                        GalaLogManager.e(e);
                    }
                    break;
                case GALAJS_SETCACHESTRING: {
                    JSONObject cacheEntries;
                    try {
                        // The data must be a JSON object, and each key is stored under
                        // WEB_CACHE_PREFIX plus the key. For example, {"a":"1","b":"2"} performs
                        // two putString calls. If an exception occurs part-way through, the keys
                        // already written stay stored. Without an activity, "false" is returned
                        // before anything is written.
                        cacheEntries = new JSONObject(data);
                        Iterator<String> iterator = cacheEntries.keys();
                        Activity activity = getActivity();
                        if (activity == null) {
                            return "false";
                        }
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = cacheEntries.getString(key);
                            GalaLogManager.LogD("webCommunity-setCacheString:key:" + key + " value:" + value);
                            //保存 缓存数据
                            SharedPreferenceManager.putString(SharedPreferenceManager.WEB_CACHE_PREFIX + key, value, activity);
                        }
                    } catch (JSONException e) {
                        GalaLogManager.e(e);
                    }
                    break;
                }
                case GALAJS_GETCACHESTRING: {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return "false";
                    }
                    GalaLogManager.LogD("webCommunity-getCacheString:key:" + data);
                    // The data is the bare key. A key that was never stored returns an empty
                    // string.
                    return SharedPreferenceManager.getString(SharedPreferenceManager.WEB_CACHE_PREFIX + data, "", activity);
                }
                case GALAJS_HIDE_PLACEHOLDER:
                    webViewPlaceholderHelper.hidePlaceholder();
                    break;
                case GALAJS_GET_SCREEN_INFO:
                    return ScreenInfo.fromWeb(
                        getActivity(),
                        () -> {
                            if (closed.get()) {
                                return null;
                            }
                            return webViewController.getWebView();
                        }
                    ).toJson().toString();
                default:
                    break;
            }
            return "true";
        }

        /**
         * Rebuilds the share JSON with imageUrl set to the resolved path. It calls the
         * "gala_base_sdk_share" function with GalaContext.mainActivityContext, not with the
         * helper's own activity.
         */
        private void callBaseShare(String shareWayType, String shareType, String path, String content, String title, String shareurl) {
            JSONObject shareJsonObj;
            shareJsonObj = new JSONObject();
            try {
                shareJsonObj.put("shareWayType", shareWayType);
                shareJsonObj.put("shareType", shareType);
                shareJsonObj.put("title", title);
                shareJsonObj.put("content", content);
                shareJsonObj.put("imageUrl", path);
                shareJsonObj.put("link", shareurl);
                GalaBaseSdkManager.getGalaBaseSdkManagerInstance()
                        .getGalaBaseSdkFunction("gala_base_sdk_share")
                        .call(shareJsonObj.toString(), ((Activity) GalaContext.mainActivityContext));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The controller calls these methods during its lifecycle. Only the two init methods check the
     * closed flag.
     */
    protected class GalaWebViewEventListener implements WebViewController.WebViewEventListener{

        @Override
        public void onInitWebView(WebView webView) {
            if(closed.get()){
                return;
            }

            // 设置背景色为白色
            webView.setBackgroundColor(Color.WHITE);
            // 设置打开webview的js调用权限
            webView.getSettings().setJavaScriptEnabled(true);
            // The bridges and clients are installed before script injection starts. As a result,
            // the first page load already reaches MyWebViewClient and the manager it forwards page
            // events to.
            webView.addJavascriptInterface(new JavascriptSupport(), "GalaJs");
            webView.addJavascriptInterface(new JsHandlerSupport(), "JsHandler");
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            // A suffix is appended to the existing user agent, so requests from this view carry "
            // Gala/WebView" after the default string.
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " Gala/WebView");
            // 开启Dom存储
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebChromeClient(new MyWebChromeClient());
            webView.setWebViewClient(new MyWebViewClient());

            if (webViewController.getWebViewOptions().isEnableJsInjection()) {
                WebScriptInjectionManager scriptManager = createScriptInjectionManager(webView);
                // The flag is checked again because close may run on another thread while the
                // manager is being built. A manager created after close is destroyed here, because
                // releaseResources would not see it.
                if (closed.get()) {
                    scriptManager.destroy();
                    return;
                }
                webScriptInjectionManager = scriptManager;
                scriptManager.start();
            }
        }

        @Override
        public void onInitError() {
            if(closed.get()){
                return;
            }
            WebViewOptions webViewOptions =webViewController.getWebViewOptions();
            // The page opens in an external browser only when the options allow it. Otherwise an
            // init failure is silent here.
            if(!webViewOptions.isOpenInBrowserOnFail()){
                return;
            }
            GalaLogManager.e("通用 WebView", "WebView 初始化异常，将跳转到外部浏览器打开");
            JumpAppFunction.JumpByBrowser(getActivity(),webViewOptions.getUrl());
        }

        @Override
        public void onOpened() {
            GalaBaseSdkInteractionHelper.dispatchEventToGame(ON_BASE_CALL_BACK_WEB_OPEN);
        }

        @Override
        public void onClosed() {
            GalaBaseSdkInteractionHelper.dispatchEventToGame(ON_BASE_CALL_BACK_WEB_CLOSE);
            // releaseResources also calls the placeholder's onClosed, so the placeholder can
            // receive it twice during one close.
            webViewPlaceholderHelper.onClosed();
        }

        @Override
        public void onViewCreated(ViewGroup container, String url) {
            // The placeholder attaches to the container created for this URL and stays there until
            // the page sends GALAJS_HIDE_PLACEHOLDER or the helper closes.
            webViewPlaceholderHelper.onViewCreate(container, url);
        }
    }

}
