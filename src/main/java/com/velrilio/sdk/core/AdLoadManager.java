/*
 * Loads ads for one placement: it screens each load request and keeps per-placement rejection
 * counters, turns a strategy loader's result into an ordered adapter pool, creates and caches
 * channel adapters by reflection, and reports readiness, bidding win/loss and tracking events.
 * Most methods share state: the waterfall config, the adapterList pool, the customAdapters cache
 * and the static statsByPlacement counters. The usual order is filterRequest, then
 * reportRequestStrategy, which reports the counters and resets them. Next comes
 * dispatchLoadResult, which hands the pool to the loader callback. The load ends in
 * onAdapterReady, or in reportReadyError, and either one can tell losing bidders the outcome.
 */
package com.velrilio.sdk.core;

import android.text.TextUtils;

import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.sdk.common.track.AdTracker;
import com.czhj.sdk.common.track.BaseMacroCommon;
import com.czhj.sdk.common.track.TrackManager;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.ad.AdStatsReporter;
import com.velrilio.sdk.ad.BidResultReporter;
import com.velrilio.sdk.ad.LoadConfig;
import com.velrilio.sdk.ad.SdkConfigManager;
import com.velrilio.sdk.ad.StrategyLoader;
import com.velrilio.sdk.base.WMAdBaseConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMBidUtil;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.support.AdapterClassResolver;
import com.velrilio.sdk.support.PointReporter;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.point.PointEntityWMTrack;
import com.velrilio.sdk.point.PointEntityWind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the load state of one ad instance, and because it is abstract a subclass supplies the
 * concrete ad behaviour; fields are public so that subclass and callbacks can read and set them
 * directly.
 */
public abstract class AdLoadManager {

    /**
     * Adopted from the strategy loader the first time dispatchLoadResult runs while it is null;
     * its enabled, loadEnabled and reportEnabled flags and its bid-fail list gate most of the
     * methods below.
     */
    public LoadConfig waterfall;//请求策略
    /**
     * Read here only by reportReadyError, which copies its bidding flag into the error point when
     * that point has none.
     */
    public StrategyLoader strategyResult;  //存储原始Ad
    /**
     * Order matters: getReusableAdapter returns the first usable entry, and onAdapterReady treats
     * the entry right after the winner as the second-place bid.
     */
    public List<AdStrategy> adapterList;         //策略返回的广告池，接收回调后赋值
    public Map<String, AdStrategy> adapterMap;   //adapter Map ,用于可能找出来复用
    public AdInfo adInfo;

    /**
     * filterRequest rejects a new load while this is AdStatusLoading, so whoever drives the load
     * must move it out of that state when the load ends.
     */
    public AdStatus adStatus = AdStatus.AdStatusNone;
    /**
     * Reported as auto_load "1" or "0" only for ad types 1, 4 and 5 in reportRequestStrategy.
     */
    public boolean autoLoad = false;       // 是否进行两次load
    /**
     * Once true, dispatchLoadResult ignores further loader results, and reportLoadError marks
     * errors with execution_scene "0" instead of "1".
     */
    public boolean loadFinished = false;   // 一次请求是否完成
    /**
     * Set to true at the start of onAdapterReady, before any reporting, so it is set even if that
     * method later fails.
     */
    public boolean callbackReady = false;  //是否回调到了ready，防止重复回调
    public boolean isReady = false;        // ad is ready or not
    /**
     * Cache of channel adapters keyed by the strategy's channel placement key; filled by
     * initializeChannelAdapter and looked up by getAdapter.
     */
    private Map<String, CustomAdapter> customAdapters = new HashMap<>();

    /**
     * Static, so the counters for a placement id are shared by every manager instance in the
     * process and survive across loads until reset.
     */
    private static HashMap<String, FilterStats> statsByPlacement = new HashMap<>();
    /**
     * Points at the counters of the placement last seen by filterRequest or recordLoadStart;
     * reportRequestStrategy reads it and resetFilterStats resets it.
     */
    public FilterStats stats;
    /**
     * Counts requests rejected for a missing placement id on this instance, since such requests
     * have no placement counters to go to; it is folded into the next valid placement's loadCount
     * and cleared only by resetFilterStats.
     */
    private int emptyPlacementCount;
    /**
     * After this, initializeChannelAdapter finds nothing cached and builds new adapter instances
     * for every strategy.
     */
    public void clearAdapters() {
        if (customAdapters != null) {
            customAdapters.clear();
        }
    }

