package com.velrilio.sdk;

import android.app.Activity;

import com.velrilio.sdk.ad.SdkConfigManager;
import com.velrilio.sdk.core.VideoAdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The ad SDK's short example: start WindMillAd with an app id and a network config, load a reward video for a
 * placement, show it and print the listener callbacks. It runs under Robolectric against the stand-in server
 * (placement example_reward: stubs/waterfalls/example_reward.json):
 * mvn -q test -Dtest=RewardVideoExample
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoExample {
    /**
     * Set from the play listener and polled by waitUntil; it starts false in each new test
     * instance.
     */
    private boolean closed;

    @Test
    public void loadAndShowARewardVideo() throws Exception {
        StandInServer server = StandInServer.start();
        // SdkStartTest treats restart as a new process, so this example begins with an SDK that
        // has not been started.
        SdkTestSupport.restart();
        // the setting that points the SDK at its config server (which hands out the strategy and log endpoints)
        SdkConfigManager.setCustomConfigUrl(server.getConfigUrl());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindMillAd.sharedAds().startWithAppId(activity, "example_app",
                new WMNetworkConfig().addInitConfig(new WMNetworkConfig.WMAdnInit(9, "sig_app", "sig_key")));
        SdkTestSupport.waitUntil(() -> SdkConfigManager.getInstance().getStrategyUrlWithParams().startsWith(server.getBaseUrl()));

        WindMillAdRequest request = new WindMillAdRequest(1, "example_reward", "user_1", null);
        final VideoAdController rewardVideo = new VideoAdController(request, new VideoAdController.VideoAdLoadListener() {
            public void onVideoAdLoadSuccess(String placementId) {
                System.out.println("onVideoAdLoadSuccess " + placementId);
            }

            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                System.out.println("onVideoAdLoadFail " + placementId + " " + error.getErrorCode() + " " + error.getMessage());
            }
        }, new VideoAdController.VideoAdPlayListener() {
            public void onVideoAdPlayStart(AdInfo info, boolean isRePlay) {
                System.out.println("onVideoAdPlayStart " + info);
            }

            public void onVideoAdClicked(AdInfo info) {
                System.out.println("onVideoAdClicked");
            }

            public void onVideoAdPlayEnd(AdInfo info) {
                System.out.println("onVideoAdPlayEnd");
            }

            public void onVideoAdPlayError(WindMillError error, String placementId) {
                System.out.println("onVideoAdPlayError " + error.getErrorCode() + " " + error.getMessage());
            }

            public void onVideoAdClosed(AdInfo info) {
                System.out.println("onVideoAdClosed");
                closed = true;
            }

            public void onVideoAdReward(AdInfo info, WMRewardInfo rewardInfo) {
                System.out.println("onVideoAdReward " + rewardInfo);
            }
        });
        // Readiness is polled with hasReadyAd instead of being signalled by the load callback,
        // which only prints.
        rewardVideo.loadAd(request, false);
        SdkTestSupport.waitUntil(rewardVideo::hasReadyAd);
        // Show options are given as an empty map here, whereas AdTypesTest passes null.
        rewardVideo.showAd(activity, new HashMap<String, String>());
        SdkTestSupport.waitUntil(() -> closed);
        server.stop();
    }
}
