/*
 * Records what StrategyLoader and the strategies call back with, for tests in this package. Load
 * start, end, error and preload calls go into events as strings, in call order. The ready list,
 * its LoadConfig, the last failure and every bid request are kept in fields for assertions, and
 * take() hands back only the events since its last call.
 */
package com.velrilio.sdk.ad;

import com.velrilio.sdk.WindMillError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A LoaderCallback that writes down what the strategies and StrategyLoader hand it, in order. */
class LoadEvents implements StrategyLoader.LoaderCallback {
    final List<String> events = new ArrayList<>();
    final List<AdStrategy> bids = new ArrayList<>();
    /**
     * Holds only the callback of the latest requestBidPrice; tests answer every bidder's price
     * through it.
     */
    StrategyLoader.BiddingCallback bidding;
    List<AdStrategy> ready;
    LoadConfig readyConfig;
    /**
     * Set by onLoadFailed; a later failure overwrites an earlier one.
     */
    WindMillError failed;

    @Override
    public void onLoadFailed(WindMillError error, String placementId) {
        failed = error;
        events.add("failed:" + placementId);
    }

    @Override
    public void onStrategyReady(List<AdStrategy> adStrategies, LoadConfig loadConfig) {
        ready = adStrategies;
        readyConfig = loadConfig;
    }

    @Override
    public void loadAd(AdStrategy adStrategy, AdLoadCallbacks.ReadyCallback readyCallback) {
        events.add("preload:" + adStrategy.getName());
    }

    @Override
    public void requestBidPrice(AdStrategy adStrategy, StrategyLoader.BiddingCallback biddingCallback) {
        bids.add(adStrategy);
        bidding = biddingCallback;
    }

    @Override
    public void onAdError(AdStrategy adStrategy, WindMillError error) {
        events.add("error:" + adStrategy.getName());
    }

    @Override
    public void onAdLoadStart(AdStrategy adStrategy) {
        // Name, load priority, ".", play priority: source a in round 1, place 2 gives
        // "start:a1.2".
        events.add("start:" + adStrategy.getName() + adStrategy.getLoadPriority() + "." + adStrategy.getPlayPriority());
    }

    @Override
    public void onAdLoadEnd(AdStrategy adStrategy) {
        events.add("end:" + adStrategy.getName() + adStrategy.getLoadPriority() + "." + adStrategy.getPlayPriority());
    }

    @Override
    public Map<String, String> getBiddingOptions(AdStrategy adStrategy) {
        // No extra bidding options are supplied for any source.
        return null;
    }

    List<String> take() {
        // Copies before clearing, so the returned list keeps its contents.
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }
}
