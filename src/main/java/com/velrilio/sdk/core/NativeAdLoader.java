/*
 * Runs one native-ad load for a placement. It filters the request, asks a StrategyLoader for the
 * ad strategies, builds a channel adapter for each strategy it runs, and hands the first usable
 * list of ad data to the listener. Adapters report back through the connector methods. While
 * loadFinished is false (the bidding and ready phase), those methods pass results on to the
 * loader's bidding or ready callback. After onStrategyReady they settle the load here. A
 * main-looper Handler carries a timeout for the whole load and one per strategy. Each load resets
 * adStatus, adDataMap, errorMap and nativeAdCache, and destroy tears down messages, adapters and
 * the loader.
 */
package com.velrilio.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.ad.AdLoadCallbacks;
import com.velrilio.sdk.ad.AdStatsReporter;
import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.ad.FrequencyManager;
import com.velrilio.sdk.ad.LoadConfig;
import com.velrilio.sdk.ad.SdkConfigManager;
import com.velrilio.sdk.ad.StrategyLoader;
import com.velrilio.sdk.base.WMAdNativeConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.point.PointEntityWMError;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.support.AdapterClassResolver;
import com.velrilio.sdk.support.AdapterRegistry;
import com.velrilio.sdk.support.PointReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 *
 * 原生视频广告逻辑控制
 */
public class NativeAdLoader extends AdLoadManager implements WMAdNativeConnector {
    /**
     * Set by requestBidPrice and used to pass price success or failure back to the strategy loader
     * during the bidding phase. Both onStrategyReady and onLoadFailed set it back to null, so
     * later prices are dropped.
     */
    private StrategyLoader.BiddingCallback biddingCallback;
    /**
     * Set each time the strategy loader asks for a ready load, and set to null at the start of
     * every fresh strategy run. It receives onReady, onLoadFailed and onLoadCompleted for
     * strategies that are checked again after being played.
     */
    private AdLoadCallbacks.ReadyCallback readyCallback;

    /**
     * Set to null by destroy, so every use checks it for null first.
     */
    private NativeAdLoadListener listener;
    /**
     * Filled lazily by getNativeAdList from adDataMap and cleared at the start of each load. Once
     * it is non-empty it is returned as is until the next load.
     */
    private List<WMNativeAdData> nativeAdCache;
    private Context context;

    /**
     * Per-strategy timeout in milliseconds (15 s), used when a strategy's channel timeout is 0.
     */
    private long defaultTimeout = 15 * 1000;
    private WindMillAdRequest adRequest;
    private final String placementId;
    /**
     * Replaced by a random UUID on every fresh strategy run. A load that reuses the last strategy
     * keeps the previous id. It is copied onto the request and each strategy (sigLoadId) and
     * tagged on report points.
     */
    private String loadId = "";

    /**
     * Offer ids already counted in the frequency record, so replaying the same offer is recorded
     * only once per loader. Cleared on destroy.
     */
    private List<String> playedOfferIds = new ArrayList<>();

    /**
     * 根据策略Key保存的广告集合，一个策略可以有多个广告数据
     */
    private Map<String, List<WMNativeAdData>> adDataMap;
    /**
     * 广告id 失败异常集合
     */
    private Map<String, WMAdapterError> errorMap;

    /**
     * 加载超时的定时器处理
     */
    private Handler handler;
    //加载广告整体超时
    private final int loadTimeoutWhat = 1000;
    //单个渠道加载广告超时
    private final int adTimeoutWhat = 2000;

    /**
     * The success and failure callbacks are posted to the main thread. onNativeAdFirstPlay is
     * called directly on whatever thread the adapter uses for adapterDidStartPlayingAd.
     */
    public interface NativeAdLoadListener {
        void onVideoAdLoadSuccess(List<WMNativeAdData> nativeAdList, String id);

        void onVideoAdLoadFail(WindMillError error, String id);

        void onNativeAdFirstPlay();
    }

