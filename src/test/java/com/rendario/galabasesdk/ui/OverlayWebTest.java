/*
 * Robolectric tests open the SDK's web overlay through GalaBaseSdkManager calls and drive it from
 * three sides: the game's calls, the page's GalaJs bridge, and the views and keys of the host
 * activity. Each SDK call is followed by a short main-looper idle so posted view work has run
 * before assertions. WebViewManager is one shared instance, so tearDown closes any overlay left by
 * a test. Events records what the overlay reports back to the game, in order.
 */
package com.rendario.galabasesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.ui.commonWeb.WebViewManager;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OverlayWebTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalaContext.mainActivityContext = activity;
        GalaContext.applicationContext = activity.getApplication();
        Events.listen();
    }

    @After
    public void tearDown() {
        // The shared manager keeps the overlay across tests, so it is closed and the looper idled
        // here to keep one test's view out of the next.
        WebViewManager.getInstance().closeWebView();
        idle();
    }

    /**
     * The 50 ms of main-looper time after each call lets work the call posted run before the
     * caller checks views or events.
     */
    private static Object call(String key, String data) {
        Object result = GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction(key, data);
        idle();
        return result;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the overlay WebView found by id in the host activity, or null when the overlay is
     * not attached.
     */
    private WebView open(String options) {
        call("gala_base_open_new_web", options);
        return activity.findViewById(R.id.webView);
    }

    /**
     * Calls the bridge as page script would: the object registered under GalaJs is taken from the
     * shadow and its jsSupport(String, String) is invoked by reflection; the return value is what
     * the page would receive.
     */
    private Object js(WebView webView, String name, String data) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("GalaJs");
        Method jsSupport = bridge.getClass().getMethod("jsSupport", String.class, String.class);
        return jsSupport.invoke(bridge, name, data);
    }

    @Test
    public void opensTalksToTheGameAndClosesByItsButton() throws Exception {
        WebView webView = open("{\"url\":\"https://localhost/event\",\"tag\":\"news\",\"showCloseButton\":true,\"showBackButton\":true}");
        assertEquals("https://localhost/event", shadowOf(webView).getLastLoadedUrl());
        // The overlay's user agent ends with the Gala/WebView suffix.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" Gala/WebView"));
        assertEquals("on_base_call_back_new_web_open|null", Events.sent.get(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closeIv).getVisibility());
        // With close and back requested in the options, the refresh button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.refreshIv).getVisibility());

        assertEquals("true", js(webView, "GALAJS_SENDDATA", "score=3"));
        // Data sent from the page reaches the game prefixed with the overlay's tag and the {#}
        // separator, here news{#}score=3.
        assertEquals("on_base_call_back_new_web_send_data|news{#}score=3", Events.sent.get(1));
        js(webView, "GALAJS_SETCACHESTRING", "{\"k\":\"v\"}");
        // GALAJS_SETCACHESTRING takes a JSON object and stores each key, which
        // GALAJS_GETCACHESTRING then reads back.
        assertEquals("v", js(webView, "GALAJS_GETCACHESTRING", "k"));
        SharedPreferenceManager.putString("roleId", "r1", activity);
        // A value written under roleId through SharedPreferenceManager is not returned to the
        // page, which gets an empty string.
        assertEquals("", js(webView, "GALAJS_GETCACHESTRING", "roleId"));

        // The game calls the page with an event name and data joined by {#}; this reaches the page
        // as a javascript: url that calls handleSdkEvent.
        call("gala_base_unity_call_web", "refresh{#}{\"a\":1}");
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:handleSdkEvent("));
        call("gala_base_set_new_web_visibility", "false");
        // Visibility is applied to the WebView's parent container, not to the WebView itself.
        assertEquals(View.GONE, ((View) webView.getParent()).getVisibility());

        activity.findViewById(R.id.closeIv).performClick();
        idle();
        // The close button removes the WebView from the activity, and the close event is the last
        // one sent.
        assertNull(activity.findViewById(R.id.webView));
        assertEquals("on_base_call_back_new_web_close|null", Events.sent.get(Events.sent.size() - 1));
    }

    @Test
    public void backKeyClosesOnlyWhenAllowed() {
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // With no overlay open the back key is not consumed, so the host handles it.
        assertFalse(WebViewManager.getInstance().dispatchKeyEvent(up));
        open("{\"url\":\"https://localhost/a\"}");
        // When the overlay does not allow closing on back, the down event is consumed but the up
        // event is not, and the overlay stays.
        assertTrue(WebViewManager.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(WebViewManager.getInstance().dispatchKeyEvent(up));
        assertNotNull(activity.findViewById(R.id.webView));

        // Opening again with allowCloseWhenBack makes the up event consume the key and close the
        // overlay.
        open("{\"url\":\"https://localhost/b\",\"allowCloseWhenBack\":true}");
        assertTrue(WebViewManager.getInstance().dispatchKeyEvent(up));
        idle();
        assertNull(activity.findViewById(R.id.webView));
        // Closing when no overlay is open must not throw.
        call("gala_base_close_new_web", "");
    }

    /**
     * Builds chooser params holding a single accept type; only getAcceptTypes carries test data,
     * the other methods return fixed values.
     */
    private static WebChromeClient.FileChooserParams accept(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public android.content.Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileInputWithoutAcceptIsAnsweredWhenNoPickerOpens() {
        WebView webView = open("{\"url\":\"https://localhost/upload\"}");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        AtomicReference<String> answer = new AtomicReference<>("none");
        // String.valueOf turns a null answer into "null", while "none" marks a page that has not
        // been answered yet.
        ValueCallback<Uri[]> callback = value -> answer.set(String.valueOf(value));
        // "" means any file: the picker opens, and its cancel answers the page
        chrome.onShowFileChooser(webView, callback, accept(""));
        // An empty accept type starts a picker for result under request code 30001.
        assertEquals(30001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        WebViewManager.getInstance().onActivityResult(30001, Activity.RESULT_CANCELED, null);
        assertEquals("null", answer.get());
        // a type no picker takes is answered at once
        answer.set("none");
        chrome.onShowFileChooser(webView, callback, accept("application/pdf"));
        assertEquals("null", answer.get());
    }
}
