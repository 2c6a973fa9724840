/*
 * Tests StrategyLoader's client-bid handling: findInsertIndex on its own, and full loads of a
 * splash placement. For the loads, the waterfall is written to WaterfallCache beforehand and
 * loadStrategy is called. Bid requests reach LoadEvents.requestBidPrice, and the tests answer them
 * through the captured BiddingCallback. They then read the ready list, the config's bid-fail list,
 * or the load failure.
 */
package com.velrilio.sdk.ad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velrilio.sdk.SdkTestEnv;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.ChannelStrategy;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Where a client bid enters the waterfall, and the currency and price filters of client bidding. */
@RunWith(RobolectricTestRunner.class)
public class StrategyLoaderTest {
    private final LoadEvents events = new LoadEvents();

    @Before
    public void start() {
        SdkTestEnv.start();
    }

    @Test
    public void findInsertIndexPutsAnAdAheadOfTheFirstNotDearerThanIt() {
        // A null first argument; only findInsertIndex is called on this loader.
        StrategyLoader loader = new StrategyLoader(null, events);
        List<AdStrategy> list = asList(SdkTestEnv.source("a", 9, "a", "30"), SdkTestEnv.source("b", 9, "b", "20"),
                SdkTestEnv.source("c", 9, "c", "10"));
        // The list is priced 30, 20, 10. 40 goes to 0, 25 to 1, and 20 ties with b, so it goes
        // ahead of b at 1. 10 goes to 2 ahead of c, and 5 goes to the end at 3.
        int[] expected = {0, 1, 1, 2, 3};
        String[] prices = {"40", "25", "20", "10", "5"};
        for (int i = 0; i < prices.length; i++) {
            assertEquals(prices[i], expected[i], loader.findInsertIndex(SdkTestEnv.source("x", 9, "x", prices[i]), list));
        }
        // An empty list puts any ad at 0.
        assertEquals(0, loader.findInsertIndex(SdkTestEnv.source("x", 9, "x", "5"), new ArrayList<AdStrategy>()));
    }

    private static ChannelStrategy normal(String name, String ecpm) {
        return new ChannelStrategy.Builder().name(name).channel_id(9).placement_id("p-" + name).ecpm(ecpm).build();
    }

    private static ChannelStrategy bidder(String name, int channelId, String currency, int bidFloor) {
        // ecpm "0" with hb 1 and bid_type 1 marks a client bidder. currency and bid_floor feed the
        // currency and price filters.
        return new ChannelStrategy.Builder().name(name).channel_id(channelId).placement_id("p-" + name).ecpm("0")
                .hb(1).bid_type(1).currency(currency).bid_floor(bidFloor).build();
    }

    /** Loads a splash placement from a fresh cached waterfall (rate USD = 7) until its client bids are asked for. */
    private void loadSplash(String placementId, ChannelStrategy... channels) {
        // Expiry 600 s keeps the cached waterfall current for the load. bid_timeout 5 matches the
        // five seconds the timeout test idles. Only USD has a rate.
        Waterfall waterfall = new Waterfall.Builder().placement_id(placementId).ad_type(2).strategy_id("g1")
                .bidding_enabled(true).strategy_expire_timestamp(600).bid_timeout(5)
                .currency_rates(Collections.singletonMap("USD", 7.0f)).strategy(asList(channels)).build();
        WaterfallCache.getInstance().writeCache(new WaterfallResponse.Builder().code(0).error_message("").sign("s1")
                .waterfall(waterfall).build(), placementId);
        WindMillAdRequest request = new WindMillAdRequest(2, placementId, "u", null);
        request.setLoadId("L1");
        new StrategyLoader(null, events).loadStrategy(request, null);
        // Runs the work the load posted to the main looper, up to the bid requests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the named source's bid through the one captured callback. Throws if no bid was asked
     * of that source.
     */
    private AdStrategy bid(String name, String price) {
        for (AdStrategy source : events.bids) {
            if (source.getName().equals(name)) {
                events.bidding.onPriceSuccess(source, price);
                return source;
            }
        }
        throw new AssertionError("no bid asked of " + name);
    }

    private static List<String> names(List<AdStrategy> list) {
        List<String> names = new ArrayList<>();
        for (AdStrategy source : list) {
            names.add(source.getName());
        }
        return names;
    }

    @Test
    public void theHighestClientBidJoinsTheWaterfallAtItsPriceAndTheOthersFail() {
        loadSplash("sp1", normal("n1", "30"), normal("n2", "10"), bidder("usd", 1, "USD", 0), bidder("cny", 16, "", 0));
        // Only the two bidders are asked; n1 and n2 have fixed prices.
        assertEquals(2, events.bids.size());
        AdStrategy usd = bid("usd", "0.03"); // x rate 7 x channel 1's coefficient 100 = 21
        bid("cny", "14");                 // no CNY rate: a channel other than 1, 31, 37 counts it as 1
        // usd at 21 ranks between n1 at 30 and n2 at 10. The lower bid, cny at 14, does not join.
        assertEquals(asList("n1", "usd", "n2"), names(events.ready));
        assertEquals(21.0, Double.parseDouble(usd.getPrice()), 1e-6);
        assertEquals(asList("cny"), names(events.readyConfig.getBidFailList()));
        // The bidder that joined starts in round 1 with the fixed-price sources, at place 2.
        assertEquals(asList("start:n11.1", "start:usd1.2", "start:n21.3"), events.take());
    }

    @Test
    public void bidsWithoutAnExchangeRateOrUnderTheFloorAreFilteredOut() {
        // Only USD has a rate, so eur's bid is dropped by the currency filter. low bids 5 under
        // its floor of 8. With no source left, the load fails with no fill.
        loadSplash("sp2", bidder("eur", 1, "EUR", 0), bidder("low", 16, "CNY", 8));
        bid("eur", "1");
        bid("low", "5");
        assertEquals(WindMillError.ERROR_AD_NO_FILL.getErrorCode(), events.failed.getErrorCode());
        String message = events.failed.getMessage();
        // The message keys each dropped source as name-placement, with the error code that dropped
        // it.
        assertTrue(message, message.contains("eur-p-eur\":\"{errorCode=" + WindMillError.ERROR_AD_BID_CURRENCY_FILTER.getErrorCode()));
        assertTrue(message, message.contains("low-p-low\":\"{errorCode=" + WindMillError.ERROR_AD_BID_PRICE_FILTER.getErrorCode()));
    }

    @Test
    public void unansweredBidsTimeOutAndTheWaterfallLoadsWithoutThem() {
        loadSplash("sp3", normal("n1", "30"), bidder("slow", 16, "CNY", 0));
        assertEquals(null, events.ready);
        // Five seconds reaches bid_timeout, and the loader goes on with n1 alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(asList("n1"), names(events.ready));
        // A price that arrives after the timeout leaves the ready list as it was.
        events.bidding.onPriceSuccess(events.bids.get(0), "50");
        assertEquals("a bid after the timeout is ignored", asList("n1"), names(events.ready));
    }
}