    /**
     * Creates empty result collections and captures the placement id once from the request, so
     * later request changes do not move it.
     */
    public NativeAdLoader(Context context, WindMillAdRequest request, NativeAdLoadListener adLoadListener) {
        this.context = context;
        this.listener = adLoadListener;
        this.adapterList = new ArrayList<>();
        this.adDataMap = new HashMap<>();
        this.nativeAdCache = new ArrayList<>();
        this.errorMap = new HashMap<>();
        this.adRequest = request;
        this.placementId = request.getPlacementId();


        // Bound to the main looper, so timeout handling and every posted adapter load or listener
        // callback run on the main thread whatever thread started them.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case loadTimeoutWhat:
                        // A timeout only acts while the load is still Loading. If an ad has
                        // already been delivered (Ready), or the state was reset to None, the
                        // stale timer is ignored.
                        if (adStatus == AdStatus.AdStatusLoading) {
                            WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);
                            dispatchLoadResult(strategyResult);
                            // Before failing, one reusable strategy from the base class gets a
                            // last chance. A header-bidding strategy with bid type 1 is loaded
                            // again. A ready strategy with bid type 0 has its existing data
                            // delivered. A played, ready strategy is delivered. An unplayed
                            // strategy whose adapter already loaded is handed straight to
                            // handleAdReady.
                            AdStrategy adStrategy = getReusableAdapter();
                            if (adStrategy != null) {
                                adStrategy.setPriority(1);
                                if (adStrategy.getHb() == 1) {
                                    if (adStrategy.getBidType() == 1) {
                                        // adapterInitAndLoad returns true only when it reused an
                                        // already loaded bidding adapter and delivered its data,
                                        // so only that outcome stops the timeout failure below.
                                        if (adapterInitAndLoad(adStrategy)) {
                                            return;
                                        }
                                    } else if (adStrategy.getBidType() == 0 && adStrategy.isReady()) {
                                        CustomAdapter middleAdapter = getAdapter(adStrategy);
                                        if (middleAdapter != null) {
                                            adapterDidLoadNativeAdSuccessAd(middleAdapter, adStrategy, middleAdapter.getNativeAdDataList());
                                            return;
                                        }
                                    }
                                } else {
                                    if (adStrategy.isPlayed()) {
                                        if (adStrategy.isReady()) {
                                            CustomAdapter middleAdapter = getAdapter(adStrategy);
                                            if (middleAdapter != null) {
                                                // Clearing the cached flag stops
                                                // adapterDidLoadNativeAdSuccessAd from returning
                                                // early at its isVideoCached check, so the data can
                                                // reach handleAdReady.
                                                adStrategy.setVideoCached(false);
                                                adapterDidLoadNativeAdSuccessAd(middleAdapter, adStrategy, middleAdapter.getNativeAdDataList());
                                                return;
                                            }
                                        }
                                    } else {
                                        CustomAdapter middleAdapter = getAdapter(adStrategy);
                                        if (middleAdapter != null && middleAdapter.isLoadSuccess()) {
                                            // Goes to handleAdReady directly, skipping the
                                            // loadFinished, current-stage and
                                            // isWhenSuccessCanReadyToOut checks of the success
                                            // callback.
                                            handleAdReady(middleAdapter, adStrategy, middleAdapter.getNativeAdDataList());
                                            return;
                                        }
                                    }
                                }
                            }
                            // No fallback was possible. The state drops to None, the strategy
                            // loader is stopped, losses are reported for every strategy, and the
                            // listener gets a timeout error.
                            resetLoadState();
                            if (strategyResult != null) {
                                strategyResult.stopLoad();
                            }
                            reportBidLoss(adRequest, adapterList, loadId);
                            handleLoadFailure(WindMillError.ERROR_LOAD_AD_TIME_OUT, null);
                        }
                        break;
                    /**
                     * 由执行广告加载发送 加载广告过程中如果超时就通知回去
                     * */
                    case adTimeoutWhat:
                        // msg.obj is the AdStrategy queued by startInnerLoad. The timeout becomes
                        // a channel-timeout failure and goes through the normal failure path with
                        // no adapter. A Throwable is caught so the main-thread handler keeps
                        // running.
                        try {
                            if (msg.obj instanceof AdStrategy) {
                                AdStrategy adStrategy = (AdStrategy) msg.obj;
                                WMAdapterError timeOutError = new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(),
                                        WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                                adapterDidFailToLoadAd(null, adStrategy, timeOutError);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Only WindFilterKeepGoing starts a load, and it always does a fresh strategy run. Every other
     * named filter result is delivered as its own error through notifyLoadFail, with no timeout
     * scheduled. An unlisted result produces no callback at all.
     */
    public void loadAd(WindMillAdRequest request, boolean autoLoad) {
        FilterResult filterResult = filterRequest(request);
        switch (filterResult) {
            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                loadAdWithStrategy(request, false, autoLoad);
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                notifyLoadFail(WindMillError.ERROR_NOT_INIT);
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                notifyLoadFail(WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
                break;
            case WindFilterAdCount:
                WMLogUtil.e("WindFilterAdCount");
                notifyLoadFail(WindMillError.ERROR_AD_COUNT_IS_EMPTY);
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                notifyLoadFail(WindMillError.ERROR_GDPR_DENIED);
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak");
                notifyLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval");
                notifyLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
                break;
            default:
                break;
        }
    }

    /**
     * Load Ad
     */
    public void loadAdWithStrategy(WindMillAdRequest request, boolean useLastStrategy, boolean autoLoad) {
        // The state is set to Loading before anything else, because both the timeout handler and
        // handleAdReady act only in that state.
        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(request.getUserId());
        long intervalMillis = SdkConfigManager.getInstance().getIntervalMillis(request.getPlacementId());
        // The whole-load timeout uses the placement's interval from SdkConfigManager. It is
        // cancelled by handleAdReady, by notifyLoadFail, and when every strategy has failed.
        handler.sendMessageDelayed(Message.obtain(handler, loadTimeoutWhat), intervalMillis);

        // Per-load results are cleared here. adapterList is kept when the last strategy is reused,
        // because that run replays the same strategies.
        errorMap.clear();
        adDataMap.clear();
        nativeAdCache.clear();
        this.autoLoad = autoLoad;
        if (!useLastStrategy) {
            WMLogUtil.i(WMLogUtil.TAG, "load ad not use lastStrategy loadId " + loadId);
            // A fresh run starts with no strategies. onStrategyReady later replaces the list with
            // the loader's final strategies.
            adapterList.clear();
            beginStrategyLoad();
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "load ad use lastStrategy loadId " + loadId);
            reloadLastStrategy();
        }
    }

    /**
     * 如果useLastStrategy 加载上次的策略
     */
    protected void reloadLastStrategy() {
        // Needs a StrategyLoader left over from an earlier fresh run. Without one, an error point
        // is committed with a fixed ad type value and the load fails with an ad-request error.
        if (strategyResult != null) {
            strategyResult.reloadLastStrategy();
        } else {
            // 报点
            PointEntityWMError point = PointEntityWMError.WindError("error", "load", WindMillError.ERROR_AD_REQUEST.getErrorCode(), "useLastStrategy and mStrategyManager is null");
            point.setAdtype(String.valueOf(5));
            point.commit();
            // The shared error constant is copied before its message is set, so the custom text
            // stays with this one failure.
            WindMillError error = WindMillError.ERROR_AD_REQUEST.copy();
            error.setMessage("useLastStrategy and mStrategyManager is null");
            notifyLoadFail(error);
        }

    }

    /**
     * Resets the per-run flags (loadFinished, callbackReady, isReady) and the ready callback
     * before starting. The StrategyLoader is created only once per loader and reused, and its
     * callback below links each strategy phase back to this class.
     */
    private void beginStrategyLoad() {
        // 重新设置loadId
        loadId = UUID.randomUUID().toString();
        adRequest.setLoadId(loadId);
        loadFinished = false;
        readyCallback = null;
        callbackReady = false;
        isReady = false;
        if (strategyResult == null) {
            // The loader's callback. Until onStrategyReady or onLoadFailed runs, loadFinished
            // stays false and adapter results go back to the loader through the stored callbacks
            // instead of being settled here.
            strategyResult = new StrategyLoader(this, new StrategyLoader.LoaderCallback() {
                @Override
                public void loadAd(AdStrategy adInfo, AdLoadCallbacks.ReadyCallback readyCallback) {
                    NativeAdLoader.this.readyCallback = readyCallback;
                    loadBiddingPrice(adInfo, false);
                }

                @Override
                public void requestBidPrice(AdStrategy adInfo, StrategyLoader.BiddingCallback biddingCallback) {
                    NativeAdLoader.this.biddingCallback = biddingCallback;
                    loadBiddingPrice(adInfo, true);
                }

                @Override
                public Map<String, String> getBiddingOptions(AdStrategy adInfo) {
                    return NativeAdLoader.this.loadBidToken(adInfo);
                }

                @Override
                public void onAdLoadStart(AdStrategy adInfo) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilter------------" + adInfo.getName());
                    if (adInfo.isPlayed()) {
                        checkLoadStatus(adInfo);
                    } else {
                        adapterInitAndLoad(adInfo);
                    }
                }

                @Override
                public void onAdLoadEnd(AdStrategy adInfo) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilterBackup------------" + adInfo.getName());
                    if (adInfo.isHeaderBidding() || adInfo.isPlayed()) {
                        checkLoadStatus(adInfo);
                    } else {
                        adapterInitAndLoad(adInfo);
                    }
                }

                @Override
                public void onAdError(AdStrategy adInfo, WindMillError error) {
                    WMAdapterError adapterError = new WMAdapterError(error.getErrorCode(), error.getMessage());
                    adapterDidFailToLoadAd(null, adInfo, adapterError);
                }

                @Override
                public void onStrategyReady(List<AdStrategy> strategies, LoadConfig waterfall) {
                    loadFinished = true;
                    if (biddingCallback != null) {
                        biddingCallback = null;
                    }
                    adapterList = strategies;
                    NativeAdLoader.this.waterfall = waterfall;
                }

                @Override
                public void onLoadFailed(WindMillError error, String key) {
                    loadFinished = true;
                    if (biddingCallback != null) {
                        biddingCallback = null;
                    }
                    if (callbackReady) {
                        return;
                    }
                    resetLoadState();
                    // 策略过滤完了，但是没有保留竞价中的情况则调用onError
                    handleLoadFailure(error, null);
                }
            });
        }
        strategyResult.loadStrategy(adRequest, this);
    }


