/*
 * Active-session point with ac_type 607; its setters can overwrite the ac_type and timestamp set
 * by the base constructor, and they add active id and duration.
 */
package com.velrilio.sdk.point;

/**
 * 活跃打点（session_start / session_end）
 */
public class PointEntityWMActive extends PointEntityBase {

    public PointEntityWMActive() {
        super("607");
    }

    public void setAc_type(String ac_type) {
        put("ac_type", ac_type);
    }

    public void setTimestamp(String timestamp) {
        put("timestamp", timestamp);
    }

    public void setActive_id(String active_id) {
        put("active_id", active_id);
    }

    public void setDuration(String duration) {
        put("duration", duration);
    }
}
