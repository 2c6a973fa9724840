/*
 * Process-wide singleton that keeps daily counters per placement, in memory and in
 * SharedPreferences, plus developer custom info and the list of preset strategy files.
 * loadPlacement reads a placement's stats and resets them when the stored date is not today.
 * report increments a counter, records the last source and writes the whole map back as JSON under
 * ad_stats_<placementId>. getPlacementStats hands out a copy for strategy requests. The stats
 * methods are synchronized on the instance; the custom-info maps and the preset list are not.
 */
package com.velrilio.sdk.ad;

import android.content.Context;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.utils.SharedPreferencesUtil;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 广告位统计（当天的加载成功、展示次数和最近一次的广告源，随策略请求上报）、开发者自定义信息和预置策略文件
 */
public class AdStatsReporter {
    //预置策略：assets/tb_strategy/{placementId}.pb
    private static final String PRESET_DIR = "tb_strategy";
    /**
     * Volatile for the double-checked locking in getInstance().
     */
    private static volatile AdStatsReporter instance;

    private Map<String, String> customInfo;
    private Map<String, Map<String, String>> placementCustomInfo = new HashMap<>();
    private Map<String, Map<String, String>> placementStats = new HashMap<>();
    /**
     * Filled by the first getPresetFiles call and never refreshed afterwards.
     */
    private List<String> presetFiles;

    public static AdStatsReporter getInstance() {
        if (null == instance) {
            synchronized (AdStatsReporter.class) {
                if (null == instance) {
                    instance = new AdStatsReporter();
                }
            }
        }
        return instance;
    }

    private AdStatsReporter() {

    }

    public void setCustomInfo(Map<String, String> customInfo) {
        this.customInfo = customInfo;
    }

    public Map<String, String> getCustomInfo() {
        return customInfo;
    }

    public void setPlacementCustomInfo(String placementId, Map<String, String> info) {
        placementCustomInfo.put(placementId, info);
    }

    public Map<String, String> getPlacementCustomInfo(String placementId) {
        return placementCustomInfo.get(placementId);
    }

    public String getPresetDir() {
        return PRESET_DIR;
    }

    public List<String> getPresetFiles() {
        if (presetFiles == null) {
            try {
                // Any failure caches an empty list, so the asset lookup is not tried again.
                presetFiles = Arrays.asList(ClientMetadata.getInstance().getContext().getAssets().list(PRESET_DIR));
            } catch (Exception e) {
                presetFiles = new ArrayList<>();
            }
        }
        return presetFiles;
    }

    /**
     * 读取广告位的统计，跨天则重新计数
     */
    public synchronized void loadPlacement(String placementId) {
        Map<String, String> stats = new HashMap<>();
        // Uses the device's default time zone, so a new day starts at local midnight.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            String saved = SharedPreferencesUtil.getSharedPreferences(getContext()).getString("ad_stats_" + placementId, null);
            if (!TextUtils.isEmpty(saved)) {
                JSONObject object = new JSONObject(saved);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns non-string JSON values into text, so every value in the map
                    // is a string.
                    stats.put(key, object.getString(key));
                }
            }
        } catch (Exception e) {
            // On a parse failure, the date check below decides whether the partly read map is kept
            // or reset.
            e.printStackTrace();
        }
        // A missing or older date starts a fresh day. Example: stats saved yesterday are reset to
        // date today with both counts "0".
        if (!today.equals(stats.get("date"))) {
            stats.clear();
            stats.put("date", today);
            stats.put("load_count", "0");
            stats.put("show_count", "0");
        }
        placementStats.put(placementId, stats);
    }

    /**
     * 记录一次加载成功（type 0）或展示（type 1）
     */
    public synchronized void report(int type, String placementId, AdStrategy adStrategy, String requestId) {
        Map<String, String> stats = placementStats.get(placementId);
        if (stats == null) {
            // Loads on first use so that counts continue from the saved values.
            loadPlacement(placementId);
            stats = placementStats.get(placementId);
        }
        String countKey = type == 0 ? "load_count" : "show_count";
        // Example: load_count "4" becomes "5".
        stats.put(countKey, String.valueOf(Integer.parseInt(stats.get(countKey)) + 1));
        String prefix = type == 0 ? "last_load_" : "last_show_";
        stats.put(prefix + "channel_id", String.valueOf(adStrategy.getChannelId()));
        stats.put(prefix + "placement_id", adStrategy.getPlacementId());
        stats.put(prefix + "ecpm", adStrategy.getECpm());
        stats.put(prefix + "request_id", requestId);
        WMLogUtil.d(WMLogUtil.TAG, "------------AdStats------------" + placementId + ":" + stats);
        // apply() writes in the background; the in-memory map is already updated.
        SharedPreferencesUtil.getSharedPreferences(getContext()).edit().putString("ad_stats_" + placementId, new JSONObject(stats).toString()).apply();
    }

    /**
     * 广告位的统计，策略请求带给服务端
     */
    public synchronized Map<String, String> getPlacementStats(String placementId) {
        Map<String, String> stats = placementStats.get(placementId);
        // A copy, so callers cannot change the cached counts; null if neither loadPlacement nor
        // report has run for this id.
        return stats != null ? new HashMap<>(stats) : null;
    }

    private Context getContext() {
        return ClientMetadata.getInstance().getContext();
    }
}
