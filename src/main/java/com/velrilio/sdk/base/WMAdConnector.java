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
    void adapterDidLoadAdReady(CustomAdapter adapter, AdStrategy adInfo2);

    /**
     * 渠道广告加载成功（进入聚合流程）
     */
    void adapterDidLoadAdSuccessAd(CustomAdapter adapter, AdStrategy adInfo2);

    void adapterDidStartPlayingAd(CustomAdapter adapter, AdStrategy adInfo2);

    void adapterDidAdClick(CustomAdapter adapter, AdStrategy adInfo2);

    void adapterDidPlayEndAd(CustomAdapter adapter, AdStrategy adInfo2);

    void adapterDidCloseAd(CustomAdapter adapter, AdStrategy adInfo2);

    void adapterDidRewardAd(CustomAdapter adapter, AdStrategy adInfo2, boolean rewarded);

    void adapterDidSkipAd(CustomAdapter adapter, AdStrategy adInfo2);
}
