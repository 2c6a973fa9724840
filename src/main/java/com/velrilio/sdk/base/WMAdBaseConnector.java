package com.velrilio.sdk.base;

import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.custom.CustomAdapter;

/**
 * 渠道 adapter 通知聚合控制器的公共回调（所有广告类型）
 */
public interface WMAdBaseConnector {
    /**
     * 客户端竞价拿到渠道价格
     */
    void adapterDidLoadBiddingPriceSuccess(CustomAdapter adapter, AdStrategy adStrategy, String price);

    /**
     * 渠道加载失败
     */
    void adapterDidFailToLoadAd(CustomAdapter adapter, AdStrategy adStrategy, WMAdapterError error);

    /**
     * 渠道展示失败
     */
    void adapterDidFailToPlayingAd(CustomAdapter adapter, AdStrategy adStrategy, WMAdapterError error);
}
