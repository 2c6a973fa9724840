/*
 * Base class that channel adapters extend. initWithAdConnector attaches a proxy and connector and
 * must run first, because isInit, the version getters and every call method dereference them.
 * loadInnerAd and showInnerAd reset state and record the current AdStrategy before delegating to
 * the abstract loadAd and showAd. The channel then reports back through call methods, which update
 * loadSuccess and the ready time and forward to the connector. That connector is cast to
 * WMAdConnector or WMAdNativeConnector depending on the event. destroy clears cached views and
 * native data before destroyAd.
 */
package com.velrilio.sdk.custom;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.base.WMAdBaseConnector;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdNativeConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.splash.IWMSplashEyeAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 渠道 adapter 的基类。渠道实现加载、展示、竞价与销毁（抽象方法），并通过 call* 方法通知结果；
 * 基类记录加载状态与 ready 时间，并把结果回调给聚合控制器（connector）。
 * 具体 adapter 位于 CustomAdapter 之下第二层（按广告类型的中间类之下），并有无参构造。
 */
public abstract class CustomAdapter {
    /**
     * Set by initWithAdConnector; null until then.
     */
    private WMCustomAdapterProxy adapterProxy;
    private WMAdBaseConnector adConnector;
    /**
     * Strategy passed to every connector callback; loadInnerAd, showInnerAd and updateAdStrategy
     * replace it, so callbacks after a new load report the newer strategy.
     */
    private AdStrategy adStrategy;
    private boolean loadSuccess = false;
    /**
     * Milliseconds since the epoch of the last successful load; 0 means not loaded yet or reset.
     */
    private long adapterReadyTime = 0;
    private View bannerView;
    private List<WMNativeAdData> nativeAdDataList;
    private IWMSplashEyeAd splashEyeAd;
    //渠道补充的信息，如 request_id
    private final Map<String, Object> extraOption = new HashMap<>();
    //渠道激励的信息，如 trans_id
    private final Map<String, Object> rewardExtraOption = new HashMap<>();

    public void initWithAdConnector(WMCustomAdapterProxy adapterProxy, WMAdBaseConnector adConnector) {
        this.adapterProxy = adapterProxy;
        this.adConnector = adConnector;
    }

    /**
     * 渠道 SDK 是否已初始化
     */
    public boolean isInit() {
        return adapterProxy.isInit();
    }

    /**
     * 渠道 SDK 未初始化时，用策略下发的 appId 和初始化参数初始化
     */
    public void initializeSdk(Context context, AdStrategy adStrategy) {
        // The proxy's init flag stops re-initialization; appId is put after the init options, so
        // initOptions {appId=old, x=1} with strategy appId "new" sends {appId=new, x=1}.
        if (!adapterProxy.isInit()) {
            Map<String, Object> params = new HashMap<>();
            if (adStrategy.getInitOptions() != null) {
                params.putAll(adStrategy.getInitOptions());
            }
            params.put("appId", adStrategy.getAppId());
            adapterProxy.initializeInnerADN(context, params);
        }
    }

    /**
     * 服务端竞价（header bidding）所需的渠道 token
     */
    public abstract Map<String, String> loadBidding(Activity activity, WindMillAdRequest request, AdStrategy adStrategy);

    public void loadInnerAd(Activity activity, ViewGroup viewGroup, WindMillAdRequest request, AdStrategy adStrategy, boolean isBidding) {
        this.adStrategy = adStrategy;
        // Reset before loadAd so a previous load's success does not leave isLoadSuccess true while
        // the new load is in flight.
        loadSuccess = false;
        adapterReadyTime = 0;
        loadAd(activity, viewGroup, request, adStrategy, isBidding);
    }

    /**
     * 渠道加载广告；isBidding 为客户端竞价加载，需先回调 callLoadBiddingSuccess 报价
     */
    protected abstract void loadAd(Activity activity, ViewGroup viewGroup, WindMillAdRequest request, AdStrategy adStrategy, boolean isBidding);

    public void showInnerAd(Activity activity, ViewGroup viewGroup, AdStrategy adStrategy) {
        this.adStrategy = adStrategy;
        //展示后本次加载的广告已被使用
        loadSuccess = false;
        showAd(activity, viewGroup, adStrategy);
    }

    protected abstract void showAd(Activity activity, ViewGroup viewGroup, AdStrategy adStrategy);

    /**
     * 渠道广告是否仍可展示
     */
    public abstract boolean isReady(AdStrategy adStrategy);

    /**
     * 竞价结果通知渠道
     *
     * @param referBidInfo WMBidUtil 生成的参考信息
     */
    public abstract void notifyAdapterBiddingResult(boolean isWin, String price, Map<String, Object> referBidInfo);

    public void destroy() {
        loadSuccess = false;
        adapterReadyTime = 0;
        bannerView = null;
        nativeAdDataList = null;
        splashEyeAd = null;
        destroyAd();
    }

    protected abstract void destroyAd();

