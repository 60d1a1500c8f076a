package com.rendario.galabasesdk.base.ui.commonWeb;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Loads the config once, then evaluates each enabled rule's downloaded script in pages whose host
 * matches. State other than destroyed is only touched on the main thread.
 */
final class WebScriptInjectionManager {
    private static final String CONFIG_URL = "https://config.example/sdk/web-script-injection.json";
    private static final int CONFIG_REQUEST_ATTEMPTS = 2;
    private static final int SCRIPT_REQUEST_ATTEMPTS = 2;
    private static final int CONNECT_TIMEOUT_MILLIS = 7_000;
    private static final int READ_TIMEOUT_MILLIS = 7_000;
    private static final int MAX_CONFIG_BYTES = 128 * 1024;
    private static final int MAX_SCRIPT_BYTES = 512 * 1024;
    /**
     * Window property the wrapper sets to "<scriptUrl>@<version>" on success, or that value
     * prefixed "failed:" on error, so a page is injected at most once.
     */
    private static final String PAGE_MARKER = "__gala_web_script_injection__";
    private static final long PAGE_PROBE_INTERVAL_MILLIS = 750L;

    interface ConfigFailureListener {
        void onConfigFailure();
    }

    interface ScriptSource {
        String load(String scriptUrl) throws Exception;
    }

    private final WeakReference<WebView> webViewReference;
    private final ConfigFailureListener failureListener;
    private final WebScriptInjectionConfigFetcher.Source configSource;
    private final ScriptSource scriptSource;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so the config and all script downloads run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, String> scriptCache = new HashMap<>();
    private final Set<String> downloadingScripts = new HashSet<>();
    private final Set<String> failedScriptVersions = new HashSet<>();
    private final Runnable pageProbeRunnable = new Runnable() {
        @Override
        public void run() {
            if (destroyed || config == null) {
                return;
            }
            WebView webView = webViewReference.get();
            if (webView == null) {
                return;
            }
            // Reposts itself every 750 ms while config is loaded and the WebView lives, catching
            // in-page navigations that never reach onPageFinished.
            mainHandler.postDelayed(this, PAGE_PROBE_INTERVAL_MILLIS);
            // 页面仍在加载时返回 null，否则返回当前地址和注入标记
            String script = "(function(){"
                    + "if(document.readyState==='loading')return null;"
                    + "return {url:String(location.href),marker:String(window["
                    + JSONObject.quote(PAGE_MARKER)
                    + "]||'')};"
                    + "})()";
            // A result that arrives after onPageStarted carries an old generation and is dropped.
            long generation = navigationGeneration;
            try {
                webView.evaluateJavascript(script, result -> handlePageProbeResult(result, generation));
            } catch (RuntimeException error) {
                GalaLogManager.e("通用 WebView", "JS 注入页面状态检查失败：" + error.getMessage());
            }
        }
    };

    private WebScriptInjectionConfig config;
    private String lastFinishedUrl;
    private volatile boolean destroyed;
    private long navigationGeneration;

    WebScriptInjectionManager(WebView webView, ConfigFailureListener failureListener) {
        this(webView, failureListener, new WebScriptInjectionConfigFetcher.Source() {
            @Override
            public String load() throws Exception {
                // A system property of this name points the config at another server.
                return downloadText(System.getProperty("webScriptInjectionConfigUrl", CONFIG_URL), "application/json", MAX_CONFIG_BYTES);
            }
        });
    }

    WebScriptInjectionManager(WebView webView, ConfigFailureListener failureListener,
                              WebScriptInjectionConfigFetcher.Source configSource) {
        this(webView, failureListener, configSource, new ScriptSource() {
            @Override
            public String load(String scriptUrl) throws Exception {
                return downloadText(scriptUrl, "application/javascript", MAX_SCRIPT_BYTES);
            }
        });
    }

    WebScriptInjectionManager(WebView webView, ConfigFailureListener failureListener,
                              WebScriptInjectionConfigFetcher.Source configSource,
                              ScriptSource scriptSource) {
        this.webViewReference = new WeakReference<>(webView);
        this.failureListener = failureListener;
        this.configSource = configSource;
        this.scriptSource = scriptSource;
    }

