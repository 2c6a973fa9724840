/*
 * Tests the per-source show limits that FrequencyManager enforces, with a fresh SDK start before
 * each test. Shows are added in one of two ways: through record(), which stamps them with the
 * current time, or by inserting rows straight into table_frequency with an earlier hour or time
 * stamp. Each test then asks isLimited or AdValidator.validateAd about a source whose day, hour
 * and seconds limits source() sets.
 */
package com.velrilio.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.velrilio.sdk.SdkTestEnv;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.FreEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frequency limits over table_frequency: shows today, shows this hour, seconds since the latest show. */
@RunWith(RobolectricTestRunner.class)
public class FrequencyManagerTest {
    /**
     * Kept so that shownEarlier can open a FrequencyDbHelper on the same application the SDK was
     * started with.
     */
    private Application app;

    @Before
    public void start() {
        app = SdkTestEnv.start();
    }

    /**
     * SdkTestEnv.source always gives placement wm1, so this source on channel 9 with placement p1
     * matches the rows that show("wm1", "p1") writes. A limit of 0 sets no limit, as the last
     * assertion of the day test shows.
     */
    private static AdStrategy source(int day, int hour, int secs) {
        AdStrategy source = SdkTestEnv.source("a", 9, "p1", "10");
        source.setFrequencyDay(day);
        source.setFrequencyHour(hour);
        source.setFrequencySecs(secs);
        return source;
    }

    /**
     * Uses channel 9, the same channel as source(), so only the two placement ids decide whether a
     * show counts.
     */
    private static void show(String wmPlacementId, String placementId) {
        FrequencyManager.getInstance().record(new FreEntity(9, wmPlacementId, placementId));
    }

    /** A show of wm1/p1 earlier today, at another hour or time than now, written to the table as record() writes it. */
    private void shownEarlier(int hour, long timeStamp) {
        // Used only for its month and day, so the inserted row counts as a show today.
        FreEntity now = new FreEntity(9, "wm1", "p1");
        ContentValues values = new ContentValues();
        values.put("channelId", 9);
        values.put("tbPlacementId", "wm1");
        values.put("placementId", "p1");
        values.put("month", now.getMonth());
        values.put("day", now.getDay());
        values.put("hour", hour);
        // The key is spelled tameStamp, as the column is. Times are in milliseconds, as the
        // 3600_000L and 120_000L offsets in the tests show.
        values.put("tameStamp", timeStamp);
        FrequencyDbHelper db = new FrequencyDbHelper(app);
        db.getWritableDatabase().insert("table_frequency", null, values);
        db.close();
    }

    @Test
    public void dayLimitCountsTodaysShowsOfTheSameSource() {
        // Day limit 2: wm1/p2 and wm2/p1 are other sources, so after them and one wm1/p1 show the
        // count is 1 and validateAd returns null. The second wm1/p1 show brings the count to 2,
        // which reaches the limit.
        AdStrategy source = source(2, 0, 0);
        show("wm1", "p1");
        show("wm1", "p2");
        show("wm2", "p1");
        assertNull(AdValidator.validateAd(source));
        show("wm1", "p1");
        assertEquals(WindMillError.ERROR_AD_FREQUENCY_LIMIT, AdValidator.validateAd(source));
        assertFalse("no limit set", FrequencyManager.getInstance().isLimited(source(0, 0, 0)));
    }

    @Test
    public void hourLimitCountsOnlyThisHoursShows() {
        FreEntity now = new FreEntity(9, "wm1", "p1");
        // An hour earlier, filed under another hour value: the row is today but not this hour. So
        // hour limit 1 is not reached, but day limit 1 is.
        shownEarlier((now.getHour() + 1) % 24, now.getTimeStamp() - 3600_000L);
        assertFalse(FrequencyManager.getInstance().isLimited(source(0, 1, 0)));
        assertTrue(FrequencyManager.getInstance().isLimited(source(1, 0, 0)));
        // A show now makes this hour's count 1, which reaches hour limit 1.
        show("wm1", "p1");
        assertTrue(FrequencyManager.getInstance().isLimited(source(0, 1, 0)));
    }

    @Test
    public void secondsLimitRunsFromTheLatestShow() {
        FreEntity now = new FreEntity(9, "wm1", "p1");
        // Latest show 120 s ago: a 60 s limit has run out, but a 300 s limit has not.
        shownEarlier(now.getHour(), now.getTimeStamp() - 120_000L);
        assertFalse(FrequencyManager.getInstance().isLimited(source(0, 0, 60)));
        assertTrue(FrequencyManager.getInstance().isLimited(source(0, 0, 300)));
        // A show now restarts the clock at 0 s, inside the 60 s limit.
        show("wm1", "p1");
        assertTrue(FrequencyManager.getInstance().isLimited(source(0, 0, 60)));
    }
}
