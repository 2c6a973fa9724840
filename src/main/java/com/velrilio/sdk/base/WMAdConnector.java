/*
 * Callbacks that CustomAdapter's non-native call methods invoke, each with the adapter and its
 * current AdStrategy. CustomAdapter casts its connector to this type for load success, show,
 * click, play end, skip, reward and close, so a connector used with these adapters must implement
 * it.
 */
package com.velrilio.sdk.base;

import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.custom.CustomAdapter;

/**
 * 激励视频、插屏、开屏、横幅的 adapter 回调
 */
public interface WMAdConnector extends WMAdBaseConnector {
    /**
     * 渠道广告已就绪（用于上报）
     */
    void adapterDidLoadAdReady(CustomAdapter adapter, AdStrategy adStrategy);

    /**
     * 渠道广告加载成功（进入聚合流程）
     */
    void adapterDidLoadAdSuccessAd(CustomAdapter adapter, AdStrategy adStrategy);

    void adapterDidStartPlayingAd(CustomAdapter adapter, AdStrategy adStrategy);

    void adapterDidAdClick(CustomAdapter adapter, AdStrategy adStrategy);

    void adapterDidPlayEndAd(CustomAdapter adapter, AdStrategy adStrategy);

    void adapterDidCloseAd(CustomAdapter adapter, AdStrategy adStrategy);

    void adapterDidRewardAd(CustomAdapter adapter, AdStrategy adStrategy, boolean rewarded);

    void adapterDidSkipAd(CustomAdapter adapter, AdStrategy adStrategy);
}
