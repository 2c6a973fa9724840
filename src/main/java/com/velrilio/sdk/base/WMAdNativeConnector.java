package com.velrilio.sdk.base;

import com.velrilio.sdk.ad.AdInfo2;
import com.velrilio.sdk.custom.CustomAdapter;

import java.util.List;

/**
 * 信息流（原生）广告的 adapter 回调，offerId 标识一条原生广告
 */
public interface WMAdNativeConnector extends WMAdBaseConnector {
    void adapterDidLoadNativeAdReady(CustomAdapter adapter, AdInfo2 adInfo2, List nativeAdDataList);

    void adapterDidLoadNativeAdSuccessAd(CustomAdapter adapter, AdInfo2 adInfo2, List nativeAdDataList);

    void adapterDidStartPlayingAd(CustomAdapter adapter, AdInfo2 adInfo2, String offerId);

    void adapterDidAdClick(CustomAdapter adapter, AdInfo2 adInfo2, String offerId);

    void adapterDidShowLangPageAd(CustomAdapter adapter, AdInfo2 adInfo2, String offerId);
}
