/*
 * Immutable frequency-control record of one impression, stamping the channel, the aggregated
 * placement, the channel placement and the moment of creation.
 */
package com.velrilio.sdk.models;

import java.util.Calendar;

/**
 * 频次控制记录：一次展示的渠道、聚合广告位、渠道广告位和展示时间（table_frequency 的一行）
 */
public class FreEntity {
    private final int channelId;
    private final String tbPlacementId;
    private final String placementId;
    private final int month;
    private final int day;
    private final int hour;
    private final long timeStamp;

    public FreEntity(int channelId, String tbPlacementId, String placementId) {
        this.channelId = channelId;
        this.tbPlacementId = tbPlacementId;
        this.placementId = placementId;
        // One Calendar read supplies every time field, so timestamp, month, day and hour agree;
        // they follow the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        this.timeStamp = calendar.getTimeInMillis();
        // Calendar.MONTH is zero-based, so adding 1 stores January as 1 and December as 12.
        this.month = calendar.get(Calendar.MONTH) + 1;
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getChannelId() {
        return channelId;
    }

    public String getTbPlacementId() {
        return tbPlacementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

}
