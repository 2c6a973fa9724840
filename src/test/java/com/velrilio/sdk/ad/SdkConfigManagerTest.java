/*
 * Checks which config a start picks up and how parameters are appended to the endpoint URLs. Each
 * SdkTestEnv.start writes tb_config and the sdkConfigVer preference when given a config, and
 * clears the SDK's statics but keeps files. Successive starts within one test therefore act as
 * successive app launches over the same files.
 */
package com.velrilio.sdk.ad;

import static org.junit.Assert.assertEquals;

import com.velrilio.sdk.SdkTestEnv;
import com.velrilio.sdk.models.Common;
import com.velrilio.sdk.models.CommonEndpointsConfig;
import com.velrilio.sdk.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The config a start uses (tb_config only when this config version wrote it) and the parameters its URLs get. */
@RunWith(RobolectricTestRunner.class)
public class SdkConfigManagerTest {
    /**
     * The query every URL gets. The version matches the "tb-3.7.0" stamp that makes a cached
     * config count.
     */
    private static final String PARAMS = "appId=" + SdkTestEnv.APP_ID + "&sdkVersion=3.7.0";

    private static String strategyUrl() {
        return SdkConfigManager.getInstance().getStrategyUrlWithParams();
    }

    @Test
    public void theCachedConfigIsUsedOnlyIfThisConfigVersionWroteIt() throws Exception {
        SdkTestEnv.start(SdkTestEnv.localCommon().build(), "tb-3.7.0");
        assertEquals(SdkTestEnv.LOCAL + "/strategy?" + PARAMS, strategyUrl());

        // A cache stamped "tb-3.6.0" is passed over, and the built-in strategy endpoint is used.
        SdkTestEnv.start(SdkTestEnv.localCommon().build(), "tb-3.6.0");
        assertEquals("default", "https://adservice.example/strategy/v6?" + PARAMS, strategyUrl());

        // A valid start first leaves tb_config in place with the preference set to "tb-3.7.0". The
        // file is then overwritten with bytes that don't decode, and start(null, null) writes
        // nothing, so only the file's contents differ.
        SdkTestEnv.start(SdkTestEnv.localCommon().build(), "tb-3.7.0");
        File file = new File(FileUtil.getDataDirPath() + "/tb_config");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a config".getBytes());
        }
        SdkTestEnv.start(null, null);
        assertEquals("unreadable", "https://adservice.example/strategy/v6?" + PARAMS, strategyUrl());
        // With the file deleted, the built-in endpoint is used too.
        file.delete();
        SdkTestEnv.start(null, null);
        assertEquals("missing", "https://adservice.example/strategy/v6?" + PARAMS, strategyUrl());
    }

    @Test
    public void urlsGetTheAppIdAndSdkVersionAfterAnyQueryTheyHave() {
        Common common = SdkTestEnv.localCommon().endpoints(new CommonEndpointsConfig.Builder().log(SdkTestEnv.LOCAL + "/log?k=1")
                .strategy(SdkTestEnv.LOCAL + "/strategy").bidding_url("").build()).build();
        SdkTestEnv.start(common, "tb-3.7.0");
        SdkConfigManager manager = SdkConfigManager.getInstance();
        // The log URL already has "?k=1", so the parameters join with "&". The strategy URL has no
        // query and gets "?".
        assertEquals(SdkTestEnv.LOCAL + "/log?k=1&" + PARAMS, manager.getLogUrlWithParams());
        assertEquals(SdkTestEnv.LOCAL + "/strategy?" + PARAMS, manager.getStrategyUrlWithParams());
        // An empty bidding_url counts as unset.
        assertEquals("none set: the default", "https://adservice.example/waterfall/v1?" + PARAMS, manager.getBiddingUrlWithParams());
    }
}
