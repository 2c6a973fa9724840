package com.velrilio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.models.Common;
import com.velrilio.sdk.models.CommonEndpointsConfig;
import com.velrilio.sdk.models.SdkConfig;
import com.velrilio.sdk.utils.FileUtil;
import com.velrilio.sdk.utils.SharedPreferencesUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Starts the SDK as a fresh app process would. Robolectric keeps static fields from test to test, so the SDK's
 * singletons that hold the app's context or settings are cleared first; the device has no network, so the config
 * refresh that the start schedules sends nothing.
 */
public final class SdkTestEnv {
    public static final String APP_ID = "app-1";
    /** A closed local port: whatever a test lets through goes nowhere but this machine. */
    public static final String LOCAL = "http://127.0.0.1:9";

    /**
     * Log, strategy and bidding all point at the closed local port.
     */
    public static Common.Builder localCommon() {
        return new Common.Builder().endpoints(new CommonEndpointsConfig.Builder()
                .log(LOCAL + "/log").strategy(LOCAL + "/strategy").bidding_url(LOCAL + "/bid").build());
    }

    /** Starts the SDK with the given config as the one a previous run cached (tb_config, written as saveConfig does). */
    public static Application start(Common common, String cachedVersion) {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ClientMetadata.initialize(app);
        if (common != null) {
            try {
                // The parent directory may not exist yet in a fresh data dir.
                File file = new File(FileUtil.getDataDirPath() + "/tb_config");
                file.getParentFile().mkdirs();
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                    new SdkConfig.Builder().common_config(common).build().encode(out);
                }
                // commit() writes synchronously, so the version is stored before the start below
                // reads it.
                SharedPreferencesUtil.getSharedPreferences(app).edit().putString("sdkConfigVer", cachedVersion).commit();
            } catch (Exception e) {
                // Fails the test rather than letting the SDK start without the cached config.
                throw new AssertionError(e);
            }
        }
        WindMillAd.sharedAds().startWithAppId(app, APP_ID, null);
        return app;
    }

    /** An app process in which the SDK was never started. */
    public static void reset() {
        SdkTestSupport.restart();
    }

    public static Application start() {
        return start(localCommon().build(), "tb-3.7.0");
    }

    /** An ad source of placement "wm1" as ResponseHandler makes it from a waterfall's channel. */
    public static AdStrategy source(String name, int channelId, String placementId, String price) {
        AdStrategy source = new AdStrategy(1, "wm1", new HashMap<String, String>(), "s1", "r1", false, "", 0, 0, 0, 0);
        source.setName(name);
        source.setChannelId(channelId);
        source.setPlacementId(placementId);
        source.setPrice(price);
        // The price also serves as the source's eCPM.
        source.setECpm(price);
        return source;
    }
}
