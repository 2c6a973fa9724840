package com.velrilio.sdk.ad;

import com.velrilio.sdk.WindMillError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A LoaderCallback that writes down what the strategies and StrategyLoader hand it, in order. */
class LoadEvents implements StrategyLoader.LoaderCallback {
    final List<String> events = new ArrayList<>();
    final List<AdStrategy> bids = new ArrayList<>();
    StrategyLoader.BiddingCallback bidding;
    List<AdStrategy> ready;
    LoadConfig readyConfig;
    WindMillError failed;

    @Override
    public void onLoadFailed(WindMillError error, String placementId) {
        failed = error;
        events.add("failed:" + placementId);
    }

    @Override
    public void onStrategyReady(List<AdStrategy> adInfoList, LoadConfig loadConfig) {
        ready = adInfoList;
        readyConfig = loadConfig;
    }

    @Override
    public void loadAd(AdStrategy info, AdLoadCallbacks.ReadyCallback readyCallback) {
        events.add("preload:" + info.getName());
    }

    @Override
    public void requestBidPrice(AdStrategy info, StrategyLoader.BiddingCallback biddingCallback) {
        bids.add(info);
        bidding = biddingCallback;
    }

    @Override
    public void onAdError(AdStrategy adStrategy, WindMillError error) {
        events.add("error:" + adStrategy.getName());
    }

    @Override
    public void onAdLoadStart(AdStrategy adStrategy) {
        events.add("start:" + adStrategy.getName() + adStrategy.getLoadPriority() + "." + adStrategy.getPlayPriority());
    }

    @Override
    public void onAdLoadEnd(AdStrategy adStrategy) {
        events.add("end:" + adStrategy.getName() + adStrategy.getLoadPriority() + "." + adStrategy.getPlayPriority());
    }

    @Override
    public Map<String, String> getBiddingOptions(AdStrategy adArgs) {
        return null;
    }

    List<String> take() {
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }
}
