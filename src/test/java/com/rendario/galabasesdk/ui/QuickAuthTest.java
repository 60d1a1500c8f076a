/*
 * Robolectric test of the quick authorization flow: a deep link stores a callback url, a login
 * success shows a confirm dialog, and confirming opens that callback with the user's auth token as
 * code. Language texts come from a LocalServer serving ScreensContent under /configC/, whose
 * address is passed through the chooseServer system property.
 */
package com.rendario.galabasesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.widget.TextView;

import com.rendario.galabasesdk.quickauthlogin.GalaQuickAuthManager;
import com.rendario.galabasesdk.quickauthlogin.QuickAuthUserInfo;
import com.rendario.galabasesdk.quickauthlogin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import host.LocalServer;
import host.ScreensContent;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuickAuthTest {

    /**
     * The token contains a space so that the test can see it percent-encoded as t%201 in the
     * callback.
     */
    private static QuickAuthUserInfo user(boolean whitelisted) {
        QuickAuthUserInfo info = new QuickAuthUserInfo();
        info.setServerId("s1");
        info.setNickname("Kim");
        info.setUid("42");
        info.setWhitelistEnabled(whitelisted);
        info.setAuthToken("t 1");
        return info;
    }

    @Test
    public void deepLinkThenLoginAsksAndSendsTheCodeToTheCallback() throws Exception {
        LocalServer server = new LocalServer().handle("/configC/", LocalServer.files(ScreensContent.make()));
        System.setProperty("chooseServer", server.start());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalaQuickAuthManager manager = GalaQuickAuthManager.getInstance();
        manager.init(activity);
        // The callback url is encoded twice, so the link holds it encoded once; handleScheme
        // accepts this localhost callback.
        assertTrue(manager.handleScheme("tfsea://login?authorize=1&callback_url=" + Uri.encode(Uri.encode("https://localhost/cb#/done"))));
        manager.initializeLanguageData(activity);
        // Language data loads off the main thread; the loop waits up to 100 rounds of 50 ms for it
        // before the server is stopped.
        for (int i = 0; i < 100 && manager.getLanguageDataSize() == 0; i++) {
            Thread.sleep(50);
        }
        server.stop();

        manager.notifyLoginSuccess(user(true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Log in on your other device", ((TextView) dialog.findViewById(R.id.tv_auth_title)).getText().toString());
        assertEquals("UID: 42", ((TextView) dialog.findViewById(R.id.tv_uid)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        ShadowLooper.idleMainLooper();
        // The code is appended after the url's fragment together with os and version, and after
        // confirming, quick auth is off.
        assertEquals("https://localhost/cb#/done?os=android&version=3000123&code=t%201",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(!manager.isQuickAuthEnabled());

        // A callback on another host is refused.
        assertFalse(manager.handleScheme("tfsea://login?authorize=1&callback_url=" + Uri.encode("https://example.org/cb")));

        // A user without whitelisting gets the official-builds toast.
        manager.notifyLoginSuccess(user(false));
        assertEquals("Quick login is for official builds only", ShadowToast.getTextOfLatestToast());
    }
}
