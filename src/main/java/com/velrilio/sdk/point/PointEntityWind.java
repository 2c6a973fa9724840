/*
 * Ad-flow point with ac_type 601, the type PointReporter.createPoint builds. It only adds string
 * setters over the base field map, each storing under the identical log key, and an unset field is
 * left out of the JSON rather than sent empty. Callers fill it through PointReporter's
 * ExtraCallback before it is committed.
 */
package com.velrilio.sdk.point;

/**
 * 广告流程打点（请求、加载、ready、展示、点击、竞价、错误等）
 */
public class PointEntityWind extends PointEntityBase {

    /**
     * The fixed ac_type 601 is set by the base constructor; this class has no setter to change it.
     */
    public PointEntityWind() {
        super("601");
    }

    /**
     * The only getter here, reading back what setSdk_operation_bid_type stored; it returns null
     * until that setter runs.
     */
    public String getSdk_operation_bid_type() {
        return get("sdk_operation_bid_type");
    }

    /**
     * Every value is a String, so numeric data such as counts, ids or rates must be converted by
     * the caller; for example the integer 3 becomes "3".
     */
    public void setAb_test(String ab_test) {
        put("ab_test", ab_test);
    }

    public void setAd_cnt(String ad_cnt) {
        put("ad_cnt", ad_cnt);
    }

    public void setAd_position_custom_info(String ad_position_custom_info) {
        put("ad_position_custom_info", ad_position_custom_info);
    }

    public void setAdapter_version(String adapter_version) {
        put("adapter_version", adapter_version);
    }

    public void setAuto_load(String auto_load) {
        put("auto_load", auto_load);
    }

    public void setCall_source(String call_source) {
        put("call_source", call_source);
    }

    public void setConcurrent_count(String concurrent_count) {
        put("concurrent_count", concurrent_count);
    }

    /**
     * Currency coefficient and exchange rate are stored as the given strings; nothing here applies
     * them to the ecpm field.
     */
    public void setCurrency_coefficient(String currency_coefficient) {
        put("currency_coefficient", currency_coefficient);
    }

    public void setCustom_info(String custom_info) {
        put("custom_info", custom_info);
    }

    /**
     * PointReporter.createPoint already fills ecpm from the ad source when one is given; calling
     * this again overwrites that value.
     */
    public void setEcpm(String ecpm) {
        put("ecpm", ecpm);
    }

    public void setExchange_rate(String exchange_rate) {
        put("exchange_rate", exchange_rate);
    }

    public void setExecution_scene(String execution_scene) {
        put("execution_scene", execution_scene);
    }

    public void setExperiment_id(String experiment_id) {
        put("experiment_id", experiment_id);
    }

    public void setFeed_cnt(String feed_cnt) {
        put("feed_cnt", feed_cnt);
    }

    public void setGdpr_filters(String gdpr_filters) {
        put("gdpr_filters", gdpr_filters);
    }

    /**
     * group_id and rule_id are also prefilled by createPoint from the strategy; a later call
     * replaces them.
     */
    public void setGroup_id(String group_id) {
        put("group_id", group_id);
    }

    public void setHb_id(String hb_id) {
        put("hb_id", hb_id);
    }

    public void setHb_response(String hb_response) {
        put("hb_response", hb_response);
    }

    public void setHigher_price(String higher_price) {
        put("higher_price", higher_price);
    }

    public void setInit_filters(String init_filters) {
        put("init_filters", init_filters);
    }

    public void setInterval_filters(String interval_filters) {
        put("interval_filters", interval_filters);
    }

    public void setIs_enter_sdk(String is_enter_sdk) {
        put("is_enter_sdk", is_enter_sdk);
    }

    public void setIs_out_sdk(String is_out_sdk) {
        put("is_out_sdk", is_out_sdk);
    }

    /**
     * Flags are passed as strings too, so the caller chooses the exact text written to the log.
     */
    public void setIs_success(String is_success) {
        put("is_success", is_success);
    }

    public void setLoad_count(String load_count) {
        put("load_count", load_count);
    }

    public void setLoad_model(String load_model) {
        put("load_model", load_model);
    }

    public void setLoad_type(String load_type) {
        put("load_type", load_type);
    }

    public void setLoading_filters(String loading_filters) {
        put("loading_filters", loading_filters);
    }

    public void setNetwork_version(String network_version) {
        put("network_version", network_version);
    }

    public void setOffer_id(String offer_id) {
        put("offer_id", offer_id);
    }

    public void setPlatform_trans_id(String platform_trans_id) {
        put("platform_trans_id", platform_trans_id);
    }

    public void setPldempty_filters(String pldempty_filters) {
        put("pldempty_filters", pldempty_filters);
    }

    public void setRule_id(String rule_id) {
        put("rule_id", rule_id);
    }

    public void setScene_desc(String scene_desc) {
        put("scene_desc", scene_desc);
    }

    public void setScene_id(String scene_id) {
        put("scene_id", scene_id);
    }

    /**
     * Stored under sdk_operation_bid_type, the same key the getter above reads.
     */
    public void setSdk_operation_bid_type(String sdk_operation_bid_type) {
        put("sdk_operation_bid_type", sdk_operation_bid_type);
    }

    public void setStrategy_stage(String strategy_stage) {
        put("strategy_stage", strategy_stage);
    }

    public void setSub_experiment_id(String sub_experiment_id) {
        put("sub_experiment_id", sub_experiment_id);
    }

    public void setTraffic_weight(String traffic_weight) {
        put("traffic_weight", traffic_weight);
    }

    public void setWin_platform(String win_platform) {
        put("win_platform", win_platform);
    }
}
