/*
 * Native-ad counterpart used by CustomAdapter's callNative methods: the ready and success
 * callbacks carry the list passed to callNativeLoadSuccess, and per-ad events carry that item's
 * offer id.
 */
package com.velrilio.sdk.base;

import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.custom.CustomAdapter;

import java.util.List;

/**
 * 信息流（原生）广告的 adapter 回调，offerId 标识一条原生广告
 */
public interface WMAdNativeConnector extends WMAdBaseConnector {
    void adapterDidLoadNativeAdReady(CustomAdapter adapter, AdStrategy adStrategy, List nativeAdDataList);

    void adapterDidLoadNativeAdSuccessAd(CustomAdapter adapter, AdStrategy adStrategy, List nativeAdDataList);

    void adapterDidStartPlayingAd(CustomAdapter adapter, AdStrategy adStrategy, String offerId);

    void adapterDidAdClick(CustomAdapter adapter, AdStrategy adStrategy, String offerId);

    void adapterDidShowLangPageAd(CustomAdapter adapter, AdStrategy adStrategy, String offerId);
}