    /**
     * Sends a "destroy" point for the given strategy or, when none is given, the first strategy in
     * the pool; callSource true becomes call_source "1", otherwise "0", and any reporting failure
     * is printed and swallowed.
     */
    public void reportDestroy(final boolean callSource, final String loadId, WindMillAdRequest windMillAdRequest, AdStrategy adStrategy) {
        try {
            //未指定adapter时取广告池中的第一个
            PointReporter.report("destroy", windMillAdRequest, adStrategy == null && adapterList != null && adapterList.size() > 0 ? adapterList.get(0) : adStrategy, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind point = (PointEntityWind) o;
                        point.setLoad_id(loadId);
                        point.setCall_source(callSource ? "1" : "0");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-placement counters behind the request_aggre_strategy report; each filter counter counts
     * one kind of rejection, while loadCount counts all attempts, rejected ones included.
     */
    static class FilterStats {
        public int loadCount = 0;
        public int gdprFilters = 0;
        public int loadingFilters = 0;
        public int initFilters = 0;
        public int intervalFilters =0;
        public long lastResetTime = 0;

        public void reset() {
            loadCount = 0;
            gdprFilters = 0;
            loadingFilters = 0;
            initFilters = 0;
            intervalFilters = 0;
            // Stamping the reset time starts the load-interval window that filterRequest enforces,
            // so a request shortly after a reset can be rejected as too frequent.
            lastResetTime = System.currentTimeMillis();
        }
    }

    /**
     * Only WindFilterKeepGoing lets a load proceed; every other value means filterRequest already
     * reported an error for the request.
     */
    public enum FilterResult {
        WindFilterInit,           // 未初始化
        WindFilterParameter,      // 参数异常
        WindFilterAdCount,        // 信息流个数异常
        WindFilterGdpr,           // GDPR
        WindFilterKeepGoing,      // 正常请求
        WindFilterLoadingBreak,   // 正在加载
        WindFilterLoadInterval    // 加载太频繁

    }

    /**
     * False until a waterfall config has been adopted, even if the loader would allow loading.
     */
    public boolean isLoadEnabled() {
        if (waterfall != null) {
            return waterfall.loadEnabled;
        }
        return false;
    }

    /**
     * Builds the candidate pool from a loader result and passes it to the loader callback together
     * with the config; it does nothing after the load has finished, for a null loader, or when the
     * config is disabled.
     */
    public void dispatchLoadResult(StrategyLoader strategyLoader) {
        try {
            if (loadFinished) {
                return;
            }
            if (strategyLoader == null) {
                return;
            }

            // Only the first result's config is kept; later calls leave the earlier waterfall in
            // place even if the loader now returns a different config.
            if (waterfall == null) {
                waterfall = strategyLoader.getLoadConfig();
            }

            if (!waterfall.enabled) {
                return;
            }

            // When the loader has ctc bid results, they are split into a "success" list, of which
            // only the first entry joins the pool, and a "fail" list that is kept aside for loss
            // reporting.
            if (strategyLoader.getCtcBidResultMap().size() > 0) {
                Map<String, List<AdStrategy>> resultMap = strategyLoader.getCtcBidResults();
                List<AdStrategy> mainlineAdapters = resultMap.get("success");
                List<AdStrategy> failTimeOutAdapters = resultMap.get("fail");
                if (mainlineAdapters != null && mainlineAdapters.size() > 0) {
                    AdStrategy mainlineAdapter = mainlineAdapters.get(0); /// 唯一取值

                    ///  结果超时/失败处理
                    if (mainlineAdapters.remove(mainlineAdapter)) {
                        if (null != failTimeOutAdapters) {
                            failTimeOutAdapters.addAll(mainlineAdapters);
                            for (int i = 0; i < failTimeOutAdapters.size(); i++) {
                                AdStrategy adStrategy = failTimeOutAdapters.get(i);
                                adStrategy.setAdPriority(1);
                            }
                        }

                    }
                    List<AdStrategy> tempAdapters;
                    // The normal list is copied before the winner is inserted at the position the
                    // loader computes, so the loader's own list is not changed.
                    if (strategyLoader.getNormalStrategyList().size() > 0) {
                        tempAdapters = new CopyOnWriteArrayList<>(strategyLoader.getNormalStrategyList());
                        tempAdapters.add(strategyLoader.findInsertIndex(mainlineAdapter, tempAdapters), mainlineAdapter);
                    } else {
                        tempAdapters = new ArrayList<>();
                        tempAdapters.add(mainlineAdapter);
                    }
                    // Every pooled candidate gets priority 0; the loss reports send hb_lose only
                    // for priority 0, so the priority-1 fail entries are left out of them.
                    for (int i = 0; i < tempAdapters.size(); i++) {
                        AdStrategy adStrategy = tempAdapters.get(i);
                        adStrategy.setAdPriority(0);
                    }


                    //将超时和失败的保存
                    if (strategyLoader.getLoadConfig() != null) {
                        // Stores the fail list on the loader's config, which is the object
                        // waterfall refers to when it was adopted above; the loss and ready
                        // methods read it from there.
                        strategyLoader.getLoadConfig().setBidFailList(failTimeOutAdapters);
                    }

                    //进入二价池，进入结果回调
                    if (strategyLoader.getLoaderCallback() != null) {
                        strategyLoader.getLoaderCallback().onStrategyReady(tempAdapters, strategyLoader.getLoadConfig());
                    }

                } else {
                    // No usable success entry: the pool is the normal list alone, and no callback
                    // fires when that list is empty.
                    if (strategyLoader.getNormalStrategyList().size() > 0) {
                        List<AdStrategy> tempAdapters = new CopyOnWriteArrayList<>(strategyLoader.getNormalStrategyList());
                        for (int i = 0; i < tempAdapters.size(); i++) {
                            AdStrategy adStrategy = tempAdapters.get(i);
                            adStrategy.setAdPriority(0);
                        }
                        if (strategyLoader.getLoaderCallback() != null) {
                            strategyLoader.getLoaderCallback().onStrategyReady(tempAdapters, strategyLoader.getLoadConfig());
                        }
                    }
                }
            } else if (strategyLoader.getNormalStrategyList().size() > 0) {
                List<AdStrategy> tempAdapters = new CopyOnWriteArrayList<>(strategyLoader.getNormalStrategyList());
                for (int i = 0; i < tempAdapters.size(); i++) {
                    AdStrategy adStrategy = tempAdapters.get(i);
                    adStrategy.setAdPriority(0);
                }
                if (strategyLoader.getLoaderCallback() != null) {
                    strategyLoader.getLoaderCallback().onStrategyReady(tempAdapters, strategyLoader.getLoadConfig());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //判断是否可以复用
    public AdStrategy getReusableAdapter() {
        if (waterfall != null && waterfall.enabled) {
            if (adapterList != null && adapterList.size() > 0) {
                for (int i = 0; i < adapterList.size(); i++) {
                    AdStrategy adStrategy = adapterList.get(i);
                    if (adStrategy.getHb() == 1) {
                        CustomAdapter adapter = getAdapter(adStrategy);
                        if (adapter != null && adapter.isLoadSuccess()) {
                            WMLogUtil.i("超时复用已经Bidding成功的的adapter:" + adStrategy.getName() + ":" + adStrategy.getPlacementId());
                            return adStrategy;
                        }
                    } else {
                        if (adStrategy.isPlayed()) {
                            if (adStrategy.isReady()) {
                                WMLogUtil.i("超时复用已经PreLoad成功的的adapter:" + adStrategy.getName() + ":" + adStrategy.getPlacementId());
                                return adStrategy;
                            }
                        } else if (adStrategy.isReady()) {
                            WMLogUtil.i("超时复用已经Load成功的的adapter:" + adStrategy.getName() + ":" + adStrategy.getPlacementId());
                            return adStrategy;
                        }
                    }
                }
            }
        }
        return null;
    }

    public Map<String, CustomAdapter> getCustomAdapters() {
        return customAdapters;
    }

    /**
     * Returns null for a null strategy or when no adapter has been cached under its channel
     * placement key.
     */
    public CustomAdapter getAdapter(AdStrategy adStrategy) {
        if (null != adStrategy && null != customAdapters) {
            return customAdapters.get(adStrategy.getChannelPlacementKey());
        }
        return null;
    }


    /**
     * The first call builds AdInfo from the strategy and the request; later calls only merge the
     * new strategy's extra map, so request data from the first call is kept.
     */
    public void fillAdInfo(WindMillAdRequest windMillAdRequest, AdStrategy adStrategy) {
        ///首次创建AdInfo，之后只更新网络参数
        if (adInfo == null) {
            adInfo = new AdInfo(adStrategy);
            adInfo.fillData(windMillAdRequest);
        } else {
            adInfo.fillNetWorkOption(adStrategy.getExtraMap());
        }
    }

    /**
     * Unlike fillAdInfo, this always discards the existing AdInfo and rebuilds it from the given
     * request and strategy.
     */
    public void resetAdInfo(WindMillAdRequest windMillAdRequest, AdStrategy adStrategy) {
        ///重新赋值AdInfo，存储
        adInfo = new AdInfo(adStrategy);
        adInfo.fillData(windMillAdRequest);
    }




    /**
     * Returns the cached adapter for the strategy if there is one; otherwise it loads the named
     * class, attaches a per-channel proxy, initializes the SDK and caches the result. It returns
     * null when the class check fails, when no proxy can be found or built, or on any exception.
     */
    public CustomAdapter initializeChannelAdapter(WindMillAdRequest windMillAdRequest, AdStrategy adStrategy, String cls, WMAdBaseConnector wmAdConnector) {
        CustomAdapter adapter = getAdapter(adStrategy);
        if (adapter != null) {
            WMLogUtil.d(WMLogUtil.TAG, "find already initialize Adapter: " + adStrategy.getName());
            return adapter;
        }

        try {
            Class<?> clsObject = Class.forName(cls);
            // The class's grandparent must be exactly CustomAdapter: a class X that extends Base,
            // where Base extends CustomAdapter, passes, but a class that extends CustomAdapter
            // directly is rejected.
            if (clsObject.getSuperclass().getSuperclass() != CustomAdapter.class) {
                WMLogUtil.d("initializeChannelAdapter: " + adStrategy.getName() + " cls: " + cls + " failed!");
                return null;
            }
            // Proxies are cached in a static map per channel id, so every placement of the same
            // channel shares one proxy instance.
            WMCustomAdapterProxy adnSdkSupport = AdnInitManager.adnProxies.get(adStrategy.getChannelId());
            if (adnSdkSupport == null) {
                String proxyClassName = AdapterClassResolver.getAdapterProxyClassName(adStrategy);
                if (!TextUtils.isEmpty(proxyClassName)) {
                    Class<?> proxyClass = Class.forName(proxyClassName);
                    // The proxy class must extend WMCustomAdapterProxy directly; otherwise no
                    // proxy is made and the method returns null below.
                    if (proxyClass.getSuperclass() == WMCustomAdapterProxy.class) {
                        adnSdkSupport = (WMCustomAdapterProxy) proxyClass.newInstance();
                        AdnInitManager.adnProxies.put(adStrategy.getChannelId(), adnSdkSupport);
                    }
                }
            }
            if (adnSdkSupport == null) {
                return null;
            }
            // Reflection needs a reachable no-argument constructor; if instantiation fails, the
            // exception lands in the catch and null is returned.
            final CustomAdapter channelAdapter = (CustomAdapter) clsObject.newInstance();
            channelAdapter.initWithAdConnector(adnSdkSupport, wmAdConnector);
            // The platform_aggre_init point is sent only when the adapter still reports
            // not-initialized after being attached to its proxy and connector.
            if (!channelAdapter.isInit()) {
                ///上报聚合init
                PointReporter.report("platform_aggre_init", windMillAdRequest, adStrategy, new PointReporter.ExtraCallback() {
                    @Override
                    public void onAddExtra(Object o) {
                        if (o instanceof PointEntityWind) {
                            PointEntityWind pointEntityWind = (PointEntityWind) o;
                            pointEntityWind.setLoad_id(windMillAdRequest.getLoadId());
                            pointEntityWind.setAdapter_version(String.valueOf(channelAdapter.getAdapterVersion()));
                            pointEntityWind.setNetwork_version(String.valueOf(channelAdapter.getChannelSdkVersion()));
                        }
                    }
                });
            }
            // Called for every newly created adapter, whether or not its init point was reported.
            channelAdapter.initializeSdk(WindMillAd.sharedAds().getContext(), adStrategy);
            // The adapter is cached only after initialization returns, so a failed attempt leaves
            // nothing cached and the next call tries again.
            if (customAdapters != null) {
                customAdapters.put(adStrategy.getChannelPlacementKey(), channelAdapter);
            }
            return channelAdapter;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only through the catch; the earlier failure paths return null with their own
        // log.
        WMLogUtil.d("initializeChannelAdapter: " + adStrategy.getName() + " cls: " + cls + " failed!");
        return null;
    }

    /**
     * Clears this instance's empty-placement count and the current placement's counters; the reset
     * also starts a new load-interval window for that placement.
     */
    private void resetFilterStats() {
        emptyPlacementCount = 0;
        if (stats != null) {
            stats.reset();
        }
    }

    /**
     * Counts a load attempt for the placement only if filterRequest has already created its
     * counters; it never creates them.
     */
    public void recordLoadStart(WindMillAdRequest request){
        if (request != null) {
            stats = statsByPlacement.get(request.getPlacementId());
            if (stats != null) {
                stats.loadCount++;
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failing one wins: placement id, SDK init, GDPR,
     * load interval, loading state, then ad count for type 5. Each rejection reports a load error;
     * all but the ad-count check also raise loadCount and their own counter.
     */
    public FilterResult filterRequest(WindMillAdRequest request) {
        if (request == null || TextUtils.isEmpty(request.getPlacementId())) {
            // With no placement id there are no per-placement counters, so the rejection is
            // counted on this instance and passed on to the next valid placement.
            emptyPlacementCount++;
            reportLoadError(request, WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
            return FilterResult.WindFilterParameter;
        }

        stats = statsByPlacement.get(request.getPlacementId());
        if (stats == null) {
            stats = new FilterStats();
            statsByPlacement.put(request.getPlacementId(), stats);
        }

        // The pending empty-placement count is added here but not cleared, so until
        // resetFilterStats runs, each later call adds it again.
        if (emptyPlacementCount > 0) {
            stats.loadCount += emptyPlacementCount;
        }
        ///判断是否初始化
        if (!WindMillAd.sharedAds().isInit()) {
            stats.initFilters++;
            stats.loadCount++;
            reportLoadError(request, WindMillError.ERROR_NOT_INIT);
            return FilterResult.WindFilterInit;
        }
        //判断是否过了gdpr限制
        if (!GlobalConfig.isGdprAllowed()) {
            stats.gdprFilters++;
            stats.loadCount++;
            reportLoadError(request, WindMillError.ERROR_GDPR_DENIED);
            return FilterResult.WindFilterGdpr;
        }

        // Rejects loads that come within the configured interval after the last reset. Example:
        // interval 3000 ms, last reset at 10000, now 12000: 13000 > 12000, so the load is
        // rejected. New counters have lastResetTime 0, so the first request passes this check.
        if (SdkConfigManager.getInstance().getLoadIntervalMillis() + stats.lastResetTime > System.currentTimeMillis()) {

            stats.loadCount++;
            stats.intervalFilters++;
            reportLoadError(request, WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
            return FilterResult.WindFilterLoadInterval;
        }

        //判断是否允许二次请求，未结束之前不允许二次请求
        if (adStatus == AdStatus.AdStatusLoading) {
            stats.loadCount++;
            stats.loadingFilters++;
            reportLoadError(request, WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
            return FilterResult.WindFilterLoadingBreak;
        }

        // For ad type 5 a count of zero or less is rejected; this check changes no counters.
        if (request.getAdType() == 5) {
            //判断信息流广告个数必须大于0
            if (request.getAdCount() <= 0) {
                reportLoadError(request, WindMillError.ERROR_AD_COUNT_IS_EMPTY);
                return FilterResult.WindFilterAdCount;
            }
        }
        return FilterResult.WindFilterKeepGoing;
    }

    /**
     * Sends the request_aggre_strategy point with the filter counters, then resets them. This
     * needs stats set by an earlier filterRequest or recordLoadStart, and each call starts a new
     * load-interval window for the placement.
     */
    public void reportRequestStrategy(final WindMillAdRequest request, final String strategyStage) {
        PointReporter.report("request_aggre_strategy", request, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind point = ((PointEntityWind) o);
                    // Adds one to loadCount so the reported count includes the request being made
                    // now, which has not been counted yet.
                    point.setLoad_count(String.valueOf(stats.loadCount + 1));
                    point.setLoading_filters(String.valueOf(stats.loadingFilters));
                    point.setGdpr_filters(String.valueOf(stats.gdprFilters));
                    point.setInterval_filters(String.valueOf(stats.intervalFilters));
                    point.setPldempty_filters(String.valueOf(emptyPlacementCount));
                    point.setInit_filters(String.valueOf(stats.initFilters));
                    point.setLoad_id(request.getLoadId());
                    point.setIs_enter_sdk("1");
                    if (!TextUtils.isEmpty(strategyStage)) {
                        point.setStrategy_stage(strategyStage);
                    }

                    if (request.getAdType() == 5) {
                        point.setFeed_cnt(String.valueOf(request.getAdCount()));
                    }

                    // auto_load comes from autoLoad for ad types 1, 4 and 5 and from the request's
                    // refresh flag for type 7; for other types it is left unset.
                    if (request.getAdType() == 1 || request.getAdType() == 4 || request.getAdType() == 5) {
                        point.setAuto_load(autoLoad ? "1" : "0");
                    }
                    if (request.getAdType() == 7) {
                        point.setAuto_load(request.isRefreshRequest() ? "1" : "0");
                    }

                    // A failure to serialize either custom-info map is printed and leaves the rest
                    // of the point as filled so far.
                    try {
                        if (AdStatsReporter.getInstance().getCustomInfo() != null) {
                            String customInfo = JSONSerializer.Serialize(AdStatsReporter.getInstance().getCustomInfo());
                            if (!TextUtils.isEmpty(customInfo)) {
                                point.setCustom_info(customInfo);
                            }
                        }
                        String placementId = request.getPlacementId();
                        if (!TextUtils.isEmpty(placementId)) {

                            if (AdStatsReporter.getInstance().getPlacementCustomInfo(placementId) != null) {
                                String positionInfo = JSONSerializer.Serialize(AdStatsReporter.getInstance().getPlacementCustomInfo(placementId));
                                if (!TextUtils.isEmpty(positionInfo)) {
                                    point.setAd_position_custom_info(positionInfo);
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        resetFilterStats();
    }

    /**
     * Sends an "error" point in the "load" stage with the error's code and message;
     * execution_scene is "0" once the load has finished and "1" while it is still running.
     */
    private void reportLoadError(final WindMillAdRequest request, WindMillError windMillError) {
        PointReporter.report("error", "load", request, null, windMillError.getErrorCode(), "", windMillError.getMessage(), new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    ((PointEntityWind) o).setExecution_scene(loadFinished ? "0" : "1");
                }
            }
        });
    }

    /**
     * Sends loss reports to every hb==1 strategy in the given list and in the waterfall's bid-fail
     * list. Each gets this load id if it has none; priority-0 entries get an hb_lose point with
     * sub-category time_out. Bidding entries that have a response get their loss notice.
     */
    public void reportBidLoss(final WindMillAdRequest windMillAdRequest, List<AdStrategy> adapters, final String loadId) {
        List<AdStrategy> list = new ArrayList<>();
        // The given list is copied before the fail list is appended, so the caller's list is not
        // modified.
        list.addAll(adapters);
        if (waterfall != null && waterfall.getBidFailList() != null) {
            list.addAll(waterfall.getBidFailList());
        }
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                final AdStrategy adapter = list.get(i);
                if (adapter.getHb() == 1) {
                    if (TextUtils.isEmpty(adapter.getSigLoadId())) {
                        adapter.setSigLoadId(loadId);
                    }
                    //从ready出的其他广告不能进行下面上报
                    if (adapter.getAdPriority() == 0) {
                        //超时没有收到返回
                        PointReporter.report("hb_lose", windMillAdRequest, adapter, new PointReporter.ExtraCallback() {
                            @Override
                            public void onAddExtra(Object o) {
                                if (o instanceof PointEntityWind) {
                                    PointEntityWind point = (PointEntityWind) o;
                                    point.setSub_category("time_out");
                                    point.setLoad_id(loadId);
                                    if (adapter.getHbResponse() != null) {
                                        point.setHb_id((adapter.getHbResponse()).getBidId());
                                    }
                                }
                            }


                        });
                    }

                    // The loss notice URL is cleared after sending, so a later call passes an
                    // empty URL instead of sending the same one again.
                    if (adapter.isBidding() && adapter.getHbResponse() != null) {
                        BidResultReporter.sendBidResult(adapter.getHbResponse().getLossNoticeUrl(), "lose", adapter, windMillAdRequest);
                        adapter.getHbResponse().setLossNoticeUrl("");
                    }
                }
            }
        }
    }

    /**
     * Sends low_price losses to hb==1 strategies after the winner in loadPool whose price is below
     * the winner's, and to the bid-fail list. Example: pool [W 10.0, A 8.5 hb1, B 12 hb1, C 5 hb0]
     * adds only A. Prices that fail to parse count as not lower.
     */
    public void reportLowPriceLoss(final WindMillAdRequest windMillAdRequest, List<AdStrategy> loadPool, final AdStrategy adapter, final String loadId) {
        List<AdStrategy> list = new ArrayList<>();
        if (loadPool != null && loadPool.size() > 0) {
            // When the winner is not in the pool, only the bid-fail list is reported.
            int index = loadPool.indexOf(adapter);
            if (index != -1) {
                for (int i = index + 1; i < loadPool.size(); i++) {
                    AdStrategy lowerStrategy = loadPool.get(i);
                    String ecpm = lowerStrategy.getPrice();
                    String bidEcpm = adapter.getPrice();
                    boolean isLowPriceLoss = false;
                    try {
                        if (Double.parseDouble(ecpm) < Double.parseDouble(bidEcpm)) {
                            isLowPriceLoss = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The pool entries are compared against the winner's price string, and only
                    // hb==1 entries with a lower price are collected; the bid-fail list is added
                    // below without any price check.
                    if (lowerStrategy.getHb() == 1 && isLowPriceLoss) {
                        list.add(lowerStrategy);
                    }
                }
            }
        }
        if (waterfall != null && waterfall.getBidFailList() != null) {
            list.addAll(waterfall.getBidFailList());
        }
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                final AdStrategy adStrategy = list.get(i);
                if (adStrategy.getHb() == 1) {
                    if (TextUtils.isEmpty(adStrategy.getSigLoadId())) {
                        adStrategy.setSigLoadId(loadId);
                    }
                    //从ready出的其他广告不能进行下面上报
                    if (adStrategy.getAdPriority() == 0) {
                        PointReporter.report("hb_lose", windMillAdRequest, adStrategy, new PointReporter.ExtraCallback() {
                            @Override
                            public void onAddExtra(Object o) {
                                if (o instanceof PointEntityWind) {
                                    PointEntityWind point = (PointEntityWind) o;
                                    point.setSub_category("low_price");
                                    point.setLoad_id(loadId);
                                    // The point records the winner's name and eCPM as the winning
                                    // platform and the higher price.
                                    point.setWin_platform(adapter.getName());
                                    point.setHigher_price(String.valueOf(adapter.getECpm()));
                                    if (adStrategy.getHbResponse() != null) {
                                        point.setHb_id((adStrategy.getHbResponse()).getBidId());
                                    }
                                }
                            }
                        });
                    }
                    if (adStrategy.isBidding() && adStrategy.getHbResponse() != null) {
                        String nurl = adStrategy.getHbResponse().getLossNoticeUrl();
                        if (!TextUtils.isEmpty(nurl)) {
                            // The price macro in the loss notice URL is replaced with the winner's
                            // eCPM before sending; the stored URL is then cleared so it is not
                            // sent again.
                            nurl = nurl.replace("__AUCTION_PRICE__", adapter.getECpm());
                        }
                        BidResultReporter.sendBidResult(nurl, "lose", adStrategy, windMillAdRequest);
                        adStrategy.getHbResponse().setLossNoticeUrl("");
                    }
                }
            }
        }
    }

    /**
     * Only hb==1 winners are reported: an hb_win point with sub-category start, then the win
     * notice, whose stored URL is cleared after sending.
     */
    public void reportBidWin(final WindMillAdRequest windMillAdRequest, CustomAdapter adapter, final AdStrategy winAdapter, final String loadId) {
        if (winAdapter.getHb() == 1) {
            PointReporter.report("hb_win", windMillAdRequest, winAdapter, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind point = (PointEntityWind) o;
                        point.setSub_category("start");
                        point.setLoad_id(loadId);
                        if (winAdapter.getHbResponse() != null) {
                            point.setHb_id((winAdapter.getHbResponse()).getBidId());
                        }
                    }
                }
            });
            if (winAdapter.getHbResponse() != null) {
                BidResultReporter.sendBidResult(winAdapter.getHbResponse().getWinNoticeUrl(), "win", winAdapter, windMillAdRequest);
                winAdapter.getHbResponse().setWinNoticeUrl("");
            }
        }
    }

    /**
     * Marks the ready callback, sends callback_ready, and stops there when the waterfall disables
     * reporting. Otherwise a bidding winner is told it won, and bidding losers in the pool and in
     * the bid-fail list are told they lost. Exceptions are printed and swallowed.
     */
    public void onAdapterReady(CustomAdapter adapter, AdStrategy winAdapter, String loadId, WindMillAdRequest windMillAdRequest) {
        try {
            callbackReady = true;

            PointReporter.report("callback_ready", windMillAdRequest, winAdapter, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) o;
                        pointEntityWind.setLoad_id(loadId);
                        pointEntityWind.setCurrency_coefficient(String.valueOf(winAdapter.getWeight()));
                        Float exchangeRate = winAdapter.getCurrencyRate();
                        if (exchangeRate != null) {
                            pointEntityWind.setExchange_rate(String.valueOf(exchangeRate));
                        }
                        if (waterfall != null) {
                            pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                            pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                    }
                }
            });

            // A null waterfall does not stop the method; only an explicit reportEnabled false
            // does.
            if (waterfall != null) {
                if (!waterfall.reportEnabled) {
                    return;
                }
            }

            AdStrategy secondAdapter = null;
            AdStrategy winAd = null;
            // For a bidding winner, the first bid-fail entry and the pool entry right after the
            // winner are passed along with the winner's eCPM to build its win info.
            if (winAdapter.isBidding()) {
                winAd = winAdapter;
                AdStrategy firstBiddingAdapter = null;
                List<AdStrategy> biddingAdapterList = null;
                if (waterfall != null && waterfall.getBidFailList() != null) {
                    biddingAdapterList = waterfall.getBidFailList();
                    if (biddingAdapterList.size() > 0) {
                        firstBiddingAdapter = biddingAdapterList.get(0);
                    }
                }
                //从其他ready的广告中获取到尾部
                if (adapterList != null && adapterList.contains(winAdapter)) {
                    int index = adapterList.indexOf(winAdapter) + 1;
                    if (index < adapterList.size()) {
                        secondAdapter = adapterList.get(index);
                    }
                }
                Map<String, Object> bidInfo = WMBidUtil.getWinOriginalBidInfo(winAdapter, firstBiddingAdapter, secondAdapter);
                adapter.notifyAdapterBiddingResult(true, winAd.getECpm(), bidInfo);
                // From here on the winner stands as the second argument for the bid-fail losses
                // notified below.
                secondAdapter = winAd;

            } else {
                //更新负价
                if (adapterList != null && adapterList.size() > 0) {
                    for (int i = 0; i < adapterList.size(); i++) {
                        AdStrategy lossAdapter = adapterList.get(i);
                        if (lossAdapter.isBidding()) {
                            secondAdapter = lossAdapter;
                            CustomAdapter customAdapter = getAdapter(lossAdapter);
                            if (customAdapter != null) {
                                Map<String, Object> infoList = WMBidUtil.getLossOriginalBidInfo(winAdapter, lossAdapter, lossAdapter);
                                customAdapter.notifyAdapterBiddingResult(false, winAdapter.getECpm(), infoList);
                            }
                        }
                    }
                }
            }
            // Bid-fail losers are notified with the winner's eCPM and with the secondAdapter
            // chosen above, which is null if no bidding entry was found.
            if (waterfall != null && waterfall.getBidFailList() != null) {
                List<AdStrategy> biddingAdapterList = waterfall.getBidFailList();
                if (biddingAdapterList.size() > 0) {
                    for (int i = 0; i < biddingAdapterList.size(); i++) {
                        AdStrategy lossAdapter = biddingAdapterList.get(i);
                        if (lossAdapter.isBidding()) {
                            CustomAdapter customAdapter = getAdapter(lossAdapter);
                            if (customAdapter != null) {
                                Map<String, Object> infoList = WMBidUtil.getLossOriginalBidInfo(winAdapter, secondAdapter, lossAdapter);
                                customAdapter.notifyAdapterBiddingResult(false, winAdapter.getECpm(), infoList);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when no ad became ready: every bidding strategy in the pool and in the bid-fail list is
     * told it lost, with no winner and price "0"; the last bidding pool entry is passed as the
     * reference for the bid-fail losers.
     */
    private void notifyBiddingLoss() {
        try {
            AdStrategy lastBiddingAdapter = null;
            if (adapterList != null && adapterList.size() > 0) {
                for (int i = 0; i < adapterList.size(); i++) {
                    AdStrategy lossAdapter = adapterList.get(i);
                    if (lossAdapter.isBidding()) {
                        lastBiddingAdapter = lossAdapter;
                        CustomAdapter customAdapter = getAdapter(lossAdapter);
                        if (customAdapter != null) {
                            Map<String, Object> infoList = WMBidUtil.getLossOriginalBidInfo(null, lossAdapter, lossAdapter);
                            customAdapter.notifyAdapterBiddingResult(false, "0", infoList);
                        }
                    }
                }
            }

            if (waterfall != null && waterfall.getBidFailList() != null) {
                List<AdStrategy> biddingAdapterList = waterfall.getBidFailList();
                if (biddingAdapterList.size() > 0) {
                    for (int i = 0; i < biddingAdapterList.size(); i++) {
                        AdStrategy lossAdapter = biddingAdapterList.get(i);
                        if (lossAdapter.isBidding()) {
                            CustomAdapter customAdapter = getAdapter(lossAdapter);
                            if (customAdapter != null) {
                                Map<String, Object> infoList = WMBidUtil.getLossOriginalBidInfo(null, lastBiddingAdapter, lossAdapter);
                                customAdapter.notifyAdapterBiddingResult(false, "0", infoList);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a callback_error point for the ready stage. Group and experiment fields come from the
     * strategy when one is given, otherwise from the waterfall argument; the bid type comes from
     * strategyResult only when the point has none. Unless reporting is disabled, it then notifies
     * all bidders that they lost.
     */
    public void reportReadyError(final AdStrategy adapter, final Waterfall waterfall, final String loadId, final WindMillAdRequest windMillAdRequest, WindMillError windMillError) {
        PointReporter.report("callback_error", "ready", windMillAdRequest, adapter, windMillError.getErrorCode(), "", windMillError.getMessage(), new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) o;
                    point.setLoad_id(loadId);
                    if (TextUtils.isEmpty(point.getSdk_operation_bid_type())) {
                        if (strategyResult != null) {
                            point.setSdk_operation_bid_type(String.valueOf(strategyResult.getBiddingFlag()));
                        }
                    }
                    if (adapter != null) {
                        point.setGroup_id(String.valueOf(adapter.getStrategyId()));
                        point.setRule_id(adapter.getRuleId());
                        point.setAb_test(String.valueOf(adapter.getAbFlag()));
                        point.setTraffic_weight(String.valueOf(adapter.getSequence()));

                        point.setExperiment_id(String.valueOf(adapter.getExperimentId()));
                        point.setSub_experiment_id(String.valueOf(adapter.getSubExperimentId()));
                    } else if (waterfall != null) {
                        point.setGroup_id(waterfall.strategy_id);
                        point.setRule_id(waterfall.rule_id);
                        if (waterfall.strategy_waterfall != null) {
                            point.setAb_test(String.valueOf(waterfall.strategy_waterfall.ab_flag));
                            point.setExperiment_id(String.valueOf(waterfall.strategy_waterfall.experiment_id));
                            point.setSub_experiment_id(String.valueOf(waterfall.strategy_waterfall.sub_experiment_id));
                        }
                    }
                }
            }
        });

        // this.waterfall is the field, since the parameter of the same name shadows it; the gate
        // uses the field's reportEnabled flag, not the argument's.
        if (this.waterfall != null) {
            if (!this.waterfall.reportEnabled) {
                return;
            }
        }
        notifyBiddingLoss();
    }

    /**
     * Sends one tracker per configured tracking URL for the given event. The strategy's app id,
     * channel, placement, hb flag and eCPM fill the URL macros, and each tracker is tried with one
     * retry. Its extra JSON carries the ids that reportTrackingResult later reads back. Nothing is
     * sent without a waterfall, a URL list or a strategy.
     */
    public void sendTobidTracking(String event, AdStrategy adapterInfo, WindMillAdRequest windMillAdRequest) {
        try {
            if (waterfall != null && waterfall.tobidTrackingUrls != null && adapterInfo != null) {
                if (waterfall.tobidTrackingUrls.size() > 0) {
                    for (int i = 0; i < waterfall.tobidTrackingUrls.size(); i++) {
                        String tobidTrackingUrl = waterfall.tobidTrackingUrls.get(i);
                        ///tobidTrackingUrls 上传ecpm place 基本信息
                        AdTracker impTracker = new AdTracker(AdTracker.MessageType.TOBID_TRACKING_URL, tobidTrackingUrl, event, windMillAdRequest.getLoadId());
                        impTracker.setRetryNum(1);
                        // These JSON keys must match the ones reportTrackingResult reads, or the
                        // ids in the result point come back empty.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("aggr_appid", adapterInfo.getAppId());
                        jsonObject.put("aggr_channel_id", adapterInfo.getChannelId());
                        jsonObject.put("aggr_placement_id", adapterInfo.getPlacementId());
                        jsonObject.put("ad_type", String.valueOf(windMillAdRequest.getAdType()));
                        jsonObject.put("placement_id", windMillAdRequest.getPlacementId());
                        impTracker.setExtInfo(jsonObject.toString());

                        BaseMacroCommon baseMacroCommon = new BaseMacroCommon();
                        baseMacroCommon.addMarcoKey("_EVENT_", event);
                        baseMacroCommon.addMarcoKey("_THIRDAPPID_", adapterInfo.getAppId());
                        baseMacroCommon.addMarcoKey("_THIRDCHANNEL_", String.valueOf(adapterInfo.getChannelId()));
                        baseMacroCommon.addMarcoKey("_AGGRPLACEMENTID_", adapterInfo.getPlacementId());
                        baseMacroCommon.addMarcoKey("_HB_", String.valueOf(adapterInfo.getHb()));
                        baseMacroCommon.addMarcoKey("_ECPM_", adapterInfo.getECpm());
                        // Both outcomes go to reportTrackingResult: success with flag 1 and the
                        // response, failure with flag 0 and the error's response, which may be
                        // null.
                        TrackManager.sendTracking(impTracker, baseMacroCommon, true, true, new TrackManager.Listener() {
                            @Override
                            public void onSuccess(AdTracker adTracker, NetworkResponse networkResponse) {
                                WMLogUtil.d(WMLogUtil.TAG, "------------trackingEvent------------onSuccess------------");
                                reportTrackingResult(adTracker, 1, networkResponse);
                            }

                            @Override
                            public void onErrorResponse(AdTracker adTracker, VolleyError volleyError) {
                                WMLogUtil.d(WMLogUtil.TAG, "------------trackingEvent------------onErrorResponse------------");
                                reportTrackingResult(adTracker, 0, volleyError != null ? volleyError.networkResponse : null);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a tracker's outcome into a tracking point. A tracker with empty extra info is skipped.
     * If the JSON cannot be parsed, the ids stay empty but the point is still sent. The HTTP code
     * is set only when a response is present, and the URL and event go into the options.
     */
    public static void reportTrackingResult(AdTracker trackCaller, int isSuccess, NetworkResponse networkResponse) {
        if (trackCaller != null) {
            try {
                String info = trackCaller.getExtInfo();
                if (TextUtils.isEmpty(info)) {
                    return;
                }
                String appId = "";
                String channelId = "";
                String placementId = "";
                String adType = "";
                String oriPlacementId = "";
                try {
                    JSONObject jsonObject = new JSONObject(info);
                    appId = jsonObject.optString("aggr_appid");
                    channelId = jsonObject.optString("aggr_channel_id");
                    placementId = jsonObject.optString("aggr_placement_id");
                    adType = jsonObject.optString("ad_type");
                    oriPlacementId = jsonObject.optString("placement_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PointEntityWMTrack point = PointEntityWMTrack.WindTracking(trackCaller.getEvent(), "613", oriPlacementId, adType);
                point.setLoad_id(trackCaller.getRequest_id());
                point.setIs_success(String.valueOf(isSuccess));
                point.setAggr_channel_id(channelId);
                point.setAggr_appid(appId);
                point.setAggr_placement_id(placementId);
                point.setPlacement_id(oriPlacementId);
                if (networkResponse != null) {
                    point.setHttp_code(String.valueOf(networkResponse.statusCode));
                }
                Map<String, String> options = new HashMap<>();
                options.put("tracking_url", trackCaller.getUrl());
                options.put("event", trackCaller.getEvent());
                point.setOptions(options);
                point.commit();

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Does nothing here; a subclass may override it to react to adapter errors.
     */
    public void onAdapterError(AdStrategy adStrategy, WMAdapterError error) {
    }

    /**
     * Returns null when the adapter is new enough, else an error. Custom adapters are checked
     * against the custom base version and others against their channel's version; an equal version
     * passes. Example: adapter version 3 against a required 4 gives
     * ERROR_AD_ADAPTER_VERSION_ERROR.
     */
    public WMAdapterError checkAdapterVersion(CustomAdapter adapter, AdStrategy adStrategy) {
        if (adStrategy.getCustomFlag()) {
            if (adapter.getBaseOnToBidCustomVersion() < AdapterClassResolver.getCustomBaseVersion()) {
                WMLogUtil.e(adStrategy.getName() + "custom adapter version is error!");
                return new WMAdapterError(WindMillError.ERROR_AD_CUSTOM_ADAPTER_VERSION_ERROR.getErrorCode(), WindMillError.ERROR_AD_CUSTOM_ADAPTER_VERSION_ERROR.getMessage());
            }
        } else {
            if (adapter.getAdapterVersion() < AdapterClassResolver.getAdapterVersion(adStrategy.getChannelId())) {
                WMLogUtil.e(adStrategy.getName() + "adapter version is error!");
                return new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_VERSION_ERROR.getErrorCode(), WindMillError.ERROR_AD_ADAPTER_VERSION_ERROR.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns the adapter's trans_id reward option as a string, or "" when the adapter, the map or
     * the value is missing, or when reading them throws.
     */
    public String getRewardTransId(CustomAdapter adapter) {
        try {
            if (adapter != null) {
                Map<String, Object> map = adapter.getRewardExtraOption();
                if (map != null) {
                    Object object = map.get("trans_id");
                    if (object != null) {
                        return String.valueOf(object);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Copies the adapter's request_id into the point's options as platform_request_id, adding it
     * to the existing options map or creating one; errors are printed and swallowed.
     */
    public void fillPlatformRequestId(CustomAdapter adapter, PointEntityWind pointEntityWind) {
        try {
            if (adapter != null && pointEntityWind != null) {
                Map<String, Object> map = adapter.getExtraOption();
                if (map != null) {
                    Object object = map.get("request_id");
                    if (object != null) {
                        Map<String, String> options = pointEntityWind.getOptions();
                        if (options != null) {
                            options.put("platform_request_id", String.valueOf(object));
                        } else {
                            options = new HashMap<>();
                            options.put("platform_request_id", (String) object);
                            pointEntityWind.setOptions(options);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as fillPlatformRequestId but returns the request_id as a string, or "" when it
     * is absent or reading it throws.
     */
    public String getRequestId(CustomAdapter adapter) {
        try {
            if (adapter != null) {
                Map<String, Object> map = adapter.getExtraOption();
                if (map != null) {
                    Object object = map.get("request_id");
                    if (object != null) {
                        return String.valueOf(object);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Decides whether a newly successful strategy may be shown now. Among cached strategies priced
     * higher than it, the first that has not failed decides: if that one is not ready, it returns
     * false. Example: cached X at 12.0, not failed and not ready, against 10.0 gives false. It
     * returns true when no such strategy exists or the strategy is not in the loader's list.
     */
    public boolean isWhenSuccessCanReadyToOut(StrategyLoader strategyLoader, AdStrategy adStrategy) {
        boolean isAllReady = true;
        try {
            List<AdStrategy> allAdapters = new ArrayList<>();
            if (strategyLoader != null) {
                List<AdStrategy> list = strategyLoader.getStrategyAds();
                if (list != null && list.contains(adStrategy)) {
                    for (int i = 0; i < list.size(); i++) {
                        AdStrategy loadedStrategy = list.get(i);
                        if (loadedStrategy.isFromCache()) {
                            // A price that fails to parse throws into the catch, and the result
                            // stays whatever had been decided by then, which is true at this
                            // point.
                            if (Double.parseDouble(loadedStrategy.getPrice()) > Double.parseDouble(adStrategy.getPrice())) {
                                allAdapters.add(loadedStrategy);
                            }
                        }
                    }
                }
            }

            if (allAdapters.size() > 0) {
                //只判断第一个未失败的高价广告
                for (int i = 0; i < allAdapters.size(); i++) {
                    AdStrategy higherStrategy = allAdapters.get(i);
                    if (!higherStrategy.isLoadFailed()) {
                        if (!higherStrategy.isReady()) {
                            isAllReady = false;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        WMLogUtil.i("------------isWhenSuccessCanReadyToOut------------" + isAllReady);
        return isAllReady;
    }


    /**
     * After a failure, returns the first ready strategy in the loader's list as a stand-by, but
     * only when the failed strategy came from cache and is in that list; otherwise it returns
     * null.
     */
    public AdStrategy isWhenFailCanReadyToOut(StrategyLoader strategyLoader, AdStrategy adStrategy) {
        AdStrategy readyAdapter = null;
        try {
            if (adStrategy.isFromCache()) {
                List<AdStrategy> allAdapters = new ArrayList<>();
                if (strategyLoader != null) {
                    List<AdStrategy> list = strategyLoader.getStrategyAds();
                    if (list != null && list.contains(adStrategy)) {
                        for (int i = 0; i < list.size(); i++) {
                            AdStrategy loadedStrategy = list.get(i);
                            if (loadedStrategy.isReady()) {
                                allAdapters.add(loadedStrategy);
                            }
                        }
                    }
                }

                if (allAdapters.size() > 0) {
                    readyAdapter = allAdapters.get(0);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WMLogUtil.i("------------isWhenFailCanReadyToOut------------" + readyAdapter);
        return readyAdapter;

    }


}
