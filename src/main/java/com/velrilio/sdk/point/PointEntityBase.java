/*
 * Shared log point: string fields are collected under their log field names, serialized to a flat
 * JSON object plus an optional nested options object, and queued through PointReporter.commit.
 * Subclasses add setters that call put, and every point starts with ac_type and a creation
 * timestamp in milliseconds.
 */
package com.velrilio.sdk.point;

import com.velrilio.sdk.support.PointReporter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 打点的公共部分：字段按日志字段名保存，commit 后交给 PointReporter 发往日志服务
 */
public abstract class PointEntityBase {
    /**
     * LinkedHashMap keeps insertion order, so JSON keys appear in the order they were first set;
     * setting a key again overwrites its value in place without moving it.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();
    private Map<String, String> options;

    /**
     * The timestamp is taken at construction, not at commit; a subclass can still overwrite either
     * field through put.
     */
    protected PointEntityBase(String acType) {
        put("ac_type", acType);
        put("timestamp", String.valueOf(System.currentTimeMillis()));
    }

    protected void put(String key, String value) {
        fields.put(key, value);
    }

    protected String get(String key) {
        return fields.get(key);
    }

    public void setCategory(String category) {
        put("category", category);
    }

    public void setSub_category(String sub_category) {
        put("sub_category", sub_category);
    }

    public void setLoad_id(String load_id) {
        put("load_id", load_id);
    }

    public void setPlacement_id(String placement_id) {
        put("placement_id", placement_id);
    }

    public void setAdtype(String adtype) {
        put("adtype", adtype);
    }

    public void setAggr_channel_id(String aggr_channel_id) {
        put("aggr_channel_id", aggr_channel_id);
    }

    public void setAggr_appid(String aggr_appid) {
        put("aggr_appid", aggr_appid);
    }

    public void setAggr_placement_id(String aggr_placement_id) {
        put("aggr_placement_id", aggr_placement_id);
    }

    public void setError_code(String error_code) {
        put("error_code", error_code);
    }

    public void setSub_error_code(String sub_error_code) {
        put("sub_error_code", sub_error_code);
    }

    public void setError_message(String error_message) {
        put("error_message", error_message);
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            object.put(entry.getKey(), entry.getValue());
        }
        if (options != null) {
            // Options go under a nested options key; a null map omits that key entirely.
            object.put("options", new JSONObject(options));
        }
        return object;
    }

    /**
     * Serialization happens inside commit, so fields set after commit are not reported.
     */
    public void commit() {
        PointReporter.commit(this);
    }
}
