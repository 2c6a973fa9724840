/*
 * A chainable list of ad networks to initialise when the SDK starts: addInitConfig returns this so
 * calls can be strung together. Each entry is an immutable triple of network id, appId and appKey.
 */
package com.velrilio.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动时预先初始化的广告渠道：渠道 id 及其 appId / appKey
 */
public class WMNetworkConfig {
    private final List<WMAdnInit> adnInitConfigs = new ArrayList<>();

    public WMNetworkConfig addInitConfig(WMAdnInit adnInit) {
        adnInitConfigs.add(adnInit);
        return this;
    }

    public List<WMAdnInit> getAdnInitConfigs() {
        // Returns the live list rather than a copy, so later readers see any changes the caller
        // makes.
        return adnInitConfigs;
    }

    public static class WMAdnInit {
        private final int adnId;
        private final String appId;
        private final String appKey;

        public WMAdnInit(int adnId, String appId, String appKey) {
            this.adnId = adnId;
            this.appId = appId;
            this.appKey = appKey;
        }

        public int getAdnId() {
            return adnId;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppKey() {
            return appKey;
        }
    }
}
