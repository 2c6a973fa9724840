/*
 * Drives one banner placement through loading, showing and timed auto refresh. loadAd screens the
 * request, and startLoad arms an overall timeout before handing the work to a StrategyLoader. The
 * loader's callbacks start bid requests or adapter loads, and adapters report back through the
 * WMAdConnector methods. Until loadFinished is set, those results go to the loader's callbacks.
 * After that they go through the ordered ready and fail logic, where the first strategy allowed
 * out becomes the delivered banner view. A single main-looper Handler carries three messages: the
 * overall load timeout, a per-strategy adapter timeout and the refresh tick. release stops all of
 * them and destroys the adapters.
 */
package com.velrilio.sdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.ad.AdLoadCallbacks;
import com.velrilio.sdk.ad.FrequencyManager;
import com.velrilio.sdk.ad.AdStatsReporter;
import com.velrilio.sdk.ad.LoadConfig;
import com.velrilio.sdk.ad.SdkConfigManager;
import com.velrilio.sdk.ad.StrategyLoader;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.support.AdapterClassResolver;
import com.velrilio.sdk.support.AdapterRegistry;
import com.velrilio.sdk.support.PointReporter;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.point.PointEntityWind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 横幅广告加载、展示与自动刷新的控制类
 */
public class AdLoadController extends AdLoadManager implements WMAdConnector {

    //load广告请求超时标识
    private final int loadTimeoutMsg = 1000;
    //loader适配器超时标识
    private final int adapterTimeoutMsg = 2000;
    //刷新获取广告标识
    private final int refreshMsg = 3000;
    //adapter默认超时
    private long defaultTimeout = 15000;

    /**
     * UUID of the current load, replaced in internalLoadAd on every load and stamped onto the
     * request and onto each strategy through setSigLoadId. Reports use it when a strategy carries
     * no load id of its own.
     */
    private String loadId = "";
    /**
     * Request of the latest load, overwritten by startLoad and internalLoadAd. refreshAd reuses
     * this same object with its refresh flag set, and that flag switches result delivery to the
     * auto-refresh listener methods.
     */
    private WindMillAdRequest adRequest;
    /**
     * Set to null by release. Every posted listener call checks it first, so runnables posted
     * after release deliver nothing.
     */
    private AdLoadListener adListener;//ad回调
    //adapter请求监听
    private AdLoadCallbacks.ReadyCallback loadCallback;
    /**
     * Set by requestBidPrice and dropped when the loader reports onStrategyReady or onLoadFailed.
     * Price results that arrive after the strategy phase therefore reach no one.
     */
    private StrategyLoader.BiddingCallback biddingCallback;
    /**
     * True when a refresh tick fired while refreshing was not allowed; the next
     * onVisibilityChanged with isVisible true runs the deferred refresh.
     */
    private boolean refreshPending = false;
    /**
     * -1 means no auto refresh. Otherwise it holds milliseconds computed in the loader's
     * onStrategyReady, and once a refresh is configured the value is never below 5000.
     */
    private long refreshInterval = -1;//轮播频率 ms

    /**
     * One error per failed strategy, keyed by strategy name plus "-" plus its placement id. Its
     * size is compared with adapterList to detect that every strategy failed, so two strategies
     * with the same key count as one entry.
     */
    private Map<String, WMAdapterError> failedErrors = new HashMap<>();
    private Activity activity;
    /**
     * Bound to the main looper, so timeouts, refresh ticks and the posted adapter and listener
     * calls all run on the UI thread in posting order.
     */
    private Handler handler;
    /**
     * Passed back to the listener with load success, load error and refresh failure callbacks.
     */
    private String placementId;

    /**
     * Host hook that gates refresh ticks and is told when the first banner has been delivered.
     */
    private VisibilityCallback visibilityCallback;

