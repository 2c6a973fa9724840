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
    private Application app;

    @Before
    public void start() {
        app = SdkTestEnv.start();
    }

    private static AdStrategy source(int day, int hour, int secs) {
        AdStrategy a = SdkTestEnv.source("a", 9, "p1", "10");
        a.setFrequencyDay(day);
        a.setFrequencyHour(hour);
        a.setFrequencySecs(secs);
        return a;
    }

    private static void show(String wmPlacementId, String placementId) {
        FrequencyManager.getInstance().record(new FreEntity(9, wmPlacementId, placementId));
    }

    /** A show of wm1/p1 earlier today, at another hour or time than now, written to the table as record() writes it. */
    private void shownEarlier(int hour, long timeStamp) {
        FreEntity now = new FreEntity(9, "wm1", "p1");
        ContentValues v = new ContentValues();
        v.put("channelId", 9);
        v.put("tbPlacementId", "wm1");
        v.put("placementId", "p1");
        v.put("month", now.getMonth());
        v.put("day", now.getDay());
        v.put("hour", hour);
        v.put("tameStamp", timeStamp);
        FrequencyDbHelper db = new FrequencyDbHelper(app);
        db.getWritableDatabase().insert("table_frequency", null, v);
        db.close();
    }

    @Test
    public void dayLimitCountsTodaysShowsOfTheSameSource() {
        AdStrategy a = source(2, 0, 0);
        show("wm1", "p1");
        show("wm1", "p2");
        show("wm2", "p1");
        assertNull(AdValidator.validateAd(a));
        show("wm1", "p1");
        assertEquals(WindMillError.ERROR_AD_FREQUENCY_LIMIT, AdValidator.validateAd(a));
        assertFalse("no limit set", FrequencyManager.getInstance().isLimited(source(0, 0, 0)));
    }

    @Test
    public void hourLimitCountsOnlyThisHoursShows() {
        FreEntity now = new FreEntity(9, "wm1", "p1");
        shownEarlier((now.getHour() + 1) % 24, now.getTimeStamp() - 3600_000L);
        assertFalse(FrequencyManager.getInstance().isLimited(source(0, 1, 0)));
        assertTrue(FrequencyManager.getInstance().isLimited(source(1, 0, 0)));
        show("wm1", "p1");
        assertTrue(FrequencyManager.getInstance().isLimited(source(0, 1, 0)));
    }

    @Test
    public void secondsLimitRunsFromTheLatestShow() {
        FreEntity now = new FreEntity(9, "wm1", "p1");
        shownEarlier(now.getHour(), now.getTimeStamp() - 120_000L);
        assertFalse(FrequencyManager.getInstance().isLimited(source(0, 0, 60)));
        assertTrue(FrequencyManager.getInstance().isLimited(source(0, 0, 300)));
        show("wm1", "p1");
        assertTrue(FrequencyManager.getInstance().isLimited(source(0, 0, 60)));
    }
}
