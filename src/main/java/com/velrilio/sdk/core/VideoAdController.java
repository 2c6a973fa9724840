package com.velrilio.sdk.core;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowInsets;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.ad.AdStatsReporter;
import com.velrilio.sdk.ad.AdValidator;
import com.velrilio.sdk.ad.FrequencyManager;
import com.velrilio.sdk.ad.JsonRequester;
import com.velrilio.sdk.ad.LoadConfig;
import com.velrilio.sdk.ad.SdkConfigManager;
import com.velrilio.sdk.ad.StrategyLoader;
import com.velrilio.sdk.ad.AdLoadCallbacks;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.support.AdapterClassResolver;
import com.velrilio.sdk.support.AdapterRegistry;
import com.velrilio.sdk.support.PointReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * 视频广告控制类
 */

public class VideoAdController extends AdLoadManager implements WMAdConnector {

    /**
     * Message code for the whole-load timeout. The handler acts on it only while adStatus is still
     * Loading, and success and failure paths remove it.
     */
    private final int loadTimeoutMsg = 1000;
    /**
     * Message code for a single strategy's timeout. Its obj is the AdStrategy, so
     * removeMessages(strategyTimeoutMsg, strategy) cancels only that strategy's timer and leaves
     * the others running.
     */
    private final int strategyTimeoutMsg = 2000;
    /**
     * Bound to the main looper, so listener callbacks, adapter load and show calls and both
     * timeouts run there one at a time.
     */
    private Handler handler;
    private WindMillAdRequest adRequest;

    private final String placementId;
    private VideoAdLoadListener videoAdListener;
    private String sceneId;
    private String sceneDesc;
    private VideoAdPlayListener playbackListener;
    /**
     * Load errors for the current load, keyed "name-placementId". When the number of keys equals
     * adapterList's size, every strategy counts as failed. A repeated failure under the same key
     * overwrites the earlier entry and is not counted twice.
     */
    private Map<String, WMAdapterError> adapterErrors;
    /**
     * A fresh random UUID is set for each internalLoadAd. It is stamped on the request and on each
     * strategy that is loaded, and it is written into the report points.
     */
    private String loadId;
    /**
     * Wall-clock millis at which the load last became Ready, or 0 when there is none. loadAd
     * measures elapsed time from it, and play, close and reset set it back to 0.
     */
    private long readyTimestamp;
    /**
     * Per-strategy timeout used by loadWithTimeout when a strategy's channel timeout is 0.
     */
    private long defaultTimeout;

    /**
     * Supplied by the loader on each requestBidPrice and dropped once the loader finishes or
     * fails. After that, bidding failures have nowhere to go.
     */
    private StrategyLoader.BiddingCallback biddingListener;
    /**
     * Supplied by the loader on each loadAd callback and cleared at the start of every
     * internalLoadAd. Ready and failure results from the loader phase go to it.
     */
    private AdLoadCallbacks.ReadyCallback readyListener;