    /**
     * Called by the host when the banner view's visibility changes, and reports ad_show or ad_hide
     * for that view. If a refresh tick was deferred while the view was hidden, becoming visible
     * runs it now through refreshAd. The view's hashCode serves as the offer id so the show and
     * hide events of one view can be matched.
     */
    public void onVisibilityChanged(final boolean isVisible, final View view) {
        WMLogUtil.d(isVisible + "-------------visibleChange------------" + view.hashCode() + ":" + view.getTag());
        if (isVisible) {
            //当前界面展示，自动刷新，重新拉取广告
            if (refreshPending) {
                refreshAd();
            }
        }
        AdStrategy strategy = null;
        try {
            // onStrategyReady tags the delivered view with its AdStrategy. If the tag holds
            // anything else, the failed cast is caught and the event is reported without strategy
            // data.
            strategy = (AdStrategy) view.getTag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous callback below can read it.
        final AdStrategy boundStrategy = strategy;
        PointReporter.report(isVisible ? "ad_show" : "ad_hide", adRequest, strategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setOffer_id(String.valueOf(view.hashCode()));
                    if (boundStrategy != null) {
                        pointEntityWind.setLoad_id(boundStrategy.getSigLoadId());
                        pointEntityWind.setEcpm(String.valueOf(boundStrategy.getECpm()));
                    }
                    if (waterfall != null) {
                        pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                }
            }
        });
    }

    /**
     * Host callbacks, each invoked through handler.post on the main thread. For requests flagged
     * as refresh, onAdAutoRefreshed and onAdAutoRefreshFail take the place of onAdLoadSuccess and
     * onAdLoadError.
     */
    public interface AdLoadListener {
        void onAdAutoRefreshFail(WindMillError windMillError, String sPid);

        void onAdAutoRefreshed(AdInfo adinfo, View view);

        void onAdLoadSuccess(View view, String sPid);

        void onAdLoadError(WindMillError windMillError, String sPid);

        void onAdShown(AdInfo info);

        void onAdClicked(AdInfo info);

        void onAdClosed(AdInfo info);
    }


    /**
     * Only stores the collaborators and builds the handler; nothing is loaded until loadAd is
     * called. The request's placement id is read immediately, so the request must not be null.
     */
    public AdLoadController(Activity activity, WindMillAdRequest request, AdLoadListener listener, VisibilityCallback visibilityCallback) {
        // Both collections are reset on every startLoad; adapterMap ends up holding only the
        // strategy that was delivered as ready.
        adapterList = new ArrayList<>();//所有的adapter请求列表
        adapterMap = new HashMap<>();//缓存所有已经ready或者load失败的adapter
        this.activity = activity;
        this.adListener = listener;
        this.visibilityCallback = visibilityCallback;
        this.adRequest = request;
        this.placementId = request.getPlacementId();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The overall load deadline was reached. It only acts if no strategy has been
                    // delivered yet, because onStrategyReady and notifyLoadFailed remove this
                    // message once the load ends.
                    case loadTimeoutMsg:
                        if (adStatus == AdStatus.AdStatusLoading) {
                            WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);
                            dispatchLoadResult(strategyResult);

                            WindMillError readyError = WindMillError.ERROR_LOAD_AD_TIME_OUT;
                            // Before failing, it tries to salvage a strategy picked by
                            // getReusableAdapter. The branches below either start a fresh load for
                            // it, deliver it if it is already ready, or fall through to the
                            // timeout failure.
                            AdStrategy ad = getReusableAdapter();
                            if (ad != null) {
                                ad.setPriority(1);
                                if (ad.getHb() == 1) {
                                    if (ad.getBidType() == 1) {
                                        // A started load counts as handled, so no timeout error is
                                        // raised here; the result arrives later through the
                                        // adapter callbacks.
                                        if (adapterInitAndLoad(ad)) {
                                            //发起load不做错误处理
                                            return;
                                        }
                                    } else if (ad.getBidType() == 0) {
                                        if (ad.isReady()) {
                                            adapterDidLoadAdSuccessAd(getAdapter(ad), ad);
                                            return;
                                        }
                                    }
                                } else {
                                    if (ad.isPlayed()) {
                                        if (ad.isReady()) {
                                            //补一次videoReady返回
                                            ad.setVideoCached(false);
                                            adapterDidLoadAdSuccessAd(getAdapter(ad), ad);
                                            return;
                                        }
                                    } else {
                                        final CustomAdapter adapter = getAdapter(ad);
                                        if (adapter != null) {
                                            if (adapter.isLoadSuccess()) {
                                                //adapter已加载成功，直接走ready流程
                                                onStrategyReady(adapter, ad);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }

                            // No salvage worked: the loader is stopped, bid losses are reported,
                            // state is reset and ERROR_LOAD_AD_TIME_OUT goes to the listener.
                            if (strategyResult != null) {
                                strategyResult.stopLoad();
                            }
                            //上报竞价结果
                            reportBidLoss(adRequest, adapterList, loadId);
                            resetLoadState();
                            reportLoadFailure(readyError, null);
                        }
                        break;
                    // Per-strategy deadline set in startAdapterLoad with the strategy as msg.obj.
                    // It is turned into a channel timeout error and handled like any adapter load
                    // failure, with a null adapter.
                    case adapterTimeoutMsg:
                        try {
                            Object object = msg.obj;
                            if (object != null) {
                                if (object instanceof AdStrategy) {
                                    AdStrategy adStrategy = (AdStrategy) object;
                                    WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                                    adapterDidFailToLoadAd(null, adStrategy, adapterError);
                                }
                            }
                        } catch (Throwable throwable) {
                            WMLogUtil.e("loadAd strategy name" + throwable.getMessage());
                        }
                        break;
                    // Refresh tick. When the host allows refreshing, refreshAd reloads and
                    // schedules the next tick. Otherwise, or when no visibilityCallback was given,
                    // the refresh waits for the view to become visible.
                    case refreshMsg:
                        WMLogUtil.d("------------mRefreshTask------------" + System.currentTimeMillis());
                        if (visibilityCallback != null && visibilityCallback.isCanRefresh()) {
                            refreshAd();
                        } else {
                            refreshPending = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        };

    }

    /**
     * Reloads the same request as an auto-refresh and schedules the next tick. Example: with
     * refreshInterval 30000, the next tick comes 30 s after this call, whatever the outcome of the
     * load.
     */
    public void refreshAd() {
        //无刷新的时间配置
        if (refreshInterval <= 0) {
            return;
        }
        WMLogUtil.d("------------refreshAd------------" + refreshInterval);
        if (adRequest != null) {
            //标记为自动刷新请求并重新发起load
            adRequest.setRefreshRequest(true);
            loadAd(adRequest);
        }
        refreshPending = false;
        if (handler != null) {
            // Any earlier tick is removed first so only one refresh tick is ever queued.
            handler.removeMessages(refreshMsg);
            handler.sendEmptyMessageDelayed(refreshMsg, refreshInterval);
        }
    }

    /**
     * Entry point for every load, including refreshes. Only WindFilterKeepGoing starts a load;
     * each other filter result is mapped to one WindMillError sent through notifyLoadFailed. A
     * result not listed here does nothing.
     */
    public void loadAd(final WindMillAdRequest request) {
        FilterResult filterResult = filterRequest(request);
        switch (filterResult) {
            case WindFilterKeepGoing://通过安全控制
                WMLogUtil.i("WindFilterKeepGoing");
                startLoad(request);
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                notifyLoadFailed(WindMillError.ERROR_NOT_INIT);
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                notifyLoadFailed(WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                notifyLoadFailed(WindMillError.ERROR_GDPR_DENIED);
                break;
            case WindFilterLoadingBreak://广告正在请求中
                WMLogUtil.e("WindFilterLoadingBreak");
                notifyLoadFailed(WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
                break;
            case WindFilterLoadInterval://load操作请求间隔太短
                WMLogUtil.e("WindFilterLoadInterval");
                notifyLoadFailed(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
                break;
            default:
                break;
        }
    }


    /**
     * Starts a load that has passed filterRequest: it marks the status as loading, arms the
     * overall timeout and clears the results of the previous load before internalLoadAd fetches
     * strategies.
     */
    public void startLoad(WindMillAdRequest request) {
        this.adRequest = request;
        placementId = request.getPlacementId();
        adStatus = AdStatus.AdStatusLoading;
        //设置userId
        ClientMetadata.setUserId(request.getUserId());
        long time = SdkConfigManager.getInstance().getIntervalMillis(request.getPlacementId());
        // The overall deadline comes from SdkConfigManager for this placement. It is armed before
        // loading starts, so even a loader that never answers ends in the timeout path.
        handler.sendMessageDelayed(Message.obtain(handler, loadTimeoutMsg), time);
        //清空数据
        failedErrors.clear();
        adapterList.clear();
        adapterMap.clear();

        internalLoadAd(request);
    }

    //重置状态并清理adapter的ready时间
    protected void resetLoadState() {
        // Returns the status to none so a later onStrategyReady is ignored. It also clears the
        // ready map and each strategy's ready time, which makes isReady false.
        adStatus = AdStatus.AdStatusNone;
        adapterMap.clear();
        if (adapterList != null) {
            for (AdStrategy info : adapterList) {
                info.resetReadyTime();
            }
        }
    }

    /**
     * True only after a strategy has been delivered, and only while that strategy is not expired
     * and its adapter still reports ready for it. Any exception is swallowed and gives false.
     */
    public boolean isReady() {
        try {
            if (adStatus == AdStatus.AdStatusReady) {
                for (AdStrategy strategy : adapterList) {
                    // adapterMap holds only the delivered strategy, so this picks it out of the
                    // full list.
                    if (adapterMap.containsValue(strategy)) {
                        //有效性判断
                        if (!strategy.isExpired()) {
                            CustomAdapter baseCustomAdapter = getAdapter(strategy);
                            if (baseCustomAdapter != null && baseCustomAdapter.isReady(strategy)) {
                                WMLogUtil.i(WMLogUtil.TAG, "isReady true " + strategy.getName() + " load Id " + loadId);
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * One AdInfo per strategy in adapterMap, which is at most the delivered strategy. It returns
     * null, not an empty list, when nothing is ready or on an exception.
     */
    public List<AdInfo> getAdInfoList() {
        try {
            if (adapterMap != null && adapterMap.size() > 0) {
                List<AdInfo> adInfoList = new ArrayList<>(adapterMap.size());
                for (Map.Entry<String, AdStrategy> entry : adapterMap.entrySet()) {
                    final AdStrategy strategy = entry.getValue();
                    AdInfo adInfo = new AdInfo(strategy);
                    adInfo.fillData(adRequest);
                    adInfoList.add(adInfo);
                }
                return adInfoList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives the loader bidding parameters for a strategy by creating its adapter and calling
     * loadBidding. It returns null when no adapter class resolves, the adapter cannot be created
     * or anything throws.
     */
    public Map<String, String> loadBidToken(final AdStrategy strategy) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + strategy.getName());
            String adapterClassName = AdapterClassResolver.resolveAdapterClass(strategy);
            if (TextUtils.isEmpty(adapterClassName)) {
                return null;
            }
            CustomAdapter baseCustomAdapter = initializeChannelAdapter(adRequest, strategy, adapterClassName, this);
            if (baseCustomAdapter != null) {
                adRequest.setLoadId(loadId);
                strategy.setSigLoadId(loadId);
                return baseCustomAdapter.loadBidding(activity, adRequest, strategy);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a failure to whichever loader callback is waiting: the price callback for bidding
     * strategies or the load callback with stage "ready" otherwise. If that callback is null the
     * failure is dropped.
     */
    private void notifyLoadResult(boolean isBidding, AdStrategy strategy, WMAdapterError adapterError) {
        if (isBidding) {
            if (biddingCallback != null) {
                biddingCallback.onPriceFail(strategy, adapterError);
            }
        } else {
            if (loadCallback != null) {
                loadCallback.onLoadFailed(strategy, adapterError, "ready");
            }
        }
    }

    /**
     * 真实请求bidding价格
     */
    public void loadBiddingPrice(final AdStrategy strategy, final boolean isBidding) {
        // Runs an adapter load on the loader's behalf, either to fetch a bid price or as a plain
        // load, depending on isBidding. Every failure path, including a thrown exception, is
        // answered through notifyLoadResult so the loader is not left waiting. Unlike
        // startAdapterLoad, no per-strategy timeout message is armed here.
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + strategy.getName() + ":" + isBidding);
            String adapterClassName = AdapterClassResolver.resolveAdapterClass(strategy);
            if (TextUtils.isEmpty(adapterClassName)) {
                notifyLoadResult(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return;
            }
            final CustomAdapter baseCustomAdapter = initializeChannelAdapter(adRequest, strategy, adapterClassName, this);
            if (baseCustomAdapter != null) {
                //上报
                reportLoad(strategy);
                adRequest.setLoadId(loadId);
                strategy.setSigLoadId(loadId);
                // The adapter's load is posted rather than called inline, so it runs after the
                // current call chain returns and always on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        baseCustomAdapter.loadInnerAd(activity, null, adRequest, strategy, isBidding);
                    }
                });
            } else {
                notifyLoadResult(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable e) {
            notifyLoadResult(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
    }

    /**
     * Reports a load event for one strategy. The execution scene is "1" while the loader is still
     * in its strategy phase and "0" after loadFinished.
     */
    private void reportLoad(final AdStrategy strategy) {
        PointReporter.report("load", adRequest, strategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setIs_out_sdk("1");//外部调用

                    pointEntityWind.setExecution_scene(loadFinished ? "0" : "1");
                    if (waterfall != null) {
                        pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));//并发数
                    }

                    HashMap<String, String> options = new HashMap<>();
                    // Both option flags are inverted: a disallowed adult setting gives is_minor
                    // "1", and a disallowed personalized setting gives is_unpersonalized "1".
                    options.put("is_minor", GlobalConfig.getInstance().isAdultAllowed() ? "0" : "1");//是否成年 1未成年，0成年
                    options.put("is_unpersonalized", GlobalConfig.getInstance().isPersonalizedAdAllowed() ? "0" : "1");//是否个性化推荐 1非, 0 是
                    pointEntityWind.setOptions(options);

                }
            }
        });
    }

    /**
     * 请求广告-插入广告strategy请求流程
     */
    public boolean adapterInitAndLoad(final AdStrategy strategy) {
        // Starts the real ad load for one strategy. It returns true when a load was started or an
        // earlier successful load was reused, and false otherwise. Each false path first reports
        // the failure through adapterDidFailToLoadAd, so the caller need not report it again.
        try {
            // The strategy is marked as loaded before any check, so it stays marked even when the
            // attempt fails below.
            strategy.setLoaded(true);
            //判断需要实例化的adapter类名称
            WMLogUtil.i("------------adapterInitAndLoad------------" + strategy.getName());
            String adapterClassName = AdapterClassResolver.resolveAdapterClass(strategy);
            if (TextUtils.isEmpty(adapterClassName)) {
                WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                adapterDidFailToLoadAd(null, strategy, adapterError);
                return false;
            }
            //创建具体请求的adapter
            final CustomAdapter baseCustomAdapter = initializeChannelAdapter(adRequest, strategy, adapterClassName, this);
            if (baseCustomAdapter != null) {
                // A non-null result from the version check aborts the load with that error.
                WMAdapterError adapterError = checkAdapterVersion(baseCustomAdapter, strategy);
                if (adapterError != null) {
                    adapterDidFailToLoadAd(baseCustomAdapter, strategy, adapterError);
                    return false;
                }
                // Both the request and the strategy take the current loadId, so later callbacks
                // and reports for this strategy carry this load's id.
                adRequest.setLoadId(loadId);
                strategy.setSigLoadId(loadId);
                //上报load
                reportLoad(strategy);
                //上报本次竞价结果
                reportBidWin(adRequest, baseCustomAdapter, strategy, loadId);
                if (strategy.isBidding()) {
                    // A bidding strategy whose adapter already holds a loaded ad is delivered at
                    // once, with no new network load and no adapter timeout.
                    if (baseCustomAdapter.isLoadSuccess()) {
                        WMLogUtil.i("Load复用已经Load成功的的adapter:" + strategy.getName() + ":" + strategy.getPlacementId());
                        //load缓存成功列表中拿取成功的adapter回调
                        adapterDidLoadAdSuccessAd(baseCustomAdapter, strategy);
                        return true;
                    } else {
                        startAdapterLoad(strategy, baseCustomAdapter);
                    }
                } else {
                    startAdapterLoad(strategy, baseCustomAdapter);
                }
                return true;
            } else {
                WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                adapterDidFailToLoadAd(null, strategy, adapterError);
            }
        } catch (Throwable e) {
            //统一操作处理异常错误
            WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage());
            adapterDidFailToLoadAd(null, strategy, adapterError);
        }
        return false;
    }

    /**
     * Arms the per-strategy timeout, registers the adapter globally and posts the load. The
     * default 15000 ms applies when the channel timeout is 0; otherwise the channel timeout is in
     * seconds, for example 3 becomes 3000 ms.
     */
    private void startAdapterLoad(final AdStrategy strategy, final CustomAdapter baseCustomAdapter) {
        //adapter消息
        handler.removeMessages(adapterTimeoutMsg, strategy);
        Message adapterMsg = Message.obtain(handler, adapterTimeoutMsg, strategy);
        if (strategy.getChannelTimeout() != 0) {
            handler.sendMessageDelayed(adapterMsg, strategy.getChannelTimeout() * 1000L);
        } else {
            handler.sendMessageDelayed(adapterMsg, defaultTimeout);
        }
        //adapter注册到全局管理器统一管理
        AdapterRegistry.getInstance().register(baseCustomAdapter);
        handler.post(new Runnable() {
            @Override
            public void run() {
                baseCustomAdapter.loadInnerAd(activity, null, adRequest, strategy, false);
            }
        });
    }

    /**
     * Reports an adapter error with both the SDK error code and the channel's own code.
     */
    private void reportError(final AdStrategy strategy, String type, int errorCode,
                             String externalErrorCode, String errorMessage) {

        PointReporter.report("error", type, adRequest, strategy, errorCode, externalErrorCode, errorMessage, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setExecution_scene(loadFinished ? "0" : "1");
                    // The strategy's own load id is preferred so the error matches the load that
                    // started the strategy; the controller's loadId is used when the strategy has
                    // none.
                    if (strategy != null && !TextUtils.isEmpty(strategy.getSigLoadId()))
                        pointEntityWind.setLoad_id(strategy.getSigLoadId());
                    else
                        pointEntityWind.setLoad_id(loadId);
                }
            }
        });
    }

    /**
     * 请求入口，生成loadId并加载策略
     */
    private void internalLoadAd(WindMillAdRequest adRequest) {
        // Begins a new load generation: it sets a fresh UUID and clears the flags for load
        // finished, ready callback and delivered result. Then it asks the loader for strategies.
        final String newLoadId = UUID.randomUUID().toString();
        loadId = newLoadId;
        this.adRequest = adRequest;
        this.adRequest.setLoadId(newLoadId);
        loadFinished = false;
        loadCallback = null;
        callbackReady = false;
        // Resetting this flag lets notifyLoadFailed deliver one onAdLoadError for this new load.
        isReady = false;
        WMLogUtil.i("internalLoadAd loadStrategies loadId " + loadId);
        // The StrategyLoader and its callbacks are created once and reused for every later load
        // and refresh. The callbacks always act on this controller's current fields.
        if (strategyResult == null) {
            strategyResult = new StrategyLoader(this, new StrategyLoader.LoaderCallback() {
                @Override
                public void loadAd(AdStrategy strategy, AdLoadCallbacks.ReadyCallback callback) {
                    // Keeps the loader's ready callback so that adapterDidLoadAdSuccessAd and
                    // adapterDidFailToLoadAd can answer it while loadFinished is still false.
                    loadCallback = callback;
                    loadBiddingPrice(strategy, false);
                }

                @Override
                public void requestBidPrice(AdStrategy strategy, StrategyLoader.BiddingCallback callback) {
                    biddingCallback = callback;
                    loadBiddingPrice(strategy, true);
                }

                @Override
                public Map<String, String> getBiddingOptions(AdStrategy strategy) {
                    return loadBidToken(strategy);
                }

                @Override
                public void onAdLoadStart(AdStrategy strategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilter------------" + strategy.getName());
                    // A strategy already marked played is not loaded again; its current state is
                    // reported through checkLoadStatus.
                    if (strategy.isPlayed()) {
                        //判断是否有cache
                        checkLoadStatus(strategy);
                    } else {
                        //普通发起load流程
                        adapterInitAndLoad(strategy);
                    }
                }

                @Override
                public void onAdLoadEnd(AdStrategy strategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilterBackup------------" + strategy.getName());
                    // Header-bidding and played strategies already have load results, so their
                    // state is checked rather than loading a second time.
                    if (strategy.isHeaderBidding() || strategy.isPlayed()) {
                        //Load等同于更新了数据，需要判断是否有更新数据
                        checkLoadStatus(strategy);
                    } else {
                        //普通发起load流程
                        adapterInitAndLoad(strategy);
                    }
                }

                @Override
                public void onAdError(AdStrategy adStrategy, WindMillError windMillError) {
                    adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(windMillError.getErrorCode(), windMillError.getMessage()));
                }

                @Override
                public void onStrategyReady(List<AdStrategy> strategies, LoadConfig config) {
                    //完成正常竞价结果的返回获取，计算可以发起竞价的strategy
                    loadFinished = true;
                    if (biddingCallback != null) {
                        biddingCallback = null;//bidding回调已经走了，不再需要
                    }
                    adapterList = strategies;
                    waterfall = config;

                    // refreshSeconds sets the interval. Negative disables refresh and cancels any
                    // pending tick. 0 to 5 gives 5000 ms. Above 5 gives seconds times 1000, so 30
                    // becomes 30000 ms.
                    if (waterfall.refreshSeconds < 0) {
                        refreshInterval = -1;//不刷新
                        handler.removeMessages(refreshMsg);
                    } else if (waterfall.refreshSeconds > 5) {
                        //第一次提交的和上一次获取的比较
                        if (refreshInterval != -1) {
                            // When an interval was already active and changes, for example from
                            // 20000 to 30000, the pending tick is rescheduled at once with the new
                            // value. On the first configuration nothing is scheduled here; the
                            // first tick is armed after the banner is delivered.
                            if (refreshInterval != waterfall.refreshSeconds * 1000L) {
                                handler.removeMessages(refreshMsg);
                                handler.sendEmptyMessageDelayed(refreshMsg, waterfall.refreshSeconds * 1000L);
                            }
                        }
                        refreshInterval = waterfall.refreshSeconds * 1000L;
                    } else {
                        //频控5s之间
                        refreshInterval = 5000L;
                    }
                }

                @Override
                public void onLoadFailed(WindMillError error, String logId) {
                    loadFinished = true;
                    if (biddingCallback != null) {
                        biddingCallback = null;//bidding回调已经走了，不再需要
                    }
                    // If a ready result has already been handed out, a late loader failure is
                    // ignored. Otherwise the load ends with the loader's error.
                    if (callbackReady) {
                        return;
                    }
                    //上报竞价结果
                    resetLoadState();
                    reportLoadFailure(error, null);
                }
            });
        }
        strategyResult.loadStrategy(this.adRequest, this);
    }

    /**
     * 检查已经加载的adapter是否依然ready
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
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + strategy.getName());
        }
    }

    /**
     * Adapter-side errors raised outside a load call enter the same failure path as load failures.
     */
    @Override
    public void onAdapterError(AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
    }


    /**
     * Reports the ready error with the loader's waterfall when there is one, then tells the
     * listener. Exceptions are swallowed so a reporting failure cannot escape to the caller.
     */
    private void reportLoadFailure(WindMillError error, AdStrategy curStrategy) {
        try {
            reportReadyError(curStrategy, strategyResult != null ? strategyResult.getWaterfall() : null, loadId, adRequest, error);
            notifyLoadFailed(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the overall timeout and posts the failure to the listener. Refresh requests always get
     * onAdAutoRefreshFail. A normal load gets onAdLoadError at most once, because isReady is set
     * on the first delivery and stays set until the next internalLoadAd or release.
     */
    private void notifyLoadFailed(final WindMillError error) {
        if (handler == null) {
            return;
        }
        handler.removeMessages(loadTimeoutMsg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    if (adRequest != null && adRequest.isRefreshRequest()) {
                        adListener.onAdAutoRefreshFail(error, placementId);
                    } else {
                        if (isReady) {
                            return;
                        }
                        isReady = true;
                        adListener.onAdLoadError(error, placementId);
                    }
                }
            }
        });
    }

    /**
     * Builds the no-fill message as a JSON list of one-entry maps, one map from each failure key
     * to its error text.
     */
    private String buildFailureSummary() {
        List<Map<String, String>> errors = new ArrayList<>();
        // 防止并发操作的情况，线程不安全会有多线程并发异常
        CopyOnWriteArraySet<String> set = new CopyOnWriteArraySet<>(failedErrors.keySet());
        for (final String key : set) {
            WMAdapterError error = failedErrors.get(key);
            if (error != null) {
                HashMap<String, String> errorMap = new HashMap<>();
                errorMap.put(key, error.toString());
                errors.add(errorMap);
            }
        }
        return JSONSerializer.Serialize(errors);
    }


    /**
     * Only reporting: it records the ready event and an AdStatsReporter event with code 0. It
     * changes no load state, and delivery happens through adapterDidLoadAdSuccessAd.
     */
    @Override
    public void adapterDidLoadAdReady(final CustomAdapter baseCustomAdapter, final AdStrategy strategy) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: strategy = [" + strategy.getName() + "] ");
            PointReporter.report("ready", adRequest, strategy, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object obj) {
                    if (obj instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) obj;
                        pointEntityWind.setLoad_id(strategy.getSigLoadId());
                        pointEntityWind.setExecution_scene(loadFinished ? "0" : "1");
                        if (waterfall != null) {
                            pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                            pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                        //填充渠道requestId
                        fillPlatformRequestId(baseCustomAdapter, pointEntityWind);
                    }
                }
            });
            //广告状态统计上报
            AdStatsReporter.getInstance().report(0, adRequest.getPlacementId(), strategy, getRequestId(baseCustomAdapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Central success handler for adapter loads. While loadFinished is false, the result only goes
     * to the loader's ready callback. Afterwards the handler drops results from strategies outside
     * the current list, cancels this strategy's timeout and marks it ready. Then it consumes the
     * one-shot preloaded and video-cached flags and delivers the strategy only if the ordering
     * rules allow it.
     */
    @Override
    public void adapterDidLoadAdSuccessAd(final CustomAdapter baseCustomAdapter, final AdStrategy strategy) {
        WMLogUtil.i("adapterDidLoadAdSuccessAd() called with: strategy = [" + strategy.getName() + "] " + loadFinished);
        if (!loadFinished) {
            if (loadCallback != null) {
                loadCallback.onReady(strategy, baseCustomAdapter);
            }
            return;
        }
        // A strategy missing from adapterList belongs to an older load generation, so its result
        // is dropped.
        if (adapterList != null && !adapterList.contains(strategy)) {
            //不是当前runtimeStrategies列表中返回的结果
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
            return;
        }
        handler.removeMessages(adapterTimeoutMsg, strategy);
        strategy.setReady(true);
        if (strategy.isHeaderBidding()) {
            // For a header-bidding strategy, the first ready event after a preload only clears the
            // preloaded flag; a later ready event goes on to delivery.
            if (strategy.isPreloaded()) {
                //拿到链路中的信息同步头bidding请求的标记
                strategy.setPreloaded(false);
                return;
            }
        } else {
            if (strategy.isPlayed()) {
                // A played strategy always tells the loader its load completed; if its
                // video-cached flag was set, that flag is cleared and delivery stops here.
                if (loadCallback != null) {
                    loadCallback.onLoadCompleted(strategy);
                }
                if (strategy.isVideoCached()) {
                    strategy.setVideoCached(false);
                    return;
                }
            }
        }

        //当前广告加载成功后，广告按顺序判断是否可以在此回调中输出结果，如果不可以，则等待上一级广告的状态
        if (!isWhenSuccessCanReadyToOut(strategyResult, strategy)) {
            return;
        }

        // Reached only when isWhenSuccessCanReadyToOut lets this strategy out ahead of any
        // strategies still pending before it.
        onStrategyReady(baseCustomAdapter, strategy);
    }

    /**
     * Delivers one strategy as the load result. Only the first call while the status is loading
     * gets through. A later call for another strategy only destroys an adapter held for that
     * strategy that differs from the one passed in, and a call after a reset or failure does
     * nothing.
     */
    public void onStrategyReady(final CustomAdapter baseCustomAdapter, final AdStrategy strategy) {

        // The adapter's ready time is copied onto the strategy; resetLoadState clears it again.
        if (baseCustomAdapter != null) {
            strategy.setReadyTime(baseCustomAdapter.getAdapterReadyTime());
        }

        //统一上报bidding基础数据，计算可以竞价对象
        reportLowPriceLoss(adRequest, adapterList, strategy, loadId);
        // The loader is stopped before the status check, so even a late or duplicate ready halts
        // further strategy loading.
        if (strategyResult != null) {
            strategyResult.stopLoad();
        }
        if (adStatus == AdStatus.AdStatusReady) {
            WMLogUtil.d("has send notify videoAd load success, don't do again");
            CustomAdapter localAdapter = getAdapter(strategy);
            if (localAdapter != null && localAdapter != baseCustomAdapter) {
                WMLogUtil.i("controller destroy ready adAdapter " + localAdapter.getClass().getSimpleName());
                // Adapter的全局销毁处理
                AdapterRegistry.getInstance().unregister(localAdapter);
                localAdapter.destroy();
            }
            return;
        } else if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.d("not do videoAd load ad");
            return;
        }

        // The status is set before anything is posted, so a second ready arriving in the meantime
        // takes the already-ready branch.
        adStatus = AdStatus.AdStatusReady;
        handler.removeMessages(loadTimeoutMsg);
        if (adapterMap != null) {
            adapterMap.put(strategy.getStrategyId(), strategy);
        }
        onAdapterReady(baseCustomAdapter, strategy, strategy.getSigLoadId(), adRequest);

        // Runs on the main thread and reads the adapter's banner view. Without a view the load is
        // turned into an ERROR_AD_REQUEST failure even though the status is already ready.
        handler.post(new Runnable() {
            public void run() {
                if (adListener != null) {
                    resetAdInfo(adRequest, strategy);
                    View adView = baseCustomAdapter.getBannerView();
                    if (adView != null) {
                        // The strategy is stored in the view's tag, and onVisibilityChanged reads
                        // it back for show and hide reports.
                        adView.setTag(strategy);
                        baseCustomAdapter.updateAdStrategy(strategy);
                        // A refresh result only swaps the banner; refreshAd has already scheduled
                        // the next tick. A first load also starts the visibility check and arms
                        // the first refresh tick, for example 30000 ms after delivery.
                        if (adRequest != null && adRequest.isRefreshRequest()) {
                            //自动刷新数据
                            adListener.onAdAutoRefreshed(adInfo, adView);
                        } else {
                            adListener.onAdLoadSuccess(adView, placementId);
                            if (visibilityCallback != null) {
                                visibilityCallback.checkVisibleStart();
                            }
                            //横幅在管理刷新
                            if (handler != null && refreshInterval > 0) {
                                handler.removeMessages(refreshMsg);
                                handler.sendEmptyMessageDelayed(refreshMsg, refreshInterval);
                            }
                        }
                    } else {
                        WindMillError readyError = WindMillError.ERROR_AD_REQUEST.copy();
                        readyError.setMessage("adapterDidLoadAdSuccessAd but adapter getBannerView is null");
                        notifyLoadFailed(readyError);
                    }
                }
            }
        });
    }

    /**
     * Price results only go to the loader's bidding callback; after the strategy phase that
     * callback is null and the price is dropped.
     */
    @Override
    public void adapterDidLoadBiddingPriceSuccess(CustomAdapter baseCustomAdapter, final AdStrategy strategy, String price) {
        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + strategy.getName() + "], price = [" + price + "]");
        if (biddingCallback != null) {
            biddingCallback.onPriceSuccess(strategy, price);
        }
    }

    /**
     * Central failure handler. While loadFinished is false, a failure goes only to the loader
     * callback: the price callback for bidding strategies, and the load callback only for played
     * non-bidding strategies. After that, failures are recorded and may release a waiting
     * strategy, continue the waterfall or end the load with no fill.
     */
    @Override
    public void adapterDidFailToLoadAd(CustomAdapter baseCustomAdapter, final AdStrategy strategy, final WMAdapterError adapterError) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: strategy = [" + strategy.getName() + "], error = [" + adapterError + "]");
        if (!loadFinished) {
            if (strategy.isBidding()) {
                if (biddingCallback != null) {
                    biddingCallback.onPriceFail(strategy, adapterError);
                }
            } else {
                if (strategy.isPlayed()) {
                    if (loadCallback != null) {
                        loadCallback.onLoadFailed(strategy, adapterError, "ready");
                    }
                }
            }
            return;
        }
        // The error is reported only once per strategy, because a strategy that has already failed
        // is not reported again.
        if (!strategy.isLoadFailed()) {
            //内部拉取广告失败，非竞价异常
            reportError(strategy, "ready", adapterError.getErrorCode(), adapterError.getExternalErrorCode(), adapterError.getMessage());
        }
        // Results from strategies outside the current list belong to an older load and stop here.
        // The error report above has still been sent.
        if (adapterList != null && !adapterList.contains(strategy)) {
            //不是当前runtimeStrategies列表中返回的结果
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
            return;
        }
        handler.removeMessages(adapterTimeoutMsg, strategy);
        //记录失败原因
        failedErrors.put(strategy.getName() + "-" + strategy.getPlacementId(), adapterError);
        // The error is stored on the strategy, so checkLoadStatus can replay it for later loads
        // that reuse the strategy.
        strategy.setLoadFailed(true, adapterError);

        if (strategy.isHeaderBidding()) {
            if (strategy.isPreloaded()) {
                //同步头bidding请求的标记
                strategy.setPreloaded(false);
                return;
            }
        } else {
            if (strategy.isPlayed()) {
                if (loadCallback != null) {
                    loadCallback.onLoadCompleted(strategy);
                }
                if (strategy.isVideoCached()) {
                    strategy.setVideoCached(false);
                    return;
                }
            }
        }

        // This failure may unblock a strategy that loaded earlier but was waiting on this one. If
        // so, that strategy goes through the success path and the failure ends here.
        AdStrategy whenFailStrategy = isWhenFailCanReadyToOut(strategyResult, strategy);
        if (whenFailStrategy != null) {
            //如果当前广告加载失败后按顺序判断出可以输出之前在等待的广告
            adapterDidLoadAdSuccessAd(getAdapter(whenFailStrategy), whenFailStrategy);
            return;
        }
        // Lets the loader start its next strategy for this failure.
        if (strategyResult != null) {
            strategyResult.loadAd(strategy);
        }
        //全部请求失败
        if (failedErrors.keySet().size() == adapterList.size() && adStatus == AdStatus.AdStatusLoading) {
            // Every strategy has failed while still loading. Example: 3 strategies with 3 distinct
            // keys stored gives 3 == 3, so the load ends with ERROR_AD_NO_FILL carrying the JSON
            // summary.
            resetLoadState();
            handler.removeMessages(adapterTimeoutMsg);
            handler.removeMessages(loadTimeoutMsg);

            WindMillError readyError = WindMillError.ERROR_AD_NO_FILL.copy();
            readyError.setMessage(buildFailureSummary());

            // The errors are cleared after the summary is built, so the next load counts from
            // zero.
            failedErrors.clear();
            reportLoadFailure(readyError, strategy);
        }
    }

    /**
     * Impression handler: it records one play for frequency control, sends the start tracking and
     * reports, with AdStatsReporter code 1 where the ready event used 0. Then it tells the
     * listener on the main thread.
     */
    @Override
    public void adapterDidStartPlayingAd(final CustomAdapter baseCustomAdapter, final AdStrategy strategy) {
        //记录已播放次数
        FrequencyManager.getInstance().record(new FreEntity(strategy.getChannelId(), adRequest.getPlacementId(), strategy.getPlacementId()));
        sendTobidTracking("start", strategy, adRequest);
        PointReporter.report("start", adRequest, strategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setLoad_id(strategy.getSigLoadId());
                    pointEntityWind.setEcpm(String.valueOf(strategy.getECpm()));
                    pointEntityWind.setSub_category(String.valueOf(strategy.getPlayIndex()));
                    pointEntityWind.setCurrency_coefficient(String.valueOf(strategy.getWeight()));
                    Float ratio = strategy.getCurrencyRate();
                    if (ratio != null) {
                        pointEntityWind.setExchange_rate(String.valueOf(ratio));
                    }
                    if (waterfall != null) {
                        pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    //填充渠道requestId
                    fillPlatformRequestId(baseCustomAdapter, pointEntityWind);
                }
            }
        });
        //广告状态统计上报
        AdStatsReporter.getInstance().report(1, adRequest.getPlacementId(), strategy, getRequestId(baseCustomAdapter));
        handler.post(new Runnable() {
            public void run() {
                resetAdInfo(adRequest, strategy);
                if (adListener != null) {
                    adListener.onAdShown(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidFailToPlayingAd(final CustomAdapter baseCustomAdapter, final AdStrategy strategy, final WMAdapterError adapterError) {
    }

    /**
     * Click handler: it reports the click with the strategy's load id, weight and exchange rate
     * when one is set, then posts onAdClicked.
     */
    @Override
    public void adapterDidAdClick(final CustomAdapter baseCustomAdapter, final AdStrategy strategy) {
        PointReporter.report("click", adRequest, strategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setLoad_id(strategy.getSigLoadId());
                    pointEntityWind.setCurrency_coefficient(String.valueOf(strategy.getWeight()));
                    Float ratio = strategy.getCurrencyRate();
                    if (ratio != null) {
                        pointEntityWind.setExchange_rate(String.valueOf(ratio));
                    }
                    //填充渠道requestId
                    fillPlatformRequestId(baseCustomAdapter, pointEntityWind);
                }
            }
        });
        handler.post(new Runnable() {
            public void run() {
                resetAdInfo(adRequest, strategy);
                if (adListener != null) {
                    adListener.onAdClicked(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidPlayEndAd(CustomAdapter baseCustomAdapter, AdStrategy strategy) {
    }

    /**
     * Close handler: it reports the close with the strategy's load id, then posts onAdClosed.
     */
    @Override
    public void adapterDidCloseAd(final CustomAdapter baseCustomAdapter, final AdStrategy strategy) {
        PointReporter.report("close", adRequest, strategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) obj;
                    pointEntityWind.setLoad_id(strategy.getSigLoadId());
                }
            }
        });
        handler.post(new Runnable() {
            public void run() {
                resetAdInfo(adRequest, strategy);
                if (adListener != null) {
                    adListener.onAdClosed(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidRewardAd(CustomAdapter baseCustomAdapter, AdStrategy strategy, boolean rewarded) {
    }

    @Override
    public void adapterDidSkipAd(CustomAdapter baseCustomAdapter, AdStrategy strategy) {
    }

    //去释放
    public void release(boolean callSource) {
        // Removes every queued message and runnable, which ends the load timeout, adapter timeouts
        // and refresh ticks.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        //遍历所有的adapter
        if (adapterList != null) {
            // Each adapter of the current strategy list is unregistered and destroyed; strategies
            // without an adapter are skipped.
            for (AdStrategy info : adapterList) {
                CustomAdapter adapter = getAdapter(info);
                if (adapter != null) {
                    WMLogUtil.i("controller destroy adAdapter " + adapter.getClass().getSimpleName());
                    //全局adapter状态维护
                    AdapterRegistry.getInstance().unregister(adapter);
                    adapter.destroy();
                }
            }
        }
        if (strategyResult != null) {
            strategyResult.release();
        }
        isReady = false;
        // With the listener cleared, any adapter callback that posts after this point delivers
        // nothing to the host.
        adListener = null;
        reportDestroy(callSource, loadId, adRequest, null);
        clearAdapters();
    }

    /**
     * Implemented by the host. isCanRefresh decides whether a refresh tick reloads now or waits
     * for the view to become visible, and checkVisibleStart is called after the first non-refresh
     * banner is delivered.
     */
    public interface VisibilityCallback {
        boolean isCanRefresh();

        void checkVisibleStart();
    }
}
