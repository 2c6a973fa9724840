/*
 * Base for a channel's native ad, identified in reports by the decimal string of its hashCode().
 */
package com.velrilio.sdk.natives;

/**
 * 渠道返回的一条信息流（原生）广告，由渠道 adapter 实现并交给接入方渲染
 */
public abstract class WMNativeAdData {

    /**
     * 上报展示、点击、落地页时标识这条广告
     */
    public String getOfferId() {
        return String.valueOf(hashCode());
    }
}
