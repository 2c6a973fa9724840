/*
 * Drives SequentialStrategy, GroupedStrategy and PlacementGroupStrategy directly, with a
 * LoadEvents callback. Each test calls initializeStrategy, then loadBackupStrategy for each source
 * that fails, and compares the start and end strings that come back. Every source is on channel 9
 * and placement wm1, so FrequencyManager rows recorded for wm1 apply to them.
 */
package com.velrilio.sdk.ad;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrilio.sdk.SdkTestEnv;
import com.velrilio.sdk.models.FreEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The three load orders: which sources start (onAdLoadStart), which backups follow a failure (onAdLoadEnd), with
 * load priority = round and play priority = place, written here as name + load.play.
 */
@RunWith(RobolectricTestRunner.class)
public class StrategiesTest {
    private final LoadEvents events = new LoadEvents();

    @Before
    public void start() {
        SdkTestEnv.start();
    }

    /**
     * Each argument is "name" or "name=price"; a missing price is "10". "a=30" gives source a
     * priced 30 with placement p-a.
     */
    private static List<AdStrategy> sources(String... namePrice) {
        List<AdStrategy> list = new ArrayList<>();
        for (String source : namePrice) {
            String[] parts = source.split("=");
            list.add(SdkTestEnv.source(parts[0], 9, "p-" + parts[0], parts.length > 1 ? parts[1] : "10"));
        }
        return list;
    }

    @Test
    public void sequentialStartsTheFirstLimitAndReplacesEachFailureWithTheNext() {
        List<AdStrategy> list = sources("a", "b", "c", "d");
        // A limit of 2: two sources load at once.
        AdValidator strategy = new SequentialStrategy(events, list, 2);
        strategy.initializeStrategy();
        assertEquals(asList("start:a1.1", "start:b1.2"), events.take());
        // When a fails, the next unstarted source, c, starts as round 2. Its place keeps counting
        // from the earlier ones, so it gets 3.
        strategy.loadBackupStrategy(list.get(0));
        assertEquals(asList("end:c2.3"), events.take());
        // a has dropped out, so only b and c are listed.
        assertEquals(asList(list.get(1), list.get(2)), strategy.getLoadedAds());
        // A second failure report for a brings nothing, because a is no longer loading.
        strategy.loadBackupStrategy(list.get(0));
        assertEquals("a source no longer loading brings no backup", emptyList(), events.take());
        // After resetCount, b's failure starts no backup, and d is never started.
        strategy.resetCount();
        strategy.loadBackupStrategy(list.get(1));
        assertEquals("stopped", emptyList(), events.take());

        new SequentialStrategy(events, list, 0).initializeStrategy();
        assertEquals("no limit: all at once", 4, events.take().size());
    }

    @Test
    public void sequentialPreloadsTheFirstServerBidderAndReportsLimitedSources() {
        // h is a server bidder (hb 1). b has a day limit of 1 and one show already recorded for
        // p-b, so it is over its limit.
        List<AdStrategy> list = sources("a", "b", "h");
        list.get(2).setHb(1);
        list.get(1).setFrequencyDay(1);
        FrequencyManager.getInstance().record(new FreEntity(9, "wm1", "p-b"));
        new SequentialStrategy(events, list, 2).initializeStrategy();
        // The bidder is preloaded first at 0.0. a takes round 1, place 1, and the limited b is
        // reported through onAdError instead of being started.
        assertEquals(asList("start:h0.0", "start:a1.1", "error:b"), events.take());
        assertTrue(list.get(2).isPreloaded());
    }

    @Test
    public void groupedMovesToTheNextGroupWhenTheWholeGroupFailed() {
        List<AdStrategy> list = sources("a", "b", "c", "d", "e");
        // Groups of two: {a, b}, {c, d}, then {e}.
        AdValidator strategy = new GroupedStrategy(events, list, 2);
        strategy.initializeStrategy();
        assertEquals(asList("start:a1.1", "start:b1.2"), events.take());
        // b fails while a in its group is still loading, so nothing new starts.
        strategy.loadBackupStrategy(list.get(1));
        assertEquals(emptyList(), events.take());
        strategy.loadBackupStrategy(list.get(0));
        // Once the whole first group has failed, c and d start together in round 2, with places
        // counting from 1 again.
        assertEquals(asList("end:c2.1", "end:d2.2"), events.take());
        strategy.loadBackupStrategy(list.get(2));
        strategy.loadBackupStrategy(list.get(3));
        assertEquals(asList("end:e3.1"), events.take());
        strategy.loadBackupStrategy(list.get(4));
        assertEquals("no group left", emptyList(), events.take());
    }

    @Test
    public void placementGroupsHoldEqualPricesUpToFive() {
        // Sources of equal price share a group of at most five. That gives {a, b} at 30; c–g and
        // then h from the six at 20; and i at 10, for rounds 1 to 4.
        List<AdStrategy> list = sources("a=30", "b=30", "c=20", "d=20", "e=20", "f=20", "g=20", "h=20", "i=10");
        AdValidator strategy = new PlacementGroupStrategy(events, list);
        strategy.initializeStrategy();
        assertEquals(asList("start:a1.1", "start:b1.2"), events.take());
        strategy.loadBackupStrategy(list.get(0));
        strategy.loadBackupStrategy(list.get(1));
        assertEquals(asList("end:c2.1", "end:d2.2", "end:e2.3", "end:f2.4", "end:g2.5"), events.take());
        // All five of round 2 fail before h's group starts.
        for (AdStrategy source : list.subList(2, 7)) {
            strategy.loadBackupStrategy(source);
        }
        assertEquals(asList("end:h3.1"), events.take());
        strategy.loadBackupStrategy(list.get(7));
        assertEquals(asList("end:i4.1"), events.take());
    }
}
