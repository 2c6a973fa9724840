/*
 * Tests WaterfallCache's file per placement. writeCache stores a response under the placement key.
 * readCache returns a map whose "key" tells whether the response expired and whose "value" holds
 * it. loadResponseBySign returns a cached response only when both sign and placement match. Expiry
 * follows the file's last-modified time, which ageBy moves back instead of waiting.
 */
package com.velrilio.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velrilio.sdk.SdkTestEnv;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallResponse;
import com.velrilio.sdk.support.CacheDirectory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

/** The on-disk waterfall of a placement: current for strategy_expire_timestamp seconds, found again by its sign. */
@RunWith(RobolectricTestRunner.class)
public class WaterfallCacheTest {
    private final WaterfallCache cache = WaterfallCache.getInstance();

    @Before
    public void start() {
        SdkTestEnv.start();
    }

    /**
     * The waterfall's placement is wm1 whatever key it is written under; expireSeconds becomes
     * strategy_expire_timestamp.
     */
    private static WaterfallResponse response(String sign, int expireSeconds) {
        return new WaterfallResponse.Builder().code(0).error_message("").sign(sign)
                .waterfall(new Waterfall.Builder().placement_id("wm1").strategy_expire_timestamp(expireSeconds).build()).build();
    }

    /**
     * The cache file is named by its key; its last-modified time is moved back by seconds × 1000
     * ms.
     */
    private static void ageBy(String key, long seconds) {
        File file = new File(CacheDirectory.getCacheDir(), key);
        file.setLastModified(file.lastModified() - seconds * 1000);
    }

    @Test
    public void aCachedWaterfallExpiresAfterItsSecondsButIsStillRead() {
        cache.writeCache(response("s1", 600), "wm1");
        Map<String, Object> read = cache.readCache("wm1");
        assertEquals(false, read.get("key"));
        assertEquals("s1", ((WaterfallResponse) read.get("value")).sign);
        // 601 s back is past the 600 s lifetime. readCache then marks the entry expired but still
        // returns the response.
        ageBy("wm1", 601);
        read = cache.readCache("wm1");
        assertEquals("expired", true, read.get("key"));
        assertEquals("s1", ((WaterfallResponse) read.get("value")).sign);

        // A response with expiry 0 is not kept, so reading wm2 gives null.
        cache.writeCache(response("s2", 0), "wm2");
        assertNull("no expiry: not cached", cache.readCache("wm2"));
    }

    @Test
    public void lookupBySignFindsOnlyTheSameSignAndMakesItCurrentAgain() {
        cache.writeCache(response("s1", 600), "wm1");
        ageBy("wm1", 601);
        // A wrong sign, an empty sign and another placement all return null.
        assertNull(cache.loadResponseBySign("s2", "wm1"));
        assertNull(cache.loadResponseBySign("", "wm1"));
        assertNull(cache.loadResponseBySign("s1", "other"));
        assertEquals(true, cache.readCache("wm1").get("key"));
        // A lookup with the matching sign returns the response and makes readCache report it
        // current again.
        assertEquals("s1", cache.loadResponseBySign("s1", "wm1").sign);
        assertEquals(false, cache.readCache("wm1").get("key"));
    }
}
