package com.velrilio.sdk.base;

import com.velrilio.sdk.ad.AdInfo2;
import com.velrilio.sdk.custom.CustomAdapter;

/**
 * 渠道 adapter 通知聚合控制器的公共回调（所有广告类型）
 */
public interface WMAdBaseConnector {
    /**
     * 客户端竞价拿到渠道价格
     */
    void adapterDidLoadBiddingPriceSuccess(CustomAdapter adapter, AdInfo2 adInfo2, String price);

    /**
     * 渠道加载失败
     */
    void adapterDidFailToLoadAd(CustomAdapter adapter, AdInfo2 adInfo2, WMAdapterError error);

    /**
     * 渠道展示失败
     */
    void adapterDidFailToPlayingAd(CustomAdapter adapter, AdInfo2 adInfo2, WMAdapterError error);
}
