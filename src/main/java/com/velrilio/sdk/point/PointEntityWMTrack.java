/*
 * Tracking-link result point whose ac_type is chosen by the caller. WindTracking is the only way
 * to build one, since the constructor is private, and sets category, placement and ad type; the
 * setters then add the success flag and HTTP code.
 */
package com.velrilio.sdk.point;

/**
 * tracking 链接的发送结果打点
 */
public class PointEntityWMTrack extends PointEntityBase {

    private PointEntityWMTrack(String acType) {
        super(acType);
    }

    public static PointEntityWMTrack WindTracking(String category, String acType, String placementId, String adType) {
        PointEntityWMTrack point = new PointEntityWMTrack(acType);
        point.setCategory(category);
        point.setPlacement_id(placementId);
        point.setAdtype(adType);
        return point;
    }

    public void setIs_success(String is_success) {
        put("is_success", is_success);
    }

    public void setHttp_code(String http_code) {
        put("http_code", http_code);
    }
}