    /**
     * The constructor keeps both listeners and creates fresh collections. It does not start a
     * load, so adStatus keeps whatever the parent class sets.
     */
    public VideoAdController(WindMillAdRequest request, VideoAdLoadListener loadListener, VideoAdPlayListener playbackListener) {
        defaultTimeout = 15000L;
        loadId = "";

        videoAdListener = loadListener;
        this.playbackListener = playbackListener;
        adapterList = new ArrayList<>();
        adapterMap = new HashMap<>();
        adapterErrors = new HashMap<>();
        adRequest = request;
        placementId = request.getPlacementId();
        readyTimestamp = 0L;


        // Handles the two timeout messages: the whole-load timeout first tries to salvage a loaded
        // ad and only then fails the load, while a strategy timeout becomes an ordinary adapter
        // failure.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Timeouts that arrive after the load has already succeeded or failed are
                    // ignored by this status check.
                    case loadTimeoutMsg:
                        //检测当前流程的状态
                        if (adStatus == AdStatus.AdStatusLoading) {
                            WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);

                            //下发当前所有控制器加载的状态
                            dispatchLoadResult(strategyResult);
                            //检测是否存在已经加载完成的视频广告源
                            AdStrategy adapterInfo = getReusableAdapter();
                            // When a reusable strategy is found it is raised to priority 1. One of
                            // three paths then tries to serve it, and any path that succeeds
                            // returns before the failure steps below.
                            if (adapterInfo != null) {
                                adapterInfo.setPriority(1);
                                // For a bidding strategy with bid type 1 the full
                                // adapterInitAndLoad runs again. It returns true only when it
                                // reused an adapter that was already loaded and not expired, and
                                // anything else falls through to the timeout failure.
                                if (adapterInfo.getHb() == 1) {
                                    if (adapterInfo.getBidType() == 1) {
                                        boolean reused = adapterInitAndLoad(adapterInfo);
                                        if (reused)
                                            return;
                                    } else if (adapterInfo.getBidType() == 0) {
                                        // Bid type 0 relies on the strategy's own ready flag and
                                        // goes through adapterDidLoadAdSuccessAd, so the usual
                                        // stage and gate checks still apply.
                                        if (adapterInfo.isReady()) {
                                            CustomAdapter priorityAdapter = getAdapter(adapterInfo);
                                            adapterDidLoadAdSuccessAd(priorityAdapter, adapterInfo);
                                            return;
                                        }
                                    }
                                } else {
                                    // For a non-bidding strategy that was played, the video-cached
                                    // flag is cleared first. Otherwise adapterDidLoadAdSuccessAd
                                    // would return early at its isVideoCached branch and never
                                    // report success.
                                    if (adapterInfo.isPlayed()) {
                                        if (adapterInfo.isReady()) {
                                            adapterInfo.setVideoCached(false);
                                            CustomAdapter priorityAdapter = getAdapter(adapterInfo);
                                            adapterDidLoadAdSuccessAd(priorityAdapter, adapterInfo);
                                            return;
                                        }
                                    } else {
                                        // An unplayed strategy whose adapter has already loaded
                                        // goes straight to notifyLoadSuccess. It skips the stage
                                        // and gate checks in adapterDidLoadAdSuccessAd.
                                        CustomAdapter priorityAdapter = getAdapter(adapterInfo);
                                        if (priorityAdapter != null && priorityAdapter.isLoadSuccess()) {
                                            notifyLoadSuccess(priorityAdapter, adapterInfo);
                                            return;
                                        }
                                    }
                                }
                            }

                            // Nothing could be served. The loader is stopped, bid losses are
                            // reported and the state is reset to None before the timeout failure
                            // goes to the listener.
                            if (strategyResult != null)
                                strategyResult.stopLoad();

                            //下发上报策略
                            reportBidLoss(adRequest, adapterList, loadId);

                            //上发竞价结果通知
                            resetLoadState();

                            //最后未找到任何视频广告
                            reportLoadFailure(WindMillError.ERROR_LOAD_AD_TIME_OUT, null);
                        }
                        break;
                    // A strategy timeout is fed into adapterDidFailToLoadAd with a null adapter
                    // and a channel-timeout error. It therefore counts toward the all-failed check
                    // exactly like a real adapter failure.
                    case strategyTimeoutMsg:
                        try {
                            Object object = msg.obj;
                            if (object instanceof AdStrategy) {
                                AdStrategy info = (AdStrategy) object;
                                WMAdapterError error = new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                                adapterDidFailToLoadAd(null, info, error);

                            }
                        } catch (Throwable t) {
                            // Any throwable here is only logged, so a bad message cannot crash the
                            // main looper.
                            WMLogUtil.e("loadAd strategy name" + t.getMessage());
                        }
                        break;
                }


            }
        };
    }


    /**
     * Plays the first ready ad. The window insets are captured, custom adapters are registered,
     * and getReadyAdapter picks a strategy whose show call is then posted to the main thread; play
     * errors go to the playback listener.
     */
    public void showAd(final Activity activity, final HashMap<String, String> options) {

        // getRootWindowInsets exists only from API 23 (M), so the insets are recorded only on
        // those versions and only when the decor view returns some.
        if (null != activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (null != insets) {
                ClientMetadata.getInstance().setWindInsets(insets);
            }
        }

        // Each custom adapter from the parent's map is registered before the ready check, so
        // custom networks can be chosen for this play.
        if (null != getCustomAdapters()) {
            //Register custom Adapter, make CustomAdapter available in mediation
            Collection<CustomAdapter> customAdapters = getCustomAdapters().values();
            for (CustomAdapter customAdapter : customAdapters) {
                AdapterRegistry.getInstance().register(customAdapter);
            }
        }

        //播放广告时确认
        getReadyAdapter(new ReadyAdapterCallback() {
            @Override
            public void onReady(CustomAdapter customAdapter, AdStrategy info) {
                // A null adapter is reported as a play error with the not-found-adapter code
                // instead of being shown.
                if (customAdapter != null) {
                    adStatus = AdStatus.AdStatusPlaying;
                    //开始播放Video立即标记为Play
                    readyTimestamp = 0L;
                    info.resetReadyTime();
                    // Scene id and description are kept only when options are given. A play
                    // without options keeps the previous values for later click, reward and close
                    // reports.
                    if (options != null) {
                        sceneId = options.get("scene_id");
                        sceneDesc = options.get("scene_desc");
                        info.setOption(options);
                    }
                    // The "vopen" event is reported before the show is posted, so it is recorded
                    // even if the adapter later fails to show.
                    reportEvent(null, "vopen", info);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            customAdapter.showInnerAd(activity, null, info);
                        }
                    });
                } else {
                    reportErrorEvent(null, "play", WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), "", WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                    notifyPlayError(WindMillError.ERROR_NOT_FOUND_ADAPTER);
                }
            }

            @Override
            public void onError(WindMillError error) {
                // A failed ready check is both reported as a "play" error point and delivered to
                // the playback listener.
                reportErrorEvent(null, "play", error.getErrorCode(), "", error.getMessage());
                notifyPlayError(error);
            }
        });
    }


    /**
     * 上报统计信息
     */
    private void reportEvent(final CustomAdapter customAdapter, String event, final AdStrategy info) {
        // Fills a report point for play-side events. load_id comes from the id stamped on the
        // strategy when it was loaded rather than from the current loadId, and scene fields come
        // from the last showAd options.
        PointReporter.report(event, adRequest, info, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object pointEntity) {
                if (pointEntity instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) pointEntity;
                    pointEntityWind.setLoad_id(info.getSigLoadId());
                    pointEntityWind.setScene_id(sceneId);
                    pointEntityWind.setScene_desc(sceneDesc);
                    pointEntityWind.setEcpm(String.valueOf(info.getECpm()));
                    pointEntityWind.setSub_category(String.valueOf(info.getPlayIndex()));
                    pointEntityWind.setCurrency_coefficient(String.valueOf(info.getWeight()));
                    // The exchange rate is only added when the strategy has a currency rate.
                    Float bidPrice = info.getCurrencyRate();
                    if (bidPrice != null) {
                        pointEntityWind.setExchange_rate(String.valueOf(bidPrice));
                    }
                    // waterfall is only set once the loader calls onStrategyReady, so before that
                    // the load model and concurrency fields are left out.
                    if (null != waterfall) {
                        pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    // fillPlatformRequestId receives the adapter as given, and reportEvent is
                    // called with a null adapter from showAd.
                    fillPlatformRequestId(customAdapter, pointEntityWind);
                }
            }
        });
    }


    /**
     * Builds one AdInfo per unexpired strategy in adapterMap. It returns null unless the load is
     * Ready with a non-empty map or when anything throws, and an empty list when every ready
     * strategy has expired.
     */
    public List<AdInfo> getAdInfoList() {
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return null;
            }
            if (adapterMap == null || adapterMap.size() <= 0) {
                return null;
            }
            List<AdInfo> list = new ArrayList<>();
            for (Map.Entry<String, AdStrategy> entry : adapterMap.entrySet()) {
                AdStrategy adStrategy = entry.getValue();
                if (adStrategy.isExpired()) {
                    continue;
                }
                AdInfo info = new AdInfo(adStrategy);
                info.fillData(adRequest);
                list.add(info);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加载广告主流程
     *
     * @param request  广告请求的实体类
     * @param autoLoad 是否自动加载
     */
    public void loadAd(WindMillAdRequest request, final boolean autoLoad) {
        // Avoids a new network load when a ready ad is still fresh: success is posted right away
        // when hasReadyAd is true and the time since readyTimestamp is below the configured
        // ready-expire window.
        boolean hasReady = hasReadyAd();
        WMLogUtil.i(WMLogUtil.TAG, "------------loadAd------------" + "是否存在ready广告:" + hasReady);
        if (hasReady) {
            long readyDuration = SdkConfigManager.getInstance().getReadyExpireMillis();
            // The flag is true while the ad is still inside its window. For example, with a window
            // of 1800000 ms and readyTimestamp set 600000 ms ago, 600000 < 1800000 gives true;
            // after showAd has reset readyTimestamp to 0, the elapsed time is the whole clock
            // value and the flag is false.
            boolean readyOut = System.currentTimeMillis() - readyTimestamp < readyDuration;
            WMLogUtil.i(WMLogUtil.TAG, "------------loadAd------------" + "已ready广告是否在有效期:" + readyDuration);
            if (readyOut) {
                // The load is recorded through recordLoadStart even though no loading happens, and
                // the success callback is posted rather than called inline.
                recordLoadStart(request);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoAdListener != null) {
                            videoAdListener.onVideoAdLoadSuccess(placementId);
                        }
                    }
                });
                return;
            }
        }
        // With no fresh ready ad, the request runs through the filter, which either starts a load
        // or reports one failure.
        handleFilterResult(request, autoLoad);
    }

    /**
     * 通过过滤器的条件,判断是否需要继续加载广告
     *
     * @param request  广告位请求的实体类
     * @param autoLoad 是否自动缓存
     */
    private void handleFilterResult(WindMillAdRequest request, boolean autoLoad) {

        //Ad loading judgment logic, if execute does not meet the condition need to end loading to return the appropriate failure information
        FilterResult filterResult = filterRequest(request);
        // 上一次加载的失败已回调，本次请求的结果需要重新回调
        isReady = false;

        // Only WindFilterKeepGoing starts a load. Every other known result sends exactly one
        // failure callback with a matching error, and an unlisted result does nothing, so the
        // caller hears nothing.
        switch (filterResult) {
            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                //Start loading ads
                startLoading(request, autoLoad);
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                //Unfinished initial failure callback
                notifyVideoLoadFail(WindMillError.ERROR_NOT_INIT);
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                //Advertising parameter error failure callback
                notifyVideoLoadFail(WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                //If the GDPR restricting personalized advertising is not allowed, a failed callback is required
                notifyVideoLoadFail(WindMillError.ERROR_GDPR_DENIED);
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak");
                //There are still loading unfinished failed callbacks
                notifyVideoLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval");
                //Loading callbacks that do not meet the requirements of the loading interval failed
                notifyVideoLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
                break;
            default:
                break;
        }
    }

    /**
     * 开始加载广告
     */
    public void startLoading(WindMillAdRequest request, final boolean autoLoad) {

        // adStatus must be Loading before the timeout is armed, because the timeout handler and
        // notifyLoadSuccess both act only in that state.
        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(request.getUserId());

        // The timeout length comes from the placement's interval setting. It is armed before the
        // strategy fetch, so it covers fetching strategies as well as adapter loads.
        long outTime = SdkConfigManager.getInstance().getIntervalMillis(request.getPlacementId());
        Message msg = Message.obtain(handler, loadTimeoutMsg);
        handler.sendMessageDelayed(msg, outTime);

        // Errors, the strategy list and readyTimestamp from the previous load are cleared so the
        // all-failed count starts at zero for this load.
        adapterErrors.clear();
        adapterList.clear();
        readyTimestamp = 0L;
        this.autoLoad = autoLoad;

        internalLoadAd(request);
    }
    /**
     * 设置统一竞价失败方法，用于各个弃权、失败、视频缓存失败等条件下的调用
     */
    protected void resetLoadState() {
        // Drops every ready entry and returns to None. After this, hasReadyAd, getReadyAdapter and
        // getAdInfoList all report nothing until a new success.
        adStatus = AdStatus.AdStatusNone;
        adapterMap.clear();
        readyTimestamp = 0L;
        // The ready time is cleared on each strategy as well, not only on the controller.
        if (adapterList != null && adapterList.size() > 0) {
            for (AdStrategy strategy : adapterList) {
                strategy.resetReadyTime();
            }
        }
    }

    /**
     * Finds the first strategy, in adapterList order, that is in adapterMap, passes AdValidator,
     * is not expired and whose adapter reports ready. Each strategy that is skipped is reported as
     * a play error, and a non-null callback gets exactly one onReady or onError.
     */
    public void getReadyAdapter(ReadyAdapterCallback callback) {
        if (adStatus != AdStatus.AdStatusReady) {
            WMLogUtil.e("adStatus not ready  is " + adStatus);
            if (callback != null) {
                callback.onError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }
        // The Ready status alone is not trusted: an empty strategy list or an empty ready map also
        // ends in an error.
        if (adapterList.isEmpty()) {
            WMLogUtil.e("strategies is empty");
            if (callback != null) {
                callback.onError(WindMillError.ERROR_NULL_STRATEGY);
            }
            return;
        }

        if (adapterMap.isEmpty()) {
            WMLogUtil.e("readyList is empty");
            if (callback != null) {
                callback.onError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }
        WindMillError error = null;
        for (AdStrategy strategy : adapterList) {
            // containsValue limits the search to strategies that succeeded in this load. Others in
            // adapterList are skipped silently.
            if (adapterMap.containsValue(strategy)) {
                //当校验通过再判断是否过期
                error = AdValidator.validateAd(strategy);
                if (strategy.isExpired() || error != null) {
                    // A validation error takes precedence over expiry in the reported code.
                    WindMillError playError = error != null ? error : WindMillError.ERROR_AD_PLAY_NETWORK_EXPIRED;
                    reportErrorEvent(strategy, "play", playError.getErrorCode(), "", playError.getMessage());
                } else {
                    CustomAdapter customAdapter = getAdapter(strategy);
                    if (customAdapter != null && customAdapter.isReady(strategy)) {
                        WMLogUtil.i(WMLogUtil.TAG, "getReadyAdapter isReady true " + strategy.getName() + " load Id " + loadId);
                        if (callback != null) {
                            callback.onReady(customAdapter, strategy);
                            return;
                        }
                    } else {
                        reportErrorEvent(strategy, "play", WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY.getErrorCode(), "", WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY.getMessage());
                    }
                }
            }
        }

        // error holds the validation result of the last strategy checked. When that is null, the
        // generic not-ready error is sent.
        if (null != callback) {
            if (error != null)
                callback.onError(error);
            else
                callback.onError(WindMillError.ERROR_AD_NOT_READY);
        }
    }


    /**
     * 是否有可用广告
     */
    public boolean hasReadyAd() {
        // Uses the same conditions as getReadyAdapter without reporting anything. Any throwable
        // gives false.
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return false;
            }
            for (AdStrategy strategy : adapterList) {
                WindMillError error = AdValidator.validateAd(strategy);
                WMLogUtil.d(WMLogUtil.TAG, strategy.getName() + "------------isReady(isExpired)------------" + strategy.isExpired());
                if (adapterMap.containsValue(strategy) && !strategy.isExpired() && error == null) {
                    CustomAdapter customAdapter = getAdapter(strategy);
                    if (customAdapter != null && customAdapter.isReady(strategy)) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the bidding parameters the adapter produces for this strategy. It gives null when no
     * adapter class resolves, the adapter cannot be created, or anything throws, and it stamps the
     * current loadId on the request and the strategy first.
     */
    public Map<String, String> loadBidToken(AdStrategy strategy) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + strategy.getName());
            String channelClassName = AdapterClassResolver.resolveAdapterClass(strategy);
            if (TextUtils.isEmpty(channelClassName)) {
                return null;
            } else {
                CustomAdapter adapter = initializeChannelAdapter(adRequest, strategy, channelClassName, this);
                if (adapter != null) {
                    adRequest.setLoadId(loadId);
                    strategy.setSigLoadId(loadId);
                    Activity activity = WindMillAd.sharedAds().getActivity();
                    return adapter.loadBidding(activity, adRequest, strategy);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 通知加载失败
     *
     * @param isBidding   是否是Header bidding bidtoken加载
     * @param strategy    广告控制Model
     * @param windMillError 广告加载错误信息
     */
    private void notifyLoadListener(boolean isBidding, AdStrategy strategy, WMAdapterError adapterError) {
        // In the loader phase, failures are routed either to the bidding callback or to the ready
        // callback, depending on which kind of request was made.
        if (isBidding) {
            if (biddingListener != null) {
                biddingListener.onPriceFail(strategy, adapterError);
            }
        } else {
            if (readyListener != null) {
                readyListener.onLoadFailed(strategy, adapterError, "ready");
            }
        }
    }


    /**
     * Used by the loader for both normal loads (isBidding false) and bid-price loads (true).
     * Unlike loadWithTimeout it arms no per-strategy timeout, and setup failures go to
     * notifyLoadListener instead of adapterDidFailToLoadAd.
     */
    public void loadBiddingPrice(final AdStrategy strategy, final boolean isBidding) {
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + strategy.getName() + ":" + isBidding);
            String channelClassName = AdapterClassResolver.resolveAdapterClass(strategy);
            if (TextUtils.isEmpty(channelClassName)) {
                notifyLoadListener(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            } else {
                final CustomAdapter adapter = initializeChannelAdapter(adRequest, strategy, channelClassName, this);
                if (adapter != null) {

                    reportLoadEvent(strategy);

                    adRequest.setLoadId(loadId);
                    strategy.setSigLoadId(loadId);

                    // The adapter load is posted to the main thread, so it runs after this method
                    // returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.loadInnerAd(WindMillAd.sharedAds().getActivity(), null, adRequest, strategy, isBidding);
                        }
                    });
                } else {
                    notifyLoadListener(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                }
            }
        } catch (Throwable e) {
            // A throwable during setup becomes a request error carrying the exception message.
            notifyLoadListener(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
    }

    /**
     * 上报广告加载统计信息
     */
    private void reportLoadEvent(final AdStrategy strategy) {
        // Records a "load" point. execution_scene is "1" while the loader is still running and "0"
        // after it finishes; is_minor and is_unpersonalized are the inverses of the two global
        // permissions.
        PointReporter.report("load", adRequest, strategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object pointEntity) {
                if (pointEntity instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) pointEntity;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setIs_out_sdk("1");
                    pointEntityWind.setAuto_load(autoLoad ? "1" : "0");
                    pointEntityWind.setExecution_scene(loadFinished ? "0" : "1");
                    if (null != waterfall) {
                        pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    HashMap<String, String> options = new HashMap<>();
                    options.put("is_minor", GlobalConfig.getInstance().isAdultAllowed() ? "0" : "1");
                    options.put("is_unpersonalized", GlobalConfig.getInstance().isPersonalizedAdAllowed() ? "0" : "1");

                    pointEntityWind.setOptions(options);
                }
            }
        });

    }

    /**
     * 初始化设置Adapter的相关属性,并调用loadAd方法
     *
     * @param strategy 广告控制Model
     */
    public boolean adapterInitAndLoad(AdStrategy strategy) {
        // Loads one strategy in the final phase, reusing the adapter's earlier load when possible.
        // It returns true only when an already-loaded, unexpired adapter was reused and reported
        // as a success; every other path returns false after reporting a failure or starting a
        // timed load.
        try {
            // The strategy is marked loaded before any check, so it stays marked even when
            // resolution or the version check fails.
            strategy.setLoaded(true);
            WMLogUtil.i("------------adapterInitAndLoad------------" + strategy.getName());
            String channelClassName = AdapterClassResolver.resolveAdapterClass(strategy);
            if (TextUtils.isEmpty(channelClassName)) {
                //没有找到对应的Adapter
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return false;
            }

            final CustomAdapter adAdapter = initializeChannelAdapter(adRequest, strategy, channelClassName, this);
            if (adAdapter != null) {
                // A non-null result from the version check fails the strategy through the normal
                // failure path without loading.
                WMAdapterError adapterError = checkAdapterVersion(adAdapter, strategy);
                if (adapterError != null) {
                    adapterDidFailToLoadAd(adAdapter, strategy, adapterError);
                    return false;
                }
                //赋值SDK级唯一标识
                adRequest.setLoadId(loadId);
                strategy.setSigLoadId(loadId);

                //上报广告加载事件
                reportLoadEvent(strategy);

                //上报Bid中标事件
                reportBidWin(adRequest, adAdapter, strategy, loadId);

                // The adapter's earlier load counts as expired only when the strategy has a
                // positive expiry and more than that time has passed since the adapter became
                // ready. For example, an expiry of 60000 ms and a ready time 90000 ms ago gives
                // expired; an expiry of 0 never expires.
                boolean expired = strategy.getExpiredTimeMillis() > 0 && System.currentTimeMillis() - adAdapter.getAdapterReadyTime() > strategy.getExpiredTimeMillis();
                WMLogUtil.i(WMLogUtil.TAG, (System.currentTimeMillis() - adAdapter.getAdapterReadyTime()) + ("------------adapterInitAndLoad---------" + strategy.getExpiredTimeMillis()));
                // A bidding strategy whose adapter has loaded is reused when fresh and failed when
                // expired, with no reload. If its adapter has not loaded, a timed load starts.
                if (strategy.isBidding()) {
                    if (adAdapter.isLoadSuccess()) {
                        if (!expired) {
                            WMLogUtil.i("HB广告源Load复用已经ready的adapter:" + strategy.getName() + ":" + strategy.getPlacementId());
                            adapterDidLoadAdSuccessAd(adAdapter, strategy);
                            return true;
                        } else {
                            adapterDidFailToLoadAd(adAdapter, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), "HB广告源加载后虽然处于Ready状态,但是已过期"));
                        }
                    } else {
                        WMLogUtil.i("HB广告源加载后但是不是Ready状态:" + strategy.getName() + ":" + strategy.getPlacementId());
                        loadWithTimeout(strategy, adAdapter);
                    }
                } else {
                    // A non-bidding strategy reloads when its adapter has not loaded or has
                    // expired. Otherwise the ready and success callbacks run in that order, so the
                    // ready point is reported before success.
                    if (!adAdapter.isLoadSuccess() || expired) {
                        loadWithTimeout(strategy, adAdapter);
                    } else {
                        WMLogUtil.i("Load复用已经ready的adapter:" + strategy.getName() + ":" + strategy.getPlacementId());
                        //直接复用已经ready的adapter
                        adapterDidLoadAdReady(adAdapter, strategy);
                        adapterDidLoadAdSuccessAd(adAdapter, strategy);
                        return true;
                    }
                }
            } else {
                //没有找到对应的Adapter
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable e) {
            // Any throwable fails the strategy with a request error and falls through to return
            // false.
            adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
        return false;
    }

    /**
     * 给加载增加超时时间
     */
    private void loadWithTimeout(final AdStrategy strategy, final CustomAdapter adAdapter) {
        // Any earlier timer for the same strategy is removed first, so a reload cannot leave two
        // timeouts that would each report a failure.
        handler.removeMessages(strategyTimeoutMsg, strategy);
        Message strategyMsg = Message.obtain(handler, strategyTimeoutMsg, strategy);
        // The channel timeout is in seconds: 5 becomes 5000 ms. A value of 0 falls back to
        // defaultTimeout, 15000 ms.
        if (strategy.getChannelTimeout() != 0) {
            handler.sendMessageDelayed(strategyMsg, strategy.getChannelTimeout() * 1000L);
        } else {
            handler.sendMessageDelayed(strategyMsg, defaultTimeout);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                adAdapter.loadInnerAd(WindMillAd.sharedAds().getActivity(), null, adRequest, strategy, false);
            }
        });
    }


    /**
     * 错误信息上报
     */
    private void reportErrorEvent(final AdStrategy strategy, String type, int code, String subCode, String message) {
        // Error points always carry the current loadId and whether the loader had finished, so
        // they can be matched to a load.
        PointReporter.report("error", type, adRequest, strategy, code, subCode, message, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object pointEntity) {
                if (pointEntity instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) pointEntity;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setExecution_scene(loadFinished ? "0" : "1");
                }
            }
        });
    }

    /**
     * Starts one load attempt with a new loadId and a clean set of per-load flags. The
     * StrategyLoader and its callbacks are created only once and reused for every later load.
     */
    private void internalLoadAd(WindMillAdRequest request) {
        loadId = UUID.randomUUID().toString();
        adRequest = request;
        adRequest.setLoadId(loadId);
        loadFinished = false;
        readyListener = null;
        callbackReady = false;
        isReady = false;
        WMLogUtil.i("internalLoadAd loadStrategies loadId " + loadId);
        if (strategyResult == null) {
            strategyResult = new StrategyLoader(this, new StrategyLoader.LoaderCallback() {
                @Override
                public void loadAd(AdStrategy info, AdLoadCallbacks.ReadyCallback readyCallback) {
                    // The loader's ready callback is kept so that adapter results in the loader
                    // phase go back to it.
                    readyListener = readyCallback;
                    loadBiddingPrice(info, false);
                }

                @Override
                public void requestBidPrice(AdStrategy info, StrategyLoader.BiddingCallback biddingCallback) {
                    biddingListener = biddingCallback;
                    loadBiddingPrice(info, true);
                }


                @Override
                public Map<String, String> getBiddingOptions(AdStrategy strategy) {
                    return loadBidToken(strategy);
                }

                @Override
                public void onAdLoadStart(AdStrategy strategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilter------------" + strategy.getName());
                    // A strategy that was already played is not loaded again; its current ready or
                    // failed state is reported instead.
                    if (strategy.isPlayed()) {
                        checkLoadStatus(strategy);
                    } else {
                        adapterInitAndLoad(strategy);
                    }
                }


                @Override
                public void onAdLoadEnd(AdStrategy strategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilterBackup------------" + strategy.getName());
                    // Header-bidding strategies, like played ones, were loaded earlier, so only
                    // their state is checked.
                    if (strategy.isHeaderBidding() || strategy.isPlayed()) {
                        checkLoadStatus(strategy);
                    } else {
                        adapterInitAndLoad(strategy);
                    }

                }

                @Override
                public void onAdError(AdStrategy strategy, WindMillError error) {
                    // Loader errors for one strategy go through the same failure path as adapter
                    // errors.
                    adapterDidFailToLoadAd(null, strategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }

                @Override
                public void onStrategyReady(List<AdStrategy> strategies, LoadConfig config) {
                    // Setting loadFinished switches the adapter callbacks from the loader phase to
                    // the final phase. adapterList is replaced by the loader's list, which the
                    // stage checks and the all-failed count use.
                    loadFinished = true;
                    if (null != biddingListener) {
                        biddingListener = null;
                    }
                    adapterList = strategies;
                    waterfall = config;
                }

                @Override
                public void onLoadFailed(WindMillError windMillError, String errorMsg) {
                    loadFinished = true;
                    if (null != biddingListener) {
                        biddingListener = null;
                    }
                    // When callbackReady is set, the failure is not reported and the state is not
                    // reset. internalLoadAd clears it at the start of each load.
                    if (callbackReady) return;
                    resetLoadState();
                    reportLoadFailure(windMillError, null);
                }
            });
        }
        strategyResult.loadStrategy(adRequest, this);
    }

    /**
     * Reports a strategy's known result without loading it. Ready leads to success, failed leads
     * to failure with the stored error or a generic one, and a strategy still loading does nothing
     * here because its adapter reports later.
     */
    private void checkLoadStatus(AdStrategy strategy) {
        if (strategy.isReady()) {
            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
        } else if (strategy.isLoadFailed()) {
            WMAdapterError adapterError = strategy.getLoadError();
            if (adapterError == null) {
                adapterError = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }
            adapterDidFailToLoadAd(getAdapter(strategy), strategy, adapterError);
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------" + "isLoading------------" + strategy.getName());
        }
    }


    @Override
    public void onAdapterError(AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
    }



    /**
     * Reports the ready-error point with the loader's waterfall when there is one, then notifies
     * the listener; an exception here is printed and no notification is sent.
     */
    private void reportLoadFailure(WindMillError error, AdStrategy strategy) {
        try {
            reportReadyError(strategy, strategyResult != null ? strategyResult.getWaterfall() : null, loadId, adRequest, error);
            notifyVideoLoadFail(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 广告load失败时，向上抛出失败信息
     */
    private void notifyVideoLoadFail(final WindMillError errorInfo) {

        // isReady works as a "failure already delivered" flag, so each load reports at most one
        // failure even if several paths reach this method.
        if (isReady) {
            return;
        }

        isReady = true;

        if (handler != null) {
            // The whole-load timeout is removed so it cannot fire after the failure has been
            // delivered.
            handler.removeMessages(loadTimeoutMsg);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoAdListener != null) {
                        videoAdListener.onVideoAdLoadFail(errorInfo, placementId);
                    }

                }
            });
        }

    }

    /**
     * Turns adapterErrors into a JSON list of single-entry maps, each from a "name-placementId"
     * key to the error's string form. Iteration runs over a copy of the key set, and keys whose
     * value is null are skipped.
     */
    private String serializeErrors() {
        List<HashMap<String, String>> list = new ArrayList<>();
        Set<String> keys = new CopyOnWriteArraySet<>(adapterErrors.keySet());
        for (String key : keys) {
            WMAdapterError errorInfo = adapterErrors.get(key);
            if (null != errorInfo) {
                HashMap<String, String> map = new HashMap<>();
                map.put(key, errorInfo.toString());
                list.add(map);
            }
        }
        return JSONSerializer.Serialize(list);
    }

    @Override
    public void adapterDidAdClick(final CustomAdapter customAdapter, final AdStrategy strategy) {

        // The click point carries the scene from the last showAd and the current loadId.
        PointReporter.report("click", adRequest, strategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object pointEntity) {
                if (pointEntity instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) pointEntity;
                    pointEntityWind.setScene_id(sceneId);
                    pointEntityWind.setScene_desc(sceneDesc);
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setCurrency_coefficient(String.valueOf(strategy.getWeight()));
                    Float bidPrice = strategy.getCurrencyRate();
                    if (bidPrice != null) {
                        pointEntityWind.setExchange_rate(String.valueOf(bidPrice));
                    }
                    fillPlatformRequestId(customAdapter, pointEntityWind);
                }
            }
        });

        // fillAdInfo runs on the main thread right before the listener call, so the listener sees
        // adInfo filled for this strategy.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fillAdInfo(adRequest, strategy);
                if (playbackListener != null) {
                    playbackListener.onVideoAdClicked(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidLoadAdReady(final CustomAdapter customAdapter, final AdStrategy strategy) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: " + "strategy = [" + strategy.getName() + "] ");
            PointReporter.report("ready", adRequest, strategy, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object pointEntity) {
                    if (pointEntity instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) pointEntity;
                        pointEntityWind.setLoad_id(loadId);
                        pointEntityWind.setExecution_scene(loadFinished ? "0" : "1");
                        if (null != waterfall) {
                            pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                            pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                        fillPlatformRequestId(customAdapter, pointEntityWind);
                    }
                }
            });
            AdStatsReporter.getInstance().report(0, adRequest.getPlacementId(), strategy, getRequestId(customAdapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void adapterDidLoadAdSuccessAd(final CustomAdapter customAdapter, final AdStrategy adStrategy) {
        WMLogUtil.i("adapterDidLoadAdSuccessAd() called with: " + "strategy = [" + adStrategy.getName() + "] " + loadFinished);
        if (!loadFinished) {
            if (readyListener != null) {
                //通知回调
                readyListener.onReady(adStrategy, customAdapter);
            }

            return;
        }

        // 判断策略ID
        if (adapterList != null && !adapterList.contains(adStrategy)) {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
            return;
        }
        handler.removeMessages(strategyTimeoutMsg, adStrategy);

        adStrategy.setReady(true);

        //判断是否是HB策略广告
        if (adStrategy.isHeaderBidding()) {
            //如果是不直接返回成功
            if (adStrategy.isPreloaded()) {
                adStrategy.setPreloaded(false);
                return;
            }
        } else {
            // For a played non-bidding strategy the loader is told the strategy has completed, and
            // a cached-video result is consumed once without reporting success.
            if (adStrategy.isPlayed()) {
                //反馈Strategy已经播放完成
                if (readyListener != null) {
                    readyListener.onLoadCompleted(adStrategy);
                }

                if (adStrategy.isVideoCached()) {
                    adStrategy.setVideoCached(false);
                    return;
                }
            }
        }

        // The parent gate can hold the success back, for example while other strategies are still
        // pending, and a held-back strategy is not added to adapterMap here.
        if (!isWhenSuccessCanReadyToOut(strategyResult, adStrategy)) {
            return;
        }
        notifyLoadSuccess(customAdapter, adStrategy);
    }


    /**
     * Records the success, reports low-price losses and stops the loader on every call. Only the
     * first success of a Loading load switches to Ready and notifies. For example, when two
     * strategies succeed, both end up in adapterMap and the listener hears once.
     */
    public void notifyLoadSuccess(final CustomAdapter adapter, final AdStrategy adStrategy) {
        if (adapter != null) {
            adStrategy.setReadyTime(adapter.getAdapterReadyTime());
        }
        reportLowPriceLoss(adRequest, adapterList, adStrategy, loadId);

        if (strategyResult != null) {
            strategyResult.stopLoad();
        }

        if (adapterMap != null) {
            // The strategy is added to the ready map before the status checks, so a second success
            // still adds a playable entry.
            adapterMap.put(adStrategy.getChannelPlacementKey(), adStrategy);
        }

        if (adStatus == AdStatus.AdStatusReady) {
            WMLogUtil.d("has send notify videoAd load success, don't do again");
            return;
        }

        // When the load was reset or timed out, adStatus is no longer Loading, so a late success
        // only updates the map.
        if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.d("not do videoAd load ad");
            return;
        }

        adStatus = AdStatus.AdStatusReady;
        handler.removeMessages(loadTimeoutMsg);
        readyTimestamp = System.currentTimeMillis();

        onAdapterReady(adapter, adStrategy, loadId, adRequest);

        // An automatic load stays silent: the state becomes Ready, but the load listener is not
        // called.
        if (autoLoad)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoAdListener != null) {
                    videoAdListener.onVideoAdLoadSuccess(placementId);
                }
            }
        });
    }


    @Override
    public void adapterDidLoadBiddingPriceSuccess(CustomAdapter customAdapter, AdStrategy strategy, String price) {
        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: " + "strategy = [" + strategy.getName() + "], price = [" + price + "]");
        if (biddingListener != null) {
            biddingListener.onPriceSuccess(strategy, price);
        }
    }

    @Override
    public void adapterDidFailToLoadAd(final CustomAdapter customAdapter, final AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: " + "strategy = [" + strategy.getName() + "], error = [" + error + "]");
        if (!loadFinished) {
            //如果是HB策略
            if (strategy.isBidding()) {
                if (biddingListener != null) {
                    biddingListener.onPriceFail(strategy, error);
                }
            } else {
                if (strategy.isPlayed() && readyListener != null) {
                    readyListener.onLoadFailed(strategy, error, "ready");
                }
            }
            return;
        }

        // The error point is reported only the first time a strategy fails, because setLoadFailed
        // below marks it.
        if (!strategy.isLoadFailed()) {
            reportErrorEvent(strategy, "ready", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
        }

        // 判断策略ID
        if (adapterList != null && !adapterList.contains(strategy)) {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
            return;
        }

        handler.removeMessages(strategyTimeoutMsg, strategy);
        // The error is recorded before the all-failed check, and a key that already exists is
        // overwritten rather than counted again.
        adapterErrors.put(strategy.getName() + "-" + strategy.getPlacementId(), error);
        strategy.setLoadFailed(true, error);

        //判断是否是HB策略广告
        if (strategy.isHeaderBidding()) {
            if (strategy.isPreloaded()) {
                strategy.setPreloaded(false);
                return;
            }
        } else {
            if (strategy.isPlayed()) {
                //反馈Strategy已经播放完成
                if (readyListener != null) {
                    readyListener.onLoadCompleted(strategy);
                }

                if (strategy.isVideoCached()) {
                    strategy.setVideoCached(false);
                    return;
                }
            }
        }

        // When another strategy is already ready, it is served through the normal success path and
        // nothing below runs.
        AdStrategy readyStrategy = isWhenFailCanReadyToOut(strategyResult, strategy);
        if (readyStrategy != null) {
            //如果其他有成功的 直接返回
            adapterDidLoadAdSuccessAd(getAdapter(readyStrategy), readyStrategy);
            return;
        }
        // The loader is told this strategy has failed so it can move on; the loader decides what
        // that means.
        if (strategyResult != null)
            strategyResult.loadAd(strategy);
        //如果所有都加载失败了,那么直接返回报错
        if (adapterErrors.keySet().size() == adapterList.size() && adStatus == AdStatus.AdStatusLoading) {
            readyTimestamp = 0L;
            resetLoadState();
            handler.removeMessages(strategyTimeoutMsg);
            handler.removeMessages(loadTimeoutMsg);
            // setMessage is applied to the value returned by copy() rather than to
            // ERROR_AD_NO_FILL itself.
            WindMillError finalError = WindMillError.ERROR_AD_NO_FILL.copy();
            String message = serializeErrors();
            finalError.setMessage(message);
            // Errors are cleared after serializing and before the listener is notified.
            adapterErrors.clear();
            reportLoadFailure(finalError, strategy);
        }
    }

    @Override
    public void adapterDidStartPlayingAd(final CustomAdapter customAdapter, final AdStrategy strategy) {

        FrequencyManager.getInstance().record(new FreEntity(strategy.getChannelId(), adRequest.getPlacementId(), strategy.getPlacementId()));

        sendTobidTracking("start", strategy, adRequest);

        if (adapterMap.containsKey(strategy.getChannelPlacementKey())) {
            adapterMap.remove(strategy.getChannelPlacementKey());
        }

        reportEvent(customAdapter, "start", strategy);

        AdStatsReporter.getInstance().report(1, adRequest.getPlacementId(), strategy, getRequestId(customAdapter));

        handler.post(new Runnable() {
            @Override
            public void run() {
                resetAdInfo(adRequest, strategy);
                if (playbackListener != null) {
                    // The first start reports isRePlay false and marks the strategy playing; later
                    // starts for the same strategy report true.
                    boolean isPlay = strategy.isPlaying();
                    if (!isPlay) {
                        strategy.setPlaying(true);
                    }
                    playbackListener.onVideoAdPlayStart(adInfo, isPlay);
                }

            }
        });

    }

    @Override
    public void adapterDidFailToPlayingAd(final CustomAdapter customAdapter, AdStrategy strategy, WMAdapterError error) {
        try {
            WindMillError finalError = WindMillError.ERROR_AD_PLAY.copy();
            HashMap<String, WMAdapterError> map = new HashMap<>();
            map.put(strategy.getName(), error);
            String message = JSONSerializer.Serialize(map);
            finalError.setMessage(message);

            reportErrorEvent(strategy, "play", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
            notifyPlayError(finalError);
        } catch (Exception e) {
            WindMillError finalError = WindMillError.ERROR_AD_PLAY.copy();
            finalError.setMessage(e.getMessage());
            notifyPlayError(finalError);
            e.printStackTrace();
        }

    }

    @Override
    public void adapterDidSkipAd(CustomAdapter customAdapter, AdStrategy strategy) {

    }


    @Override
    public void adapterDidPlayEndAd(final CustomAdapter customAdapter, final AdStrategy strategy) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                fillAdInfo(adRequest, strategy);
                if (playbackListener != null) {
                    playbackListener.onVideoAdPlayEnd(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidRewardAd(final CustomAdapter customAdapter, final AdStrategy strategy, boolean isReward) {
        WMLogUtil.d("adapterDidRewardAd() called with: strategy = [" + strategy.getName() + "], isReward = [" + isReward + "]");

        final String transId = getRewardTransId(customAdapter);
        if (isReward) {
            PointReporter.report("reward", adRequest, strategy, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object pointEntity) {
                    if (pointEntity instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) pointEntity;
                        pointEntityWind.setScene_id(sceneId);
                        pointEntityWind.setScene_desc(sceneDesc);
                        pointEntityWind.setLoad_id(loadId);
                        if (!TextUtils.isEmpty(transId)) {
                            pointEntityWind.setPlatform_trans_id(transId);
                        }
                    }
                }
            });

        }

        reportTransaction(strategy, transId);

        handler.post(new Runnable() {
            @Override
            public void run() {
                fillAdInfo(adRequest, strategy);
                if (playbackListener != null) {
                    WMRewardInfo rewardInfo = new WMRewardInfo(isReward, loadId, transId, adRequest.getUserId());
                    if (strategy.getBidExtras() != null) {
                        rewardInfo.setCustomData(strategy.getBidExtras());
                    }
                    playbackListener.onVideoAdReward(adInfo, rewardInfo);
                }
            }
        });
    }


    /**
     * Upload Trans Id.
     */
    private void reportTransaction(AdStrategy strategy, String transId) {

        // The strategy's extra info is used as the URL to send the transaction to; when it is
        // empty, nothing is sent.
        String transUrl = strategy.getExtraInfo();
        if (!TextUtils.isEmpty(transUrl)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userId", adRequest.getUserId());//用户id
                jsonObject.put("placementId", adRequest.getPlacementId());//广告位id
                jsonObject.put("ecpm", strategy.getECpm());
                jsonObject.put("loadId", strategy.getSigLoadId());
                jsonObject.put("channelId", strategy.getChannelId());
                jsonObject.put("thirdAppId", strategy.getAppId());//各广告平台的appid
                jsonObject.put("thirdPlacementId", strategy.getPlacementId());//各广告平台的广告位id
                jsonObject.put("thirdTransId", transId);//广告平台交易单号
                jsonObject.put("sdkVersion", "3.7.0");//SDK版本
                jsonObject.put("uid", ClientMetadata.getUid());//UID
                jsonObject.put("custom", JSONSerializer.Serialize(adRequest.getOptions()));//自定义参数
                // For channel id 22 only, thirdRealPlacementId is added from the strategy's extra
                // map when that key is present.
                if (strategy.getChannelId() == 22 && strategy.getExtraMap() != null) {
                    Object realAdnId = strategy.getExtraMap().get("adnNetworkRitId");
                    if (realAdnId != null) {
                        jsonObject.put("thirdRealPlacementId", String.valueOf(realAdnId));
                    }
                }
                // The common parameters are joined with "?" when the URL has no query yet and with
                // "&" when it already has one.
                int index = transUrl.indexOf('?');
                if (index == -1) {
                    transUrl += "?" + SdkConfigManager.getCommonParams();
                } else {
                    transUrl += "&" + SdkConfigManager.getCommonParams();
                }
                // The response is only logged, and nothing is retried.
                JsonRequester.send(transUrl, jsonObject.toString(), new JsonRequester.RequestCallback() {
                    @Override
                    public void onSuccess() {
                        WMLogUtil.d("WMJsonRequest------------onSuccess");
                    }

                    @Override
                    public void onError(VolleyError error) {
                        WMLogUtil.d("WMJsonRequest------------onErrorResponse:" + error.toString());
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void adapterDidCloseAd(final CustomAdapter customAdapter, final AdStrategy strategy) {
        AdapterRegistry.getInstance().unregister(customAdapter);

        readyTimestamp = 0L;

        PointReporter.report("close", adRequest, strategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object pointEntity) {
                if (pointEntity instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) pointEntity;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setScene_id(sceneId);
                    pointEntityWind.setScene_desc(sceneDesc);
                }
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                fillAdInfo(adRequest, strategy);
                if (playbackListener != null) {
                    playbackListener.onVideoAdClosed(adInfo);
                }
            }
        });

    }

    private void notifyPlayError(final WindMillError error) {
        // Play errors are always posted, so the listener gets them on the main thread and never
        // during the caller's own call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playbackListener != null) {
                    playbackListener.onVideoAdPlayError(error, placementId);
                }
            }
        });
    }

    /**
     * Removes every pending message and runnable so no timeout or posted callback runs afterwards.
     * It then destroys and unregisters each strategy's adapter, releases the loader, drops both
     * listeners and reports the destroy.
     */
    public void destroy(boolean isReplace) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (null != adapterList) {
            for (AdStrategy strategy : adapterList) {
                CustomAdapter adAdapter = getAdapter(strategy);
                if (adAdapter != null) {
                    WMLogUtil.i("controller destroy adAdapter " + adAdapter.getClass().getSimpleName());
                    AdapterRegistry.getInstance().unregister(adAdapter);
                    adAdapter.destroy();
                }
            }
        }

        if (strategyResult != null) {
            strategyResult.release();
        }

        videoAdListener = null;
        playbackListener = null;
        isReady = false;
        reportDestroy(isReplace, loadId, adRequest, null);
        // clearAdapters runs after the destroy report, so reportDestroy still sees the current
        // loadId and request.
        clearAdapters();
    }

    /**
     * Result of getReadyAdapter: for a non-null callback exactly one of these is called per
     * lookup.
     */
    interface ReadyAdapterCallback {
        /**
         * Receives the adapter and strategy chosen for playing; the adapter is never null when
         * called from getReadyAdapter.
         */
        void onReady(CustomAdapter adapter, AdStrategy strategy);

        /**
         * Receives the reason no ad can be played, such as not ready, no strategies, expiry or a
         * validation error.
         */
        void onError(WindMillError error);

    }

    /**
     * 视频广告加载接口回调
     */
    public interface VideoAdLoadListener {
        /**
         * 视频加载成功
         */
        void onVideoAdLoadSuccess(String placementId);

        /**
         * 视频加载失败
         */
        void onVideoAdLoadFail(WindMillError error, String placementId);
    }


    /**
     * 视频广告播放回调接口
     */
    public interface VideoAdPlayListener {
        /**
         * 视频广告播放开始
         */
        void onVideoAdPlayStart(AdInfo info, boolean isRePlay);

        /**
         * 视频广告播放点击
         */
        void onVideoAdClicked(AdInfo info);

        /**
         * 视频广告播放结束
         */
        void onVideoAdPlayEnd(AdInfo info);

        /**
         * 视频广告播放失败
         */
        void onVideoAdPlayError(WindMillError error, String placementId);

        /**
         * 视频广告播放关闭
         */
        void onVideoAdClosed(AdInfo info);

        /**
         * 视频广告播放的reward回调
         */
        void onVideoAdReward(AdInfo info, WMRewardInfo rewardInfo);


    }
}
