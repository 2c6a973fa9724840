/*
 * Catalogue of the SDK's errors as shared constant instances, grouped by code range: 6001xx setup
 * and parameters, 6002xx network and strategy, 6003xx loading, 6004xx showing, 6005xx adapters.
 * The constructor is private, so only these constants and copy() create instances. The code is
 * fixed, but setMessage can change the text, so code that needs a custom message should copy first
 * rather than alter a shared constant.
 */
package com.velrilio.sdk;

/**
 * 聚合 SDK 返回给接入方的错误：错误码和描述
 */
public class WindMillError {
    // 初始化与请求参数
    public static final WindMillError ERROR_NOT_INIT = new WindMillError(600100, "SDK is not initialized");
    public static final WindMillError ERROR_PLACEMENT_ID_IS_EMPTY = new WindMillError(600101, "placement id is empty");
    public static final WindMillError ERROR_GDPR_DENIED = new WindMillError(600102, "GDPR consent denied");
    public static final WindMillError ERROR_AD_COUNT_IS_EMPTY = new WindMillError(600103, "native ad count must be greater than 0");
    public static final WindMillError ERROR_AD_LOAD_FAIL_LOADING = new WindMillError(600104, "ad is loading, load again after it finishes");
    public static final WindMillError ERROR_AD_LOAD_FAIL_INTERVAL = new WindMillError(600105, "ad load interval is too short");
    // 网络与策略
    public static final WindMillError ERROR_NETWORK = new WindMillError(600200, "network is not available");
    public static final WindMillError ERROR_STRATEGY_REQUEST = new WindMillError(600201, "strategy request failed");
    public static final WindMillError ERROR_NULL_STRATEGY = new WindMillError(600202, "strategy is empty");
    // 加载
    public static final WindMillError ERROR_AD_REQUEST = new WindMillError(600300, "ad request failed");
    public static final WindMillError ERROR_AD_NO_FILL = new WindMillError(600301, "no ad fill");
    public static final WindMillError ERROR_LOAD_AD_TIME_OUT = new WindMillError(600302, "ad load timeout");
    public static final WindMillError ERROR_CHANNEL_LOAD_AD_TIME_OUT = new WindMillError(600303, "network ad load timeout");
    public static final WindMillError ERROR_AD_BID_CURRENCY_FILTER = new WindMillError(600304, "bid filtered: no exchange rate for its currency");
    public static final WindMillError ERROR_AD_BID_PRICE_FILTER = new WindMillError(600305, "bid filtered: price below the floor");
    public static final WindMillError ERROR_AD_FREQUENCY_LIMIT = new WindMillError(600306, "network ad reached its frequency limit");
    // 展示
    public static final WindMillError ERROR_AD_NOT_READY = new WindMillError(600400, "ad is not ready");
    public static final WindMillError ERROR_AD_PLAY = new WindMillError(600401, "ad play failed");
    public static final WindMillError ERROR_AD_PLAY_NETWORK_EXPIRED = new WindMillError(600402, "network ad is expired");
    public static final WindMillError ERROR_AD_PLAY_NETWORK_NOT_READY = new WindMillError(600403, "network ad is not ready");
    // 渠道 adapter
    public static final WindMillError ERROR_NOT_FOUND_ADAPTER = new WindMillError(600500, "network adapter not found");
    public static final WindMillError ERROR_AD_ADAPTER_LOAD = new WindMillError(600501, "network adapter load failed");
    public static final WindMillError ERROR_AD_ADAPTER_VERSION_ERROR = new WindMillError(600502, "network adapter version is too low");
    public static final WindMillError ERROR_AD_CUSTOM_ADAPTER_VERSION_ERROR = new WindMillError(600503, "custom adapter version is too low");

    private final int errorCode;
    /**
     * Not final, unlike errorCode, so setMessage can replace it.
     */
    private String message;

    private WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    // 共享的错误常量不可修改，需要改写描述时使用副本
    public WindMillError copy() {
        // Example: ERROR_AD_REQUEST.copy().setMessage("timeout") leaves the constant's "ad request
        // failed" unchanged.
        return new WindMillError(errorCode, message);
    }

    public void setMessage(String message) {
        // Calling this on a shared constant changes the text for every user of that constant.
        this.message = message;
    }

    @Override
    public String toString() {
        // Example: ERROR_AD_NO_FILL prints WindMillError{errorCode=600301, message='no ad fill'}.
        return "WindMillError{" +
                "errorCode=" + errorCode +
                ", message='" + message + '\'' +
                '}';
    }
}