    public void updateAdStrategy(AdStrategy adStrategy) {
        this.adStrategy = adStrategy;
    }

    public boolean isLoadSuccess() {
        return loadSuccess;
    }

    public long getAdapterReadyTime() {
        return adapterReadyTime;
    }

    public View getBannerView() {
        return bannerView;
    }

    protected void setBannerView(View bannerView) {
        this.bannerView = bannerView;
    }

    public List<WMNativeAdData> getNativeAdDataList() {
        return nativeAdDataList;
    }

    public IWMSplashEyeAd getSplashEyeAd() {
        return splashEyeAd;
    }

    protected void setSplashEyeAd(IWMSplashEyeAd splashEyeAd) {
        this.splashEyeAd = splashEyeAd;
    }

    /**
     * Returns the live map, so entries a caller adds become part of the adapter's state.
     */
    public Map<String, Object> getExtraOption() {
        return extraOption;
    }

    public Map<String, Object> getRewardExtraOption() {
        return rewardExtraOption;
    }

    public int getAdapterVersion() {
        return adapterProxy.getAdapterVersion();
    }

    public String getChannelSdkVersion() {
        return adapterProxy.getChannelSdkVersion();
    }

    public int getBaseOnToBidCustomVersion() {
        return adapterProxy.getBaseOnToBidCustomVersion();
    }

    // ---------------- 渠道结果回调 ----------------

    public void callLoadBiddingSuccess(String price) {
        // Reporting a bidding price leaves loadSuccess unchanged; the channel still calls
        // callLoadSuccess once the ad itself has loaded.
        adConnector.adapterDidLoadBiddingPriceSuccess(this, adStrategy, price);
    }

    /**
     * The ready time is taken before the connector hears ready and then success; a connector that
     * is not a WMAdConnector makes the cast throw ClassCastException.
     */
    public void callLoadSuccess() {
        loadSuccess = true;
        adapterReadyTime = System.currentTimeMillis();
        WMAdConnector connector = (WMAdConnector) adConnector;
        connector.adapterDidLoadAdReady(this, adStrategy);
        connector.adapterDidLoadAdSuccessAd(this, adStrategy);
    }

    public void callNativeLoadSuccess(List<WMNativeAdData> nativeAdDataList) {
        // The list is stored before the callbacks, so a connector can already read
        // getNativeAdDataList when notified.
        this.nativeAdDataList = nativeAdDataList;
        loadSuccess = true;
        adapterReadyTime = System.currentTimeMillis();
        WMAdNativeConnector connector = (WMAdNativeConnector) adConnector;
        connector.adapterDidLoadNativeAdReady(this, adStrategy, nativeAdDataList);
        connector.adapterDidLoadNativeAdSuccessAd(this, adStrategy, nativeAdDataList);
    }

    public void callLoadFail(WMAdapterError error) {
        // Only the flag is cleared; the ready time from an earlier success is left as it was.
        loadSuccess = false;
        adConnector.adapterDidFailToLoadAd(this, adStrategy, error);
    }

    /**
     * Show, click, play end, skip, reward and close all cast to WMAdConnector, so they apply only
     * to non-native adapters.
     */
    public void callAdShow() {
        ((WMAdConnector) adConnector).adapterDidStartPlayingAd(this, adStrategy);
    }

    /**
     * Uses the base connector type, so show errors work for both native and non-native connectors.
     */
    public void callAdShowError(WMAdapterError error) {
        adConnector.adapterDidFailToPlayingAd(this, adStrategy, error);
    }

    public void callAdClick() {
        ((WMAdConnector) adConnector).adapterDidAdClick(this, adStrategy);
    }

    public void callAdPlayEnd() {
        ((WMAdConnector) adConnector).adapterDidPlayEndAd(this, adStrategy);
    }

    public void callAdSkipped() {
        ((WMAdConnector) adConnector).adapterDidSkipAd(this, adStrategy);
    }

    public void callAdReward(boolean rewarded) {
        ((WMAdConnector) adConnector).adapterDidRewardAd(this, adStrategy, rewarded);
    }

    public void callAdClosed() {
        ((WMAdConnector) adConnector).adapterDidCloseAd(this, adStrategy);
    }

    /**
     * The offer id is read from the given item, so a null item throws NullPointerException before
     * the connector is called.
     */
    public void callNativeAdShow(WMNativeAdData nativeAdData) {
        ((WMAdNativeConnector) adConnector).adapterDidStartPlayingAd(this, adStrategy, nativeAdData.getOfferId());
    }

    public void callNativeAdClick(WMNativeAdData nativeAdData) {
        ((WMAdNativeConnector) adConnector).adapterDidAdClick(this, adStrategy, nativeAdData.getOfferId());
    }

    public void callNativeLandingPageShow(WMNativeAdData nativeAdData) {
        ((WMAdNativeConnector) adConnector).adapterDidShowLangPageAd(this, adStrategy, nativeAdData.getOfferId());
    }
}
