package com.velrilio.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.ad.AdStatsReporter;
import com.velrilio.sdk.ad.FrequencyManager;
import com.velrilio.sdk.ad.SdkConfigManager;
import com.velrilio.sdk.ad.StrategyLoader;
import com.velrilio.sdk.ad.WaterfallCache;
import com.velrilio.sdk.core.AdLoadManager;
import com.velrilio.sdk.core.AdnInitManager;
import com.velrilio.sdk.core.GlobalConfig;
import com.velrilio.sdk.core.SessionTracker;
import com.velrilio.sdk.support.AdapterRegistry;
import com.velrilio.sdk.support.PointReporter;
import com.velrilio.server.StandInServer;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the SDK under Robolectric as a fresh process would, against the stand-in server.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * Forgets the SDK's process state (its singletons and static tables; Robolectric keeps statics between tests);
     * files and preferences stay, so this is also a restart of the app.
     */
    public static void restart() {
        // Read before the instance is cleared below; the open database helper is closed so the
        // next instance opens the database anew.
        Object frequency = ReflectionHelpers.getStaticField(FrequencyManager.class, "instance");
        if (frequency != null) {
            ((SQLiteOpenHelper) ReflectionHelpers.getField(frequency, "dbHelper")).close();
        }
        ReflectionHelpers.setStaticField(WindMillAd.class, "sharedAds", null);
        ReflectionHelpers.setStaticField(ClientMetadata.class, "sInstance", null);
        for (Class<?> cls : new Class<?>[]{SdkConfigManager.class, FrequencyManager.class, AdStatsReporter.class, WaterfallCache.class,
                AdapterRegistry.class, SessionTracker.class, GlobalConfig.class, AdnInitManager.class}) {
            ReflectionHelpers.setStaticField(cls, "instance", null);
        }
        // Cleared so a restart reads the saved or default config rather than the last server's.
        SdkConfigManager.setCustomConfigUrl("");
        ((Map<?, ?>) ReflectionHelpers.getStaticField(StrategyLoader.class, "presetStrategyLoaded")).clear();
        StrategyLoader.groupIdMap.clear();
        AdnInitManager.adnInitStatus.clear();
        AdnInitManager.adnProxies.clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AdLoadManager.class, "statsByPlacement")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(PointReporter.class, "pendingPoints")).clear();
    }

    /**
     * Points the SDK at the server (SdkConfigManager's custom config URL), starts it and waits for the served config.
     */
    public static void start(StandInServer server, WMNetworkConfig networkConfig) {
        restart();
        // Set after restart(), which clears it, and before the start that fetches the config.
        SdkConfigManager.setCustomConfigUrl(server.getConfigUrl());
        WindMillAd.sharedAds().startWithAppId(org.robolectric.RuntimeEnvironment.getApplication(), "app_test", networkConfig);
        // A log URL at the server shows that the served config has been applied.
        waitUntil(() -> SdkConfigManager.getInstance().getLogUrlWithParams().startsWith(server.getBaseUrl()));
    }

    /**
     * Runs the main looper until the condition holds (answers from the request queue's threads arrive on it).
     */
    public static void waitUntil(BooleanSupplier condition) {
        // A real-time limit of 10 seconds, since the answers come from other threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs whatever the request threads have posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the request threads time to work between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets the SDK's delayed work run (the point reporter sends its batch after the send interval).
     */
    public static void advance(Duration duration) {
        // Moves Robolectric's clock and runs the tasks that fall due; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
