/*
 * Runs a deep-link quick-authorization flow and keeps a cache of localized strings. handleScheme
 * reads the link's query parameters and decides whether the link asks for quick auth with a
 * callback URL. The callback URL is normalized and its host checked against the game config.
 * notifyLoginSuccess then shows a toast to users who are not whitelisted, or else a confirmation
 * dialog; confirming adds os, version and code to the callback URL and opens it in a browser. The
 * singleton's mutable flow state is cleared by resetQuickAuthState after cancel, failure, a
 * non-whitelisted user or a finished redirect. requestLanguageData posts the game config to a
 * server and merges the returned strings into the map that getLocalizedText reads.
 */
package com.rendario.galabasesdk.quickauthlogin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norlelor.okhttp.net.HttpsUtils;
import com.norlelor.okhttp.net.RequestCreateManager;
import com.norlelor.okhttp.net.RequetInterceptor;
import com.rendario.galabasesdk.utils.appinfo.ApplicationInfoUtil;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesHelper;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesReader;
import com.rendario.galabasesdk.utils.language.LanguageEnum;
import com.rendario.galabasesdk.utils.language.LanguageUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GalaQuickAuthManager {
    private static final String TAG = "GalaQuickAuthManager";
    /**
     * Marks a quick-auth link when it appears as a query key, as the URI host, or as any path
     * segment.
     */
    private static final String QUICK_AUTH_PARAM = "authorize";
    /**
     * Query key whose value becomes the callback URL; a link without it never enables quick auth,
     * whatever else it contains.
     */
    private static final String REDIRECT_URL_PARAM = "callback_url";
    
    /**
     * Created lazily by getInstance with double-checked locking on the class object.
     */
    private static GalaQuickAuthManager instance;
    
    // 快速认证状态
    private boolean isQuickAuthEnabled = false;
    /**
     * Assigned only while handleScheme accepts a quick-auth link; nulled by resetQuickAuthState.
     */
    private String redirectUrl = null;
    /**
     * Holds the query parameters of the most recent link only; handleScheme clears it before each
     * parse.
     */
    private Map<String, String> schemeParams = new HashMap<>();
    
    // 多语言数据缓存
    private final Map<String, String> languageGroup = Collections.synchronizedMap(new HashMap<>());
    
    // Context引用
    private Context context;
    
    // 当前显示的对话框
    private GalaQuickAuthDialog currentDialog;
    
    private GalaQuickAuthManager() {
    }
    
    public static GalaQuickAuthManager getInstance() {
        if (instance == null) {
            synchronized (GalaQuickAuthManager.class) {
                if (instance == null) {
                    instance = new GalaQuickAuthManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 初始化快速认证管理器
     */
    public void init(Context context) {
        // The stored context is used for the dialog, toast, browser intent, app version lookup and
        // host check; until it is set, notifyLoginSuccess returns early.
        this.context = context;
    }
    
    /**
     * 处理Scheme启动事件，解析快速认证相关参数
     */
    public boolean handleScheme(String scheme) {
        if (TextUtils.isEmpty(scheme)) {
            GalaLogManager.d(TAG, "Scheme is empty");
            return false;
        }
        
        GalaLogManager.d(TAG, "Handle scheme: " + scheme);
        
        try {
            Uri uri = Uri.parse(scheme);
            
            // Cleared first so that parameters from an earlier link cannot satisfy this link's
            // checks.
            schemeParams.clear();
            for (String paramName : uri.getQueryParameterNames()) {
                // getQueryParameter returns the decoded first value, so a key repeated in the
                // query keeps only its first occurrence.
                String paramValue = uri.getQueryParameter(paramName);
                schemeParams.put(paramName, paramValue);
                GalaLogManager.d(TAG, "Scheme param: " + paramName + " = " + paramValue);
            }
            
            isQuickAuthEnabled = (schemeParams.containsKey(QUICK_AUTH_PARAM)
                                || QUICK_AUTH_PARAM.equals(uri.getHost())
                                || uri.getPathSegments().contains(QUICK_AUTH_PARAM)) &&
                                schemeParams.containsKey(REDIRECT_URL_PARAM);
            
            if (isQuickAuthEnabled) {
                redirectUrl = schemeParams.get(REDIRECT_URL_PARAM);
                // getQueryParameter has already decoded once; normalizing decodes a second time
                // only when the value is not yet an http/https URL.
                redirectUrl = normalizeRedirectUrl(redirectUrl);
                GalaLogManager.d(TAG, "Quick auth enabled, redirect URL: " + redirectUrl);

                // Both checks must pass, so the auth code is only ever built for a host listed in
                // quickAuthCallbackHosts; otherwise the flag is turned back off.
                if (TextUtils.isEmpty(redirectUrl) || !isAllowedHost(redirectUrl)) {
                    Log.w(TAG, "Invalid redirect URL: " + redirectUrl);
                    isQuickAuthEnabled = false;
                }
                return isQuickAuthEnabled;
            }
            return isQuickAuthEnabled;
        } catch (Exception e) {
            // Any parse or config lookup failure reports false to the caller.
            GalaLogManager.e(TAG, "Error parsing scheme: " + scheme, e);
            return false;
        }
    }
    
    /**
     * 登录成功通知接口
     */
    public void notifyLoginSuccess(QuickAuthUserInfo userInfo) {
        if (userInfo == null) {
            Log.w(TAG, "User info is null");
            return;
        }
        
        if (context == null) {
            Log.w(TAG, "Context is null, please call init() first");
            return;
        }
        
        GalaLogManager.d(TAG, "Login success notification: " + userInfo.toString());
        
        if (!userInfo.isWhitelistEnabled()) {
            // The Chinese text is the fallback used until the language cache holds this key with a
            // non-empty value.
            String tipMessage = getLocalizedText("gala_sdk_quick_login_only_official_tip", "仅限官方渠道使用快速登录功能");
            showToast(tipMessage);
            GalaLogManager.d(TAG, "User not in whitelist, showing toast instead of dialog");
            
            // 重置快速认证状态，不再传递认证数据
            resetQuickAuthState();
            return;
        }
        
        // Whitelisted users see the dialog; its callbacks decide whether the redirect happens.
        showAuthDialog(userInfo);
    }
    
    /**
     * 显示认证对话框
     */
    private void showAuthDialog(QuickAuthUserInfo userInfo) {
        try {
            // 关闭之前的对话框
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            
            currentDialog = new GalaQuickAuthDialog(context)
                    .setUserInfo(userInfo)
                    .setCallback(new QuickAuthCallback() {
                        @Override
                        public void onAuthConfirmed(QuickAuthUserInfo userInfo) {
                            GalaLogManager.d(TAG, "User confirmed auth for: " + userInfo.toString());
                            // Confirmation is the only path that builds the final URL and leaves
                            // the app.
                            handleUserConfirm(userInfo);
                        }
                        
                        @Override
                        public void onAuthCancelled() {
                            GalaLogManager.d(TAG, "User cancelled auth");
                            // Cancelling discards the link, so a later confirm would find no
                            // redirect URL.
                            resetQuickAuthState();
                        }
                        
                        @Override
                        public void onAuthFailed(String error) {
                            GalaLogManager.e(TAG, "Auth failed: " + error);
                            resetQuickAuthState();
                        }
                    });
            
            currentDialog.show();
            
        } catch (Exception e) {
            GalaLogManager.e(TAG, "Error showing auth dialog", e);
            // If the dialog cannot be shown, the link state is dropped rather than left pending.
            resetQuickAuthState();
        }
    }
    
    /**
     * 处理用户确认认证
     */
    private void handleUserConfirm(QuickAuthUserInfo userInfo) {
        // redirectUrl is empty if resetQuickAuthState ran after the dialog opened, for example
        // through a later notification from a non-whitelisted user.
        if (TextUtils.isEmpty(redirectUrl)) {
            resetQuickAuthState();
            GalaLogManager.e(TAG, "Redirect URL is empty, cannot proceed");
            return;
        }
        try {
            // The state is reset only after the browser intent is sent, so the redirect URL is
            // read while it is still set.
            String finalRedirectUrl = buildFinalRedirectUrl(redirectUrl, userInfo);
            redirectToBrowser(finalRedirectUrl);
            resetQuickAuthState();
        } catch (Exception e) {
            GalaLogManager.e(TAG, "Error handling user confirm", e);
        }
    }
    
    /**
     * 构建最终的重定向URL
     */
    private String buildFinalRedirectUrl(String baseRedirectUrl, QuickAuthUserInfo userInfo) {
        try {
            // Routes with '#' get their parameters inside the fragment; Uri.Builder would put them
            // in the query before the '#', where fragment-based routing would not see them.
            if (baseRedirectUrl.contains("#")) {
                return buildUrlWithFragment(baseRedirectUrl, userInfo);
            } else {
                Uri.Builder builder = Uri.parse(baseRedirectUrl).buildUpon();
                
                // Parameters are added in the order os, version, code; appendQueryParameter
                // encodes each value itself.
                builder.appendQueryParameter("os", "android");
                
                try {
                    // The version reported is whatever ApplicationInfoUtil returns, turned into
                    // text.
                    String appVersion = String.valueOf(ApplicationInfoUtil.getAppVersion(context));
                    builder.appendQueryParameter("version", appVersion);
                    GalaLogManager.d(TAG, "Added app version to redirect URL: " + appVersion);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to get app version, using default", e);
                    // When the version lookup throws, "1.0" is sent so the parameter is never
                    // missing.
                    builder.appendQueryParameter("version", "1.0");
                }
                
                // A null or empty token leaves out the code parameter entirely instead of sending
                // an empty one.
                if (!TextUtils.isEmpty(userInfo.getAuthToken())) {
                    builder.appendQueryParameter("code", userInfo.getAuthToken());
                    GalaLogManager.d(TAG, "Added auth code to redirect URL");
                }
                return builder.build().toString();
            }
        } catch (Exception e) {
            GalaLogManager.e(TAG, "Error building final redirect URL", e);
            // On any failure the unmodified callback URL is returned, so the browser opens without
            // os, version or code.
            return baseRedirectUrl;
        }
    }
    
    /**
     * 构建包含fragment的URL
     */
    private String buildUrlWithFragment(String baseRedirectUrl, QuickAuthUserInfo userInfo) {
        try {
            // The limit of 2 splits only at the first '#', so any later '#' stays part of the
            // fragment.
            String[] parts = baseRedirectUrl.split("#", 2);
            String beforeFragment = parts[0];
            String fragment = parts.length > 1 ? parts[1] : "";
            
            StringBuilder queryBuilder = new StringBuilder();

            // The query is built by hand because it goes after the fragment, where Uri.Builder
            // does not place query parameters.
            queryBuilder.append("os=android");
            
            try {
                String appVersion = String.valueOf(ApplicationInfoUtil.getAppVersion(context));
                queryBuilder.append("&version=").append(appVersion);
                GalaLogManager.d(TAG, "Added app version to redirect URL: " + appVersion);
            } catch (Exception e) {
                Log.w(TAG, "Failed to get app version, using default", e);
                queryBuilder.append("&version=1.0");
            }

            if (!TextUtils.isEmpty(userInfo.getAuthToken())) {
                // Only the token is percent-encoded here; os and version are appended as they are.
                queryBuilder.append("&code=").append(Uri.encode(userInfo.getAuthToken()));
                GalaLogManager.d(TAG, "Added auth code to redirect URL");
            }
            String additionalQuery = queryBuilder.toString();
            if (fragment.contains("?")) {
                return beforeFragment + "#" + fragment + "&" + additionalQuery;
            } else {
                return beforeFragment + "#" + fragment + "?" + additionalQuery;
            }
            
        } catch (Exception e) {
            GalaLogManager.e(TAG, "Error building URL with fragment", e);
            return baseRedirectUrl;
        }
    }

    private void redirectToBrowser(String url) {
        try {
            // The built URL is checked again, so only an http or https address is ever handed to
            // the browser intent.
            if (!isValidUrl(url)) {
                Log.w(TAG, "Redirect URL is not a valid http/https url, abort");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets startActivity work when the stored context is not an Activity, such as
            // an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            context.startActivity(intent);
            GalaLogManager.d(TAG, "Successfully redirected to browser");
        } catch (ActivityNotFoundException e) {
            // A device with no app for ACTION_VIEW on http/https only logs a warning, and nothing
            // is opened.
            Log.w(TAG, "No browser app found to handle URL");
        } catch (Exception e) {
            GalaLogManager.e(TAG, "Error redirecting to browser", e);
        }
    }

    private String normalizeRedirectUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (isValidUrl(url)) {
            return url;
        }
        try {
            String decoded = Uri.decode(url);
            if (isValidUrl(decoded)) {
                GalaLogManager.d(TAG, "redirectUrl was double-encoded, decoded once");
                return decoded;
            }
        } catch (Exception e) {
            GalaLogManager.w(TAG, "normalizeRedirectUrl decode failed", e);
        }
        return url;
    }

    /**
     * Accepts only absolute URLs whose scheme is http or https in any letter case; relative paths
     * and custom schemes give false.
     */
    private boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * The callback must be on a host that the game config lists under quickAuthCallbackHosts
     * (comma-separated), since the auth code is sent to it.
     */
    private boolean isAllowedHost(String url) {
        // Each comma-separated entry is trimmed and compared ignoring case, so "a.example.com,
        // B.example.com" admits host b.example.com; subdomains must be listed themselves.
        String host = Uri.parse(url).getHost();
        for (String allowed : PropertiesHelper.getGameConfig(context).getString("quickAuthCallbackHosts").split(",")) {
            if (allowed.trim().equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 重置快速认证状态
     */
    private void resetQuickAuthState() {
        // languageGroup is left alone, and the dialog reference is dropped without calling dismiss
        // on it.
        isQuickAuthEnabled = false;
        redirectUrl = null;
        schemeParams.clear();
        currentDialog = null;
    }
    
    /**
     * 更新多语言数据
     */
    public void updateLanguageGroup(Map<String, String> languageData) {
        // Merges into the existing cache: keys present in the new data overwrite old values, and
        // keys missing from it keep their cached text.
        languageGroup.putAll(languageData);
    }

    /**
     * 请求多语言数据
     * @param activity 用于获取游戏配置信息
     */
    public void requestLanguageData(Activity activity) {
        if (activity == null) {
            GalaLogManager.w(TAG, "Activity is null, cannot request language data");
            return;
        }

        try {
            PropertiesReader propertiesReader = PropertiesHelper.getGameConfig(activity);
            // A system property of the same name overrides the game config's server.
            String chooseServer = System.getProperty("chooseServer", propertiesReader.getString("chooseServer"));
            // Hyphens are stripped from the game type, so "my-game" is sent as "mygame".
            String gameType = propertiesReader.getString("gameType").replace("-", "");
            String channel = propertiesReader.getString("channel");
            String channelInfo = propertiesReader.getString("channelInfo");
            String version = String.valueOf(ApplicationInfoUtil.getAppVersion(activity));

            String language = LanguageUtil.getSystemLocale(activity).toString();
            
            GalaLogManager.d(TAG, "----请求多语言数据配置信息----");
            GalaLogManager.d(TAG, "chooseServer：" + chooseServer);
            GalaLogManager.d(TAG, "gameType：" + gameType);
            GalaLogManager.d(TAG, "channel：" + channel);
            GalaLogManager.d(TAG, "channelInfo：" + channelInfo);
            GalaLogManager.d(TAG, "version：" + version);
            GalaLogManager.d(TAG, "language：" + language);
            
            // The language is sent as the enum name; a locale that maps to NONE leaves the
            // language key out of the request.
            LanguageEnum languageEnum = LanguageEnum.locale2LanguageEnum(LanguageUtil.getSystemLocale(activity));
            GalaLogManager.d(TAG, "languageEnum：" + languageEnum.name());

            JSONObject params = new JSONObject();
            params.put("game", gameType);
            params.put("channel", channel);
            params.put("channelInfo", channelInfo);
            params.put("version", version);
            if(!languageEnum.equals(LanguageEnum.NONE)){
                params.put("language", languageEnum.name());
            }

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // A 1.5 second connect timeout lets a failed attempt end quickly; reads and writes may
            // take up to 10 seconds.
            builder.connectTimeout(1500, TimeUnit.MILLISECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .pingInterval(20, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .addInterceptor(new RequetInterceptor())
                    .sslSocketFactory(HttpsUtils.initSSLSocketFactory(), HttpsUtils.initTrustManager())
                    .proxySelector(new ProxySelector() {
                        @Override
                        public List<Proxy> select(URI uri) {
                            try {
                                return ProxySelector.getDefault().select(uri);
                            }catch (Exception e){
                                return Collections.singletonList(Proxy.NO_PROXY);
                            }
                        }

                        @Override
                        public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
                            // getDefault here is ProxySelector's static default, which the failure
                            // report is passed on to.
                            getDefault().connectFailed(uri, socketAddress, e);
                        }
                    });

            OkHttpClient client = builder.build();

            // enqueue returns at once; the response is handled later on an OkHttp worker thread,
            // which is why languageGroup is a synchronized map.
            client.newCall(RequestCreateManager.createPostRequest(chooseServer + "/configC/pt/client", params)).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    GalaLogManager.e(TAG, "Quick auth language data request failed", e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            JSONObject result = new JSONObject(responseBody.string());
                            GalaLogManager.i(TAG, "Quick auth language data request success: " + result);

                            // optInt returns 0 when "ret" is absent, so a reply without ret is
                            // handled like a success.
                            int resultCode = result.optInt("ret");
                            if (resultCode == 0) {
                                // optString gives the text "null" for a JSON null, which is why
                                // that string is rejected along with an empty one.
                                String data = result.optString("data");
                                if (!TextUtils.isEmpty(data) && !data.equals("null")) {
                                    // data is parsed again from text, which works whether the
                                    // server sent an embedded object or a string holding JSON.
                                    JSONObject dataObj = new JSONObject(data);
                                    JSONObject languageObj = dataObj.optJSONObject("languageGroup");
                                    if (languageObj != null) {
                                        Iterator<String> keys = languageObj.keys();
                                        Map<String, String> languageMap = new HashMap<>();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            // optString stores each value as text, so numbers or
                                            // nested objects arrive as their string form.
                                            languageMap.put(key, languageObj.optString(key));
                                        }
                                        updateLanguageGroup(languageMap);
                                        GalaLogManager.d(TAG, "Updated language group with " + languageMap.size() + " items");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            GalaLogManager.e(TAG, "Error parsing language data response", e);
                        }
                    }
                }
            });

        } catch (Exception e) {
            GalaLogManager.e(TAG, "Error requesting language data", e);
        }
    }
    
    /**
     * 获取本地化文本
     */
    public String getLocalizedText(String key, String defaultValue) {
        String localizedText = languageGroup.get(key);
        // A key that is missing or maps to an empty string both give the caller's default.
        return TextUtils.isEmpty(localizedText) ? defaultValue : localizedText;
    }
    
    /**
     * 检查是否启用了快速认证
     */
    public boolean isQuickAuthEnabled() {
        return isQuickAuthEnabled;
    }
    
    /**
     * 关闭快速认证
     */
    public void setQuickAuthDisabled() {
        // Only the flag is cleared; the redirect URL, parameters and dialog stay as they were.
        isQuickAuthEnabled = false;
    }
    
    /**
     * 关闭当前认证对话框
     */
    public void dismissCurrentDialog() {
        // The reference is nulled only when the dialog was showing; a dialog that is already
        // hidden stays referenced.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * 初始化接口：在具备 Activity 时调用，拉取多语言数据
     */
    public void initializeLanguageData(Activity activity) {
        if (activity == null) {
            Log.w(TAG, "Activity is null, cannot initialize language data");
            return;
        }
        
        GalaLogManager.d(TAG, "Initializing language data...");
        
        // 在后台线程中请求语言数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestLanguageData(activity);
            }
        }).start();
    }
    
    /**
     * 获取多语言数据条目数
     */
    public int getLanguageDataSize() {
        return languageGroup.size();
    }
    
    /**
     * 清除语言数据缓存
     */
    public void clearLanguageCache() {
        // After clearing, getLocalizedText returns callers' defaults until new data is merged in.
        languageGroup.clear();
        GalaLogManager.d(TAG, "Language cache cleared");
    }
    
    /**
     * 显示Toast提示
     */
    private void showToast(String message) {
        // Errors are logged and not thrown, so notifyLoginSuccess still goes on to reset the state
        // after the toast.
        try {
            if (context != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                GalaLogManager.d(TAG, "Showed toast: " + message);
            } else {
                Log.w(TAG, "Cannot show toast, context is null");
            }
        } catch (Exception e) {
            GalaLogManager.e(TAG, "Error showing toast", e);
        }
    }
}
