/*
 * Tests AdLoadManager.filterRequest, one kind of check per test: missing parameters, an SDK not
 * started, GDPR denial, the load interval, a load already running, and the native ad count. Each
 * test starts the SDK with a Common that turns on the check it needs, then changes the manager's
 * or GlobalConfig's state between calls.
 */
package com.velrilio.sdk.core;

import static org.junit.Assert.assertEquals;

import com.czhj.sdk.common.models.AdStatus;
import com.velrilio.sdk.SdkTestEnv;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.core.AdLoadManager.FilterResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** filterRequest: which loads go on to the strategy, in the order its checks run. */
@RunWith(RobolectricTestRunner.class)
public class AdLoadManagerTest {
    /**
     * One manager serves all calls in a test, so its adStatus and reported requests carry from one
     * call to the next.
     */
    private final AdLoadManager manager = new AdLoadManager() {
    };

    /**
     * User "u" and no options; only the type and the placement vary.
     */
    private FilterResult filter(int adType, String placementId) {
        return manager.filterRequest(new WindMillAdRequest(adType, placementId, "u", null));
    }

    @Test
    public void aLoadNeedsAPlacementAndAStartedSdk() {
        // No start, so the SDK counts as never started.
        SdkTestEnv.reset();
        assertEquals(FilterResult.WindFilterParameter, manager.filterRequest(null));
        // A null request and an empty placement both give the parameter result even before any
        // start. The init result appears only once a placement is given.
        assertEquals(FilterResult.WindFilterParameter, filter(1, ""));
        assertEquals(FilterResult.WindFilterInit, filter(1, "f-init"));
        SdkTestEnv.start();
        assertEquals(FilterResult.WindFilterKeepGoing, filter(1, "f-init"));
    }

    @Test
    public void gdprConsentDeniedStopsLoadsOnlyInAGdprRegion() {
        // A GDPR region: denied consent blocks the load, and unknown consent lets it pass.
        SdkTestEnv.start(SdkTestEnv.localCommon().is_gdpr_region(true).build(), "tb-3.7.0");
        GlobalConfig.getInstance().setGdprConsentStatus(GlobalConfig.CONSENT_DENIED);
        assertEquals(FilterResult.WindFilterGdpr, filter(1, "f-gdpr"));
        GlobalConfig.getInstance().setGdprConsentStatus(GlobalConfig.CONSENT_UNKNOWN);
        assertEquals(FilterResult.WindFilterKeepGoing, filter(1, "f-gdpr"));

        // The default config sets no GDPR region, so denial is ignored.
        SdkTestEnv.start();
        GlobalConfig.getInstance().setGdprConsentStatus(GlobalConfig.CONSENT_DENIED);
        assertEquals(FilterResult.WindFilterKeepGoing, filter(1, "f-gdpr"));
    }

    @Test
    public void aPlacementWaitsOutItsLoadIntervalAndItsRunningLoad() {
        SdkTestEnv.start(SdkTestEnv.localCommon().load_interval(60).build(), "tb-3.7.0");
        WindMillAdRequest request = new WindMillAdRequest(1, "f-interval", "u", null);
        assertEquals(FilterResult.WindFilterKeepGoing, manager.filterRequest(request));
        // Records a strategy request for this placement. A second request within the 60 s interval
        // is then held back.
        manager.reportRequestStrategy(request, "1");
        assertEquals(FilterResult.WindFilterLoadInterval, manager.filterRequest(request));

        SdkTestEnv.start();
        // With the manager's own load still running, a new load breaks off. Once the ad is ready,
        // the load goes on.
        manager.adStatus = AdStatus.AdStatusLoading;
        assertEquals(FilterResult.WindFilterLoadingBreak, filter(1, "f-loading"));
        manager.adStatus = AdStatus.AdStatusReady;
        assertEquals(FilterResult.WindFilterKeepGoing, filter(1, "f-loading"));
    }

    @Test
    public void aNativeLoadAsksForAtLeastOneAd() {
        SdkTestEnv.start();
        // Type 5 is native. The request's default ad count passes, and a count of 0 is rejected.
        WindMillAdRequest request = new WindMillAdRequest(5, "f-native", "u", null);
        assertEquals(FilterResult.WindFilterKeepGoing, manager.filterRequest(request));
        request.setAdCount(0);
        assertEquals(FilterResult.WindFilterAdCount, manager.filterRequest(request));
    }
}
