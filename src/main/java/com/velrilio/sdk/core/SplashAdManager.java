/*
 * Runs one splash-ad request from filtering to display and teardown. After the request passes
 * filtering, a StrategyLoader is asked for a list of ad-source strategies, and each strategy is
 * loaded through a channel adapter. The ready ad is then either shown at once or held for a later
 * showAd call. Adapters report back through the WMAdConnector overrides: before onStrategyReady
 * (loadFinished false) their results go to the loader's ready or bidding callbacks, and afterwards
 * they move adStatus from Loading to Ready and Playing and finally back to None. A main-looper
 * Handler runs one overall load timer and one channel timer per strategy, and a success, a total
 * failure or a timeout cancels them. Errors pass through onSplashError, which notifies the
 * listener only while isReady is false and then tears adapters down in resetState.
 */
package com.velrilio.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.sdk.common.utils.Dips;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.ad.AdLoadCallbacks;
import com.velrilio.sdk.ad.AdStatsReporter;
import com.velrilio.sdk.ad.AdValidator;
import com.velrilio.sdk.ad.FrequencyManager;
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
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.splash.IWMSplashEyeAd;
import com.velrilio.sdk.splash.WMSplashAdRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Every channel adapter gets this manager as its connector, so adapter load, play, click and close
 * events arrive through the overrides below. The status, strategy list, ready map and loader
 * fields are inherited from AdLoadManager.
 */
public class SplashAdManager extends AdLoadManager implements WMAdConnector {

    /**
     * Hosts adapter loads and shows and gives access to the window for immersive mode and
     * decor-view layouts; a null activity makes loadAd fail with ERROR_AD_REQUEST before any
     * filtering.
     */
    private Activity activity;

    /**
     * Target view group for the ad. Only non-null arguments replace it, setupContainer falls back
     * to the window decor view when it is still null at show time, and resetState clears it.
     */
    private ViewGroup containerView;
    private WMSplashAdRequest adRequest;
    /**
     * Read once from the request; when true, resetState leaves rootLayout visible after a close or
     * error unless that layout was attached to the decor view.
     */
    private boolean disableAutoHide;

    private SplashAdListener listener;

    /**
     * Given by the strategy loader for the strategy it is currently loading or pricing; adapter
     * results are routed to these two callbacks only while loadFinished is false.
     */
    private AdLoadCallbacks.ReadyCallback readyCallback;
    private StrategyLoader.BiddingCallback biddingCallback;

    /**
     * True for loadAd, where handleLoadSuccess plays the ad as soon as it is ready. loadAdOnly
     * clears it so that showAd is allowed, and resetState sets it back to true, after which showAd
     * returns without doing anything.
     */
    private boolean loadAndShow = true;

    /**
     * Failures of the current load, keyed by strategy name and placement id. When its size reaches
     * adapterList's size the whole load is reported as no fill, with these errors serialized as
     * JSON; a repeated key overwrites its entry, so a strategy that fails twice counts once.
     */
    private Map<String, WMAdapterError> loadErrors;
    /**
     * A fresh UUID per initLoader call, stamped on the request, on each loaded strategy and on
     * every reported point so that events of one load can be grouped.
     */
    private String loadId = "";

    /**
     * Overall load timeout in seconds, taken from the placement's count setting; it is multiplied
     * by 1000 for the handler delay and also copied into each strategy's options as load_timeout.
     */
    private int loadTimeout;

    /**
     * Message code of the single overall load timer; removeMessages with this code alone cancels
     * the whole-load timeout.
     */
    private final int loadTimeoutWhat = 1000;

    /**
     * Message code of the per-strategy channel timers. Each message carries its AdStrategy as obj,
     * so one strategy's timer can be removed without touching the others.
     */
    private final int adTimeoutWhat = 2000;

    /**
     * Delay in milliseconds for a channel timer when the strategy's channel timeout is 0.
     */
    private long defaultAdTimeout = 3000;

    /**
     * Zero means no ad is being held. loadAdOnly compares the age of this value with the
     * configured ready-expiry window to decide whether to reuse the held ad or reload.
     */
    private long readyTimeMillis;//广告准备好的时间


    /**
     * Full-size layout that hosts the ad, either directly or through adContainerLayout. It is
     * created invisible, made visible only in playAd and hidden again in resetState.
     */
    private RelativeLayout rootLayout;

    /**
     * Created only by buildSplashLayout, where it fills the space above the bottom bar; when it is
     * set, playAd shows the ad in it instead of in rootLayout.
     */
    private RelativeLayout adContainerLayout;

    private ImageView iconImageView;

    private TextView titleTextView;

    private TextView descTextView;

    /**
     * Set to 1 when the request has no app description; the bar's icon height then drops from 80
     * dp to 60 dp and the description text is skipped.
     */
    private int noDescFlag;

    /**
     * True when rootLayout was added to the window decor view instead of to a caller container;
     * resetState then hides rootLayout whatever disableAutoHide says.
     */
    private boolean usingDecorView = false;

