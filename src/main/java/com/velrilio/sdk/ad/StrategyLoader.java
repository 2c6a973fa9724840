/*
 * Decides, for one ad request, which ad sources to load and in what order. loadStrategy gets a
 * waterfall from a bundled preset file, a local cache or the network, and every answer is handled
 * by strategyCallback. A first-stage answer is split into client-bid, server-bid and plain
 * sources. Client bids are collected through biddingCallback under a deadline posted on a
 * main-thread handler. The bids then either pick a winner locally in interruptNextStrategy or go
 * out in a second request, and the final list reaches loadAd, which hands it to one of three
 * loading strategies. loadStrategy resets most per-request lists and sets mRequest, which the
 * callbacks read, so it has to run first.
 */
package com.velrilio.sdk.ad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.HeaderBidding;
import com.czhj.sdk.common.network.Networking;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.core.AdLoadManager;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallResponse;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.support.PointReporter;
import com.velrilio.sdk.utils.SharedPreferencesUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class StrategyLoader {
    /**
     * Placement ids whose bundled preset waterfall has already been used. It is static, so a
     * preset is applied at most once per placement for the life of the process, across all loader
     * instances.
     */
    private static Map<String, Boolean> presetStrategyLoaded = new HashMap<>();
    /**
     * Set whenever strategyCallback.onSuccess handles a response; it is shared by every instance
     * and is never cleared here.
     */
    public static boolean loaded = false;
    /**
     * Maps a placement id to the group id of its latest strategy response; entries are only added
     * or overwritten here.
     */
    public static Map<String, String> groupIdMap = new HashMap<>();

    /**
     * Header-bidding sources with bid type 1. Their prices are requested on the device through
     * LoaderCallback.requestBidPrice.
     */
    private List<AdStrategy> ctcStrategyList = new ArrayList<>();


    /**
     * Returns the live map, not a copy, so a caller sees results as bids arrive and sees it
     * emptied when loadStrategy clears it.
     */
    public Map<AdStrategy, Boolean> getCtcBidResultMap() {
        return ctcBidResultMap;
    }

    public List<AdStrategy> getNormalStrategyList() {
        return normalStrategyList;
    }

    public LoadConfig getLoadConfig() {
        return loadConfig;
    }

    public LoaderCallback getLoaderCallback() {
        return callback;
    }

    /**
     * Header-bidding sources with any other bid type. They are not priced here; each adds an entry
     * to biddingList for the second request.
     */
    private List<AdStrategy> stsStrategyList = new ArrayList<>();
    /**
     * Sources whose hb flag is not 1, kept in the order of the response.
     */
    private List<AdStrategy> normalStrategyList = new ArrayList<>();
    /**
     * One entry per client-bid source that answered before the deadline: true for a price, false
     * for a failure. Its size compared with ctcStrategyList tells when all bids are in, and a
     * repeated answer from the same source overwrites its entry instead of adding one.
     */
    private Map<AdStrategy, Boolean> ctcBidResultMap = new HashMap<>();
    /**
     * Raised by onPriceTimeout; while it is set, late price answers are ignored. Message 1 and
     * loadStrategy lower it again.
     */
    private boolean timeOut = false;

    /**
     * Sends a background refresh request with the cached response's sign. No callback is passed,
     * so its answer never reaches strategyCallback, and a missing queue or a thrown error is only
     * logged.
     */
    private void sendBackStrategyRequest(String sign) {
        try {
            WMLogUtil.d(WMLogUtil.TAG, "---------------sendBackStrategyRequest---------" + sign);
            if (Networking.getRequestQueue() == null) {
                return;
            }
            BackStrategyRequest backRequest = new BackStrategyRequest(SdkConfigManager.getInstance().getStrategyUrlWithParams(), sign, mRequest);
            Networking.getRequestQueue().add(backRequest);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the waterfall from the network when neither a preset nor a usable cache applies. The
     * load manager is told "1" here, while the preset and cache paths report "0". A missing queue
     * or a thrown error is routed into strategyCallback.onError, so the load ends through the
     * normal failure path.
     */
    private void sendFirstStrategyRequest(String sign, AdLoadManager adLoadManager) {
        try {
            if (adLoadManager != null) {
                adLoadManager.reportRequestStrategy(mRequest, "1");
            }
            WMLogUtil.d(WMLogUtil.TAG, "---------------sendFirstStrategyRequest---------" + sign);
            if (Networking.getRequestQueue() == null) {
                strategyCallback.onError(null, null, WindMillError.ERROR_NETWORK.getErrorCode(), "RequestQueue is null");
                return;
            }
            FirstStrategyRequest firstRequest = new FirstStrategyRequest(SdkConfigManager.getInstance().getStrategyUrlWithParams(), sign, mRequest, strategyCallback);
            Networking.getRequestQueue().add(firstRequest);

        } catch (Throwable e) {
            strategyCallback.onError(null, null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), e.getMessage());
        }
    }

    /**
     * Runs on the main looper, so the bid fan-out and the deadline both run on one thread. Message
     * 1 starts client-side bidding and message 2 is the bidding deadline.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The default deadline is 3000 ms. A configured timeoutSeconds of 5 gives 5 *
                    // 1000 = 5000 ms, and zero keeps the default.
                    int timeout = 3000;
                    if (loadConfig != null && loadConfig.timeoutSeconds != 0) {
                        timeout = loadConfig.timeoutSeconds * 1000;
                    }
                    // The deadline is armed before any price is requested, so a bidder that never
                    // answers still ends the round. Removing a pending message 2 first leaves a
                    // single deadline. The result map is cleared so that the size check in
                    // biddingCallback counts only this round.
                    if (ctcStrategyList != null && ctcStrategyList.size() > 0) {
                        timeOut = false;
                        timeoutHandler.removeMessages(2);
                        timeoutHandler.sendEmptyMessageDelayed(2, timeout);
                        ctcBidResultMap.clear();
                        for (AdStrategy s : ctcStrategyList) {
                            if (callback != null) {
                                callback.requestBidPrice(s, biddingCallback);
                            }
                        }

                    } else {
                        // With no client-bid sources the deadline fires at once, which leads
                        // through onPriceTimeout straight to sendNextStrategyRequest.
                        timeoutHandler.sendEmptyMessage(2);
                    }

                    break;
                case 2: {
                    // The deadline reports every bid that is still missing as a channel load
                    // timeout.
                    if (biddingCallback != null) {
                        biddingCallback.onPriceTimeout(new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage()));
                    }
                    break;
                }
            }
        }
    };

    // The list is sorted by price, highest first; an ad that outprices all of them goes to the front.
    public int findInsertIndex(AdStrategy adInfo, List<AdStrategy> adInfoList) {
        // Scans adjacent pairs: the new ad goes right after position i when it is cheaper than i
        // but not cheaper than i+1. Example with prices [5, 3, 1]: a price of 4 gives index 1, 0.5
        // gives 3 (the end), and 6 or 5 gives 0. An empty list or a price that cannot be parsed
        // also yields 0.
        try {
            for (int i = 0; i < adInfoList.size(); i++) {
                AdStrategy adStrategy = adInfoList.get(i);
                if (i != adInfoList.size() - 1) {
                    AdStrategy nextInfo = adInfoList.get(i + 1);
                    if (Double.parseDouble(adInfo.getPrice()) < Double.parseDouble(adStrategy.getPrice()) && Double.parseDouble(adInfo.getPrice()) >= Double.parseDouble(nextInfo.getPrice())) {
                        return i + 1;
                    }
                }else {
                    if (Double.parseDouble(adInfo.getPrice()) < Double.parseDouble(adStrategy.getPrice())) {
                        return adInfoList.size();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Prepares a bid for comparison: it fills in a default currency, looks up the exchange rate in
     * loadConfig.currencyRates and sets a multiplier weight.
     */
    private void applyCurrency(AdStrategy adStrategy) {
        if (adStrategy == null) {
            return;
        }
        try {
            double weight = adStrategy.getWeight();
            // A negative weight is used as a divisor, so -4 becomes 1 / 4 = 0.25. Zero is kept so
            // each channel branch can pick its own default.
            if (weight != 0 && weight < 0) {
                weight = 1 / Math.abs(weight);
            }
            // Channel ids 1 and 37 default to USD and a weight of 100. Their rate is taken from
            // the map as is, so a currency missing from the map leaves the rate null, and
            // getCtcBidResults then drops the bid with the currency filter error.
            if (adStrategy.getChannelId() == 1 || adStrategy.getChannelId() == 37) {
                if (TextUtils.isEmpty(adStrategy.getCurrency())) {
                    adStrategy.setCurrency(BidPrice.USD);
                }
                adStrategy.setCurrencyRate(loadConfig.currencyRates.get(adStrategy.getCurrency()));
                adStrategy.setWeight(weight == 0 ? 100.0 : weight);
            } else if (adStrategy.getChannelId() == 31) {
                if (TextUtils.isEmpty(adStrategy.getCurrency())) {
                    adStrategy.setCurrency(BidPrice.USD);
                }
                adStrategy.setCurrencyRate(loadConfig.currencyRates.get(adStrategy.getCurrency()));
                adStrategy.setWeight(weight == 0 ? 100000.0 : weight);
            } else {
                // All other channels default to CNY and a weight of 1. They fall back to a rate of
                // 1.0 when the currency is missing from the map or maps to zero, so with no weight
                // set their price passes through unchanged.
                if (TextUtils.isEmpty(adStrategy.getCurrency())) {
                    adStrategy.setCurrency(BidPrice.CNY);
                }

                Float currencyFloat = loadConfig.currencyRates.get(adStrategy.getCurrency());
                if (currencyFloat == null || currencyFloat == 0f) {
                    adStrategy.setCurrencyRate(1.0f);
                } else {
                    adStrategy.setCurrencyRate(currencyFloat);
                }
                adStrategy.setWeight(weight == 0 ? 1 : weight);
            }

        } catch (Exception e) {
            // Any exception, such as from a missing rate map, is logged and leaves the strategy
            // with whatever fields had already been set.
            e.printStackTrace();
        }
    }


    /**
     * Converts each priced client bid into a common unit and sorts it into a "success" or a "fail"
     * list. Both lists are always in the returned map, and both are empty when there is no config
     * or no rates. Sources whose bid failed (false in the map) appear in neither list.
     */
    public Map<String, List<AdStrategy>> getCtcBidResults() {
        Map<String, List<AdStrategy>> adInfoMap = new HashMap<>();
        List<AdStrategy> ctcSucList = new ArrayList<>();
        List<AdStrategy> ctcFailList = new ArrayList<>();
        adInfoMap.put("success", ctcSucList);
        adInfoMap.put("fail", ctcFailList);
        if (loadConfig == null) {
            return adInfoMap;
        }
        if (loadConfig.currencyRates == null || loadConfig.currencyRates.size() <= 0) {
            return adInfoMap;
        }
        try {
            for (Map.Entry<AdStrategy, Boolean> entry : ctcBidResultMap.entrySet()) {
                // Only bids that returned a price are considered.
                if (entry.getValue()) {
                    AdStrategy adInfo = entry.getKey();
                    Float adCurrencyRate = adInfo.getCurrencyRate();
                    double weight = adInfo.getWeight();
                    WMLogUtil.d(WMLogUtil.TAG, "----------getCtcBidSuccessList----------" + adCurrencyRate + ":" + weight + ":" + adInfo.getPrice());
                    // A null or zero rate cannot be converted. The bid is dropped, reported, and
                    // kept in mErrorMap under its name-placementId key for the no-fill message.
                    if (adCurrencyRate == null || adCurrencyRate == 0) {
                        ctcFailList.add(adInfo);

                        WindMillError e = WindMillError.ERROR_AD_BID_CURRENCY_FILTER;
                        PointReporter.report("error", "load", mRequest, adInfo, e.getErrorCode(), "", e.getMessage(), o -> markCurrencyFilter(o));
                        WMAdapterError w = new WMAdapterError(e.getErrorCode(), e.getMessage());
                        mErrorMap.put(adInfo.getName() + "-" + adInfo.getPlacementId(), w);
                        continue;
                    }

                    // The converted price is price * rate * weight, and it overwrites both price
                    // and eCPM in place. Example: price 2.0, rate 7.0 and weight 100 give 1400.0.
                    Double exchangeRatePrice = Double.parseDouble(adInfo.getPrice()) * adCurrencyRate * weight;
                    adInfo.setPrice(String.valueOf(exchangeRatePrice));
                    adInfo.setECpm(String.valueOf(exchangeRatePrice));
                    // A converted price below the source's bid floor, or exactly zero, is filtered
                    // out like a currency failure but with the price filter error.
                    if (exchangeRatePrice < adInfo.getBidFloor() || exchangeRatePrice == 0) {
                        ctcFailList.add(adInfo);

                        WindMillError e = WindMillError.ERROR_AD_BID_PRICE_FILTER;
                        PointReporter.report("error", "load", mRequest, adInfo, e.getErrorCode(), "", e.getMessage(), o -> markPriceFilter(o));

                        WMAdapterError w = new WMAdapterError(e.getErrorCode(), e.getMessage());
                        mErrorMap.put(adInfo.getName() + "-" + adInfo.getPlacementId(), w);
                    } else {
                        ctcSucList.add(adInfo);
                    }
                }
            }

            // Sorted from highest price to lowest, so interruptNextStrategy can take index 0 as
            // the winner.
            if (ctcSucList.size() > 0) {
                Collections.sort(ctcSucList, new Comparator<AdStrategy>() {
                    @Override
                    public int compare(AdStrategy o, AdStrategy t1) {
                        return compareAds(o, t1);
                    }

                    public int compareAds(AdStrategy first, AdStrategy second) {
                        double price1 = Double.parseDouble(first.getPrice());
                        double price2 = Double.parseDouble(second.getPrice());
                        if (price1 < price2) {
                            return 1;
                        } else if (price1 == price2) {
                            // On equal prices the comparator returns 0 when the second ad is
                            // channel id 9, and -1 otherwise, which ranks the first ad ahead.
                            if (second.getChannelId() == 9) {
                                return 0;
                            } else {
                                return -1;
                            }
                        } else {
                            return -1;
                        }
                    }
                });
            }
            return adInfoMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adInfoMap;
    }

    /**
     * Waterfall from the latest strategy response. It is sent with the second request and passed
     * on with stage-2 results.
     */
    private Waterfall waterfall;
    /**
     * Full source list of the latest response. Header-bidding entries may be removed from it in
     * place before loading.
     */
    private List<AdStrategy> backupStrategyList;
    private WindMillAdRequest mRequest;
    /**
     * Bid entries for the second request: one per server-bid source, added while the first stage
     * is parsed, plus one per client bid that returned a price.
     */
    private List<HeaderBidding> biddingList = new ArrayList<>();

    /**
     * Receives client-side bid answers. Each answer is recorded and reported, and the round ends
     * as soon as every source in ctcStrategyList has answered, which also cancels the deadline. If
     * not every source answers, onPriceTimeout ends the round.
     */
    private BiddingCallback biddingCallback = new BiddingCallback() {

        @Override
        public void onPriceSuccess(AdStrategy adStrategy, String price) {
            WMLogUtil.d(WMLogUtil.TAG, timeOut + "--------PriceSuccess---------" + price);
            // Answers that arrive after the deadline are dropped, because onPriceTimeout has
            // already reported that source and moved on.
            if (timeOut) {
                return;
            }
            // The raw price becomes both price and eCPM. applyCurrency only adds the rate and
            // weight; getCtcBidResults converts the price later.
            if (adStrategy != null) {
                adStrategy.setECpm(price);
                adStrategy.setPrice(price);
            }
            applyCurrency(adStrategy);
            if (mRequest != null) {
                PointReporter.report("bid_c2c", mRequest, adStrategy, new PointReporter.ExtraCallback() {
                    @Override
                    public void onAddExtra(Object o) {
                        // The bid_c2c report carries the load id, hb_response 1, the weight as
                        // currency coefficient, the rate when one is set, and the bid id of the
                        // header-bidding response.
                        if (o instanceof PointEntityWind) {
                            PointEntityWind pointEntityWind = (PointEntityWind) o;
                            pointEntityWind.setLoad_id(mRequest.getLoadId());
                            pointEntityWind.setHb_response("1");
                            pointEntityWind.setCurrency_coefficient(String.valueOf(adStrategy.getWeight()));
                            Float rate = adStrategy.getCurrencyRate();
                            if (rate != null) {
                                pointEntityWind.setExchange_rate(String.valueOf(rate));
                            }
                            if (adStrategy.getHbResponse() != null) {
                                pointEntityWind.setHb_id(adStrategy.getHbResponse().getBidId());
                            }
                        }
                    }
                });
            }
            // Each answer is also passed to the early loader, if one is running.
            if (adLoadCallbacks != null) {
                adLoadCallbacks.onBidResult(adStrategy);
            }
            // The result must be recorded before the size check below, so that the last answer can
            // end the round.
            ctcBidResultMap.put(adStrategy, true);

            // The bid goes into biddingList with its raw price as an option, its currency and its
            // placement, for the second request.
            Map<String, String> options = new HashMap<>();
            options.put("price", price);
            HeaderBidding.Builder builder = new HeaderBidding.Builder();
            builder.channel_id(adStrategy.getChannelId());
            builder.options(options);
            builder.cur(adStrategy.getCurrency());
            builder.p_id(adStrategy.getPlacementId());
            biddingList.add(builder.build());

            // All bids are in: the deadline is cancelled so onPriceTimeout does not run, and the
            // flow moves on.
            if (ctcBidResultMap.size() == ctcStrategyList.size()) {
                timeoutHandler.removeMessages(2);
                sendNextStrategyRequest();
            }

        }

        @Override
        public void onPriceFail(AdStrategy adStrategy, WMAdapterError error) {
            WMLogUtil.d(WMLogUtil.TAG, timeOut + "--------PriceFail---------" + error.toString());
            if (timeOut) {
                return;
            }
            // A failure is reported with currency applied and hb_response 0, and its error is kept
            // for the no-fill message.
            reportBidFailure(adStrategy, error);
            if (adLoadCallbacks != null) {
                adLoadCallbacks.onBidResult(adStrategy);
            }
            ctcBidResultMap.put(adStrategy, false);
            mErrorMap.put(adStrategy.getName() + "-" + adStrategy.getPlacementId(), error);
            if (ctcBidResultMap.size() == ctcStrategyList.size()) {
                timeoutHandler.removeMessages(2);
                sendNextStrategyRequest();
            }
        }

        @Override
        public void onPriceTimeout(WMAdapterError error) {
            WMLogUtil.d(WMLogUtil.TAG, ctcStrategyList.size() + "--------PriceTimeOut---------" + ctcBidResultMap.size());
            // Marks the round as closed, so later answers are ignored.
            timeOut = true;
            // Sources that never answered get the timeout error in mErrorMap and a failed-bid
            // report. They are not added to ctcBidResultMap.
            if (ctcBidResultMap.size() < ctcStrategyList.size()) {
                for (int i = 0; i < ctcStrategyList.size(); i++) {
                    AdStrategy adStrategy = ctcStrategyList.get(i);
                    if (!ctcBidResultMap.keySet().contains(adStrategy)) {
                        mErrorMap.put(adStrategy.getName() + "-" + adStrategy.getPlacementId(), error);
                        reportBidFailure(adStrategy, error);
                        if (adLoadCallbacks != null) {
                            adLoadCallbacks.onBidResult(adStrategy);
                        }
                    }
                }
            }
            // The flow moves on even if no bid succeeded. With no server-bid sources either,
            // biddingList is empty and only the non-header-bidding sources get loaded.
            sendNextStrategyRequest();
        }
    };

    /**
     * Used by onPriceFail and onPriceTimeout. It applies currency so the report carries the weight
     * and rate, then sends a bid_c2c event with hb_response 0 and the error code and message as
     * options.
     */
    private void reportBidFailure(AdStrategy adStrategy, WMAdapterError error) {
        applyCurrency(adStrategy);
        if (mRequest != null) {
            PointReporter.report("bid_c2c", mRequest, adStrategy, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) o;
                        pointEntityWind.setLoad_id(mRequest.getLoadId());
                        pointEntityWind.setHb_response("0");
                        pointEntityWind.setCurrency_coefficient(String.valueOf(adStrategy.getWeight()));
                        Float rate = adStrategy.getCurrencyRate();
                        if (rate != null) {
                            pointEntityWind.setExchange_rate(String.valueOf(rate));
                        }
                        if (error != null) {
                            Map<String, String> options = new HashMap<>();
                            options.put("error_code", String.valueOf(error.getErrorCode()));
                            options.put("error_message", error.getMessage());
                            pointEntityWind.setOptions(options);
                        }
                    }
                }
            });
        }
    }

    /**
     * Errors keyed by "name-placementId" for each source that was filtered out or failed to bid; a
     * later error for the same key replaces the earlier one. buildNoFillMessage turns this map
     * into the no-fill text.
     */
    private Map<String, WMAdapterError> mErrorMap = new HashMap<>();

    /**
     * Receives each strategy answer. Stages 0 and 1 mean a fresh waterfall that still has to be
     * split; any other stage means a final list ready to load.
     */
    public interface StrategyCallback {
        void onSuccess(int strategyStage, List<AdStrategy> adInfoList, LoadConfig loadConfig, Waterfall waterfall);

        void onError(List<AdStrategy> adInfoList, AdStrategy adStrategy, int errorCode, String message);
    }

    /**
     * Implemented by the owner of this loader, which performs the price requests and ad loads and
     * receives the final list or the failure.
     */
    public interface LoaderCallback {
        void onLoadFailed(WindMillError error, String placementId);

        void onStrategyReady(List<AdStrategy> adStrategies, LoadConfig loadConfig);

        void loadAd(AdStrategy adStrategy, AdLoadCallbacks.ReadyCallback readyCallback);

        void requestBidPrice(AdStrategy adStrategy, BiddingCallback biddingCallback);

        void onAdError(AdStrategy adStrategy, WindMillError error);

        void onAdLoadStart(AdStrategy adStrategy);

        void onAdLoadEnd(AdStrategy adStrategy);

        Map<String, String> getBiddingOptions(AdStrategy adStrategy);
    }

    /**
     * Answers to requestBidPrice calls, plus the deadline signal sent by the handler.
     */
    public interface BiddingCallback {
        void onPriceFail(AdStrategy adStrategy, WMAdapterError error);

        void onPriceSuccess(AdStrategy adStrategy, String price);

        void onPriceTimeout(WMAdapterError error);
    }

    private StrategyCallback strategyCallback = new StrategyCallback() {
        @Override
        public void onSuccess(int strategyStage, List<AdStrategy> adInfoList, LoadConfig config, Waterfall waterfall) {
            WMLogUtil.d(WMLogUtil.TAG, "----------StrategyRequest-----onSuccess---------" + adInfoList.size());
            // Stores the stage for reporting, and saves the config, source list and waterfall that
            // the later steps of this load read.
            mStrategyStage = String.valueOf(strategyStage);
            loadConfig = config;
            backupStrategyList = adInfoList;
            StrategyLoader.this.waterfall = waterfall;
            loaded = true;
            // A non-empty group id is remembered for the placement in the static groupIdMap.
            if (!TextUtils.isEmpty(config.groupId)) {
                groupIdMap.put(mRequest.getPlacementId(), config.groupId);
            }
            // A positive cache lifetime is stored in shared preferences under the placement id.
            if (config.cacheSeconds > 0) {
                SharedPreferencesUtil.getSharedPreferences(ClientMetadata.getInstance().getContext()).edit().putInt(mRequest.getPlacementId(), config.cacheSeconds).apply();
            }
            // First stage: the sources are sorted into the client-bid, server-bid and plain lists.
            if (strategyStage == 0 || strategyStage == 1) {
                if (backupStrategyList != null) {
                    Iterator<AdStrategy> iterator = backupStrategyList.iterator();
                    while (iterator.hasNext()) {
                        AdStrategy adStrategy = iterator.next();
                        // Header-bidding sources that fail AdValidator are reported with execution
                        // scene 1 and recorded in mErrorMap. They are removed through the iterator
                        // so the loop can continue.
                        if (adStrategy.getHb() == 1) {
                            WindMillError error = AdValidator.validateAd(adStrategy);
                            if (error != null) {
                                PointReporter.report("error", "load", mRequest, adStrategy, error.getErrorCode(), "", error.getMessage(), new PointReporter.ExtraCallback() {
                                    @Override
                                    public void onAddExtra(Object o) {
                                        if (o instanceof PointEntityWind) {
                                            PointEntityWind pointEntityWind = (PointEntityWind) o;
                                            pointEntityWind.setExecution_scene("1");
                                        }
                                    }
                                });
                                iterator.remove();

                                WMAdapterError w = new WMAdapterError(error.getErrorCode(), error.getMessage());
                                mErrorMap.put(adStrategy.getName() + "-" + adStrategy.getPlacementId(), w);

                                continue;
                            }
                            if (adStrategy.getBidType() == 1) {
                                ctcStrategyList.add(adStrategy);
                            } else {
                                // Server-bid sources are not priced here. Each one adds a bid
                                // entry without a price, carrying the options the callback
                                // supplies; no entry is added when there is no callback.
                                stsStrategyList.add(adStrategy);
                                if (callback != null) {
                                    Map<String, String> biddingOptions = callback.getBiddingOptions(adStrategy);
                                    HeaderBidding.Builder builder = new HeaderBidding.Builder();
                                    builder.channel_id(adStrategy.getChannelId());
                                    builder.p_id(adStrategy.getPlacementId());
                                    if (biddingOptions != null) {
                                        builder.options(biddingOptions);
                                    }
                                    biddingList.add(builder.build());
                                }
                            }
                        } else {
                            normalStrategyList.add(adStrategy);
                        }
                    }
                }
                WMLogUtil.d(WMLogUtil.TAG, "ctcStrategyList:" + ctcStrategyList.size() + ":stsStrategyList:" + stsStrategyList.size() + ":normalStrategyList:" + normalStrategyList.size() + ":biddingList:" + biddingList.size());
                // Every source gets the same priority score from getBiddingFlag.
                if (backupStrategyList != null) {
                    for (int i = 0; i < backupStrategyList.size(); i++) {
                        AdStrategy adInfo = backupStrategyList.get(i);
                        if (adInfo != null) {
                            adInfo.setPriorityScore(getBiddingFlag());
                        }
                    }
                }
                // Without header bidding, the waterfall loads as it is. Otherwise client bidding
                // starts through message 1, or, when only server-bid sources exist, the second
                // request goes out at once.
                if (ctcStrategyList.size() == 0 && stsStrategyList.size() == 0) {
                    loadAd(backupStrategyList);
                } else {
                    if (ctcStrategyList.size() > 0) {
                        timeoutHandler.sendEmptyMessage(1);
                    } else {
                        sendNextStrategyRequest();
                    }

                    // With nextStrategyInterrupt set, the plain sources start loading through
                    // AdLoadCallbacks while bids are pending. The later-stage branch below cancels
                    // that loader and reuses what it has made ready.
                    if (loadConfig.nextStrategyInterrupt && normalStrategyList.size() > 0) {
                        adLoadCallbacks = new AdLoadCallbacks(mAdLoadManager, normalStrategyList, ctcStrategyList, loadConfig.callbackOptions,
                                StrategyLoader.this.callback, mRequest);
                        adLoadCallbacks.start();
                    }
                }
            } else {

                // Later stage: the early loader is stopped. Each source whose channel-placement
                // key already has a ready instance is replaced by that instance.
                if (adLoadCallbacks != null) {
                    adLoadCallbacks.cancel();
                    Map<String, AdStrategy> oldAdStrategyMap = adLoadCallbacks.getReadyAdMap();
                    if (oldAdStrategyMap != null && oldAdStrategyMap.size() > 0) {
                        List<AdStrategy> adStrategyList = new ArrayList<>(backupStrategyList);
                        for (int i = 0; i < adStrategyList.size(); i++) {
                            AdStrategy adStrategy = adStrategyList.get(i);
                            if (oldAdStrategyMap.containsKey(adStrategy.getChannelPlacementKey())) {
                                AdStrategy newAdStrategy = oldAdStrategyMap.get(adStrategy.getChannelPlacementKey());
                                if (newAdStrategy != null) {
                                    // The ready instance takes the new price, eCPM and bid
                                    // response, and goes in at the same index, so the order of the
                                    // new list is kept.
                                    newAdStrategy.setECpm(adStrategy.getECpm());
                                    newAdStrategy.setPrice(adStrategy.getPrice());
                                    newAdStrategy.setHbResponse(adStrategy.getHbResponse());
                                    if (backupStrategyList.contains(adStrategy)) {
                                        backupStrategyList.remove(adStrategy);
                                        backupStrategyList.add(i, newAdStrategy);
                                    }
                                }
                            }
                        }
                    }
                }
                // The final list is loaded, with any ready instances already swapped in.
                loadAd(backupStrategyList);

            }


        }

        @Override
        public void onError(List<AdStrategy> adInfoList, AdStrategy adStrategy, int errorCode, String message) {
            WMLogUtil.e("---------StrategyRequest--------onErrorResponse--------:" + errorCode + " msg: " + message);
            // The error text records the incoming code and message; for example, code 500 with
            // "timeout" gives "error_code:500 msg:timeout".
            WindMillError error = WindMillError.ERROR_STRATEGY_REQUEST.copy();
            error.setMessage("error_code:" + errorCode + " msg:" + message);
            PointReporter.report("error", "load", mRequest, adStrategy, errorCode, "", message, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) o;
                        pointEntityWind.setIs_success("0");
                        pointEntityWind.setIs_out_sdk("0");
                    }
                }
            });
            // Header-bidding sources that had a bid response are sent a "lose" result through
            // their loss notice URL.
            if (adInfoList != null && adInfoList.size() > 0) {
                for (int j = 0; j < adInfoList.size(); j++) {
                    AdStrategy adInfo = adInfoList.get(j);
                    if (adInfo != null && adInfo.isHeaderBidding() && adInfo.getHbResponse() != null) {
                        BidResultReporter.sendBidResult(adInfo.getHbResponse().getLossNoticeUrl(), "lose", adInfo, mRequest);
                    }
                }
            }
            // Any early loading of plain sources is stopped before the failure is passed on.
            if (adLoadCallbacks != null) {
                adLoadCallbacks.cancel();
            }


            if (callback != null) {
                callback.onLoadFailed(error, mRequest.getPlacementId());
            }

        }
    };

    private AdLoadCallbacks adLoadCallbacks;
    /**
     * Config of the latest strategy response, stored in onSuccess. interruptNextStrategy and the
     * strategy switch in loadAd read it without a null check.
     */
    private LoadConfig loadConfig;
    /**
     * Stage of the latest success answer as text, added to the respond_aggre_strategy report.
     */
    private String mStrategyStage;

    /**
     * Sources the current loading strategy has loaded, or null before loadAd has built a strategy.
     */
    public List<AdStrategy> getStrategyAds() {
        if (strategy != null) {
            return strategy.getLoadedAds();
        }
        return null;
    }

    /**
     * Returns 1 only when there are no server-bid sources, at least one client-bid source, ad type
     * 2, bidding enabled and at least one exchange rate. Any other case, or an exception, gives 0.
     * These are most of the conditions that interruptNextStrategy checks.
     */
    public int getBiddingFlag() {
        int flag = 0;
        try {
            if (stsStrategyList != null && stsStrategyList.size() == 0 && mRequest != null && mRequest.getAdType() == 2
                    && loadConfig != null && loadConfig.biddingEnabled && loadConfig.currencyRates != null && loadConfig.currencyRates.size() > 0
                    && ctcStrategyList != null && ctcStrategyList.size() > 0) {
                flag = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    private LoaderCallback callback;
    private AdLoadManager mAdLoadManager;
    /**
     * Loading strategy built by loadAd. It stays null until a non-empty list has been loaded.
     */
    private AdValidator strategy;
    /**
     * Last list passed to loadAd, kept for reloadLastStrategy.
     */
    private List<AdStrategy> lastStrategyList;

    public StrategyLoader(AdLoadManager adLoadManager, LoaderCallback callback) {
        this.mAdLoadManager = adLoadManager;
        this.callback = callback;
    }

    /**
     * Ends the bidding stage. When bid entries exist, it first tries to settle the auction
     * locally; otherwise it sends the entries with the waterfall to the bidding URL, and the
     * answer comes back to strategyCallback.
     */
    private void sendNextStrategyRequest() {
        WMLogUtil.d(WMLogUtil.TAG, "---------------sendNextStrategyRequest---------" + biddingList.size() + ":" + ctcBidResultMap.size() + ":" + stsStrategyList.size());
        if (biddingList.size() > 0) {
            if (interruptNextStrategy()) {
                return;
            }
            try {
                if (Networking.getRequestQueue() == null) {
                    strategyCallback.onError(null, null, WindMillError.ERROR_NETWORK.getErrorCode(), "RequestQueue is null");
                    return;
                }
                NextStrategyRequest strategyRequest = new NextStrategyRequest(SdkConfigManager.getInstance().getBiddingUrlWithParams(), waterfall, mRequest, strategyCallback);
                strategyRequest.setBiddingList(biddingList);
                Networking.getRequestQueue().add(strategyRequest);

            } catch (Throwable e) {
                strategyCallback.onError(null, null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), e.getMessage());
            }
        } else if (backupStrategyList != null) {
            WMLogUtil.d(WMLogUtil.TAG, "---------------sendNextStrategyRequest-----before----" + backupStrategyList.size());
            Iterator<AdStrategy> iterator = backupStrategyList.iterator();
            while (iterator.hasNext()) {
                AdStrategy adStrategy = iterator.next();
                if (adStrategy.getHb() == 1) {
                    iterator.remove();
                }
            }
            WMLogUtil.d(WMLogUtil.TAG, "---------------sendNextStrategyRequest-----after----" + backupStrategyList.size());
            loadAd(backupStrategyList);
        }
    }

    /**
     * Tags a price-filter report with execution scene 1.
     */
    private static void markPriceFilter(Object o) {
        if (o instanceof PointEntityWind) {
            PointEntityWind pointEntityWind = (PointEntityWind) o;
            pointEntityWind.setExecution_scene("1");
        }
    }

    /**
     * Tags a currency-filter report with execution scene 1, as markPriceFilter does.
     */
    private static void markCurrencyFilter(Object o) {
        if (o instanceof PointEntityWind) {
            PointEntityWind pointEntityWind = (PointEntityWind) o;
            pointEntityWind.setExecution_scene("1");
        }
    }

    /**
     * Settles the auction on the device when there are no server-bid sources, the ad type is 2,
     * bidding is enabled, rates exist and some client bid has answered. It returns true once it
     * has handed a list on, so no second request is sent. It returns false in every other case,
     * including after an exception, and then the request goes out.
     */
    private boolean interruptNextStrategy() {

        try {
            if (stsStrategyList.size() == 0 && mRequest.getAdType() == 2 && loadConfig.biddingEnabled
                    && loadConfig.currencyRates.size() > 0 && ctcBidResultMap.size() > 0) {


                Map<String, List<AdStrategy>> map = getCtcBidResults();
                List<AdStrategy> successList = map.get("success");
                List<AdStrategy> failList = map.get("fail");
                WMLogUtil.d(WMLogUtil.TAG, "-------------isInterruptNextStrategyRequest---------------" + successList + ":" + failList);
                // No bid survived the conversion and the floor, so only the plain sources are
                // loaded, all at priority 0.
                if (successList == null || successList.size() <= 0) {
                    List<AdStrategy> newList = new CopyOnWriteArrayList<>(normalStrategyList);
                    for (int i = 0; i < newList.size(); i++) {
                        AdStrategy adStrategy = newList.get(i);
                        adStrategy.setAdPriority(0);
                    }
                    loadAd(newList);
                    return true;
                }

                // The highest converted bid wins. The other successful bids join the fail list,
                // and every entry of that list gets priority 1.
                AdStrategy processAdStrategy = successList.get(0);
                boolean isRemove = successList.remove(processAdStrategy);
                if (isRemove && null != failList) {
                    failList.addAll(successList);
                    for (int i = 0; i < failList.size(); i++) {
                        AdStrategy adStrategy = failList.get(i);
                        adStrategy.setAdPriority(1);

                    }
                }

                // The winner is placed into the plain waterfall by price; for example, plain
                // prices [5, 3] and a winner of 4 give [5, 4, 3]. Every source is then set to
                // priority 0, and the list goes to onSuccess as stage 2 with the fail list stored
                // on the config.
                if (normalStrategyList.size() > 0) {

                    List<AdStrategy> newList = new CopyOnWriteArrayList<>(normalStrategyList);
                    int insertIndex = findInsertIndex(processAdStrategy, newList);
                    newList.add(insertIndex, processAdStrategy);
                    for (int i = 0; i < newList.size(); i++) {
                        AdStrategy adStrategy = newList.get(i);
                        adStrategy.setAdPriority(0);

                    }

                    if (strategyCallback != null) {
                        loadConfig.setBidFailList(failList);
                        strategyCallback.onSuccess(2, newList, loadConfig, waterfall);
                        return true;
                    }
                } else {
                    // With no plain sources, the winner alone forms the list.
                    if (strategyCallback != null) {
                        List<AdStrategy> newList = new ArrayList<>();
                        processAdStrategy.setAdPriority(0);
                        newList.add(processAdStrategy);
                        loadConfig.setBidFailList(failList);
                        strategyCallback.onSuccess(2, newList, loadConfig, waterfall);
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
     * Starts a load for one request. Per-request lists, maps and flags are reset first. The
     * waterfall source is then tried in order: bundled preset, cache, network.
     */
    public void loadStrategy(WindMillAdRequest request, AdLoadManager adLoadManager) {
        this.mRequest = request;
        biddingList.clear();
        ctcBidResultMap.clear();
        ctcStrategyList.clear();
        stsStrategyList.clear();
        normalStrategyList.clear();
        mErrorMap.clear();
        timeOut = false;
        waterfall = null;
        if (adLoadCallbacks != null) {
            adLoadCallbacks = null;
        }
        if (mRequest != null) {
            AdStatsReporter.getInstance().loadPlacement(mRequest.getPlacementId());
        }
        // The preset path is taken only when preset files exist, init_status is "1", this
        // placement has not used its preset in this process, and a file named "<placementId>.pb"
        // is among the presets.
        if (AdStatsReporter.getInstance().getPresetFiles() != null && AdStatsReporter.getInstance().getPresetFiles().size() > 0) {
            String isFirstInstall = SharedPreferencesUtil.getSharedPreferences(ClientMetadata.getInstance().getContext()).getString("init_status", "");

            if (!TextUtils.isEmpty(isFirstInstall) && isFirstInstall.equals("1") && presetStrategyLoaded.get(request.getPlacementId()) == null) {
                boolean firstInstall = AdStatsReporter.getInstance().getPresetFiles().contains(request.getPlacementId() + ".pb");
                WMLogUtil.d(WMLogUtil.TAG, "---------------LoadStrategy-----firstInstall--------" + firstInstall);
                if (firstInstall) {
                    InputStream inputStream = null;
                    try {
                        if (adLoadManager != null) {
                            adLoadManager.reportRequestStrategy(request, "0");
                        }
                        // The preset is read from assets under the preset directory and decoded as
                        // a Waterfall. It is wrapped in a response with code 0 and an empty sign,
                        // then handled as stage 0 like a fresh answer.
                        inputStream = ClientMetadata.getInstance().getContext().getAssets().open(AdStatsReporter.getInstance().getPresetDir() + File.separator + request.getPlacementId() + ".pb");
                        Waterfall waterfall = Waterfall.ADAPTER.decode(inputStream);
                        ResponseHandler.handleResponse(0, new WaterfallResponse.Builder().code(0).error_message("").uid(ClientMetadata.getUid()).sign("").waterfall(waterfall).build(), request, strategyCallback);
                        // The placement is marked only after handling returns, so a preset that
                        // fails to read stays available for the next load.
                        presetStrategyLoaded.put(request.getPlacementId(), true);
                        return;
                    } catch (Exception e) {
                        // a preset that cannot be read falls back to the cached or remote strategy
                        e.printStackTrace();
                    } finally {
                        // The stream is closed whether decoding succeeded or not.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // The cache entry holds the response under "value" and a flag under "key". A true flag
        // sends a fresh first request with the cached sign instead of using the cached response.
        Map<String, Object> cachedResponseMap = WaterfallCache.getInstance().readCache(mRequest.getPlacementId());
        WMLogUtil.d(WMLogUtil.TAG, "---------------LoadStrategy----catchResponseMap---------" + cachedResponseMap);
        if (cachedResponseMap != null) {
            WaterfallResponse waterfallResponse = (WaterfallResponse) cachedResponseMap.get("value");
            if (waterfallResponse != null) {
                Boolean end = (Boolean) cachedResponseMap.get("key");
                if (end != null && end) {
                    sendFirstStrategyRequest(waterfallResponse.sign, adLoadManager);
                } else {
                    // Otherwise the cached response is used at once as stage 0. For ad type 2 with
                    // strategy_realtime_refresh set, a background request with its sign is also
                    // sent.
                    if (adLoadManager != null) {
                        adLoadManager.reportRequestStrategy(request, "0");
                    }
                    ResponseHandler.handleResponse(0, waterfallResponse, request, strategyCallback);

                    if (mRequest.getAdType() == 2) {
                        if (waterfallResponse.waterfall != null && waterfallResponse.waterfall.strategy_realtime_refresh) {
                            sendBackStrategyRequest(waterfallResponse.sign);
                        }

                    }
                }
            } else {
                // With no cached response, the network is asked with an empty sign.
                sendFirstStrategyRequest("", adLoadManager);
            }
        } else {
            sendFirstStrategyRequest("", adLoadManager);
        }
    }


    /**
     * Final step of the success paths. It reports the strategy response, numbers the sources by
     * play order and hands them to a loading strategy. A null or empty list fails the load with no
     * fill instead.
     */
    private void loadAd(List<AdStrategy> adInfoList) {

        try {
            // The report carries the group, traffic weight, the A/B value when enabled, the stage,
            // the bidding flag, extra options merged into any existing ones, and serialized custom
            // info. Failures while building it are only logged, so loading still goes on.
            PointReporter.report("respond_aggre_strategy", mRequest, new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) o;
                        if (loadConfig != null) {
                            pointEntityWind.setGroup_id(loadConfig.groupId);
                            pointEntityWind.setTraffic_weight(String.valueOf(loadConfig.trafficWeight));
                            if (loadConfig.abTestEnabled) {
                                pointEntityWind.setAb_test(String.valueOf(loadConfig.abTest));
                            }
                        }
                        pointEntityWind.setIs_success("1");
                        pointEntityWind.setLoad_id(mRequest.getLoadId());
                        pointEntityWind.setSdk_operation_bid_type(String.valueOf(getBiddingFlag()));

                        if (!TextUtils.isEmpty(mStrategyStage)) {
                            pointEntityWind.setStrategy_stage(mStrategyStage);
                        }
                        if (loadConfig != null && loadConfig.extraOptions != null) {
                            Map<String, String> options = pointEntityWind.getOptions();
                            if (options != null) {
                                options.putAll(loadConfig.extraOptions);
                                pointEntityWind.setOptions(options);
                            } else {
                                pointEntityWind.setOptions(loadConfig.extraOptions);
                            }
                        }
                        try {
                            Map<String, String> customInfo = AdStatsReporter.getInstance().getCustomInfo();
                            if (customInfo != null) {
                                String customInfoString = JSONSerializer.Serialize(customInfo);
                                if (!TextUtils.isEmpty(customInfoString)) {
                                    pointEntityWind.setCustom_info(customInfoString);
                                }
                            }
                            String placementId = mRequest.getPlacementId();
                            if (!TextUtils.isEmpty(placementId)) {
                                Map<String, String> positionInfo = AdStatsReporter.getInstance().getPlacementCustomInfo(placementId);
                                if (positionInfo != null) {
                                    String positionInfoString = JSONSerializer.Serialize(positionInfo);
                                    if (!TextUtils.isEmpty(positionInfoString)) {
                                        pointEntityWind.setAd_position_custom_info(positionInfoString);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stored before the empty check, so reloadLastStrategy repeats exactly this call, even an
        // empty one.
        lastStrategyList = adInfoList;
        if (adInfoList != null && adInfoList.size() > 0) {
            // The play index follows the list position, so the first source gets 0.
            for (int i = 0; i < adInfoList.size(); i++) {
                AdStrategy adInfo = adInfoList.get(i);
                adInfo.setPlayIndex(i);
            }
            if (callback != null) {
                callback.onStrategyReady(adInfoList, loadConfig);
            }

            // strategyType 0, 1 and 2 select the sequential, grouped and placement-group
            // strategies; startLoad then starts whichever strategy is current.
            switch (loadConfig.strategyType) {
                case 0:
                    strategy = new SequentialStrategy(callback, adInfoList, loadConfig.groupSize);
                    break;
                case 1:
                    strategy = new GroupedStrategy(callback, adInfoList, loadConfig.groupSize);
                    break;
                case 2:
                    strategy = new PlacementGroupStrategy(callback, adInfoList);
                    break;
            }
            startLoad();
        } else {
            // The no-fill error's message is replaced by the serialized per-source errors from
            // mErrorMap whenever that text is non-empty.
            WindMillError e = WindMillError.ERROR_AD_NO_FILL.copy();
            String errorMessage = buildNoFillMessage();
            if (!TextUtils.isEmpty(errorMessage)) {
                e.setMessage(errorMessage);
            }

            PointReporter.report("error", "load", mRequest, null, e.getErrorCode(), "", e.getMessage(), new PointReporter.ExtraCallback() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) o;
                        pointEntityWind.setIs_out_sdk("0");
                        pointEntityWind.setExecution_scene("0");
                    }
                }
            });
            if (callback != null) {
                callback.onLoadFailed(e, mRequest.getPlacementId());
            }
        }

    }


    /**
     * Starts the loading strategy built by loadAd; it does nothing before a strategy exists.
     */
    public void startLoad() {
        if (strategy != null) {
            strategy.initializeStrategy();
        }
    }

    /**
     * Passes a single source to the backup path of the current loading strategy.
     */
    public void loadAd(AdStrategy adStrategy) {
        if (strategy != null) {
            strategy.loadBackupStrategy(adStrategy);
        }
    }

    /**
     * Resets the counters of the loading strategy; release calls this too.
     */
    public void stopLoad() {
        if (strategy != null) {
            strategy.resetCount();
        }
    }

    /**
     * Stops loading and removes any pending message 1 or deadline from the handler, so neither
     * runs after release, then releases the early loader.
     */
    public void release() {
        stopLoad();
        timeoutHandler.removeCallbacksAndMessages(null);
        if (adLoadCallbacks != null) {
            adLoadCallbacks.release();
        }
    }

    /**
     * Loads the last list passed to loadAd again, which repeats the report and rebuilds the
     * loading strategy. A null or empty last list ends in a no-fill failure.
     */
    public void reloadLastStrategy() {
        loadAd(lastStrategyList);
    }

    /**
     * Builds a JSON list with one single-entry map per failed source, keyed "name-placementId"
     * with the error's text as the value. It iterates over a snapshot of the keys and returns null
     * if serialization throws.
     */
    private String buildNoFillMessage() {
        try {
            List<Map<String, String>> noFillList = new ArrayList<>();
            CopyOnWriteArraySet<String> adArgs = new CopyOnWriteArraySet<>(mErrorMap.keySet());
            Iterator<String> iterator = adArgs.iterator();
            while (iterator.hasNext()) {
                String args = iterator.next();
                WMAdapterError e = mErrorMap.get(args);
                if (e != null) {
                    Map<String, String> no = new HashMap<>();
                    no.put(args, e.toString());
                    noFillList.add(no);
                }
            }
            return JSONSerializer.Serialize(noFillList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Waterfall getWaterfall() {
        return waterfall;
    }

    /**
     * Releases the early loader once an ad is ready.
     */
    public void notifyReady() {
        if (adLoadCallbacks != null) {
            adLoadCallbacks.release();
        }
    }
}
