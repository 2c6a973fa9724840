/*
 * Value object for one ad load. It holds the type, placement, user and options fixed at
 * construction, plus mutable fields the SDK fills during loading: ad count (default 1), load id
 * and the auto-refresh flag.
 */
package com.velrilio.sdk;

import java.util.Map;

/**
 * 一次广告请求：聚合广告位、广告类型、用户和自定义参数，加载时由 SDK 写入 loadId
 */
public class WindMillAdRequest {
    private final int adType;
    private final String placementId;
    private final String userId;
    /**
     * Stored as passed, without copying; it may be null.
     */
    private final Map<String, Object> options;
    private int adCount = 1;
    /**
     * Null until the SDK assigns it during a load.
     */
    private String loadId;
    private boolean refreshRequest;

    /**
     * @param adType 1 激励视频、2 开屏、4 插屏、5 信息流、7 横幅
     */
    public WindMillAdRequest(int adType, String placementId, String userId, Map<String, Object> options) {
        this.adType = adType;
        this.placementId = placementId;
        this.userId = userId;
        this.options = options;
    }

    public int getAdType() {
        return adType;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    /**
     * 信息流一次请求的广告个数
     */
    public int getAdCount() {
        return adCount;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public String getLoadId() {
        return loadId;
    }

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }

    /**
     * 是否为横幅自动刷新发起的请求
     */
    public boolean isRefreshRequest() {
        return refreshRequest;
    }

    public void setRefreshRequest(boolean refreshRequest) {
        this.refreshRequest = refreshRequest;
    }
}
