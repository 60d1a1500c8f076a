/*
 * Robolectric tests of sharing, rewarded video and store purchases through the publisher channel;
 * each test starts the game activity and signs in user u1 through VngChannelTest.login. Results
 * are awaited by polling a list, either the Unity messages or what a listener recorded, with the
 * same looper-and-sleep rounds the channel tests use. The store tests replace BillingClient's
 * methods with PaidStore, which answers connection, product details and purchase at once with OK
 * results. The purchase test also runs a local publisher server to record the verification
 * request. tearDown releases the process log lock and clears the server URL property.
 */
package com.rendario.galabasesdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.ironsource.mediationsdk.model.Placement;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.totalfootball.sea.GameEntry;
import com.unity3d.player.UnityPlayer;

import host.LocalServer;
import host.PublisherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vng.com.gtsdk.LevelPlayRewardedVideoListener;
import vng.com.sdk.PASS;
import vng.com.sdk.core.data.models.RewardVideo;
import vng.com.sdk.core.interfaces.InitIronSourceCallback;
import vng.com.sdk.internal.core.broadcastReceiver.BroadcastHelper;
import vng.com.sdk.internal.core.broadcastReceiver.PageEvent;
import vng.com.sdk.internal.core.domain.usecases.RewardedVideoListenerAdapter;
import vng.com.sdk.internal.core.domain.usecases.interfaces.IronSourceResult;

