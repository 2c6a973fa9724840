package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velrilio.adapter.sigmob.SigmobNativeAdapter;
import com.velrilio.sdk.core.AdLoadController;
import com.velrilio.sdk.core.NativeAdLoader;
import com.velrilio.sdk.core.SplashAdManager;
import com.velrilio.sdk.core.VideoAdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.splash.IWMSplashEyeAd;
import com.velrilio.sdk.splash.WMSplashAdRequest;
import com.velrilio.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Reward video, splash, banner and native ads, each from WindMillAd's start against the stand-in server (waterfalls
 * stubs/waterfalls/reward*.json, splash.json, banner.json and native.json) and the stand-in network adapters
 * (stubs/com/velrilio/adapter/sigmob).
 */
@RunWith(RobolectricTestRunner.class)
public class AdTypesTest {
    private StandInServer server;
    private Activity activity;
    /**
     * Shared by every listener a test creates. JUnit builds a new instance for each test method,
     * so the list starts empty in each test without being cleared.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // The second argument is the network config, which SdkStartTest fills with a
        // WMNetworkConfig; these tests pass none, and the Activity is built only after the SDK has
        // started.
        SdkTestSupport.start(server, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Matches a whole entry, so callers pass the full string a listener writes, such as "loaded
     * reward" or "fail " followed by the code.
     */
    private void waitFor(String event) {
        SdkTestSupport.waitUntil(() -> events.contains(event));
    }

