package com.velrilio.sdk.ad;

import com.velrilio.sdk.WindMillError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A LoaderCallback that writes down what the strategies and StrategyLoader hand it, in order. */
class LoadEvents implements StrategyLoader.LoaderCallback {
    final List<String> events = new ArrayList<>();
    final List<AdInfo2> bids = new ArrayList<>();
    StrategyLoader.BiddingCallback bidding;
    List<AdInfo2> ready;
    LoadConfig readyConfig;
    WindMillError failed;

    @Override
    public void onLoadFailed(WindMillError error, String placementId) {
        failed = error;
        events.add("failed:" + placementId);
    }

    @Override
    public void onStrategyReady(List<AdInfo2> adInfoList, LoadConfig loadConfig) {
        ready = adInfoList;
        readyConfig = loadConfig;
    }

    @Override
    public void loadAd(AdInfo2 info, AdLoadCallbacks.ReadyCallback readyCallback) {
        events.add("preload:" + info.getName());
    }

    @Override
    public void requestBidPrice(AdInfo2 info, StrategyLoader.BiddingCallback biddingCallback) {
        bids.add(info);
        bidding = biddingCallback;
    }

    @Override
    public void onAdError(AdInfo2 adInfo2, WindMillError error) {
        events.add("error:" + adInfo2.getName());
    }

    @Override
    public void onAdLoadStart(AdInfo2 adInfo2) {
        events.add("start:" + adInfo2.getName() + adInfo2.getLoadPriority() + "." + adInfo2.getPlayPriority());
    }

    @Override
    public void onAdLoadEnd(AdInfo2 adInfo2) {
        events.add("end:" + adInfo2.getName() + adInfo2.getLoadPriority() + "." + adInfo2.getPlayPriority());
    }

    @Override
    public Map<String, String> getBiddingOptions(AdInfo2 adArgs) {
        return null;
    }

    List<String> take() {
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }
}