    /**
     * Bound to the main looper, so timeout messages and the posted adapter load and show calls all
     * run on the UI thread, one after another.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Overall timeout: after the loader is given its result, the code tries to rescue
                // the load with a reusable strategy before giving up.
                case loadTimeoutWhat: {
                    WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);

                    //广告整体超时回调
                    dispatchLoadResult(strategyResult);

                    // A reusable strategy gets priority 1 and is accepted by one of these routes.
                    // A header-bidding strategy with bid type 1 counts only when
                    // initAndLoadAdapter returns true, and with bid type 0 only when it is already
                    // ready. A non-bidding strategy counts when it is both played and ready, or,
                    // if it is not played, when its adapter already reports load success. Each
                    // accepted route returns early and skips the failure report below.
                    AdStrategy reusableAdapter = getReusableAdapter();
                    if (reusableAdapter != null) {
                        reusableAdapter.setPriority(1);
                        if (reusableAdapter.getHb() == 1) {
                            if (reusableAdapter.getBidType() == 1 && initAndLoadAdapter(reusableAdapter)) {
                                return;
                            } else if (reusableAdapter.getBidType() == 0 && reusableAdapter.isReady()) {
                                adapterDidLoadAdSuccessAd(getAdapter(reusableAdapter), reusableAdapter);
                                return;
                            }
                        } else {
                            if (reusableAdapter.isPlayed()) {
                                if (reusableAdapter.isReady()) {
                                    // Clearing the cached flag stops adapterDidLoadAdSuccessAd
                                    // from returning early for a played, video-cached strategy, so
                                    // that call reaches the success path.
                                    reusableAdapter.setVideoCached(false);
                                    adapterDidLoadAdSuccessAd(getAdapter(reusableAdapter), reusableAdapter);
                                    return;
                                }
                            } else {
                                CustomAdapter adapter = getAdapter(reusableAdapter);
                                if (adapter != null && adapter.isLoadSuccess()) {
                                    // Goes straight to handleLoadSuccess, bypassing the list and
                                    // readiness checks in adapterDidLoadAdSuccessAd.
                                    handleLoadSuccess(adapter,reusableAdapter);
                                    return;
                                }
                            }

                        }
                    }
                    // With no rescue, the status leaves Loading, so handleLoadSuccess and
                    // adapterDidFailToLoadAd no longer act on late adapter results. The loader is
                    // then stopped, the remaining bids are reported as lost, and the listener gets
                    // ERROR_LOAD_AD_TIME_OUT through reportFailure.
                    adStatus = AdStatus.AdStatusClose;
                    if (null != strategyResult) {
                        strategyResult.stopLoad();
                    }
                    reportBidLoss(adRequest, adapterList, loadId);
                    reportFailure(WindMillError.ERROR_LOAD_AD_TIME_OUT, adRequest.getPlacementId(), null);
                }
                break;
                // A channel timer fired. The strategy carried in obj is failed with
                // ERROR_CHANNEL_LOAD_AD_TIME_OUT through the normal failure path with a null
                // adapter, and that path may move on to another strategy or end the load.
                case adTimeoutWhat: {
                    try {
                        Object obj = msg.obj;
                        if (obj instanceof AdStrategy) {
                            AdStrategy adStrategy = (AdStrategy) obj;
                            WMAdapterError adapterError =
                                    new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(),
                                            WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                            adapterDidFailToLoadAd(null, adStrategy, adapterError);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
                break;
            }
        }
    };

    /**
     * Only stores its arguments and creates empty collections, and no loading starts until loadAd
     * or loadAdOnly is called; adRequest must be non-null because its auto-hide flag is read here.
     */
    public SplashAdManager(Activity activity, WMSplashAdRequest adRequest, SplashAdListener listener) {
        this.activity = activity;
        this.adRequest = adRequest;
        this.listener = listener;

        this.disableAutoHide = adRequest.isDisableAutoHideAd();
        adapterList = new ArrayList<>();
        loadErrors = new HashMap<>();
        adapterMap = new HashMap<>();

        readyTimeMillis = 0;
    }

    /**
     * Clears isReady so that this load can report one error, then either starts loading or turns
     * each filter outcome into a listener error. A rejected load never touches the timers or the
     * strategy lists, and a null container keeps whatever container is already set.
     */
    public void loadAd(ViewGroup containerView) {
        isReady = false;
        if (this.activity == null) {
            onSplashError(WindMillError.ERROR_AD_REQUEST, "");
            reportErrorEvent(null, "load", WindMillError.ERROR_AD_REQUEST.getErrorCode(), "", "Activity is null");
            return;
        }
        FilterResult filterResult = filterRequest(adRequest);
        switch (filterResult) {
            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                startLoading(containerView);
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                onSplashError(WindMillError.ERROR_NOT_INIT, adRequest.getPlacementId());
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                onSplashError(WindMillError.ERROR_AD_REQUEST, "");
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                onSplashError(WindMillError.ERROR_GDPR_DENIED, adRequest.getPlacementId());
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak " + adRequest.getPlacementId());
                onSplashError(WindMillError.ERROR_AD_LOAD_FAIL_LOADING, adRequest.getPlacementId());
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval " + adRequest.getPlacementId());
                onSplashError(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL, adRequest.getPlacementId());
                break;
        }
    }

    /**
     * Arms the overall timeout before clearing the previous load's strategies, ready map, errors
     * and ready time, then starts a new strategy load. For example, a count setting of 5 posts the
     * timeout 5000 ms later; any pending timeout is removed first, so only one can fire.
     */
    private void startLoading(ViewGroup containerView) {
        if (containerView != null) {
            this.containerView = containerView;
        }
        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(adRequest.getUserId());
        loadTimeout = SdkConfigManager.getInstance().getCountSetting(adRequest.getPlacementId());
        handler.removeMessages(loadTimeoutWhat);
        handler.sendEmptyMessageDelayed(loadTimeoutWhat, 1000l * loadTimeout);

        adapterList.clear();
        adapterMap.clear();
        loadErrors.clear();
        readyTimeMillis = 0;

        initLoader();
    }

