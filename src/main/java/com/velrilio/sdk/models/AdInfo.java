/*
 * Snapshot of one ad source and the request it served, handed to the developer in callbacks. The
 * constructor copies the fixed strategy fields once from an AdStrategy and seeds networkOptions
 * from its extra map. fillData later adds the placement, load id, user and options of the request,
 * and fillNetWorkOption may replace the network map again. Both maps are copied into new HashMaps,
 * so later changes to the caller's maps do not show here. toString prints every field, with null
 * for anything not yet filled.
 */
package com.velrilio.sdk.models;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.ad.AdStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * 回调给开发者的广告信息：展示的渠道广告源和本次请求
 */
public class AdInfo {
    private final int networkId;
    private final String networkName;
    private final String networkPlacementId;
    private final String eCPM;
    private final String currency;
    private final int adType;
    private final String groupId;
    private final String ruleId;
    private final int abFlag;
    private final int experimentId;
    private final int subExperimentId;
    private final boolean isHeaderBidding;
    private final boolean isBidding;
    /**
     * These request-side fields stay null until fillData runs, which is why they are not final.
     */
    private String placementId;
    private String loadId;
    private String userId;
    private Map<String, Object> options;
    private Map<String, Object> networkOptions;

    public AdInfo(AdStrategy adStrategy) {
        this.networkId = adStrategy.getChannelId();
        this.networkName = adStrategy.getName();
        this.networkPlacementId = adStrategy.getPlacementId();
        this.eCPM = adStrategy.getECpm();
        this.currency = adStrategy.getCurrency();
        this.adType = adStrategy.getAdType();
        this.groupId = adStrategy.getStrategyId();
        this.ruleId = adStrategy.getRuleId();
        this.abFlag = adStrategy.getAbFlag();
        this.experimentId = adStrategy.getExperimentId();
        this.subExperimentId = adStrategy.getSubExperimentId();
        this.isHeaderBidding = adStrategy.isHeaderBidding();
        this.isBidding = adStrategy.isBidding();
        // Seeds networkOptions from the strategy's extra map; a null map leaves the field null.
        fillNetWorkOption(adStrategy.getExtraMap());
    }

    /**
     * 填入本次请求的信息：聚合广告位、加载 id、用户和自定义参数
     */
    public void fillData(WindMillAdRequest request) {
        this.placementId = request.getPlacementId();
        this.loadId = request.getLoadId();
        this.userId = request.getUserId();
        // With null request options the field keeps its earlier value, which is null unless
        // fillData ran before.
        if (request.getOptions() != null) {
            this.options = new HashMap<>(request.getOptions());
        }
    }

    /**
     * 更新渠道返回的网络参数
     */
    public void fillNetWorkOption(Map<String, Object> networkOption) {
        // A null argument is ignored, so existing network options survive; a non-null map replaces
        // them wholesale rather than merging.
        if (networkOption != null) {
            this.networkOptions = new HashMap<>(networkOption);
        }
    }

    @Override
    public String toString() {
        return "AdInfo{" +
                "networkId=" + networkId +
                ", networkName='" + networkName + '\'' +
                ", networkPlacementId='" + networkPlacementId + '\'' +
                ", eCPM='" + eCPM + '\'' +
                ", currency='" + currency + '\'' +
                ", adType=" + adType +
                ", placementId='" + placementId + '\'' +
                ", loadId='" + loadId + '\'' +
                ", userId='" + userId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", ruleId='" + ruleId + '\'' +
                ", abFlag=" + abFlag +
                ", experimentId=" + experimentId +
                ", subExperimentId=" + subExperimentId +
                ", isHeaderBidding=" + isHeaderBidding +
                ", isBidding=" + isBidding +
                ", options=" + options +
                ", networkOptions=" + networkOptions +
                '}';
    }
}
