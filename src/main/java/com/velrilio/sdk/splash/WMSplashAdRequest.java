/*
 * Splash request with an optional app title and description, plus a mutable disableAutoHideAd flag
 * that defaults to false.
 */
package com.velrilio.sdk.splash;

import com.velrilio.sdk.WindMillAdRequest;

import java.util.Map;

/**
 * 开屏广告请求：可带应用标题和描述（底部 logo 区），可关闭展示结束后的自动隐藏
 */
public class WMSplashAdRequest extends WindMillAdRequest {
    private final String appTitle;
    private final String appDesc;
    private boolean disableAutoHideAd;

    public WMSplashAdRequest(String placementId, String userId, Map<String, Object> options, String appTitle, String appDesc) {
        // Ad type 2 is passed to the base request, the same code AdapterClassResolver maps to the
        // Splash adapter name.
        super(2, placementId, userId, options);
        this.appTitle = appTitle;
        this.appDesc = appDesc;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public boolean isDisableAutoHideAd() {
        return disableAutoHideAd;
    }

    public void setDisableAutoHideAd(boolean disableAutoHideAd) {
        this.disableAutoHideAd = disableAutoHideAd;
    }
}
