package com.velrilio.sdk.ad;

import android.content.SharedPreferences;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.wire.okio.ByteString;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.BidResponse;
import com.velrilio.sdk.models.ChannelStrategy;
import com.velrilio.sdk.models.StrategyWaterfall;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallResponse;
import com.velrilio.sdk.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 把策略返回（WaterfallResponse）转换成广告源列表（AdStrategy）和加载配置（LoadConfig）
 */
public class ResponseHandler {

    public static void handleResponse(int strategyStage, WaterfallResponse response, WindMillAdRequest request, StrategyLoader.StrategyCallback callback) {
        WMLogUtil.d(WMLogUtil.TAG, "------------handleResponse------------" + strategyStage + ":" + response.code);
        List<AdStrategy> adInfoList = new ArrayList<>();
        Waterfall waterfall = response.waterfall;
        if (waterfall != null) {
            StrategyWaterfall abInfo = waterfall.strategy_waterfall != null ? waterfall.strategy_waterfall : new StrategyWaterfall.Builder().build();
            SharedPreferences.Editor editor = SharedPreferencesUtil.getSharedPreferences(ClientMetadata.getInstance().getContext()).edit();
            for (ChannelStrategy channel : waterfall.strategy) {
                AdStrategy adInfo2 = new AdStrategy(request.getAdType(), request.getPlacementId(), channel.init_options, waterfall.strategy_id,
                        waterfall.rule_id, abInfo.enable_ab_test, waterfall.extra_info, abInfo.ab_flag, abInfo.experiment_id,
                        abInfo.sub_experiment_id, abInfo.traffic_weight);
                BidResponse bid = channel.hb_response;
                if (bid != null) {
                    adInfo2.setHbResponse(new AdStrategy.BidResult(bid.win_notice_url, bid.loss_notice_url, bid.bid_id, bid.response_json,
                            bid.payload != null ? ByteString.of(bid.payload.toByteArray()) : null));
                }
                adInfo2.setName(channel.name);
                adInfo2.setChannelId(channel.channel_id);
                adInfo2.setAppId(channel.app_id);
                adInfo2.setAppKey(channel.app_key);
                adInfo2.setPlacementId(channel.placement_id);
                adInfo2.setElementId(channel.element_id);
                adInfo2.setExpiredTime(channel.expired_time);
                adInfo2.setChannelTimeout(channel.channel_timeout);
                adInfo2.setFrequencyDay(channel.frequency_day);
                adInfo2.setFrequencyHour(channel.frequency_hour);
                adInfo2.setFrequencySecs(channel.frequency_secs);
                adInfo2.setECpm(channel.ecpm);
                adInfo2.setPrice(channel.ecpm);
                adInfo2.setHb(channel.hb);
                adInfo2.setBidType(channel.bid_type);
                adInfo2.setBidFloor(channel.bid_floor);
                adInfo2.setCurrency(channel.currency);
                adInfo2.setWeight(channel.weight);
                adInfo2.setPriority(channel.priority);
                adInfo2.setAdSort(channel.ad_sort);
                adInfo2.setLoadPriority(channel.load_priority);
                adInfo2.setPlayPriority(channel.play_priority);
                adInfo2.setShowType(channel.show_type);
                adInfo2.setCustomFlag(channel.is_custom);
                adInfo2.setAdClass(channel.ad_class);
                adInfo2.setAdInitClass(channel.ad_init_class);
                adInfo2.addOptions(new HashMap<String, Object>(channel.options));
                adInfoList.add(adInfo2);
                //渠道初始化参数，下次启动时 AdnInitManager 从缓存读取
                Map<String, String> initParams = new HashMap<>(channel.init_options);
                initParams.put("appId", channel.app_id);
                initParams.put("apiKey", channel.app_key);
                editor.putString(String.valueOf(channel.channel_id), initParams.toString());
            }
            editor.apply();
        }

        if (response.code != 0 || waterfall == null) {
            callback.onError(adInfoList, null, response.code, response.error_message);
            return;
        }

        LoadConfig loadConfig = new LoadConfig();
        loadConfig.groupId = waterfall.strategy_id;
        loadConfig.strategyType = waterfall.strategy_type;
        loadConfig.groupSize = waterfall.group_size;
        loadConfig.loadModel = waterfall.load_model;
        loadConfig.concurrentCount = waterfall.concurrent_count;
        loadConfig.timeoutSeconds = waterfall.bid_timeout;
        loadConfig.cacheSeconds = waterfall.cache_seconds;
        loadConfig.refreshSeconds = waterfall.refresh_seconds;
        loadConfig.enabled = waterfall.enabled;
        loadConfig.loadEnabled = waterfall.load_enabled;
        loadConfig.reportEnabled = waterfall.report_enabled;
        loadConfig.biddingEnabled = waterfall.bidding_enabled;
        loadConfig.nextStrategyInterrupt = waterfall.next_strategy_interrupt;
        loadConfig.currencyRates = waterfall.currency_rates;
        loadConfig.extraOptions = waterfall.extra_options;
        loadConfig.tobidTrackingUrls = waterfall.tobid_tracking_urls;
        loadConfig.callbackOptions = waterfall.callback_options;
        if (waterfall.strategy_waterfall != null) {
            loadConfig.abTest = waterfall.strategy_waterfall.ab_flag;
            loadConfig.abTestEnabled = waterfall.strategy_waterfall.enable_ab_test;
            loadConfig.trafficWeight = waterfall.strategy_waterfall.traffic_weight;
        }
        callback.onSuccess(strategyStage, adInfoList, loadConfig, waterfall);
    }
}
