/*
 * Opens the web community page through callFunction from a plain host activity, builds the
 * WebviewActivity from the intent that call started, and closes it again by key. Events.listen
 * records what the SDK sends to the game as "name|data" strings in Events.sent. Between open and
 * close, the test checks the loaded URL, the user-agent suffix and the string cache of the GalaJs
 * bridge.
 */
package com.rendario.galabasesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.ui.webCommunity.WebviewActivity;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommunityWebTest {

    @Test
    public void communityOpensAndClosesByTheGamesKey() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The open call's started intent is read from this activity's shadow, so the host activity
        // must be set as the main activity context first.
        GalaContext.mainActivityContext = game;
        Events.listen();
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction("gala_base_open_web_community", "{\"url\":\"https://localhost/community\"}");
        Intent started = shadowOf(game).getNextStartedActivity();
        // Robolectric doesn't launch the started activity by itself, so the test builds
        // WebviewActivity from that intent and runs it through setup.
        ActivityController<WebviewActivity> page = Robolectric.buildActivity(WebviewActivity.class, started).setup();
        WebView webView = page.get().findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://localhost/community"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" Gala/Community"));
        assertTrue(Events.sent.contains("on_base_call_back_web_community_open|null"));
        // The bridge's class isn't visible here, so jsSupport is looked up and called by
        // reflection on the object registered under the name GalaJs.
        Object bridge = shadowOf(webView).getJavascriptInterface("GalaJs");
        Method jsSupport = bridge.getClass().getMethod("jsSupport", String.class, String.class);
        jsSupport.invoke(bridge, "GALAJS_SETCACHESTRING", "{\"roleId\":\"web\"}");
        assertEquals("web", jsSupport.invoke(bridge, "GALAJS_GETCACHESTRING", "roleId"));
        // The value set through the bridge can be read back through it but isn't in shared
        // preferences under roleId, so the bridge's cache stays separate from them.
        assertEquals("", SharedPreferenceManager.getString("roleId", "", game));

        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction("gala_base_close_web_community", "");
        // Idling the main looper runs the posted close before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(page.get().isFinishing());
        // The close event is checked only after the page has gone through pause, stop and destroy.
        page.pause().stop().destroy();
        assertTrue(Events.sent.contains("on_base_call_back_web_community_close|null"));
    }
}