/** The publisher SDK's share, rewarded video and store purchase as the game reaches them. */
@RunWith(RobolectricTestRunner.class)
public class VngShareAdsPayTest {
    /**
     * The same message prefix that the channel tests match.
     */
    private static final String EVENT = "UnityNativeExtension|OnGALASDKBaseNativeMessage|";
    private GameEntry game;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(GameEntry.class).setup().get();
        // Signed in after the activity is built, before each test.
        VngChannelTest.login("u1");
    }

    /** The game's application took the process log's lock; the next test's application takes its own. */
    @After
    public void tearDown() throws Exception {
        VngChannelTest.releaseProcessLog();
        // Cleared rather than restored, because the purchase test sets it without keeping the old
        // value.
        System.clearProperty("vgsdk.api.url");
    }

    private void await(List<String> seen, String expected) throws InterruptedException {
        // Up to 300 rounds, each of 10 ms looper time and a 10 ms sleep; it stops once expected is
        // in the list.
        for (int i = 0; i < 300 && !seen.contains(expected); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The list is the failure text.
        assertTrue(seen.toString(), seen.contains(expected));
    }

    @Test
    public void aFacebookShareAnswersTheGameWithTheShareServicesFailure() throws Exception {
        // A real 2x2 PNG in the cache directory, so the share gets a readable image file at
        // imageUrl.
        File photo = new File(game.getCacheDir(), "goal.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The helper is called directly with the game's JSON; the expected answer is a share fail
        // message carrying a code, a message and the share type.
        VNGHelper.share(game, "{\"shareWayType\":\"Facebook\",\"imageUrl\":\"" + photo.getPath() + "\",\"caption\":\"Goal\"}");
        await(UnityPlayer.messages, EVENT + "gala_base_sdk_share_fail{|}"
                + "{\"code\":2002,\"message\":\"Facebook share not available in this build\",\"shareWayType\":\"Facebook\"}");
    }

    @Test
    public void theAdSdksInitResultAndAFailedVideoReachTheGamesListeners() throws Exception {
        List<String> heard = new ArrayList<>();
        // Each callback records one short line; by the end exactly four lines are expected.
        PASS.initIronSource(new LevelPlayRewardedVideoListener() {
            public void onLevelPlayRewardedVideoReadyChange(boolean isReady) { heard.add("ready " + isReady); }
            public void onLevelPlayRewardedVideoOpened() { heard.add("opened"); }
            public void onLevelPlayRewardedVideoClosed() { heard.add("closed"); }
            public void onLevelPlayRewardedVideoAdIsAvailable(boolean isAvailable) { heard.add("available " + isAvailable); }
            public void onLevelPlayRewardedVideoEarnedReward(String placement, String rewardName, int rewardAmount) { heard.add("reward " + rewardAmount + " " + rewardName); }
            public void onLevelPlayRewardedVideoShowFailed(int errorCode, String message) { heard.add("show failed " + errorCode); }
            public void onLevelPlayRewardedVideoClick() { heard.add("click"); }
        }, new InitIronSourceCallback() {
            public void onInitSuccessful() { heard.add("init ok"); }
            public void onInitFailed(int errorCode, String message) { heard.add("init failed: " + message); }
        });
        // Init fails here, and its message reaches the init callback.
        await(heard, "init failed: IronSource init failed");
        PASS.showVideoAds(new RewardVideo("home_reward", false));
        // The show attempt fails, and the listener gets code -1.
        await(heard, "show failed -1");
        // the ad SDK's later events (it sends each one as a result) keep reaching the game, one after another
        BroadcastHelper events = BroadcastHelper.instance(game);
        // A reward result for placement home_reward, reward coins, amount 5, broadcast on the
        // adapter's action; the listener records it as "reward 5 coins".
        events.sendEvent(new PageEvent<>(new IronSourceResult.Rewarded(new Placement("home_reward", "coins", 5), null), null, null),
                RewardedVideoListenerAdapter.ACTION);
        await(heard, "reward 5 coins");
        events.sendEvent(new PageEvent<>(new IronSourceResult.Closed(null), null, null), RewardedVideoListenerAdapter.ACTION);
        await(heard, "closed");
        // The four lines are init failure, show failure, reward and close, so no ready or
        // available change was heard.
        assertEquals(heard.toString(), 4, heard.size());
    }

    /** Store billing that has taken the payment: code of this test only; the build's stand-in never pays. */
    @Implements(BillingClient.class)
    public static class PaidStore {
        /**
         * Robolectric injects the BillingClient that this shadow handles, so launchBillingFlow can
         * read its private field.
         */
        @RealObject
        private BillingClient client;

        @Implementation
        protected void startConnection(BillingClientStateListener listener) {
            // Reports setup as finished with OK synchronously, inside startConnection.
            listener.onBillingSetupFinished(new BillingResult(BillingClient.BillingResponseCode.OK, ""));
        }

        @Implementation
        protected void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            // Built through its JSON-string constructor by reflection; the one-time offer has
            // 1990000 micros and $1.99, and init pay turns that into 1.99 (1990000 / 1000000).
            ProductDetails gem = ReflectionHelpers.callConstructor(ProductDetails.class,
                    ReflectionHelpers.ClassParameter.from(String.class, "{\"productId\":\"gem1\",\"oneTimePurchaseOfferDetails\":"
                            + "{\"formattedPrice\":\"$1.99\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\"}}"));
            // Answers with this one product, whatever the query asked for.
            listener.onProductDetailsResponse(new BillingResult(BillingClient.BillingResponseCode.OK, ""), List.of(gem));
        }

        @Implementation
        protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) throws Exception {
            // Reads the client's private listener field, the purchase listener given to the
            // client, and calls it before returning.
            PurchasesUpdatedListener buyer = ReflectionHelpers.getField(client, "listener");
            // The order GPA.1 is the value the verification test expects the server to receive as
            // orderNumber.
            buyer.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), List.of(new Purchase(
                    "{\"orderId\":\"GPA.1\",\"productId\":\"gem1\",\"purchaseToken\":\"t1\",\"purchaseState\":1}", "sig")));
            // The flow's own result is OK as well, returned after the purchase was already
            // delivered.
            return new BillingResult(BillingClient.BillingResponseCode.OK, "");
        }
    }

    @Test
    @Config(shadows = PaidStore.class, instrumentedPackages = "com.android.billingclient.api")
    public void initPayGivesTheGameTheStoresPrices() throws Exception {
        // One product; the success data maps gem1 to the bare price, formattedPrice_gem1 to the
        // store's text and currency to its code.
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction("gala_base_sdk_init_pay", "{\"payIds\":\"gem1\"}");
        await(UnityPlayer.messages, EVENT + "gala_base_sdk_init_pay_success{|}{\"gem1\":\"1.99\",\"formattedPrice_gem1\":\"$1.99\",\"currency\":\"USD\"}");
    }

    @Test
    @Config(shadows = PaidStore.class, instrumentedPackages = "com.android.billingclient.api")
    public void aPurchaseGoesToTheServerForVerificationAndTheGameGetsItsAnswer() throws Exception {
        LocalServer local = new LocalServer();
        PublisherServer server = new PublisherServer(local);
        // Not restored here, since tearDown clears the property.
        System.setProperty("vgsdk.api.url", local.start());
        GalaBaseSdkManager.getGalaBaseSdkManagerInstance().callFunction("gala_base_sdk_pay", "{\"orderId\":\"o1\",\"productId\":\"gem1\"}");
        // the server verifies no purchase ("unpaid"): the game hears that the order failed
        await(UnityPlayer.messages, EVENT + "gala_base_sdk_pay_fail{|}o1");
        // The receipt sent for verification carries the store's order id, GPA.1, as orderNumber,
        // not the game's o1.
        assertEquals("GPA.1", server.received("verify-receipt-info").get(0).getAsJsonObject("params").get("orderNumber").getAsString());
    }
}
