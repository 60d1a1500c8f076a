package com.rendario.galabasesdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.google.android.play.core.review.ReviewException;
import com.rendario.totalfootball.sea.GameEntry;

import host.LocalServer;
import host.PublisherServer;
import host.SupportPage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vng.com.gtsdk.GTSDK;
import vng.com.gtsdk.core.customersupport.CustomerSupportListener;
import vng.com.gtsdk.core.model.CustomerSupportInfo;
import vng.com.sdk.PASS;
import vng.com.sdk.core.data.models.UserInfo;
import vng.com.sdk.core.data.models.UserNotificationInfo;
import vng.com.sdk.core.interfaces.UserNotificationListener;
import vng.com.sdk.internal.core.SdkCore;
import vng.com.sdk.internal.core.data.models.GameConfig;
import vng.com.sdk.internal.core.helper.AsyncValue;
import vng.com.sdk.internal.core.ui.SdkActivity;

/** Support, user notification and rating, as the game and the old callers ask for them. */
@RunWith(RobolectricTestRunner.class)
public class VngSupportTest {
    /**
     * Base URL of the local server, shared by every test in the class.
     */
    private static String server;
    private static String supportUrl;
    private GameEntry game;
    /**
     * Thread-safe because listeners may add to it from SDK threads while the test polls.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer local = new LocalServer();
        new PublisherServer(local).countries.put("127.0.0.1", "VN");
        server = local.start();
        // The page is added to the same server, and its URL feeds vgsdk.support.url.
        supportUrl = SupportPage.addTo(local, server);
        System.setProperty("vgsdk.api.url", server);
    }

    @Before
    public void setUp() {
        // Set before each test because the first test blanks it.
        System.setProperty("vgsdk.support.url", supportUrl);
        game = Robolectric.buildActivity(GameEntry.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        VngChannelTest.releaseProcessLog();
    }

    /** The next SDK screen started, waited for as the SDK starts it from its threads; null when none comes. */
    private Intent nextSdkScreen() throws InterruptedException {
        // Each round runs 10 ms of looper time and takes one started activity; activities of other
        // classes are dropped, and the sleep is skipped after a find so the queue drains quickly.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && SdkActivity.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
            if (started == null) {
                Thread.sleep(10);
            }
        }
        // Null after 300 rounds; callers that dereference the result then fail with
        // NullPointerException.
        return null;
    }

    private void await(String what) throws InterruptedException {
        for (int i = 0; i < 300 && !heard.contains(what); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(heard.toString(), heard.contains(what));
    }

    /** What the page's server answers for the link, as a browser would ask for it. */
    private static String open(String link) throws Exception {
        URL url = new URL(link);
        // Rebuilt with the multi-argument URI constructor, which quotes characters not allowed in
        // a URL, such as spaces or non-ASCII text in the query; any fragment is dropped.
        URL quoted = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null).toURL();
        HttpURLConnection connection = (HttpURLConnection) quoted.openConnection();
        // Below 400 the body comes from the input stream, otherwise from the error stream, so the
        // result is the status and the body, for example "200 <html>...".
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return connection.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void theSupportFunctionOpensTheSignedSupportPageOfTheRole() throws Exception {
        VngChannelTest.login("u7");
        // The parameter is itself a JSON string inside the outer JSON, hence the double escaping.
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction("gala_base_custom_function",
                "{\"functionName\":\"vng_show_cs\",\"parameter\":\"{\\\"roleName\\\":\\\"Ann\\\",\\\"zoneId\\\":\\\"z1\\\"}\"}");
        Intent page = nextSdkScreen();
        assertNotNull(page);
        String link = page.getStringExtra("url");
        // Only the prefix is checked here; the page's answer below shows the link carries the
        // user, role name and zone.
        assertTrue(link, link.startsWith(server + "/support/totalfootball/?do=Cskh.show&"));
        assertEquals("200 <html><body><h1>Support</h1><p>u7 Ann z1</p></body></html>", open(link));

        // the old entry, with no support page configured, answers its listener
        System.setProperty("vgsdk.support.url", "");
        GTSDK.showCustomerSuppport(game, new CustomerSupportInfo(), new CustomerSupportListener() {
            @Override public void onDisplay() { heard.add("display"); }
            @Override public void onClose() { heard.add("close"); }
            @Override public void onError(String error) { heard.add("error " + error); }
            @Override public void onLoginSuccess(vng.com.gtsdk.core.model.UserInfo userInfo) { }
            @Override public void onLoginFailed(int errorCode, String message) { }
        });
        // The assert follows with no wait, so the error must arrive before the call returns.
        assertEquals(List.of("error vgsdk.support.url is not set"), heard);
    }

    @Test
    public void theSdkStartFindsTheDevicesCountryWhichTheSupportLinkCarries() throws Exception {
        new SdkLifecycleObserver().initSdk(game);  // as the splash's end does
        // The wait below ends once the game config has IP info, which the SDK start fetches from
        // the server.
        AsyncValue<GameConfig> config = SdkCore.getInstance().getLocator().getGameConfig();
        for (int i = 0; i < 300 && (config.currentValue() == null || config.currentValue().getIpInfo() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        VngChannelTest.login("u9");
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction("gala_base_custom_function",
                "{\"functionName\":\"vng_show_cs\",\"parameter\":\"{}\"}");
        String link = nextSdkScreen().getStringExtra("url");
        // VN appears twice: accType joins "unknown" with it, and country_login carries it alone.
        assertTrue(link, link.contains("&accType=unknown_VN&") && link.contains("&country_login=VN&"));
    }

    @Test
    public void theUserNotificationOpensThePageTheServerNamesForTheUser() throws Exception {
        UserNotificationListener listener = new UserNotificationListener() {
            @Override public void onDisplay() { heard.add("display"); }
            @Override public void onError(String error) { heard.add("error " + error); }
        };
        // no signed-in user: the server refuses
        PASS.showUserNotification(new UserNotificationInfo(), listener);
        // The refusal reaches the listener as an error naming the missing user id.
        await("error userInfo.userId is required");

        VngChannelTest.login("u8");
        PASS.showUserNotification(new UserNotificationInfo(), listener);
        // After sign-in the listener hears display, and then the SDK screen opens with the
        // server's popup link for u8.
        await("display");
        Intent page = nextSdkScreen();
        assertNotNull(page);
        assertEquals(server + "/vgsdk/popup-login/u8", page.getStringExtra("url"));
    }

    @Test
    public void ratingAsksPlayForItsReviewAndOpensTheStorePageWithoutIt() throws Exception {
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction("gala_base_custom_function",
                "{\"functionName\":\"vng_open_rating\",\"parameter\":\"\"}");
        Intent store = null;
        // Any started activity counts here, not only the SDK screen.
        for (int i = 0; i < 300 && store == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(store);
        // The store page opened is the one for this app's package.
        assertEquals("market://details?id=" + game.getPackageName(), store.getDataString());
        // Play's review manager was asked first: no Play Store here
        boolean refused = false;
        // Scans the entries logged under the PASS tag for a ReviewException from the review
        // request.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PASS")) {
            refused |= item.throwable instanceof ReviewException;
        }
        assertTrue(refused);
    }
}
