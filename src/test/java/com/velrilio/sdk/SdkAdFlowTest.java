package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.czhj.sdk.common.models.HeaderBidding;
import com.velrilio.sdk.core.SplashAdManager;
import com.velrilio.sdk.core.VideoAdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.WaterfallRequest;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Strategy, frequency control, reporting; each from WindMillAd's start against the stand-in server,
 * with reward videos of the stand-in network.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkAdFlowTest {
    private StandInServer server;
    /**
     * Cleared at the start of each loadAndShow, and by hand before single loads, so it holds only
     * the current load's callbacks.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        server = StandInServer.start();
        SdkTestSupport.start(server, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void strategyComesFromTheServerWithBidsAndIsCachedForTheNextLoad() throws Exception {
        VideoAdController ad = rewardVideo("strategy_bidding");
        loadAndShow(ad, "strategy_bidding");

        // The first /strategy body is decoded through WaterfallRequest.ADAPTER; it carries an
        // empty sign and app_test, the same app id that SdkStartTest sees in the config query.
        WaterfallRequest first = WaterfallRequest.ADAPTER.decode(server.getReceived("/strategy").get(0).body);
        assertEquals("strategy_bidding", first.placement_id);
        assertEquals("", first.sign);
        assertEquals("app_test", first.app_id);
        WaterfallRequest bids = WaterfallRequest.ADAPTER.decode(server.getReceived("/bidding").get(0).body);
        assertEquals("g_strategy_bidding", bids.strategy_id);
        // Bids are keyed by p_id so each source's options can be checked whatever the order of
        // header_bidding; if a p_id repeated, the last bid would be kept.
        Map<String, HeaderBidding> bySource = new HashMap<>();
        for (HeaderBidding bid : bids.header_bidding) {
            bySource.put(bid.p_id, bid);
        }
        // The client bid sends its price in options as the string "30", while the server bid sends
        // a token instead.
        assertEquals("30", bySource.get("client_bid_30").options.get("price"));
        assertTrue(bySource.get("server_bid_25").options.containsKey("token"));
        // the highest bid is shown
        assertEquals("client_bid_30", startedSources().get(0));

        // the next load uses the cached waterfall: bids again, no new strategy request
        loadAndShow(ad, "strategy_bidding");
        // After two loads there is still one strategy request but two bidding requests, because
        // bidding runs again on every load while the waterfall is reused.
        assertEquals(1, server.getReceived("/strategy").size());
        assertEquals(2, server.getReceived("/bidding").size());

        // a placement the server has no waterfall for fails to load with the strategy error
        events.clear();
        rewardVideo("no_waterfall").loadAd(new WindMillAdRequest(1, "no_waterfall", "user_1", null), false);
        // Waits for any event because the only one expected is the load failure.
        SdkTestSupport.waitUntil(() -> !events.isEmpty());
        assertEquals("load failed " + WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), events.get(0));
    }

    @Test
    public void splashClientBidsAreExchangedToOneCurrencyAndHeldToTheirFloor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        new SplashAdManager(activity, new WMSplashAdRequest("currency_splash", "user_1", null, null, null), new SplashAdManager.SplashAdListener() {
            public void onSplashAdSuccessLoad(String placementId) {
            }

            public void onSplashAdFailToLoad(WindMillError error, String placementId) {
                events.add("load failed " + error.getErrorCode());
            }

            public void onSplashAdSuccessPresent(AdInfo adInfo) {
                events.add("present");
            }

            public void onSplashAdClicked(AdInfo adInfo) {
            }

            public void onSplashClosed(AdInfo adInfo, IWMSplashEyeAd eyeAd) {
            }
        }).loadAd(container);
        // Waits for both a listener event and a /track request, because the track query carries
        // the winning source and its price.
        SdkTestSupport.waitUntil(() -> !events.isEmpty() && !server.getReceived("/track").isEmpty());

        // 5 USD at 7.0 beats 30 CNY; with client bids only the SDK ranks them itself, without the bidding request
        assertEquals("present", events.get(0));
        assertEquals("usd_bid_5", server.getReceived("/track").get(0).params().get("source"));
        // The tracked ecpm is the converted value, 5 × 7.0 = 35, and it is compared with the 30 of
        // the CNY bid.
        assertEquals(35.0, Double.parseDouble(server.getReceived("/track").get(0).params().get("ecpm")), 0.001);
        assertTrue(server.getReceived("/bidding").isEmpty());
        // Advancing 3 s lets the point batch go out; the test then waits for under_floor_20's
        // error point carrying the bid-price-filter code.
        SdkTestSupport.advance(Duration.ofSeconds(3));
        SdkTestSupport.waitUntil(() -> hasError("under_floor_20", WindMillError.ERROR_AD_BID_PRICE_FILTER));
    }

    /**
     * Returns true if any error point names the source in aggr_placement_id and carries the
     * error's code. Points hold strings, so the code is compared through String.valueOf.
     */
    private boolean hasError(String source, WindMillError error) {
        for (JSONObject point : server.getPoints()) {
            if ("error".equals(point.getString("category")) && source.equals(point.getString("aggr_placement_id"))
                    && String.valueOf(error.getErrorCode()).equals(point.getString("error_code"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void frequencyControlHoldsASourceBackPastItsDailyLimit() {
        VideoAdController ad = rewardVideo("frequency_reward");
        loadAndShow(ad, "frequency_reward");
        // The second load of the same placement falls through to no_cap_10 and logs a
        // frequency-limit error point for once_a_day_50, which played in the first load.
        loadAndShow(ad, "frequency_reward");

        List<String> started = startedSources();
        assertEquals("once_a_day_50", started.get(0));
        assertEquals("no_cap_10", started.get(1));
        assertTrue(hasError("once_a_day_50", WindMillError.ERROR_AD_FREQUENCY_LIMIT));
    }

    @Test
    public void pointsTrackingAndBidNoticesReachTheServer() {
        loadAndShow(rewardVideo("reporting_reward"), "reporting_reward");

        StandInServer.Received track = server.getReceived("/track").get(0);
        // The raw query keeps the parameter order and percent-encoding: "sig app&1" is sent as
        // sig%20app%261, and params() decodes it back.
        assertEquals("event=start&channel=9&app=sig%20app%261&source=bid_30&hb=1&ecpm=30", track.query);
        assertEquals("sig app&1", track.params().get("app"));
        // The win notice carries the winner's price, and the loss notice names bid_25 with the
        // winning price as win_price.
        Map<String, String> win = server.getReceived("/notice/win").get(0).params();
        assertEquals("bid_30", win.get("source"));
        assertEquals("30", win.get("price"));
        Map<String, String> loss = server.getReceived("/notice/loss").get(0).params();
        assertEquals("bid_25", loss.get("source"));
        assertEquals("30", loss.get("win_price"));

        List<String> categories = categories();
        // These categories are checked only for presence, not for order or count.
        for (String category : new String[]{"request_aggre_strategy", "bid_c2c", "hb_win", "hb_lose", "callback_ready", "vopen", "reward"}) {
            assertTrue(category, categories.contains(category));
        }
        for (JSONObject point : server.getPoints()) {
            // Every hb_lose point must name bid_25 with the winning 30 as higher_price; the
            // earlier contains check ensures at least one such point exists.
            if ("hb_lose".equals(point.getString("category"))) {
                assertEquals("bid_25", point.getString("aggr_placement_id"));
                assertEquals("30", point.getString("higher_price"));
            }
        }
    }

    /**
     * Loads the placement's reward video, shows it to its close and lets the point reporter send its batch.
     */
    private void loadAndShow(VideoAdController ad, String placementId) {
        events.clear();
        // Counts the start points before this load so the final wait can tell when this play's
        // point has arrived.
        int shown = startedSources().size();
        ad.loadAd(new WindMillAdRequest(1, placementId, "user_1", null), false);
        SdkTestSupport.waitUntil(() -> events.contains("loaded"));
        ad.showAd(Robolectric.buildActivity(Activity.class).setup().get(), new HashMap<>());
        SdkTestSupport.waitUntil(() -> events.contains("closed"));
        // Advancing 3 s lets the reporter send its batch, so the start point this load produced
        // reaches the server before the wait below.
        SdkTestSupport.advance(Duration.ofSeconds(3));
        SdkTestSupport.waitUntil(() -> startedSources().size() > shown);
    }

    /**
     * Every point's category, in the order getPoints returns them, with duplicates kept.
     */
    private List<String> categories() {
        List<String> list = new ArrayList<>();
        for (JSONObject point : server.getPoints()) {
            list.add(point.getString("category"));
        }
        return list;
    }

    /**
     * The source of each play start, from the start points.
     */
    private List<String> startedSources() {
        List<String> list = new ArrayList<>();
        for (JSONObject point : server.getPoints()) {
            // Only start points whose ac_type is "601" are counted; other points in the start
            // category are skipped.
            if ("start".equals(point.getString("category")) && "601".equals(point.getString("ac_type"))) {
                list.add(point.getString("aggr_placement_id"));
            }
        }
        return list;
    }

    /**
     * Logs "loaded" on load success, "load failed <code>" on load failure, "closed" on close and
     * "play error <code>" on play errors; the other callbacks log nothing.
     */
    private VideoAdController rewardVideo(String placementId) {
        return new VideoAdController(new WindMillAdRequest(1, placementId, "user_1", null), new VideoAdController.VideoAdLoadListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                events.add("loaded");
            }

            @Override
            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                events.add("load failed " + error.getErrorCode());
            }
        }, new VideoAdController.VideoAdPlayListener() {
            public void onVideoAdPlayStart(AdInfo info, boolean isRePlay) {
                events.add("start");
            }

            public void onVideoAdClicked(AdInfo info) {
            }

            public void onVideoAdPlayEnd(AdInfo info) {
            }

            public void onVideoAdPlayError(WindMillError error, String placementId) {
                events.add("play error " + error.getErrorCode());
            }

            public void onVideoAdClosed(AdInfo info) {
                events.add("closed");
            }

            public void onVideoAdReward(AdInfo info, WMRewardInfo rewardInfo) {
            }
        });
    }
}
