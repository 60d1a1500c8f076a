package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.rendario.galabasesdk.base.ui.webCommunity.WebviewActivity;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebShareFunctionsTest {
    private Activity activity;
    private ShadowActivity screen;

    @Before
    public void setUp() {
        GalaContext.applicationContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = shadowOf(activity);
        GameEvents.clear();
    }

    private Object call(String key, String data) {
        return GameEvents.call(activity, key, data);
    }

    private Intent opened() {
        Intent next = screen.getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void webPagesOpenInTheSdksBrowser() {
        call(FUNCTION_SDK_PAY, "{\"payWayType\":\"WEBPAY\",\"orderSign\":\"https://pay.example/order/7\"}");
        Intent pay = opened();
        assertEquals("https://pay.example/order/7", pay.getStringExtra("url"));
        assertEquals("WebPay", pay.getStringExtra("tag"));
        // a pay channel that is switched off, and data that is not JSON, open nothing
        call(FUNCTION_SDK_PAY, "{\"payWayType\":\"Google\"}");
        call(FUNCTION_SDK_PAY, "WEBPAY");
        assertNull(screen.getNextStartedActivity());

        call(FUNCTION_OPEN_INTERNAL_BROWSER, "{\"url\":\"https://news.example\",\"showCloseButton\":true}");
        Intent browser = opened();
        assertEquals("https://news.example", browser.getStringExtra("url"));
        assertTrue(browser.getBooleanExtra("showCloseButton", false));
        call(FUNCTION_OPEN_INTERNAL_BROWSER, "{\"showCloseButton\":true}");
        assertNull(screen.getNextStartedActivity());

        call(FUNCTION_OPEN_WEB_COMMUNITY, "{\"url\":\"https://club.example/home?x=1\",\"token\":\"tk\",\"teamId\":\"9\",\"serverId\":\"s1\"}");
        String community = opened().getStringExtra("url");
        assertTrue(community, community.startsWith("https://club.example/home?x=1&token=tk&teamId=9&model="));
        assertTrue(community, community.contains("&gameType=totalfootball&accountId=&serverId=s1&nickName="));
    }

    @Test
    public void sharesGoToTheSystemOrReportWhy() throws Exception {
        call(FUNCTION_SDK_SHARE, "{\"shareWayType\":\"SystemShare\",\"shareType\":\"Text\",\"content\":\"Goal!\"}");
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Goal!", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertNull(GameEvents.await("gala_base_sdk_share_success"));

        call(FUNCTION_SDK_SHARE, "{\"shareWayType\":\"Facebook\",\"shareType\":\"Text\",\"content\":\"Goal!\"}");
        JSONObject notInstalled = new JSONObject(GameEvents.await("gala_base_sdk_share_fail"));
        assertEquals(2001, notInstalled.getInt("code"));
        call(FUNCTION_SDK_SHARE, "{\"shareWayType\":\"SystemShare\",\"shareType\":\"Text\"}");
        assertEquals(2002, new JSONObject(GameEvents.await("gala_base_sdk_share_fail", 2)).getInt("code"));
        call(FUNCTION_SDK_SHARE, "{\"shareWayType\":\"Pigeon\"}");
        assertEquals("Pigeon", new JSONObject(GameEvents.await("gala_base_sdk_share_fail", 3)).getString("shareWayType"));
    }

    @Test
    public void quickAuthLoginAnswersWhetherItWasReported() {
        assertEquals("false", call(FUNCTION_QUICK_AUTH_LOGIN, ""));
        assertEquals("false", call(FUNCTION_QUICK_AUTH_LOGIN, "{\"whitelistEnabled\":true,\"nickname\":\"Ana\"}"));
        assertEquals("true", call(FUNCTION_QUICK_AUTH_LOGIN, "{\"serverId\":\"s1\",\"nickname\":\"Ana\",\"uid\":\"42\",\"authToken\":\"a\"}"));
    }
}