    /**
     * For a strategy loaded earlier, this replays its outcome. A ready strategy delivers its
     * adapter's data, a failed one repeats its stored error (or a generic one if none was kept),
     * and one still loading is left to report through its own adapter callback.
     */
    private void checkLoadStatus(AdStrategy adStrategy) {
        if (adStrategy.isReady()) {
            CustomAdapter middleAdapter = getAdapter(adStrategy);
            if (middleAdapter != null) {
                adapterDidLoadNativeAdSuccessAd(middleAdapter, adStrategy, middleAdapter.getNativeAdDataList());
            } else {
                // sts 过来重新获取adapter
                WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "sts is not find adapter");
                adapterDidFailToLoadAd(getAdapter(adStrategy), adStrategy, adapterError);
            }
        } else if (adStrategy.isLoadFailed()) {
            WMAdapterError adapterError = adStrategy.getLoadError();
            if (adapterError == null) {
                adapterError = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }
            adapterDidFailToLoadAd(getAdapter(adStrategy), adStrategy, adapterError);
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + adStrategy.getName());
        }
    }

    @Override
    public void onAdapterError(AdStrategy adStrategy, WMAdapterError adapterError) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + adStrategy.getName());
        // 直接通知调用adapterDidFailToLoadAd
        adapterDidFailToLoadAd(getAdapter(adStrategy), adStrategy, adapterError);
    }

    /**
     * Drops the state to None, forgets collected ad data and clears each strategy's ready time. It
     * iterates adapterList, so that list must not be null when this runs.
     */
    protected void resetLoadState() {
        adStatus = AdStatus.AdStatusNone;
        adDataMap.clear();
        for (AdStrategy adStrategy : adapterList) {
            adStrategy.resetReadyTime();
        }
    }

    /**
     * 获取对应broker的 token
     *
     * @param adStrategy
     */
    public Map<String, String> loadBidToken(AdStrategy adStrategy) {
        // Builds the adapter for the strategy and asks it for bidding parameters, tagging the
        // request and strategy with the current loadId first. It returns null when no adapter
        // class resolves, when no adapter is created, or when anything throws. The context is
        // passed only when it is an Activity.
        Map<String, String> map = null;
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + adStrategy.getName());
            String adapterPath = AdapterClassResolver.resolveAdapterClass(adStrategy);
            if (TextUtils.isEmpty(adapterPath)) {
                return null;
            }
            CustomAdapter adapter = initializeChannelAdapter(adRequest, adStrategy, adapterPath, this);
            if (null != adapter) {
                adRequest.setLoadId(loadId);
                adStrategy.setSigLoadId(loadId);
                if (context != null && context instanceof Activity) {
                    map = adapter.loadBidding((Activity) context, adRequest, adStrategy);
                } else {
                    map = adapter.loadBidding(null, adRequest, adStrategy);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return map;
    }


    /**
     * Sends a failure to the bidding callback or to the ready callback depending on the flag. If
     * that callback is null the failure is dropped.
     */
    private void notifyCallback(boolean isBidding, AdStrategy adStrategy, WMAdapterError adapterError) {
        if (isBidding) {
            if (biddingCallback != null) {
                biddingCallback.onPriceFail(adStrategy, adapterError);
            }
        } else {
            if (readyCallback != null) {
                readyCallback.onLoadFailed(adStrategy, adapterError, "ready");
            }
        }
    }

    /**
     * 获取对应broker的 bid_price
     *
     * @param adStrategy
     */
    public void loadBiddingPrice(final AdStrategy adStrategy, final boolean isBidding) {
        // The loader-phase load, used both for a bid price and for a ready load. Failures here go
        // through notifyCallback and never reach errorMap. No per-strategy timeout message is
        // scheduled on this path.
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + adStrategy.getName() + ":" + isBidding);
            String adapterPath = AdapterClassResolver.resolveAdapterClass(adStrategy);
            if (TextUtils.isEmpty(adapterPath)) {
                notifyCallback(isBidding, adStrategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return;
            }
            final CustomAdapter adapter = initializeChannelAdapter(adRequest, adStrategy, adapterPath, this);

            if (null != adapter) {
                //只要做了加载 就得上报出去，不管成功和失败
                reportLoadEvent(adStrategy);
                adRequest.setLoadId(loadId);
                adStrategy.setSigLoadId(loadId);
                AdapterRegistry.getInstance().register(adapter);
                // Posted rather than called, so loadInnerAd always runs on the main thread after
                // this method has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null && context instanceof Activity) {
                            adapter.loadInnerAd((Activity) context, null, adRequest, adStrategy, isBidding);
                        } else {
                            adapter.loadInnerAd(null, null, adRequest, adStrategy, isBidding);
                        }
                    }
                });
            } else {
                notifyCallback(isBidding, adStrategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable e) {
            notifyCallback(isBidding, adStrategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
    }

    /**
     * Adds load-level fields to the "load" point. execution_scene is "0" once the strategy list is
     * final and "1" during bidding. is_minor and is_unpersonalized are the inverse of the
     * GlobalConfig flags: for example, adult allowed gives is_minor "0".
     */
    private void reportLoadEvent(AdStrategy adStrategy) {
        PointReporter.report("load", adRequest, adStrategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setIs_out_sdk("1");
                    pointEntityWind.setAuto_load(autoLoad ? "1" : "0");
                    //执行场景(is_bidding为“0”时，内层为并行/兜底，是：为串行；is_bidding为“1”时，内层为竞价调用/二价三价调用)(0:按策略执行阶梯/兜底,1:竞价调用,2:二价三价调用,4:其他)
                    pointEntityWind.setExecution_scene(loadFinished ? "0" : "1");
                    // While waterfall is null, the load model and concurrency fields are left off
                    // the point.
                    if (waterfall != null) {
                        //并行/串行（0:内层并行 1:内层串行）
                        pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        //并行广告个数
                        pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    Map<String, String> options = new HashMap<>();
                    options.put("is_minor", GlobalConfig.getInstance().isAdultAllowed() ? "0" : "1");
                    options.put("is_unpersonalized", GlobalConfig.getInstance().isPersonalizedAdAllowed() ? "0" : "1");
                    pointEntityWind.setOptions(options);
                }
            }
        });
    }

    /**
     * 初始化对应broker的adapter并加载广告
     *
     * @param adStrategy
     */
    public boolean adapterInitAndLoad(AdStrategy adStrategy) {
        // The post-strategy load for one strategy, also used by the timeout fallback. The strategy
        // is marked loaded before anything can fail. Every failure goes through
        // adapterDidFailToLoadAd. It returns true only when a bidding strategy's adapter had
        // already loaded and its data was delivered at once. Starting a new load returns false.
        try {
            adStrategy.setLoaded(true);
            WMLogUtil.i("------------adapterInitAndLoad------------" + adStrategy.getName());
            String adapterPath = AdapterClassResolver.resolveAdapterClass(adStrategy);
            if (TextUtils.isEmpty(adapterPath)) {
                adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return false;
            }
            CustomAdapter adapter = initializeChannelAdapter(adRequest, adStrategy, adapterPath, this);
            if (null != adapter) {
                //版本兼容不上，直接返回失败
                WMAdapterError versionError = checkAdapterVersion(adapter, adStrategy);
                if (versionError != null) {
                    adapterDidFailToLoadAd(adapter, adStrategy, versionError);
                    return false;
                }

                adRequest.setLoadId(loadId);
                adStrategy.setSigLoadId(loadId);
                //只要做了加载 就得上报出去，不管成功和失败
                reportLoadEvent(adStrategy);
                //广告开始加载的时候上报
                reportBidWin(adRequest, adapter, adStrategy, loadId);
                // A bidding strategy may already have a loaded adapter from the bidding phase.
                // That adapter is given the updated strategy and its data is delivered without
                // loading again.
                if (adStrategy.isBidding()) {
                    if (adapter.isLoadSuccess()) {
                        WMLogUtil.i("Load复用已经Load成功的的adapter:" + adStrategy.getName() + ":" + adStrategy.getPlacementId());
                        adapter.updateAdStrategy(adStrategy);
                        adapterDidLoadNativeAdSuccessAd(adapter, adStrategy, adapter.getNativeAdDataList());
                        return true;
                    }
                    startInnerLoad(adStrategy, adapter);
                } else {
                    startInnerLoad(adStrategy, adapter);
                }
            } else {
                adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable e) {
            adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
        return false;
    }

    /**
     * Arms a per-strategy timeout, then posts the adapter load to the main thread. Any earlier
     * timer for the same strategy object is removed first, so each strategy has at most one. The
     * channel timeout is in seconds: for example, 3 becomes 3000 ms, and 0 falls back to 15000 ms.
     * The success and failure paths remove the timer.
     */
    private void startInnerLoad(AdStrategy adStrategy, CustomAdapter adapter) {
        handler.removeMessages(adTimeoutWhat, adStrategy);//移除前一个
        Message adTimeOutMessage = Message.obtain(handler, adTimeoutWhat, adStrategy);
        if (adStrategy.getChannelTimeout() != 0) {
            handler.sendMessageDelayed(adTimeOutMessage, adStrategy.getChannelTimeout() * 1000);
        } else {
            handler.sendMessageDelayed(adTimeOutMessage, defaultTimeout);
        }
        AdapterRegistry.getInstance().register(adapter);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (context != null && context instanceof Activity) {
                    adapter.loadInnerAd((Activity) context, null, adRequest, adStrategy, false);
                } else {
                    adapter.loadInnerAd(null, null, adRequest, adStrategy, false);
                }
            }
        });
    }

    /**
     * Sends an "error" point of the given type. The load id comes from the strategy's own
     * sigLoadId, or from the current loadId when there is no strategy.
     */
    private void reportErrorEvent(AdStrategy adStrategy, String type, int errorCode, String externalErrorCode, String message) {
        PointReporter.report("error", type, adRequest, adStrategy, errorCode, externalErrorCode, message, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) object;
                    //执行场景(is_bidding为“0”时，内层为并行/兜底，是：为串行；is_bidding为“1”时，内层为竞价调用/二价三价调用)(0:按策略执行阶梯/兜底,1:竞价调用,2:二价三价调用,4:其他)
                    point.setExecution_scene(loadFinished ? "0" : "1");
                    if (adStrategy != null) {
                        point.setLoad_id(adStrategy.getSigLoadId());
                    } else {
                        point.setLoad_id(loadId);
                    }
                }
            }
        });
    }


    @Override
    public void adapterDidLoadBiddingPriceSuccess(final CustomAdapter adapter, final AdStrategy adStrategy, final String price) {
        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + adStrategy.getName() + "], price = [" + price + "]");
        if (biddingCallback != null) {
            biddingCallback.onPriceSuccess(adStrategy, price);
        }
    }

    @Override
    public void adapterDidLoadNativeAdReady(final CustomAdapter adapter, final AdStrategy adStrategy, final List nativeAdDataList) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadNativeAdReady() called with: strategy = [" + adStrategy.getName() + "] ");
            PointReporter.report("ready", adRequest, adStrategy, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object object) {
                    if (object instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) object;
                        //内层 LoadId 关联一个策略加载
                        pointEntityWind.setLoad_id(adStrategy.getSigLoadId());
                        //广告个数
                        pointEntityWind.setAd_cnt(String.valueOf(nativeAdDataList.size()));
                        //执行场景(is_bidding为“0”时，内层为并行/兜底，是：为串行；is_bidding为“1”时，内层为竞价调用/二价三价调用)(0:按策略执行阶梯/兜底,1:竞价调用,2:二价三价调用,4:其他)
                        pointEntityWind.setExecution_scene(loadFinished ? "0" : "1");
                        if (waterfall != null) {
                            //并行/串行（0:内层并行 1:内层串行）
                            pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                            //并行广告个数
                            pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                        fillPlatformRequestId(adapter, pointEntityWind);
                    }
                }
            });
            AdStatsReporter.getInstance().report(0, adRequest.getPlacementId(), adStrategy, getRequestId(adapter));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * ad can render success
     *
     * @param mAdStrategy
     */
    @Override
    public void adapterDidLoadNativeAdSuccessAd(CustomAdapter adapter, final AdStrategy mAdStrategy, final List nativeAdDataList) {
        WMLogUtil.i("adapterDidLoadNativeAdSuccessAd() called with: strategy = [" + mAdStrategy.getName() + "] " + loadFinished);
        if (!loadFinished) {
            if (readyCallback != null) {
                readyCallback.onReady(mAdStrategy, adapter);
            }
            return;
        }

        if (adapterList != null && !adapterList.contains(mAdStrategy)) {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
            return;
        }

        handler.removeMessages(adTimeoutWhat, mAdStrategy);

        mAdStrategy.setReady(true);
        if (mAdStrategy.isHeaderBidding()) {
            if (mAdStrategy.isPreloaded()) {
                mAdStrategy.setPreloaded(false);
                return;
            }
        } else {
            if (mAdStrategy.isPlayed()) {
                if (readyCallback != null) {
                    readyCallback.onLoadCompleted(mAdStrategy);
                }
                if (mAdStrategy.isVideoCached()) {
                    mAdStrategy.setVideoCached(false);
                    return;
                }
            }
        }

        if (!isWhenSuccessCanReadyToOut(strategyResult, mAdStrategy)) {
            return;
        }
        handleAdReady(adapter, mAdStrategy, nativeAdDataList);
    }

    /**
     * An empty or null data list becomes a failure. Otherwise the data is stored under the
     * strategy's channel-placement key and the loader is stopped. Only the first call while
     * Loading changes the state to Ready, cancels the whole-load timeout and runs onAdapterReady.
     * Later calls, or calls after a reset, only store data. The listener is told only when the
     * load was not automatic, and the call is posted to the main thread.
     */
    public void handleAdReady(CustomAdapter adapter, final AdStrategy mAdStrategy, final List nativeAdDataList) {
        if (nativeAdDataList == null || nativeAdDataList.size() == 0) {
            adapterDidFailToLoadAd(adapter, mAdStrategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(),
                    "adapterDidLoadNativeAdSuccessAd but nativeADDataList size is null"));
            return;
        }
        reportLowPriceLoss(adRequest, adapterList, mAdStrategy, loadId);
        if (adapter != null) {
            mAdStrategy.setReadyTime(adapter.getAdapterReadyTime());
        }

        if (strategyResult != null) {
            strategyResult.stopLoad();
        }

        if (adDataMap != null) {
            adDataMap.put(mAdStrategy.getChannelPlacementKey(), nativeAdDataList);
        }

        if (adStatus == AdStatus.AdStatusReady) {
            WMLogUtil.d("has send notify nativeAd load success, don't do again");
            return;
        } else if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.d("not do nativeAd load ad");
            return;
        }
        adStatus = AdStatus.AdStatusReady;
        handler.removeMessages(loadTimeoutWhat);
        onAdapterReady(adapter, mAdStrategy, mAdStrategy.getSigLoadId(), adRequest);
        //非自动加载时回调给接入方
        if (!autoLoad) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoAdLoadSuccess(nativeAdDataList, placementId);
                    }
                }
            });
        }
    }

    /**
     * True only when getNativeAdList returns at least one ad and the state is Ready. Calling it
     * may fill nativeAdCache as a side effect.
     */
    public boolean isReady() {
        List<WMNativeAdData> adDataList = getNativeAdList();
        if (adDataList != null) {
            if (adDataList.size() > 0) {
                WMLogUtil.i("isReady adStatus = [" + AdStatus.AdStatusReady + "] ");
                if (adStatus == AdStatus.AdStatusReady) {
                    return true;
                }
            }
        }
        return false;
    }

    //获取高优先级的列表数据
    public List<WMNativeAdData> getNativeAdList() {
        if (nativeAdCache != null && nativeAdCache.size() > 0) {
            return nativeAdCache;
        }
        if (adapterList != null) {
            for (int count = 0; count < adapterList.size(); count++) {
                AdStrategy adStrategy = adapterList.get(count);
                if (adDataMap != null && adDataMap.containsKey(adStrategy.getChannelPlacementKey())) {
                    nativeAdCache.addAll(adDataMap.get(adStrategy.getChannelPlacementKey()));
                    return nativeAdCache;
                }
            }
        }
        return null;
    }

    /**
     * The inherited isReady flag serves as the delivered-result guard here, so only the first
     * failure after a fresh strategy run reaches the listener. It cancels the whole-load timeout
     * and posts the callback to the main thread.
     */
    private void notifyLoadFail(WindMillError error) {
        if (!isReady) {
            isReady = true;
            if (handler != null) {
                handler.removeMessages(loadTimeoutWhat);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onVideoAdLoadFail(error, placementId);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void adapterDidFailToLoadAd(CustomAdapter adapter, final AdStrategy mAdStrategy, final WMAdapterError adapterError) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: strategy = [" + mAdStrategy.getName() + "], error = [" + adapterError + "]");
        if (!loadFinished) {
            if (mAdStrategy.isBidding()) {
                if (biddingCallback != null) {
                    biddingCallback.onPriceFail(mAdStrategy, adapterError);
                }
            } else if (mAdStrategy.isPlayed()) {
                if (readyCallback != null) {
                    readyCallback.onLoadFailed(mAdStrategy, adapterError, "ready");
                }
            }
            return;
        }

        // The error point is sent only the first time a strategy fails, so replaying a stored
        // failure through checkLoadStatus does not report it twice.
        if (mAdStrategy.isLoadFailed() == false) {
            reportErrorEvent(mAdStrategy, "ready", adapterError.getErrorCode(), adapterError.getExternalErrorCode(), adapterError.getMessage());
        }
        if (adapterList != null && !adapterList.contains(mAdStrategy)) {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
            return;
        }

        handler.removeMessages(adTimeoutWhat, mAdStrategy);

        /*记录异常*/
        errorMap.put(mAdStrategy.getName() + "-" + mAdStrategy.getPlacementId(), adapterError);
        mAdStrategy.setLoadFailed(true, adapterError);

        if (mAdStrategy.isHeaderBidding()) {
            if (mAdStrategy.isPreloaded()) {
                mAdStrategy.setPreloaded(false);
                return;
            }
        } else {
            if (mAdStrategy.isPlayed()) {
                if (readyCallback != null) {
                    readyCallback.onLoadCompleted(mAdStrategy);
                }
                if (mAdStrategy.isVideoCached()) {
                    mAdStrategy.setVideoCached(false);
                    return;
                }
            }
        }

        // If the base class finds another strategy that can still deliver, its adapter's data is
        // sent through the success path instead of going on to the next load.
        AdStrategy middleStrategy = isWhenFailCanReadyToOut(strategyResult, mAdStrategy);
        if (middleStrategy != null) {
            final CustomAdapter middleAdapter = getAdapter(middleStrategy);
            if (middleAdapter != null) {
                adapterDidLoadNativeAdSuccessAd(middleAdapter, middleStrategy, middleAdapter.getNativeAdDataList());
                return;
            }
        }

        if (strategyResult != null) {
            // Lets the strategy loader move on to its next strategy after this failure.
            strategyResult.loadAd(mAdStrategy);
        }

        // The load fails as no fill only when the error count equals the strategy count and the
        // state is still Loading. For example, 3 strategies with 3 recorded errors give no fill,
        // with all the errors serialized into the message. The timers are cancelled and errorMap
        // is cleared after the message is built.
        if (errorMap.keySet().size() == adapterList.size() && adStatus == AdStatus.AdStatusLoading) {
            resetLoadState();
            handler.removeMessages(adTimeoutWhat);
            handler.removeMessages(loadTimeoutWhat);
            WindMillError error = WindMillError.ERROR_AD_NO_FILL.copy();
            error.setMessage(buildErrorJson());
            errorMap.clear();
            handleLoadFailure(error, mAdStrategy);
        }
    }

    /**
     * 上报加载失败并通知接入方
     *
     * @param error
     * @param adInfo
     */
    private void handleLoadFailure(WindMillError error, AdStrategy adInfo) {
        try {
            Waterfall waterfall = null;
            if (strategyResult != null) {
                waterfall = strategyResult.getWaterfall();
            }
            reportReadyError(adInfo, waterfall, loadId, adRequest, error);
            notifyLoadFail(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 错误的结果返回给接入方
     *
     * @return
     */
    private String buildErrorJson() {
        // Serializes the recorded errors as a list of one-entry maps from the "name-placementId"
        // key to the error's string form. The keys are copied into a snapshot set before the loop.
        List<Map<String, String>> errorList = new ArrayList<>();
        CopyOnWriteArraySet<String> keys = new CopyOnWriteArraySet<>(errorMap.keySet());
        for (String key : keys) {
            WMAdapterError errorItem = errorMap.get(key);
            if (errorItem != null) {
                Map<String, String> errorEntry = new HashMap<>();
                errorEntry.put(key, errorItem.toString());
                errorList.add(errorEntry);
            }
        }
        return JSONSerializer.Serialize(errorList);
    }

    /**
     * All handler messages and posted runnables are removed first, so no timeout or queued
     * listener callback fires after destroy. Each strategy's adapter is then unregistered and
     * destroyed, the loader is released, and the listener is dropped. The destroy is reported with
     * the isExpose flag before the adapter references are cleared.
     */
    public void destroy(boolean isExpose) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (adapterList != null) {
            for (AdStrategy adInfo : adapterList) {
                CustomAdapter adapter = getAdapter(adInfo);
                if (adapter != null) {
                    WMLogUtil.i(WMLogUtil.TAG, "controller destroy adAdapter " + adapter.getClass().getSimpleName());
                    AdapterRegistry.getInstance().unregister(adapter);
                    adapter.destroy();
                }
            }
        }

        if (strategyResult != null) {
            strategyResult.release();
        }
        playedOfferIds.clear();
        listener = null;
        isReady = false;
        reportDestroy(isExpose, loadId, adRequest, null);
        //清理引用
        clearAdapters();
    }


    @Override
    public void adapterDidShowLangPageAd(CustomAdapter adapter, AdStrategy adStrategy, String offerId) {
        WMLogUtil.i(WMLogUtil.TAG, "adapterDidShowLangPageAd() called with: strategy = [" + adStrategy.getName() + "]");
        //上报landing_page_show
        PointReporter.report("landing_page_show", adRequest, adStrategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) object;
                    point.setLoad_id(adStrategy.getSigLoadId());
                    point.setOffer_id(offerId);
                }
            }
        });

    }


    @Override
    public void adapterDidAdClick(CustomAdapter adapter, final AdStrategy adStrategy, final String offerId) {
        PointReporter.report("click", adRequest, adStrategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) object;
                    point.setLoad_id(adStrategy.getSigLoadId());
                    point.setOffer_id(offerId);
                    point.setCurrency_coefficient(String.valueOf(adStrategy.getWeight()));
                    Float rate = adStrategy.getCurrencyRate();
                    if (rate != null) {
                        point.setExchange_rate(String.valueOf(rate));
                    }
                    fillPlatformRequestId(adapter, point);

                }
            }
        });
    }

    @Override
    public void adapterDidStartPlayingAd(final CustomAdapter adapter, final AdStrategy adStrategy, final String offerId) {
        WMLogUtil.i(WMLogUtil.TAG, "adapterDidStartPlayingAd() called with: strategy = [" + adStrategy.getName() + "]");
        if (!TextUtils.isEmpty(offerId)) {
            if (!playedOfferIds.contains(offerId)) {
                playedOfferIds.add(offerId);
                FrequencyManager.getInstance().record(new FreEntity(adStrategy.getChannelId(), adRequest.getPlacementId(), adStrategy.getPlacementId()));
            }
        }
        List<WMNativeAdData> adDataList = getNativeAdList();
        if (adDataList != null && adDataList.size() > 0) {
            WMNativeAdData adData = adDataList.get(0);
            if (!TextUtils.isEmpty(offerId) && offerId.equals(String.valueOf(adData.hashCode()))) {
                if (!adStrategy.isPlaying()) {
                    adStrategy.setPlaying(true);
                    if (listener != null) {
                        listener.onNativeAdFirstPlay();
                    }
                }
            }
        }
        sendTobidTracking("start", adStrategy, adRequest);
        PointReporter.report("start", adRequest, adStrategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) object;
                    point.setLoad_id(adStrategy.getSigLoadId());
                    point.setEcpm(String.valueOf(adStrategy.getECpm()));
                    point.setSub_category(String.valueOf(adStrategy.getPlayIndex()));
                    point.setOffer_id(offerId);
                    point.setCurrency_coefficient(String.valueOf(adStrategy.getWeight()));
                    Float rate = adStrategy.getCurrencyRate();
                    if (rate != null) {
                        point.setExchange_rate(String.valueOf(rate));
                    }
                    if (waterfall != null) {
                        //并行/串行（0:内层并行 1:内层串行）
                        point.setLoad_model(String.valueOf(waterfall.loadModel));
                        //并行广告个数
                        point.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    fillPlatformRequestId(adapter, point);

                }
            }
        });
        AdStatsReporter.getInstance().report(1, adRequest.getPlacementId(), adStrategy, getRequestId(adapter));
    }

    @Override
    public void adapterDidFailToPlayingAd(CustomAdapter adapter, AdStrategy adStrategy, WMAdapterError adapterError) {
        try {
            WMLogUtil.d(WMLogUtil.TAG, "adapterDidFailToPlayingAd() called with: strategy = [" + adStrategy.getName() + "] " + adapterError.toString());
            WindMillError playError = WindMillError.ERROR_AD_PLAY.copy();
            Map<String, WMAdapterError> map = new HashMap<>();
            map.put(adStrategy.getName(), adapterError);
            playError.setMessage(JSONSerializer.Serialize(map));
            reportErrorEvent(adStrategy, "play", adapterError.getErrorCode(), adapterError.getExternalErrorCode(), adapterError.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each stored data key, adds an AdInfo for every strategy in adapterList with that
     * channel-placement key. The order follows the HashMap's iteration order. It returns null when
     * no data is stored or when an exception is caught.
     */
    public List<AdInfo> getAdInfoList() {
        try {
            if (adDataMap != null && adDataMap.size() > 0) {
                List<AdInfo> adInfoList = new ArrayList<>();
                Iterator<Map.Entry<String, List<WMNativeAdData>>> iterator = adDataMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<WMNativeAdData>> entry = iterator.next();
                    final String key = entry.getKey();
                    if (adapterList != null && adapterList.size() > 0) {
                        for (int count = 0; count < adapterList.size(); count++) {
                            AdStrategy adStrategy = adapterList.get(count);
                            if (!TextUtils.isEmpty(adStrategy.getChannelPlacementKey()) && adStrategy.getChannelPlacementKey().equals(key)) {
                                AdInfo adInfo = new AdInfo(adStrategy);
                                adInfo.fillData(adRequest);

                                adInfoList.add(adInfo);
                            }
                        }
                    }
                }
                return adInfoList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