    /**
     * Call once. Success injects into the last finished page and starts probing; failure after
     * both attempts reaches failureListener on the main thread.
     */
    void start() {
        executor.execute(() -> {
            try {
                WebScriptInjectionConfig loadedConfig =
                        WebScriptInjectionConfigFetcher.fetch(configSource, CONFIG_REQUEST_ATTEMPTS);
                mainHandler.post(() -> {
                    // destroy may have run while the fetch was in flight.
                    if (destroyed) {
                        return;
                    }
                    config = loadedConfig;
                    GalaLogManager.LogI("通用 WebView：JS 注入配置加载成功");
                    maybeInject(lastFinishedUrl);
                    schedulePageProbe(0L);
                });
            } catch (Exception error) {
                GalaLogManager.e("通用 WebView", "JS 注入配置请求失败（已重试一次）：" + error.getMessage());
                mainHandler.post(() -> {
                    if (!destroyed && failureListener != null) {
                        failureListener.onConfigFailure();
                    }
                });
            }
        });
    }

    /**
     * Old probe results are invalidated, and inject is skipped until a new URL is known; the first
     * probe waits one interval.
     */
    void onPageStarted() {
        navigationGeneration += 1L;
        lastFinishedUrl = null;
        schedulePageProbe(PAGE_PROBE_INTERVAL_MILLIS);
    }

    void onPageFinished(String url) {
        lastFinishedUrl = url;
        maybeInject(url);
        schedulePageProbe(0L);
    }

    /**
     * Generation bump and callback removal make queued work inert; shutdownNow interrupts
     * downloads, and their posted results see destroyed.
     */
    void destroy() {
        destroyed = true;
        navigationGeneration += 1L;
        lastFinishedUrl = null;
        mainHandler.removeCallbacks(pageProbeRunnable);
        webViewReference.clear();
        executor.shutdownNow();
    }

    private void schedulePageProbe(long delayMillis) {
        if (destroyed || config == null) {
            return;
        }
        // Removing first keeps at most one probe pending.
        mainHandler.removeCallbacks(pageProbeRunnable);
        mainHandler.postDelayed(pageProbeRunnable, delayMillis);
    }

    private void handlePageProbeResult(String jsonResult, long generation) {
        // evaluateJavascript reports a JS null as the string "null", returned here while the page
        // is still loading.
        if (destroyed || generation != navigationGeneration || jsonResult == null || "null".equals(jsonResult)) {
            return;
        }
        try {
            JSONObject result = new JSONObject(jsonResult);
            String currentUrl = result.optString("url", null);
            if (currentUrl == null) {
                return;
            }
            // The probed URL replaces lastFinishedUrl so inject's URL check matches the page now
            // shown, including hash changes.
            lastFinishedUrl = currentUrl;
            WebScriptInjectionConfig.Rule rule = config.findRule(currentUrl);
            if (rule == null || !rule.enabled) {
                return;
            }
            String markerValue = markerValue(rule);
            String failedMarkerValue = failedMarkerValue(markerValue);
            String marker = result.optString("marker", "");
            // A page whose script threw keeps the failed marker and is not injected again.
            if (!markerValue.equals(marker) && !failedMarkerValue.equals(marker)) {
                maybeInject(currentUrl);
            }
        } catch (Exception error) {
            GalaLogManager.e("通用 WebView", "JS 注入页面状态解析失败：" + error.getMessage());
        }
    }

    private void maybeInject(String pageUrl) {
        if (destroyed || config == null || pageUrl == null) {
            return;
        }
        WebScriptInjectionConfig.Rule rule = config.findRule(pageUrl);
        if (rule == null || !rule.enabled) {
            return;
        }
        String markerValue = markerValue(rule);
        // A url@version whose download failed is never retried by this manager.
        if (failedScriptVersions.contains(markerValue)) {
            return;
        }
        String cachedScript = scriptCache.get(rule.scriptUrl);
        if (cachedScript != null) {
            inject(pageUrl, rule, cachedScript);
            return;
        }
        // One download per scriptUrl at a time; other callers rely on the completion calling
        // maybeInject.
        if (!downloadingScripts.add(rule.scriptUrl)) {
            return;
        }
        executor.execute(() -> {
            try {
                String script = loadScriptWithRetry(rule.scriptUrl);
                mainHandler.post(() -> {
                    // Cleared before the destroyed check so the set never keeps a stale entry.
                    downloadingScripts.remove(rule.scriptUrl);
                    if (destroyed) {
                        return;
                    }
                    // Cached by scriptUrl alone, so rules sharing a URL with different versions
                    // share one download.
                    scriptCache.put(rule.scriptUrl, script);
                    GalaLogManager.LogI("通用 WebView：JS 注入脚本加载成功：" + rule.scriptUrl);
                    // Injects into whatever page is current now, not the page that started the
                    // download.
                    maybeInject(lastFinishedUrl);
                });
            } catch (Exception error) {
                mainHandler.post(() -> {
                    downloadingScripts.remove(rule.scriptUrl);
                    if (!destroyed) {
                        failedScriptVersions.add(markerValue);
                        GalaLogManager.e("通用 WebView", "JS 注入脚本下载失败：" + error.getMessage());
                    }
                });
            }
        });
    }