    /**
     * The request given here only builds the controller, and each test hands loadAd its own
     * request. A load failure logs two entries, the code and then the message, which is why
     * rewardVideoNoFillWhenEverySourceFails reads the message at index 1.
     */
    private VideoAdController video(String placementId) {
        return new VideoAdController(new WindMillAdRequest(1, placementId, "user1", null), new VideoAdController.VideoAdLoadListener() {
            public void onVideoAdLoadSuccess(String placementId) { events.add("loaded " + placementId); }
            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                events.add("fail " + error.getErrorCode());
                events.add(error.getMessage());
            }
        }, new VideoAdController.VideoAdPlayListener() {
            public void onVideoAdPlayStart(AdInfo info, boolean isRePlay) { events.add("start " + info); }
            public void onVideoAdClicked(AdInfo info) { events.add("click"); }
            public void onVideoAdPlayEnd(AdInfo info) { events.add("end"); }
            public void onVideoAdPlayError(WindMillError error, String placementId) { events.add("play error " + error.getErrorCode()); }
            public void onVideoAdClosed(AdInfo info) { events.add("close"); }
            // The entry embeds WMRewardInfo's toString, which rewardVideo matches with a regex.
            public void onVideoAdReward(AdInfo info, WMRewardInfo rewardInfo) { events.add("reward " + rewardInfo.isReward() + " " + rewardInfo); }
        });
    }

    @Test
    public void rewardVideo() {
        VideoAdController controller = video("reward");
        controller.loadAd(new WindMillAdRequest(1, "reward", "user1", null), false);
        waitFor("loaded reward");
        assertTrue(controller.hasReadyAd());
        controller.showAd(activity, null);
        waitFor("close");
        // the first source had no fill: the second one played, and its network's transaction id came with the reward
        assertEquals(5, events.size());
        // Checks the play start for channel id 9, the same id RewardVideoExample and SdkStartTest
        // pass to WMAdnInit, and for placement sig_reward_b.
        assertTrue(events.get(1), events.get(1).startsWith("start AdInfo{networkId=9") && events.get(1).contains("networkPlacementId='sig_reward_b'"));
        assertEquals("end", events.get(2));
        // The regex needs a non-empty loadId and transId and the request's userId user1; '.*'
        // leaves any trailing fields free.
        assertTrue(events.get(3), events.get(3).matches("reward true WMRewardInfo\\{isReward=true, loadId='.+', transId='.+', userId='user1'.*"));
        assertEquals("close", events.get(4));
    }

    @Test
    public void rewardVideoNoFillWhenEverySourceFails() {
        VideoAdController controller = video("reward_nofill");
        controller.loadAd(new WindMillAdRequest(1, "reward_nofill", "user1", null), false);
        waitFor("fail " + WindMillError.ERROR_AD_NO_FILL.getErrorCode());
        // Index 1 is the message logged right after the no-fill code, and it is expected to
        // contain both sources' reasons.
        assertTrue(events.get(1), events.get(1).contains("no ad for this user") && events.get(1).contains("no ad in stock"));
        // a later request that the filters refuse is answered too
        controller.loadAd(new WindMillAdRequest(1, "", "user1", null), false);
        waitFor("fail " + WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY.getErrorCode());
    }

    @Test
    public void rewardVideoSkipsASilentSourceAndExpires() throws InterruptedException {
        VideoAdController controller = video("reward_slow");
        controller.loadAd(new WindMillAdRequest(1, "reward_slow", "user1", null), false);
        // the first source's network never answers: its channel_timeout (2 s) moves on to the second
        SdkTestSupport.waitUntil(() -> !controller.getCustomAdapters().isEmpty());
        SdkTestSupport.advance(Duration.ofSeconds(2));
        waitFor("loaded reward_slow");
        assertTrue(controller.hasReadyAd());
        // the second source's ad expires after its expired_time (1 s, on the wall clock the SDK reads)
        Thread.sleep(1100);
        assertFalse(controller.hasReadyAd());
        // Showing an expired ad is reported through the play listener with the not-ready code, not
        // through the load listener.
        controller.showAd(activity, null);
        waitFor("play error " + WindMillError.ERROR_AD_NOT_READY.getErrorCode());
    }

    @Test
    public void rewardVideoPreloadedDuringBiddingTimesOut() {
        // while the client bid runs, the normal sources preload (next_strategy_interrupt); the first never answers:
        // at its channel_timeout the second loads, and its 20 beats the bid of 10
        VideoAdController controller = video("reward_bid");
        controller.loadAd(new WindMillAdRequest(1, "reward_bid", "user1", null), false);
        // Waiting for the single /bidding request puts the bid in flight, so the 2 s advance times
        // out the preloading first source while the bid is still running.
        SdkTestSupport.waitUntil(() -> server.getReceived("/bidding").size() == 1);
        SdkTestSupport.advance(Duration.ofSeconds(2));
        waitFor("loaded reward_bid");
        controller.showAd(activity, null);
        waitFor("close");
        // Index 1 is the play start, and sig_reward_f is the second normal source, which won.
        assertTrue(events.get(1), events.get(1).contains("networkPlacementId='sig_reward_f'"));
        // its network reports the reward not earned
        assertTrue(events.get(3), events.get(3).startsWith("reward false"));
        // the preloaded copy of the losing bid keeps the notice URLs of the final strategy
        SdkTestSupport.waitUntil(() -> !server.getReceived("/notice/loss").isEmpty());
    }

    @Test
    public void rewardVideoErrorsBeforeStartAndWithoutPlacement() {
        // Uses a fresh controller with an empty placement id while the SDK is started, and expects
        // the empty-placement code.
        video("reward").loadAd(new WindMillAdRequest(1, "", "user1", null), false);
        waitFor("fail " + WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY.getErrorCode());
        // No start follows this restart, and the next load, which has a valid placement, is
        // expected to fail with the not-init code.
        SdkTestSupport.restart();
        video("reward").loadAd(new WindMillAdRequest(1, "reward", "user1", null), false);
        waitFor("fail " + WindMillError.ERROR_NOT_INIT.getErrorCode());
    }

    @Test
    public void splashShownIntoContainer() {
        FrameLayout container = new FrameLayout(activity);
        // The container becomes the content view before loading, so the splash is placed inside
        // the activity's view tree.
        activity.setContentView(container);
        SplashAdManager splash = new SplashAdManager(activity, new WMSplashAdRequest("splash", "user1", null, null, null),
                new SplashAdManager.SplashAdListener() {
                    public void onSplashAdSuccessLoad(String placementId) { events.add("loaded"); }
                    public void onSplashAdFailToLoad(WindMillError error, String placementId) { events.add("fail " + error); }
                    public void onSplashAdSuccessPresent(AdInfo adInfo) { events.add("present"); }
                    public void onSplashAdClicked(AdInfo adInfo) { events.add("click"); }
                    public void onSplashClosed(AdInfo adInfo, IWMSplashEyeAd eyeAd) { events.add("close"); }
                });
        splash.loadAd(container);
        waitFor("present");
        // The splash adds one root view to the container; that root holds a single child and is
        // visible while the splash is presented.
        ViewGroup root = (ViewGroup) container.getChildAt(0);
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals(1, root.getChildCount());
        // Advancing 5 s runs the splash out without a click, so only loaded, present and close are
        // logged, and the root ends up GONE.
        SdkTestSupport.advance(Duration.ofSeconds(5));
        assertEquals("[loaded, present, close]", events.toString());
        assertEquals(View.GONE, root.getVisibility());
    }

    @Test
    public void bannerRefreshesOnce() {
        List<View> views = new ArrayList<>();
        WindMillAdRequest request = new WindMillAdRequest(7, "banner", "user1", null);
        AdLoadController banner = new AdLoadController(activity, request, new AdLoadController.AdLoadListener() {
            public void onAdAutoRefreshFail(WindMillError error, String placementId) { events.add("refresh fail " + error); }
            public void onAdAutoRefreshed(AdInfo info, View view) { events.add("refreshed"); views.add(view); }
            public void onAdLoadSuccess(View view, String placementId) { events.add("loaded"); views.add(view); }
            public void onAdLoadError(WindMillError error, String placementId) { events.add("fail " + error); }
            public void onAdShown(AdInfo info) { events.add("shown"); }
            public void onAdClicked(AdInfo info) { events.add("click"); }
            public void onAdClosed(AdInfo info) { events.add("close"); }
        }, new AdLoadController.VisibilityCallback() {
            // Returns true unconditionally, so this callback never holds back a refresh;
            // checkVisibleStart does nothing.
            public boolean isCanRefresh() { return true; }
            public void checkVisibleStart() { }
        });
        banner.loadAd(request);
        waitFor("loaded");
        // The loaded banner view becomes the content view, and only after that is "shown"
        // expected.
        activity.setContentView(views.get(0));
        waitFor("shown");
        // The 10 s advance reaches the refresh, which delivers a different view object from the
        // first.
        SdkTestSupport.advance(Duration.ofSeconds(10));
        waitFor("refreshed");
        // Exactly one refresh happens within the 10 s, with no close and no failure.
        assertEquals("[loaded, shown, refreshed]", events.toString());
        assertTrue(views.get(1) != views.get(0));
    }

    @Test
    public void nativeAdsAndReloadWithLastStrategy() {
        WindMillAdRequest request = new WindMillAdRequest(5, "native", "user1", null);
        // Asks for two ads in one load, so the listener receives a list of two.
        request.setAdCount(2);
        List<WMNativeAdData> ads = new ArrayList<>();
        NativeAdLoader loader = new NativeAdLoader(activity, request, new NativeAdLoader.NativeAdLoadListener() {
            public void onVideoAdLoadSuccess(List<WMNativeAdData> list, String placementId) { events.add("loaded"); ads.addAll(list); }
            public void onVideoAdLoadFail(WindMillError error, String placementId) { events.add("fail " + error); }
            public void onNativeAdFirstPlay() { events.add("first play"); }
        });
        loader.loadAd(request, false);
        waitFor("loaded");
        assertEquals(2, ads.size());
        ((SigmobNativeAdapter.NativeAd) ads.get(0)).render(new FrameLayout(activity));
        waitFor("first play");
        // Records the /strategy count before the reload; it must be unchanged afterwards, which
        // shows the last strategy was reused.
        int strategyRequests = server.getReceived("/strategy").size();
        // Only events is cleared so that waitFor("loaded") waits for the second load, while ads
        // keeps its contents and grows from 2 to 4.
        events.clear();
        loader.loadAdWithStrategy(request, true, false);
        waitFor("loaded");
        assertEquals(4, ads.size());
        assertEquals(strategyRequests, server.getReceived("/strategy").size());
    }
}