    /**
     * Load-only entry point: clearing loadAndShow stops a success from playing the ad and lets
     * showAd work later. If an ad is already held and still fresh, it is reused instead of being
     * loaded again.
     */
    public void loadAdOnly() {

        loadAndShow = false;

        if(hasReadyAd()){

            long readyExpireMillis = SdkConfigManager.getInstance().getReadyExpireMillis();
            // True while the held ad is younger than the expiry window. For example, with a 30000
            // ms window and an ad that became ready 10000 ms ago, 10000 < 30000, so the ad is
            // reused and the listener hears of success on a later main-loop pass without a new
            // request.
            boolean readyOut = System.currentTimeMillis() - readyTimeMillis < readyExpireMillis;
            WMLogUtil.i(WMLogUtil.TAG,"------------loadAdOnly------------已ready广告是否在有效期:"+readyExpireMillis);
            if(readyOut){
                recordLoadStart(adRequest);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onSplashAdSuccessLoad(adRequest.getPlacementId());
                        }
                    }
                });
            }else{
                // A held ad that is too old starts a full new load, passing no container so that
                // any stored one is kept.
                this.loadAd(null);
            }

        }else{
            this.loadAd(null);
        }
    }

    /**
     * Only works after loadAdOnly; while loadAndShow is true it returns without doing anything,
     * because that mode plays on load. A non-null container replaces the stored one before the
     * ready strategy is looked up.
     */
    public void showAd(ViewGroup containerView) {
        if (loadAndShow) {
            return;
        }
        if (containerView != null) {
            this.containerView = containerView;
        }
        playAd();
    }

    /**
     * Builds one AdInfo per strategy in adapterMap, each filled from the request. It returns null
     * when the status is not Ready, when the map is empty or when building throws.
     */
    public List<AdInfo> getAdInfoList() {
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return null;
            }
            if (adapterMap != null && adapterMap.size() > 0) {
                List<AdInfo> adInfoList = new ArrayList<>();
                for (Map.Entry<String, AdStrategy> entry :
                        adapterMap.entrySet()) {
                    AdStrategy adStrategy = entry.getValue();
                    AdInfo adInfo = new AdInfo(adStrategy);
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
     * True only when the status is Ready and some strategy in the current list is in the ready
     * map, is not expired, passes AdValidator and is reported ready by its adapter; any exception
     * counts as not ready.
     */
    public boolean hasReadyAd() {
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return false;
            }
            if (adapterList != null) {
                for (AdStrategy adStrategy : adapterList) {
                    WindMillError windMillError = AdValidator.validateAd(adStrategy);
                    WMLogUtil.d(WMLogUtil.TAG,adStrategy.getName()+"------------isReady(isExpired)------------" + adStrategy.isExpired());
                    // Expired or invalid strategies are skipped rather than ending the search, so
                    // a later strategy in the list can still make the result true.
                    if (adapterMap.containsValue(adStrategy) && adStrategy.isExpired() == false) {
                        if (windMillError == null) {
                            CustomAdapter adapter = getAdapter(adStrategy);
                            if (adapter != null && adapter.isReady(adStrategy)) {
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
     * Takes the first playable strategy from getReadyStrategy. If there is none, the error is
     * reported at the play stage and passed to onSplashError, which also resets all state when it
     * notifies.
     */
    private void playAd() {
        usingDecorView = false;
        getReadyStrategy(new ReadyStrategyCallback() {
            @Override
            public void onReady(CustomAdapter adapter, AdStrategy adStrategy) {
                // Immersive full-screen mode is used when a branded layout will be built, or when
                // the ad will be drawn over the decor view because no container was given.
                if (!TextUtils.isEmpty(adRequest.getAppTitle()) || containerView == null) {
                    hideSystemUi();
                }

                // The host layout must exist before it is made visible. The adapter call is
                // posted, so showInnerAd runs after this callback has returned and the status has
                // already become Playing.
                setupContainer();
                if (null != rootLayout) {
                    rootLayout.setVisibility(View.VISIBLE);
                }
                adStrategy.resetReadyTime();

                // The held-ad timestamp is cleared because this show consumes the ad.
                readyTimeMillis = 0;

                reportEvent(null, "vopen", adStrategy);


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adContainerLayout != null) {
                            adapter.showInnerAd(activity, adContainerLayout, adStrategy);
                        } else {
                            adapter.showInnerAd(activity, rootLayout, adStrategy);
                        }
                    }
                });

                adStatus = AdStatus.AdStatusPlaying;
            }

            @Override
            public void onError(WindMillError error) {
                reportErrorEvent(null, "play", error.getErrorCode(), "", error.getMessage());
                onSplashError(error, adRequest.getPlacementId());
            }
        });


    }

    /**
     * Sends a tracking point for the strategy, adding the load id, eCPM, play index, weight, the
     * exchange rate if any, the waterfall load model and concurrency, and the adapter's platform
     * request id. playAd sends vopen with a null adapter, and the start callback sends start.
     */
    private void reportEvent(CustomAdapter adapter, String event, AdStrategy adStrategy) {
        PointReporter.report(event, adRequest, adStrategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) object;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setEcpm(String.valueOf(adStrategy.getECpm()));
                    pointEntityWind.setSub_category(String.valueOf(adStrategy.getPlayIndex()));
                    pointEntityWind.setCurrency_coefficient(String.valueOf(adStrategy.getWeight()));
                    Float price = adStrategy.getCurrencyRate();
                    if (price != null) {
                        pointEntityWind.setExchange_rate(String.valueOf(price));
                    }
                    if (null != waterfall) {
                        pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    fillPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });
    }

    /**
     * Starts a new load round with a new loadId, clears loadFinished and callbackReady, and drops
     * the old ready callback. The StrategyLoader and its callback object are created only while
     * strategyResult is null, and loadStrategy is called on every round.
     */
    private void initLoader() {
        this.loadId = UUID.randomUUID().toString();
        adRequest.setLoadId(this.loadId);
        loadFinished = false;
        readyCallback = null;
        callbackReady = false;
        if (null == strategyResult) {
            strategyResult = new StrategyLoader(this, new StrategyLoader.LoaderCallback() {

                // The loader asks for a plain load before the list is final; the ready callback is
                // kept so that adapter results can be returned to the loader.
                @Override
                public void loadAd(AdStrategy strategy, AdLoadCallbacks.ReadyCallback readyCallback) {

                    SplashAdManager.this.readyCallback = readyCallback;

                    loadBiddingPrice(strategy, false);
                }

                // The loader asks for a bid price; the answer comes back through
                // adapterDidLoadBiddingPriceSuccess, or a failure through notifyLoadFailure, using
                // the stored bidding callback.
                @Override
                public void requestBidPrice(AdStrategy strategy, StrategyLoader.BiddingCallback biddingCallback) {
                    SplashAdManager.this.biddingCallback = biddingCallback;

                    loadBiddingPrice(strategy, true);

                }

                @Override
                public Map<String, String> getBiddingOptions(AdStrategy strategy) {
                    return loadBidToken(strategy);
                }

                // A strategy that has already played is not loaded again; checkLoadStatus replays
                // its stored ready or failed state. Any other strategy is initialized and loaded.
                @Override
                public void onAdLoadStart(AdStrategy strategy) {
                    WMLogUtil.i(WMLogUtil.TAG,"------------adapterLoadPassFilter------------"+strategy.getName());
                    if (strategy.isPlayed()) {
                        checkLoadStatus(strategy);
                    } else {
                        initAndLoadAdapter(strategy);
                    }
                }

                // Like onAdLoadStart, except that header-bidding strategies also only have their
                // existing status replayed instead of being loaded again.
                @Override
                public void onAdLoadEnd(AdStrategy strategy) {
                    WMLogUtil.i(WMLogUtil.TAG,"------------adapterLoadPassFilterBackup------------"+strategy.getName());
                    if (strategy.isHeaderBidding() || strategy.isPlayed()) {
                        checkLoadStatus(strategy);
                    } else {
                        initAndLoadAdapter(strategy);
                    }
                }

                @Override
                public void onAdError(final AdStrategy strategy, final WindMillError error) {
                    adapterDidFailToLoadAd(null, strategy,new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }

                // Marks the strategy list as final. From here on, adapter results go through the
                // ready and failure handling instead of the loader callbacks, and the bidding
                // callback is dropped so that late price answers are ignored. The loader's list
                // replaces adapterList, which the no-fill count and the current-stage checks both
                // use.
                @Override
                public void onStrategyReady(List<AdStrategy> adStrategies, LoadConfig loadConfig) {
                    loadFinished = true;

                    if (null != biddingCallback) {
                        biddingCallback = null;
                    }

                    // 策略加载完毕
                    adapterList = adStrategies;
                    waterfall = loadConfig;
                }

                // Strategy loading failed; the listener is told through reportFailure unless
                // callbackReady has been set.
                @Override
                public void onLoadFailed(final WindMillError error, String placementId) {
                    loadFinished = true;
                    if (null != biddingCallback) {
                        biddingCallback = null;
                    }
                    if (callbackReady) {
                        return;
                    }
                    reportFailure(error, adRequest.getPlacementId(), null);
                }
            });
        }
        strategyResult.loadStrategy(this.adRequest, this);

    }

    /**
     * Replays a strategy's stored outcome. A ready strategy goes to the success path, and a failed
     * one goes to the failure path, with a generic adapter-load error when none was saved. A
     * strategy that is still loading is left for its adapter's own callback.
     */
    private void checkLoadStatus(AdStrategy adInfo) {
        if (adInfo.isReady()) {
            adapterDidLoadAdSuccessAd(getAdapter(adInfo), adInfo);
        } else if (adInfo.isLoadFailed()) {
            WMAdapterError loadError = adInfo.getLoadError();
            if (loadError == null) {
                loadError = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(),
                        "getPreloadAdapterError is null");
            }
            adapterDidFailToLoadAd(getAdapter(adInfo), adInfo, loadError);
        } else {
            WMLogUtil.i(WMLogUtil.TAG,"------------checkLoadStatus------------isLoading------------"+adInfo.getName());
        }
    }

    /**
     * An error reported by an adapter is handled exactly like a load failure.
     */
    @Override
    public void onAdapterError(AdStrategy adInfo, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG,"------------notifyPreloadTimeOut------------"+adInfo.getName());
        this.adapterDidFailToLoadAd(getAdapter(adInfo), adInfo, error);
    }

    /**
     * Resolves and initializes the channel adapter for the strategy and asks it for bidding
     * parameters, with the load id stamped first so that the request belongs to this load. It
     * returns null when no adapter class resolves, when initialization gives null or when anything
     * throws.
     */
    public Map<String, String> loadBidToken(AdStrategy adStrategy) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------"+adStrategy.getName());
            String adapterName = AdapterClassResolver.resolveAdapterClass(adStrategy);
            if (TextUtils.isEmpty(adapterName)) {
                return null;
            }
            CustomAdapter adapter = this.initializeChannelAdapter(this.adRequest, adStrategy, adapterName, this);
            if (adapter != null) {
                adRequest.setLoadId(loadId);
                adStrategy.setSigLoadId(loadId);
                //获取竞价token
                return adapter.loadBidding(activity, this.adRequest, adStrategy);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a failure to the loader callback that matches the request type: price requests go to
     * the bidding callback, and plain loads go to the ready callback with stage ready. Nothing is
     * sent when that callback is null.
     */
    private void notifyLoadFailure(boolean getPrice,final AdStrategy adStrategy,final WMAdapterError error){
        if(getPrice){
            if (null != biddingCallback) {
                SplashAdManager.this.biddingCallback.onPriceFail(adStrategy, error);
            }
        } else {
            if (null != readyCallback) {
                SplashAdManager.this.readyCallback.onLoadFailed(adStrategy, error, "ready");
            }
        }
    }

    /**
     * Serves the loader's pre-final loads and price requests. It resolves and initializes the
     * adapter, reports a load point, stamps the load id and timeout, registers the adapter and
     * posts loadInnerAd to the main thread with the bidding flag. It arms no channel timer, and
     * every failure, exceptions included, goes to the loader callback rather than to
     * adapterDidFailToLoadAd.
     */
    public void loadBiddingPrice(final AdStrategy adInfo, final boolean isBidding) {
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------"+adInfo.getName()+":"+isBidding);

            final String adapterName = AdapterClassResolver.resolveAdapterClass(adInfo);
            if (TextUtils.isEmpty(adapterName)) {
                notifyLoadFailure(isBidding,adInfo,new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(),
                        WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            } else {
                final CustomAdapter adapter = this.initializeChannelAdapter(this.adRequest, adInfo, adapterName, this);
                if (adapter != null) {

                    reportLoadEvent(adInfo);

                    adRequest.setLoadId(loadId);
                    adInfo.setSigLoadId(loadId);
                    adInfo.getOptions().put("load_timeout",loadTimeout);
                    AdapterRegistry.getInstance().register(adapter);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.loadInnerAd(activity, containerView, adRequest, adInfo, isBidding);
                        }
                    });

                } else {
                    notifyLoadFailure(isBidding,adInfo,new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(),
                            WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                }
            }
        } catch (Throwable e) {
            notifyLoadFailure(isBidding,adInfo,new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }


    }

    /**
     * load_type is 0 for load-and-show and 1 for load-only, and execution_scene is 0 once the
     * strategy list is final and 1 before. is_minor and is_unpersonalized are the inverses of the
     * global adult and personalized flags.
     */
    private void reportLoadEvent(final AdStrategy adInfo) {
        PointReporter.report("load", adRequest, adInfo, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) object;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setLoad_type(loadAndShow ? "0" : "1");

                    pointEntityWind.setExecution_scene(loadFinished ? "0" : "1");
                    pointEntityWind.setIs_out_sdk("1");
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
     * Marks the strategy as loaded, then resolves, initializes and version-checks its adapter
     * before starting a timed load. It returns true only when a bidding strategy's adapter already
     * reports load success and is passed straight to the success path; every other outcome returns
     * false, including failures sent to adapterDidFailToLoadAd.
     */
    private  boolean initAndLoadAdapter(final AdStrategy adInfo){
        try {
            adInfo.setLoaded(true);
            WMLogUtil.i("------------adapterInitAndLoad------------"+adInfo.getName());
            String adapterName = AdapterClassResolver.resolveAdapterClass(adInfo);
            if (TextUtils.isEmpty(adapterName)) {
                adapterDidFailToLoadAd(null, adInfo, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(),
                        WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            } else {
                final CustomAdapter adapter = this.initializeChannelAdapter(this.adRequest, adInfo, adapterName, this);
                if (adapter != null) {

                    WMAdapterError adapterError = checkAdapterVersion(adapter, adInfo);

                    if (adapterError != null) {
                        adapterDidFailToLoadAd(adapter, adInfo, adapterError);
                        return false;
                    }

                    adRequest.setLoadId(loadId);
                    adInfo.setSigLoadId(loadId);
                    adInfo.getOptions().put("load_timeout",loadTimeout);
                    reportLoadEvent(adInfo);
                    // The win is reported before the load starts, so it is sent even if the load
                    // then fails.
                    reportBidWin(adRequest, adapter, adInfo, loadId);
                    // A bidding strategy whose adapter already reports load success skips a second
                    // load and goes straight to the success path.
                    if (adInfo.isBidding()) {
                        if (adapter.isLoadSuccess()) {
                            //adapter load success
                            WMLogUtil.i("Load复用已经Load成功的的adapter:"+adInfo.getName()+":"+adInfo.getPlacementId());
                            adapterDidLoadAdSuccessAd(adapter, adInfo);
                            return true;
                        }
                        startAdapterLoad(adInfo,adapter);
                    } else {
                        startAdapterLoad(adInfo,adapter);
                    }
                } else {

                    adapterDidFailToLoadAd(null, adInfo, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(),
                            WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                }
            }
        } catch (Throwable e) {
            adapterDidFailToLoadAd(null, adInfo, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
        return false;
    }

    /**
     * Replaces any pending channel timer for this strategy, then posts the non-bidding load. For
     * example, a channel timeout of 4 gives a 4000 ms timer, and 0 falls back to 3000 ms; if the
     * timer fires first, the strategy fails with a channel timeout.
     */
    private void startAdapterLoad(final AdStrategy adInfo,final CustomAdapter adapter) {
        handler.removeMessages(adTimeoutWhat, adInfo);
        Message message = Message.obtain(handler, adTimeoutWhat, adInfo);
        if (adInfo.getChannelTimeout() != 0) {
            handler.sendMessageDelayed(message, adInfo.getChannelTimeout() * 1000);
        } else {
            handler.sendMessageDelayed(message, defaultAdTimeout);
        }

        AdapterRegistry.getInstance().register(adapter);
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.loadInnerAd(activity, containerView, adRequest, adInfo, false);

            }
        });
    }

    /**
     * With an app title, a branded layout is built on the decor view and any caller container is
     * ignored. Otherwise a full-size, invisible rootLayout is added to the caller container, or to
     * the decor view when no container was given.
     */
    private void setupContainer() {
        // 如果需要自定义开屏的样式，必须添加
        if (!TextUtils.isEmpty(adRequest.getAppTitle())) {
            buildSplashLayout(activity);
        } else {
            if (containerView == null) {
                usingDecorView = true;
                containerView = (ViewGroup) activity.getWindow().getDecorView();
            }
            rootLayout = new RelativeLayout(containerView.getContext());
            rootLayout.setVisibility(View.INVISIBLE);
            rootLayout.setId(ClientMetadata.generateViewId());
            RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            containerView.addView(rootLayout, rootParams);
        }
    }

    /**
     * Builds the branded layout on the decor view. adContainerLayout fills the space from the top
     * down to a 100 dp white bar at the bottom, and the bar centers the app icon with the title,
     * and the optional description, to its right. The content height is 80 dp, or 60 dp without a
     * description, and the icon is square at that height.
     */
    private void buildSplashLayout(Activity activity) {
        usingDecorView = true;
        rootLayout = new RelativeLayout(activity);
        rootLayout.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(rootLayout, rootParams);
        RelativeLayout bottomLayout = new RelativeLayout(activity);
        bottomLayout.setId(ClientMetadata.generateViewId());

        adContainerLayout = new RelativeLayout(activity);
        adContainerLayout.setId(ClientMetadata.generateViewId());
        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        centerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The ABOVE rule needs the bar's id, so the bar is given an id before this rule is built.
        centerParams.addRule(RelativeLayout.ABOVE, bottomLayout.getId());

        float bottomLayoutHeight = 80;
        bottomLayout.setBackgroundColor(Color.WHITE);
        if (TextUtils.isEmpty(adRequest.getAppDesc())) {
            bottomLayoutHeight = 60;
            noDescFlag = 1;
        }

        RelativeLayout mainLayout = new RelativeLayout(activity);
        addAppIcon(mainLayout, bottomLayoutHeight);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        addAppTitle(layout, adRequest.getAppTitle());
        int margin = Dips.asIntPixels(10, activity);
        if (noDescFlag != 1) {
            addAppDesc(layout, adRequest.getAppDesc(), margin);
        }
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainLayoutParams.leftMargin = margin;
        // RIGHT_OF and CENTER_VERTICAL refer to iconImageView, so addAppIcon must run before this
        // line.
        mainLayoutParams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
        mainLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, iconImageView.getId());
        mainLayout.addView(layout, mainLayoutParams);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Dips.dipsToIntPixels(bottomLayoutHeight, activity));
        bottomParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bottomLayout.addView(mainLayout, bottomParams);
        rootLayout.addView(adContainerLayout, centerParams);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Dips.dipsToIntPixels(100, activity));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(bottomLayout, layoutParams);

    }

    /**
     * Loads the host application's launcher icon through the package manager.
     */
    private Drawable getAppIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    /**
     * Creates the square icon view, layoutHeightW dp on each side, and stores it in iconImageView
     * so that the text block can be placed beside it; the image is set only when an icon is
     * returned.
     */
    private void addAppIcon(RelativeLayout layout, float layoutHeightW) {
        iconImageView = new ImageView(activity);
        iconImageView.setId(ClientMetadata.generateViewId());
        iconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Drawable icon = getAppIcon(activity);
        if (icon != null) {
            iconImageView.setImageDrawable(icon);
        }
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                Dips.dipsToIntPixels(layoutHeightW, activity), Dips.dipsToIntPixels(layoutHeightW, activity));
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(iconImageView, iconParams);
    }

    private void addAppTitle(LinearLayout layout, String title) {
        titleTextView = new TextView(activity);
        titleTextView.setText(title);
        titleTextView.setId(ClientMetadata.generateViewId());
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextColor(Color.parseColor("#535353"));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        titleTextView.setMaxEms(10);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setSingleLine();
        titleTextView.setPadding(0, 0, 0, 0);
        titleTextView.setIncludeFontPadding(false);
        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bodyParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(titleTextView, bodyParams);
    }

    private void addAppDesc(LinearLayout layout, String desc, int topMargin) {
        descTextView = new TextView(activity);
        descTextView.setText(desc);
        descTextView.setGravity(Gravity.CENTER);
        descTextView.setTextColor(Color.parseColor("#aaaaaa"));
        descTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        descTextView.setMaxEms(20);
        descTextView.setEllipsize(TextUtils.TruncateAt.END);
        descTextView.setSingleLine();
        descTextView.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = topMargin;
        bodyParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(descTextView, bodyParams);
    }

    /**
     * On API 19 and above, sets the immersive and hide-navigation flags on the window attributes
     * and adds FLAG_FULLSCREEN to hide the status bar; older versions are left unchanged.
     */
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.setAttributes(layoutParams);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Walks adapterList in order and passes to onReady the first strategy that is in the ready
     * map, is not expired, is valid and is reported ready by its adapter. Ready-map members that
     * fail a check are reported as play errors and skipped. If no strategy qualifies, onError gets
     * the validator error of the last strategy in the list, or ERROR_AD_NOT_READY when that error
     * is null.
     */
    public void getReadyStrategy(ReadyStrategyCallback callback) {
        if (adStatus != AdStatus.AdStatusReady) {
            WMLogUtil.e("adStatus not ready  is " + adStatus);
            if (null != callback) {
                callback.onError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }

        if (adapterList.isEmpty()) {
            WMLogUtil.e("strategies is empty");
            if (null != callback) {
                callback.onError(WindMillError.ERROR_NULL_STRATEGY);
            }
            return;
        }

        if (adapterMap.isEmpty()) {
            WMLogUtil.e("readyList is empty");
            if (null != callback) {
                callback.onError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }

        WindMillError windMillError = null;

        for (AdStrategy adStrategy : adapterList) {
            windMillError = AdValidator.validateAd(adStrategy);
            if (adapterMap.containsValue(adStrategy)) {
                // An expired strategy that is otherwise valid is reported with
                // ERROR_AD_PLAY_NETWORK_EXPIRED.
                if (adStrategy.isExpired() || windMillError != null) {
                    WindMillError playError = windMillError;
                    if (playError == null) {
                        playError = WindMillError.ERROR_AD_PLAY_NETWORK_EXPIRED;
                    }
                    reportErrorEvent(adStrategy, "play", playError.getErrorCode(), "", playError.getMessage());
                } else {
                    CustomAdapter adapter = getAdapter(adStrategy);
                    if (adapter != null && adapter.isReady(adStrategy)) {
                        WMLogUtil.i(WMLogUtil.TAG,"getReadyStrategy isReady true " + adStrategy.getName() + " load Id " + loadId);
                        if (null != callback) {
                            callback.onReady(adapter, adStrategy);
                            return;
                        }
                    } else {
                        reportErrorEvent(adStrategy, "play", WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY.getErrorCode(), "", WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY.getMessage());
                    }
                }
            }
        }

        if (null != callback) {
            if (windMillError != null) {
                callback.onError(windMillError);
            } else {
                callback.onError(WindMillError.ERROR_AD_NOT_READY);
            }
        }
    }

    /**
     * Turns each recorded failure into a one-entry map from strategy key to error text, giving the
     * JSON list used as the no-fill message; it iterates over a copy of the keys.
     */
    private String buildErrorJson() {
        List<Map<String, String>> logs = new ArrayList<Map<String, String>>();
        CopyOnWriteArraySet<String> loadLogs = new CopyOnWriteArraySet<String>(loadErrors.keySet());
        for (String s : loadLogs) {
            WMAdapterError adapterError = loadErrors.get(s);
            if (null != adapterError) {
                Map<String, String> mLog = new HashMap<String, String>();
                mLog.put(s, adapterError.toString());
                logs.add(mLog);
            }
        }
        return JSONSerializer.Serialize(logs);
    }

    /**
     * Reports an error point for a stage such as load, ready or play, with the load id and whether
     * the strategy list was final.
     */
    private void reportErrorEvent(final AdStrategy adInfo, String stage, int errorCode, String subMessage, String message) {
        PointReporter.report("error", stage, adRequest, adInfo, errorCode, subMessage, message, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) object;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setExecution_scene(loadFinished ? "0" : "1");
                }
            }
        });
    }

    /**
     * Reports a click point with the load id, weight, the exchange rate if any and the platform
     * request id, then passes adInfo to the listener after fillAdInfo has run for this strategy.
     */
    @Override
    public void adapterDidAdClick(final CustomAdapter adapter, final AdStrategy strategy) {
        fillAdInfo(adRequest,strategy);
        PointReporter.report("click", adRequest, strategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) object;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setCurrency_coefficient(String.valueOf(strategy.getWeight()));
                    Float price = strategy.getCurrencyRate();
                    if (price != null) {
                        pointEntityWind.setExchange_rate(String.valueOf(price));
                    }
                    fillPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });

        if (null != listener) {
            listener.onSplashAdClicked(adInfo);
        }
    }

    /**
     * The price reaches the loader only while a bidding callback is held; after onStrategyReady or
     * onLoadFailed that callback is null and the price is dropped.
     */
    @Override
    public void adapterDidLoadBiddingPriceSuccess(CustomAdapter adapter, AdStrategy strategy, String price) {
        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + strategy.getName() + "], price = [" + price + "]");
        if (null != biddingCallback) {
            biddingCallback.onPriceSuccess(strategy, price);
        }
    }

    /**
     * Only reports: a ready point with the load context and a stats event with code 0. It changes
     * no load state, which is left to adapterDidLoadAdSuccessAd, and it swallows exceptions so
     * that reporting cannot break the adapter callback.
     */
    @Override
    public void adapterDidLoadAdReady(final CustomAdapter adapter, final AdStrategy strategy) {
        try {
            WMLogUtil.i(WMLogUtil.TAG,"adapterDidLoadAdReady() called with: strategy = [" + strategy.getName() + "] ");

            PointReporter.report("ready", adRequest, strategy, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object object) {
                    if (object instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) object;
                        pointEntityWind.setLoad_id(loadId);
                        pointEntityWind.setExecution_scene(loadFinished ? "0" : "1");
                        if (null != waterfall) {
                            pointEntityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                            pointEntityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                        fillPlatformRequestId(adapter, pointEntityWind);
                    }
                }
            });
            AdStatsReporter.getInstance().report(0, adRequest.getPlacementId(), strategy, getRequestId(adapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before the list is final, a success only goes to the loader's ready callback. After that,
     * strategies outside the current list are ignored, the channel timer is cancelled and the
     * strategy is marked ready. A preloaded header-bidding strategy, or a played and video-cached
     * one, clears that flag and stops here, and otherwise isWhenSuccessCanReadyToOut decides
     * whether this success ends the load.
     */
    @Override
    public void adapterDidLoadAdSuccessAd(CustomAdapter adapter, AdStrategy strategy) {
        WMLogUtil.i("adapterDidLoadAdSuccessAd() called with: strategy = [" + strategy.getName() + "] " + loadFinished);
        if (!loadFinished) {
            if (null != readyCallback) {
                readyCallback.onReady(strategy, adapter);
            }
            return;
        }

        // A null adapterList lets every strategy through this check.
        if (adapterList != null && !adapterList.contains(strategy)) {
            WMLogUtil.i(WMLogUtil.TAG,"adapterDidLoadAdSuccessAd but is not current stage");
            return;
        }

        handler.removeMessages(adTimeoutWhat, strategy);

        strategy.setReady(true);
        if (strategy.isHeaderBidding()) {
            if (strategy.isPreloaded()) {
                strategy.setPreloaded(false);
                return;
            }
        } else {
            if (strategy.isPlayed()) {
                if (null != readyCallback) {
                    readyCallback.onLoadCompleted(strategy);
                }
                if (strategy.isVideoCached()) {
                    strategy.setVideoCached(false);
                    return;
                }
            }
        }

        if (!isWhenSuccessCanReadyToOut(strategyResult, strategy)) {
            return;
        }

        handleLoadSuccess(adapter,strategy);

    }

    /**
     * Finishes the load with this strategy: reports lower-priced losses, stops the loader, records
     * the adapter's ready time and puts the strategy in adapterMap. Only the first success while
     * Loading moves the status to Ready, cancels the overall timer, records readyTimeMillis and
     * notifies the listener. Later successes still enter the map but change nothing else, and in
     * load-and-show mode the ad plays at once.
     */
    public void handleLoadSuccess(CustomAdapter adapter, AdStrategy strategy){
        reportLowPriceLoss(adRequest, adapterList, strategy, loadId);
        if (null != strategyResult) {
            strategyResult.stopLoad();
        }

        if (null != adapter) {
            strategy.setReadyTime(adapter.getAdapterReadyTime());
        }
        if (null != adapterMap) {
            // Keyed by channel placement key, so a second success with the same key replaces the
            // earlier entry instead of adding another.
            adapterMap.put(strategy.getChannelPlacementKey(), strategy);
        }


        if (adStatus != AdStatus.AdStatusReady && adStatus != AdStatus.AdStatusClose) {
            if (adStatus == AdStatus.AdStatusLoading) {
                adStatus = AdStatus.AdStatusReady;
                handler.removeMessages(loadTimeoutWhat);
                readyTimeMillis = System.currentTimeMillis();
                onAdapterReady(adapter, strategy, loadId, adRequest);
                if (null != listener) {
                    listener.onSplashAdSuccessLoad(adRequest.getPlacementId());
                }
                if (loadAndShow) {
                    playAd();
                }
            } else {
                WMLogUtil.i("not do splashAd load ad");
            }
        } else {
            WMLogUtil.i("has send notify splashAd load success,F don't do again");
        }
    }

    /**
     * Before the list is final, the failure goes to the bidding callback for bidding strategies,
     * or to the ready callback for played ones, and nothing else happens. After that, each failure
     * is reported at most once per strategy and ignored for strategies outside the list; while
     * Loading, it is recorded and used to choose the next step.
     */
    @Override
    public void adapterDidFailToLoadAd(final CustomAdapter adapter, final AdStrategy strategy, final WMAdapterError error) {
        WMLogUtil.e("adapterDidFailToLoadAd: strategy = [" + strategy.getName() + "], error = [" + error + "]");
        try {
            // The adapter may be null here, and any exception from unregistering is ignored so
            // that failure handling continues.
            AdapterRegistry.getInstance().unregister(adapter);
        } catch (Exception e) {
        }
        if (!loadFinished) {
            if (strategy.isBidding()) {
                if (null != biddingCallback) {
                    biddingCallback.onPriceFail(strategy, error);
                }
            } else {
                if (strategy.isPlayed()) {
                    if (null != readyCallback) {
                        readyCallback.onLoadFailed(strategy, error, "ready");
                    }
                }
            }
            return;
        }
        // isLoadFailed is set further down, so a repeated failure of the same strategy is not
        // reported twice.
        if (!strategy.isLoadFailed()) {
            reportErrorEvent(strategy, "ready", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
        }

        if (adapterList != null && !adapterList.contains(strategy)) {
            WMLogUtil.i(WMLogUtil.TAG,"adapterDidFailToLoadAd but is not current stage");
            return;
        }
        handler.removeMessages(adTimeoutWhat, strategy);
        if (adStatus != AdStatus.AdStatusReady && adStatus != AdStatus.AdStatusClose) {
            if (adStatus == AdStatus.AdStatusLoading) {
                // The error is recorded and the strategy marked failed before the early returns
                // below, so even a consumed preload still counts toward the no-fill total.
                loadErrors.put(strategy.getName() + "-" + strategy.getPlacementId(), error);
                strategy.setLoadFailed(true, error);
                if (strategy.isHeaderBidding()) {
                    if (strategy.isPreloaded()) {
                        strategy.setPreloaded(false);
                        return;
                    }
                } else {
                    if (strategy.isPlayed()) {
                        if (null != readyCallback) {
                            readyCallback.onLoadCompleted(strategy);
                        }
                        if (strategy.isVideoCached()) {
                            strategy.setVideoCached(false);
                            return;
                        }
                    }
                }
                // The loader may name another strategy that can be used instead; it is fed to the
                // success path as if it had just succeeded.
                AdStrategy loadNextStrategy = isWhenFailCanReadyToOut(strategyResult, strategy);
                if (null != loadNextStrategy) {
                    adapterDidLoadAdSuccessAd(getAdapter(loadNextStrategy), loadNextStrategy);
                    return;
                }

                WMLogUtil.i(WMLogUtil.TAG,"loadErrorADStrategy: " + loadErrors.size());

                // While fewer failures than strategies are recorded, the loader's loadAd is called
                // with the failed strategy. For example, 2 errors out of 3 strategies carry on,
                // while 3 out of 3 cancel all timers and report no fill, with the JSON of every
                // error as the message.
                if (loadErrors.size() < adapterList.size()) {
                    if (null != strategyResult) {
                        strategyResult.loadAd(strategy);
                    }
                } else {
                    handler.removeMessages(adTimeoutWhat);
                    handler.removeMessages(loadTimeoutWhat);
                    WindMillError finalError = WindMillError.ERROR_AD_NO_FILL.copy();
                    finalError.setMessage(buildErrorJson());
                    reportFailure(finalError, adRequest.getPlacementId(), strategy);

                }
            } else {
                WMLogUtil.i("not do splashAd load ad");
            }
        } else {
            WMLogUtil.i(WMLogUtil.TAG,"splash ad has ready or closed");
        }

    }

    /**
     * When play starts: resets adInfo for this strategy, records a frequency entry for the channel
     * and both placements, sends the start tracking and a start point, and reports stats code 1
     * before telling the listener the ad is presented.
     */
    @Override
    public void adapterDidStartPlayingAd(CustomAdapter adapter, AdStrategy strategy) {
        resetAdInfo(adRequest,strategy);
        FrequencyManager.getInstance().record(new FreEntity(strategy.getChannelId(), adRequest.getPlacementId(), strategy.getPlacementId()));

        sendTobidTracking("start", strategy, adRequest);
        //上报 start
        reportEvent(adapter, "start", strategy);

        AdStatsReporter.getInstance().report(1, adRequest.getPlacementId(), strategy, getRequestId(adapter));
        if (null != listener) {
            listener.onSplashAdSuccessPresent(adInfo);
        }
    }

    /**
     * Wraps the adapter error in a copy of ERROR_AD_PLAY whose message embeds the original code
     * and message, for example {error_code: 500, message: timeout}. It reports the failure at the
     * play stage and passes it to onSplashError, which notifies only while isReady is false.
     */
    @Override
    public void adapterDidFailToPlayingAd(final CustomAdapter adapter, final AdStrategy strategy, final WMAdapterError error) {
        WindMillError finalError = WindMillError.ERROR_AD_PLAY.copy();
        finalError.setMessage(String.format("{error_code: %s, message: %s}", error.getErrorCode(), error.getMessage()));
        reportErrorEvent(strategy, "play", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
        onSplashError(finalError, adRequest.getPlacementId());
    }

    /**
     * The adapter supplies the splash-eye object, so it is expected to be non-null whenever a
     * listener is set; afterwards a close point is reported and all state is reset.
     */
    @Override
    public void adapterDidCloseAd(final CustomAdapter adapter, final AdStrategy strategy) {
        fillAdInfo(adRequest,strategy);
        if (null != listener) {
            listener.onSplashClosed(adInfo,adapter.getSplashEyeAd());
        }
        PointReporter.report("close", adRequest, strategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) object;
                    pointEntityWind.setLoad_id(loadId);
                }
            }
        });
        resetState(false, strategy);

    }

    @Override
    public void adapterDidSkipAd(CustomAdapter adapter, AdStrategy strategy) {
        PointReporter.report("skip", adRequest, strategy, new PointReporter.ExtraCallback() {
            @Override
            public void onAddExtra(Object object) {
                if (object instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) object;
                    pointEntityWind.setLoad_id(loadId);
                }
            }
        });
    }

    /**
     * Left empty; cleanup happens in adapterDidCloseAd.
     */
    @Override
    public void adapterDidPlayEndAd(CustomAdapter adapter, AdStrategy strategy) {

    }

    @Override
    public void adapterDidRewardAd(CustomAdapter adapter, AdStrategy strategy, boolean reward) {
    }

    /**
     * Reports a ready-stage failure with the loader's waterfall, when a loader exists, and then
     * notifies through onSplashError. Exceptions are caught so that they never reach the handler
     * or the adapter callback.
     */
    private void reportFailure(WindMillError error, String placementId, final AdStrategy adStrategy) {
        try {
            Waterfall waterfall = null;
            if (null != strategyResult) {
                waterfall = strategyResult.getWaterfall();
            }
            reportReadyError(adStrategy,waterfall,loadId,adRequest,error);
            onSplashError(error, placementId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isReady acts as a once-only latch per load. The first error cancels the overall timer, posts
     * the listener call to the main thread and resets all state; further errors before the next
     * loadAd are only logged.
     */
    private void onSplashError(final WindMillError error, final String placementId) {
        WMLogUtil.e("onSplashError: " + error + " :placementId: " + placementId);
        if (!isReady) {
            isReady = true;
            handler.removeMessages(loadTimeoutWhat);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != listener) {
                        listener.onSplashAdFailToLoad(error, placementId);
                    }
                }
            });
            resetState(false, null);
        }
    }

    /**
     * Returns the manager to idle: no ready time, status None, no container and load-and-show
     * mode. Every strategy in the list has its ready time reset and its adapter unregistered and
     * destroyed, then the loader is released, a destroy point is sent and clearAdapters runs.
     */
    public void resetState(boolean playClose, final AdStrategy strategy) {
        readyTimeMillis = 0;
        adStatus = AdStatus.AdStatusNone;
        containerView = null;
        loadAndShow = true;
        // Auto-hide applies unless it is disabled, but a layout on the decor view is always hidden
        // because it fills the whole window.
        if (!disableAutoHide || usingDecorView == true) {
            if (null != rootLayout) {
                rootLayout.setVisibility(View.GONE);
            }
        }

        if (null != adapterList) {
            for (AdStrategy adStrategy : adapterList) {
                if (null != adStrategy) {

                    adStrategy.resetReadyTime();
                    CustomAdapter mAdapter = getAdapter(adStrategy);
                    if (null != mAdapter) {
                        WMLogUtil.i(WMLogUtil.TAG,"controller destroy adAdapter destroy:" + mAdapter.getClass().getSimpleName());

                        AdapterRegistry.getInstance().unregister(mAdapter);

                        mAdapter.destroy();
                    }
                }
            }
        }

        if (null != strategyResult) {
            strategyResult.release();
        }

        reportDestroy(playClose, loadId, adRequest, strategy);

        clearAdapters();

    }

    /**
     * Result of getReadyStrategy: when a callback is given, exactly one of these two methods is
     * called for each lookup.
     */
    interface ReadyStrategyCallback {

        void onReady(CustomAdapter adapter, AdStrategy strategy);

        void onError(WindMillError error);
    }

    /**
     * Events for the app. Load failure is always posted through the main-thread handler, and so is
     * the success of an ad reused by loadAdOnly; every other event is called directly from the
     * callback that triggers it.
     */
    public interface SplashAdListener {
        void onSplashAdSuccessLoad(String placementId);

        void onSplashAdFailToLoad(WindMillError error, String placementId);

        void onSplashAdSuccessPresent(AdInfo adInfo);

        void onSplashAdClicked(AdInfo adInfo);

        void onSplashClosed(AdInfo adInfo,IWMSplashEyeAd eyeAd);
    }

}
