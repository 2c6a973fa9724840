package com.velrilio.sdk.base;

import com.velrilio.sdk.ad.AdInfo2;
import com.velrilio.sdk.custom.CustomAdapter;

/**
 * 激励视频、插屏、开屏、横幅的 adapter 回调
 */
public interface WMAdConnector extends WMAdBaseConnector {
    /**
     * 渠道广告已就绪（用于上报）
     */
    void adapterDidLoadAdReady(CustomAdapter adapter, AdInfo2 adInfo2);

    /**
     * 渠道广告加载成功（进入聚合流程）
     */
    void adapterDidLoadAdSuccessAd(CustomAdapter adapter, AdInfo2 adInfo2);

    void adapterDidStartPlayingAd(CustomAdapter adapter, AdInfo2 adInfo2);

    void adapterDidAdClick(CustomAdapter adapter, AdInfo2 adInfo2);

    void adapterDidPlayEndAd(CustomAdapter adapter, AdInfo2 adInfo2);

    void adapterDidCloseAd(CustomAdapter adapter, AdInfo2 adInfo2);

    void adapterDidRewardAd(CustomAdapter adapter, AdInfo2 adInfo2, boolean rewarded);

    void adapterDidSkipAd(CustomAdapter adapter, AdInfo2 adInfo2);
}
