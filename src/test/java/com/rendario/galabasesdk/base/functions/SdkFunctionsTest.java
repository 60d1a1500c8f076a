/*
 * Checks the SDK's non-file functions through the same call() entry: module preload, login
 * routing, pay and browser pages, sharing, quick-auth reports, media picking, log tags, reward
 * video and launcher icon switching. Results are read from the return value, from events sent to
 * the game, from a custom function listener, or from the activities the SDK starts, taken off the
 * ShadowActivity queue. tearDown removes the listener so it doesn't outlive the test that set it.
 */
package com.rendario.galabasesdk.base.functions;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.base.ui.webCommunity.WebviewActivity;
import com.rendario.galabasesdk.utils.appinfo.IconChangeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SdkFunctionsTest extends FunctionTestBase {
    @After
    public void tearDown() {
        GalaBaseSdkManager.setCustomFunctionListener(null);
    }

    /**
     * Takes the next started activity and requires it to be the SDK's WebviewActivity; each call
     * consumes one queue entry, so the calls must follow the order in which pages open.
     */
    private Intent opened() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void initAsksTheGameToPreloadItsModules() {
        List<String> asked = new ArrayList<>();
        // Each forwarded call is recorded as name|parameter, so the name, order and raw JSON are
        // compared as one string.
        GalaBaseSdkManager.setCustomFunctionListener((name, parameter) -> asked.add(name + "|" + parameter));
        // Init answers "true" and hands its data to the game unchanged, under the preload function
        // name.
        assertEquals("true", call(FUNCTION_INIT_SDK, "{\"stage\":1}"));
        assertEquals("[gala_base_call_platform_module_preload|{\"stage\":1}]", asked.toString());
    }

    @Test
    public void loginGoesToTheNamedProviderOnly() throws Exception {
        // ShanYan is switched off in the game's config: the game hears the failure
        call(FUNCTION_SDK_LOGIN, "ShanYan{#}phone");
        // The failure event carries no data, which all() records as null.
        assertNull(await("gala_base_sdk_login_fail"));
        // Line is chosen by its module being present; this build's Line module cannot sign in
        call(FUNCTION_SDK_LOGIN, "Line");
        await("gala_base_sdk_login_fail", 2);
        // an unknown provider does not repeat the last one
        call(FUNCTION_SDK_LOGIN, "Lnie");
        Thread.sleep(200);
        assertEquals(2, all("gala_base_sdk_login_fail").size());
    }

    @Test
    public void webPagesOpenInTheSdksBrowser() {
        // For WEBPAY the orderSign is opened as the page URL in the SDK's browser, tagged WebPay.
        call(FUNCTION_SDK_PAY, "{\"payWayType\":\"WEBPAY\",\"orderSign\":\"https://pay.example/order/7\"}");
        Intent pay = opened();
        assertEquals("https://pay.example/order/7", pay.getStringExtra("url"));
        assertEquals("WebPay", pay.getStringExtra("tag"));
        // a pay channel that is switched off, and data that is not JSON, open nothing
        call(FUNCTION_SDK_PAY, "{\"payWayType\":\"Google\"}");
        call(FUNCTION_SDK_PAY, "WEBPAY");
        ShadowActivity screen = shadowOf(activity);
        // One null check covers both calls above, since neither may have queued an activity.
        assertNull(screen.getNextStartedActivity());

        call(FUNCTION_OPEN_INTERNAL_BROWSER, "{\"url\":\"https://news.example\",\"showCloseButton\":true}");
        Intent browser = opened();
        assertEquals("https://news.example", browser.getStringExtra("url"));
        assertTrue(browser.getBooleanExtra("showCloseButton", false));
        // Without a url nothing opens, even when other options are set.
        call(FUNCTION_OPEN_INTERNAL_BROWSER, "{\"showCloseButton\":true}");
        assertNull(screen.getNextStartedActivity());

        call(FUNCTION_OPEN_WEB_COMMUNITY, "{\"url\":\"https://club.example/home?x=1\",\"token\":\"tk\",\"teamId\":\"9\",\"serverId\":\"s1\"}");
        String community = opened().getStringExtra("url");
        // The community URL keeps its own query and appends the token, team, model and game
        // parameters with &; accountId and nickName are empty here.
        assertTrue(community, community.startsWith("https://club.example/home?x=1&token=tk&teamId=9&model="));
        assertTrue(community, community.contains("&gameType=1001&accountId=&serverId=s1&nickName="));
    }

    @Test
    public void sharesGoToTheSystemOrReportWhy() throws Exception {
        // System sharing starts a chooser around a text intent and then reports success with no
        // data.
        call(FUNCTION_SDK_SHARE, "{\"shareWayType\":\"SystemShare\",\"shareType\":\"Text\",\"content\":\"Goal!\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Goal!", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertNull(await("gala_base_sdk_share_success"));

        call(FUNCTION_SDK_SHARE, "{\"shareWayType\":\"Facebook\",\"shareType\":\"Text\",\"content\":\"Goal!\"}");
        // A channel that is switched off and a system share without content fail with different
        // codes, and an unknown channel's failure echoes its name.
        assertEquals(2001, new JSONObject(await("gala_base_sdk_share_fail")).getInt("code"));
        call(FUNCTION_SDK_SHARE, "{\"shareWayType\":\"SystemShare\",\"shareType\":\"Text\"}");
        assertEquals(2002, new JSONObject(await("gala_base_sdk_share_fail", 2)).getInt("code"));
        call(FUNCTION_SDK_SHARE, "{\"shareWayType\":\"Pigeon\"}");
        assertEquals("Pigeon", new JSONObject(await("gala_base_sdk_share_fail", 3)).getString("shareWayType"));
    }

    @Test
    public void quickAuthLoginAnswersWhetherItWasReported() {
        // Empty data and data without uid and authToken answer "false"; only the request carrying
        // serverId, uid and authToken answers "true".
        assertEquals("false", call(FUNCTION_QUICK_AUTH_LOGIN, ""));
        assertEquals("false", call(FUNCTION_QUICK_AUTH_LOGIN, "{\"whitelistEnabled\":true,\"nickname\":\"Ana\"}"));
        assertEquals("true", call(FUNCTION_QUICK_AUTH_LOGIN, "{\"serverId\":\"s1\",\"nickname\":\"Ana\",\"uid\":\"42\",\"authToken\":\"a\"}"));
    }

    @Test
    public void mediaPickerLogTagAndRewardVideo() throws Exception {
        // The gallery picker is started for a result, and its request code is checked.
        call(FUNCTION_GETMEDIAFILES, "IMAGE_FROM_GALLERY");
        assertEquals(4097, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("true", call(FUNCTION_SET_LOG_TAG, "{\"key\":\"stage\",\"value\":\"cup\"}"));
        // A tag without a value is refused with "false".
        assertEquals("false", call(FUNCTION_SET_LOG_TAG, "{\"key\":\"stage\"}"));
        // the first ad module present answers; this build's cannot show ads
        assertEquals("", call(FUNCTION_SDK_AD_REWARD_VIDEO, "{\"actionName\":\"PlayAdVideoForRewardVideo\"}"));
        // The reward-video call answers empty at once, and its action name comes back in an event;
        // data that isn't JSON also answers empty.
        assertEquals("PlayAdVideoForRewardVideo", new JSONObject(await("gala_base_reward_video_event")).getString("action"));
        assertEquals("", call(FUNCTION_SDK_AD_REWARD_VIDEO, "not json"));
    }

    @Test
    public void changeIconSwitchesTheLauncherEntryWhenTheGameCloses() {
        PackageManager pm = activity.getPackageManager();
        ComponentName main = new ComponentName(activity, "com.rendario.totalfootball.sea.InitActivity");
        ComponentName alt = new ComponentName(activity, "com.rendario.totalfootball.sea.InitActivityAlt");
        // The chosen icon is only stored here and applied by changeIcon. Choice 5 leaves both
        // launcher entries in their default state, while choice 1 disables the main entry and
        // enables the alternative.
        call(FUNCTION_CHANGE_ICON, "5");
        IconChangeManager.changeIcon(activity);  // as the game activity's onDestroy does
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(alt));
        call(FUNCTION_CHANGE_ICON, "1");
        IconChangeManager.changeIcon(activity);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alt));
    }
}
