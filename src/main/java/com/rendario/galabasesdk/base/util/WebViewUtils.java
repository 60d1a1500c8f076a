/*
 * Runs page functions in a WebView by loading "javascript:" URLs; dispatchEventToWeb passes a key
 * and optional data as escaped JavaScript string arguments.
 */
package com.rendario.galabasesdk.base.util;

import android.webkit.WebView;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

public class WebViewUtils {

    /*
     * 调用js代码
     */
    public static void callJs(WebView webView, String jsMethod, String data) {
        if(webView == null) {
            return;
        }
        // data is inserted unescaped, e.g. ("f", "1") gives "javascript:f(1)" and a null data
        // gives "javascript:f(null)".
        String url = "javascript:" + jsMethod + "(" + data + ")";
        GalaLogManager.LogI("call js: " + url);
        webView.loadUrl(url);
    }

    /***
     * 给H5推送消息
     * @param key
     * @param data
     */
    public static void dispatchEventToWeb(WebView webView, String key, String data) {
        // Calls the page function jsSupportCallback by default.
        dispatchEventToWeb(webView, "jsSupportCallback", key, data);
    }

    public static void dispatchEventToWeb(WebView webView, String method, String key, String data) {
        String param = buildEventArguments(key, data);
        callJs(webView, method, param);
    }

    /***
     * 给H5推送消息
     * @param key
     */
    public static void dispatchEventToWeb(WebView webView, String key) {
        // Here the key itself is the function name, called with a literal null argument.
        callJs(webView, key, null);
    }


    /**
     * Example: key k and data a"b give "k","a\"b"; a null key becomes the quoted string "null",
     * and null data drops the second argument.
     */
    static String buildEventArguments(String key, String data) {
        StringBuilder param = new StringBuilder();

        // 保证 key 双引号包围
        param.append(quoteJavaScriptString(String.valueOf(key)));

        if (data != null) {
            // 对 data 进行转义
            param.append(',').append(quoteJavaScriptString(data));
        }

        return param.toString();
    }

    /**
     * 转义为 JavaScript 字符串字面量
     */
    private static String quoteJavaScriptString(String str) {
        // JSONObject.quote escapes quotes, backslashes and control characters; U+2028 and U+2029
        // are escaped too because older JavaScript treats them as line ends inside string
        // literals.
        String quoted = JSONObject.quote(str);
        return quoted
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
}
