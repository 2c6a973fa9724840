/*
 * Reward result for one rewarded load whose core fields are fixed at construction. customData is
 * the exception: it is set afterwards and stored by reference without copying, so changes to the
 * caller's map show here.
 */
package com.velrilio.sdk.reward;

import java.util.Map;

/**
 * 激励视频的奖励信息：是否发放、本次加载、渠道交易单号、用户与竞价附带的自定义数据
 */
public class WMRewardInfo {
    private final boolean isReward;
    private final String loadId;
    private final String transId;
    private final String userId;
    /**
     * Null until setCustomData is called.
     */
    private Map<String, Object> customData;

    public WMRewardInfo(boolean isReward, String loadId, String transId, String userId) {
        this.isReward = isReward;
        this.loadId = loadId;
        this.transId = transId;
        this.userId = userId;
    }

    public boolean isReward() {
        return isReward;
    }

    public String getLoadId() {
        return loadId;
    }

    public String getTransId() {
        return transId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    /**
     * Prints null for any unset field, customData included.
     */
    @Override
    public String toString() {
        return "WMRewardInfo{" +
                "isReward=" + isReward +
                ", loadId='" + loadId + '\'' +
                ", transId='" + transId + '\'' +
                ", userId='" + userId + '\'' +
                ", customData=" + customData +
                '}';
    }
}
