/*
 * Converts a decoded WaterfallResponse into one AdStrategy per ChannelStrategy and a LoadConfig,
 * then reports to the strategy callback. Both strategy stages call handleResponse with their stage
 * number, which reaches onSuccess unchanged. Each channel's init parameters are written to
 * SharedPreferences keyed by channel id whenever a waterfall is present, even if the code signals
 * an error. A non-zero code or a missing waterfall ends in onError with whatever sources were
 * built; otherwise onSuccess receives the list in server order together with the config.
 */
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
            // An absent strategy_waterfall is replaced by an empty built message, so abInfo is
            // never null when its fields are read for every channel.
            StrategyWaterfall abInfo = waterfall.strategy_waterfall != null ? waterfall.strategy_waterfall : new StrategyWaterfall.Builder().build();
            // One editor collects every channel's entry and is applied once after the loop, so all
            // entries are committed together, asynchronously.
            SharedPreferences.Editor editor = SharedPreferencesUtil.getSharedPreferences(ClientMetadata.getInstance().getContext()).edit();
            // Channels are processed in the server's order, and adInfoList keeps that order.
            for (ChannelStrategy channel : waterfall.strategy) {
                AdStrategy adStrategy = new AdStrategy(request.getAdType(), request.getPlacementId(), channel.init_options, waterfall.strategy_id,
                        waterfall.rule_id, abInfo.enable_ab_test, waterfall.extra_info, abInfo.ab_flag, abInfo.experiment_id,
                        abInfo.sub_experiment_id, abInfo.traffic_weight);
                BidResponse bid = channel.hb_response;
                if (bid != null) {
                    // The payload is copied from its bytes into a new ByteString; a missing
                    // payload becomes null.
                    adStrategy.setHbResponse(new AdStrategy.BidResult(bid.win_notice_url, bid.loss_notice_url, bid.bid_id, bid.response_json,
                            bid.payload != null ? ByteString.of(bid.payload.toByteArray()) : null));
                }
                adStrategy.setName(channel.name);
                adStrategy.setChannelId(channel.channel_id);
                adStrategy.setAppId(channel.app_id);
                adStrategy.setAppKey(channel.app_key);
                adStrategy.setPlacementId(channel.placement_id);
                adStrategy.setElementId(channel.element_id);
                adStrategy.setExpiredTime(channel.expired_time);
                adStrategy.setChannelTimeout(channel.channel_timeout);
                adStrategy.setFrequencyDay(channel.frequency_day);
                adStrategy.setFrequencyHour(channel.frequency_hour);
                adStrategy.setFrequencySecs(channel.frequency_secs);
                // eCPM and price both start from the channel's ecpm value.
                adStrategy.setECpm(channel.ecpm);
                adStrategy.setPrice(channel.ecpm);
                adStrategy.setHb(channel.hb);
                adStrategy.setBidType(channel.bid_type);
                adStrategy.setBidFloor(channel.bid_floor);
                adStrategy.setCurrency(channel.currency);
                adStrategy.setWeight(channel.weight);
                adStrategy.setPriority(channel.priority);
                adStrategy.setAdSort(channel.ad_sort);
                adStrategy.setLoadPriority(channel.load_priority);
                adStrategy.setPlayPriority(channel.play_priority);
                adStrategy.setShowType(channel.show_type);
                adStrategy.setCustomFlag(channel.is_custom);
                adStrategy.setAdClass(channel.ad_class);
                adStrategy.setAdInitClass(channel.ad_init_class);
                // Options are copied into a new map rather than handing over the response's map.
                adStrategy.addOptions(new HashMap<String, Object>(channel.options));
                adInfoList.add(adStrategy);
                //渠道初始化参数，下次启动时 AdnInitManager 从缓存读取
                Map<String, String> initParams = new HashMap<>(channel.init_options);
                initParams.put("appId", channel.app_id);
                initParams.put("apiKey", channel.app_key);
                // Keyed by the channel id as text, so a later response with the same channel id
                // replaces the entry.
                editor.putString(String.valueOf(channel.channel_id), initParams.toString());
            }
            editor.apply();
        }

        // The preferences were already written, and sources built from an error reply still reach
        // onError; with no waterfall the list is empty.
        if (response.code != 0 || waterfall == null) {
            callback.onError(adInfoList, null, response.code, response.error_message);
            return;
        }

        // Fields copy one to one, except that bid_timeout lands in timeoutSeconds and
        // cache_seconds in cacheSeconds.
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
        // Read from waterfall itself rather than abInfo, so a missing block leaves the LoadConfig
        // defaults instead of the empty message's values.
        if (waterfall.strategy_waterfall != null) {
            loadConfig.abTest = waterfall.strategy_waterfall.ab_flag;
            loadConfig.abTestEnabled = waterfall.strategy_waterfall.enable_ab_test;
            loadConfig.trafficWeight = waterfall.strategy_waterfall.traffic_weight;
        }
        callback.onSuccess(strategyStage, adInfoList, loadConfig, waterfall);
    }
}
