package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.ad.SdkConfigManager;
import com.velrilio.sdk.core.AdnInitManager;
import com.velrilio.sdk.core.VideoAdController;
import com.velrilio.sdk.utils.FileUtil;
import com.velrilio.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Start and config, ad network init, sessions; each from WindMillAd's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void servedConfigIsAppliedSavedAndReadBackAfterRestart() {
        // a first launch has no tb_config: the default config holds until the served one arrives
        SdkTestSupport.restart();
        // ClientMetadata is initialised directly because no SDK start follows this restart before
        // the config manager is read.
        ClientMetadata.initialize(RuntimeEnvironment.getApplication());
        assertTrue(SdkConfigManager.getInstance().getStrategyUrlWithParams().startsWith("https://adservice.example/strategy/v6?"));

        SdkTestSupport.start(server, null);

        // The config request sends the app id and SDK version as query parameters.
        assertEquals("appId=app_test&sdkVersion=3.7.0", server.getReceived("/config").get(0).query);
        assertEquals(600, SdkConfigManager.getInstance().getCommonConfig().configRefresh);
        // The ready-ad expiry is held in milliseconds, 1800 s as 1,800,000.
        assertEquals(1800 * 1000L, SdkConfigManager.getInstance().getReadyExpireMillis());
        assertEquals(server.getBaseUrl() + "/strategy?appId=app_test&sdkVersion=3.7.0", SdkConfigManager.getInstance().getStrategyUrlWithParams());
        // The served config is written to tb_config in the SDK's data directory, and the restart
        // below reads it back.
        assertTrue(new File(FileUtil.getDataDirPath(), "tb_config").exists());

        // a new process reads the saved config from tb_config before any refresh has run
        SdkTestSupport.restart();
        ClientMetadata.initialize(RuntimeEnvironment.getApplication());
        assertTrue(SdkConfigManager.getInstance().getBiddingUrlWithParams().startsWith(server.getBaseUrl() + "/bidding?"));
        assertEquals(600, SdkConfigManager.getInstance().getCommonConfig().configRefresh);
    }

    @Test
    public void networksStartFromTheNetworkConfigThenFromTheParamsTheServerSent() {
        WMNetworkConfig networks = new WMNetworkConfig().addInitConfig(new WMNetworkConfig.WMAdnInit(9, "config_app", "config_key"));
        SdkTestSupport.start(server, networks);
        // Channel 9 already reports init when start returns, before any time is advanced.
        assertTrue(AdnInitManager.adnProxies.get(9).isInit());
        // Advancing 3 s sends the init point batch.
        SdkTestSupport.advance(Duration.ofSeconds(3));
        SdkTestSupport.waitUntil(() -> networkInitApps().contains("config_app"));

        // a served strategy keeps channel 9's init params (app_id sig_app, an empty app_key); the next start uses them
        final boolean[] loaded = new boolean[1];
        new VideoAdController(new WindMillAdRequest(1, "strategy_bidding", "user_1", null), new VideoAdController.VideoAdLoadListener() {
            public void onVideoAdLoadSuccess(String placementId) {
                loaded[0] = true;
            }

            public void onVideoAdLoadFail(WindMillError error, String placementId) {
            }
        }, null).loadAd(new WindMillAdRequest(1, "strategy_bidding", "user_1", null), false);
        SdkTestSupport.waitUntil(() -> loaded[0]);
        // Starts again with the same network config, then waits for an init point naming sig_app,
        // the value kept from the served strategy, where the first start's point named config_app.
        SdkTestSupport.start(server, networks);
        assertTrue(AdnInitManager.adnProxies.get(9).isInit());
        SdkTestSupport.advance(Duration.ofSeconds(3));
        SdkTestSupport.waitUntil(() -> networkInitApps().contains("sig_app"));
    }

    /**
     * The app ids of the network init points AdnInitManager sends (those of an ad load carry a placement).
     */
    private List<String> networkInitApps() {
        List<String> list = new ArrayList<>();
        for (JSONObject point : server.getPoints()) {
            if ("platform_aggre_init".equals(point.getString("category")) && !point.containsKey("placement_id")) {
                list.add(point.getString("aggr_appid"));
            }
        }
        return list;
    }

    @Test
    public void sessionStartAndEndReachTheLogServer() {
        SdkTestSupport.start(server, null);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the only Activity sends the app to the background, which is
        // expected to end the session.
        activity.pause().stop();
        SdkTestSupport.advance(Duration.ofSeconds(3));
        SdkTestSupport.waitUntil(() -> sessionPoints().size() == 2);

        List<JSONObject> points = sessionPoints();
        assertEquals("session_start", points.get(0).getString("category"));
        assertEquals("session_end", points.get(1).getString("category"));
        assertEquals("607", points.get(1).getString("ac_type"));
        // The end point carries the same active_id as the start point, which pairs them.
        assertEquals(points.get(0).getString("active_id"), points.get(1).getString("active_id"));
    }

    /**
     * Returns the points whose category starts with session_, in the order getPoints returns them.
     */
    private List<JSONObject> sessionPoints() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject point : server.getPoints()) {
            if (point.getString("category").startsWith("session_")) {
                list.add(point);
            }
        }
        return list;
    }

    @Test
    public void sessionEndsWhenTheAppLeavesAfterGoingBack() {
        SdkTestSupport.start(server, null);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class);
        ActivityController<ThirdActivity> third = Robolectric.buildActivity(ThirdActivity.class);
        // Follows Android's order for forward navigation: the old screen pauses, the new one is
        // set up, and then the old one stops.
        first.pause();
        second.setup();
        first.stop();
        second.pause();
        third.setup();
        second.stop();
        // back to the second screen, then the app goes to the background
        third.pause();
        // Going back restarts and resumes the second screen while the third is destroyed, which
        // leaves the second screen as the one that goes to the background.
        second.restart().resume();
        third.stop().destroy();
        second.pause().stop();
        SdkTestSupport.advance(Duration.ofSeconds(3));
        // Only two session points are expected, so moving between screens must neither start a
        // session nor end one before the second screen stops.
        SdkTestSupport.waitUntil(() -> sessionPoints().size() == 2);
        assertEquals("session_end", sessionPoints().get(1).getString("category"));
    }

    /**
     * Empty subclasses give Robolectric three distinct Activity types to build.
     */
    public static class SecondActivity extends Activity {
    }

    public static class ThirdActivity extends Activity {
    }
}