    private void inject(String pageUrl, WebScriptInjectionConfig.Rule rule, String script) {
        // Drops the call when the page changed since pageUrl was taken; the wrapper checks again
        // inside the page.
        if (destroyed || !pageUrl.equals(lastFinishedUrl)) {
            return;
        }
        WebView webView = webViewReference.get();
        if (webView == null) {
            return;
        }
        String wrappedScript = buildWrappedScript(pageUrl, rule, script);
        webView.evaluateJavascript(wrappedScript, result ->
                GalaLogManager.LogI("通用 WebView：JS 注入结果：" + result + "，页面：" + pageUrl));
    }

    static String buildWrappedScript(String pageUrl, WebScriptInjectionConfig.Rule rule, String script) {
        String markerValue = markerValue(rule);
        String failedMarkerValue = failedMarkerValue(markerValue);
        // The script runs inside try with newlines around it, so a trailing line comment cannot
        // swallow the rest. Only synchronous errors are caught, and the marker lives on window, so
        // a full reload injects again.
        return "(function(){"
                + "var p=" + JSONObject.quote(pageUrl) + ";"
                + "if(String(location.href)!==p){return 'stale_page';}"
                + "var k=" + JSONObject.quote(PAGE_MARKER) + ","
                + "v=" + JSONObject.quote(markerValue) + ","
                + "f=" + JSONObject.quote(failedMarkerValue) + ";"
                + "if(window[k]===v){return 'already_injected';}"
                + "if(window[k]===f){return 'previously_failed';}"
                + "try{\n"
                + script + "\n"
                + "window[k]=v;return 'injected';}"
                + "catch(e){window[k]=f;return 'inject_error:'+String(e);}"
                + "})()";
    }

    private String loadScriptWithRetry(String scriptUrl) throws Exception {
        Exception lastError = null;
        for (int attempt = 0; attempt < SCRIPT_REQUEST_ATTEMPTS; attempt++) {
            try {
                return scriptSource.load(scriptUrl);
            } catch (Exception error) {
                lastError = error;
            }
        }
        throw lastError == null ? new IOException("Script request failed") : lastError;
    }

    private static String markerValue(WebScriptInjectionConfig.Rule rule) {
        // Example: scriptUrl "a.js" with version "1" gives "a.js@1"; with no version, "a.js@".
        return rule.scriptUrl + "@" + rule.version;
    }

    private static String failedMarkerValue(String markerValue) {
        return "failed:" + markerValue;
    }

    private static String downloadText(String url, String accept, int maxBytes) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            // Other schemes fail before connecting and count as a failed attempt.
            if (!"https".equalsIgnoreCase(target.getProtocol())) {
                throw new IOException("Unsupported URL scheme: " + target.getProtocol());
            }
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", accept);
            int statusCode = connection.getResponseCode();
            // Any status but 200, including 204 and 3xx, counts as failure.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + statusCode);
            }
            return readLimited(connection.getInputStream(), maxBytes);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Aborts once the running total passes maxBytes; a body of exactly maxBytes (131072 for
     * config) is accepted. Always decoded as UTF-8, and the stream is always closed.
     */
    private static String readLimited(InputStream inputStream, int maxBytes) throws IOException {
        try (inputStream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int total = 0;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                total += read;
                if (total > maxBytes) {
                    throw new IOException("Response exceeds " + maxBytes + " bytes");
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), Charset.forName("UTF-8"));
        }
    }
}
