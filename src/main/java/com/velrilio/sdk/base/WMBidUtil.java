package com.velrilio.sdk.base;

import android.text.TextUtils;

import com.velrilio.sdk.ad.AdStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * 竞价结果通知给渠道的参考信息，价格换算回接收方渠道自己的币种（去掉汇率和系数）
 */
public class WMBidUtil {

    /**
     * 胜出通知：最高的竞价失败方与第二价
     */
    public static Map<String, Object> getWinOriginalBidInfo(AdStrategy winAdInfo, AdStrategy highestLossAdInfo, AdStrategy secondAdInfo) {
        Map<String, Object> bidInfo = new HashMap<>();
        bidInfo.put("currency", winAdInfo.getCurrency());
        putPrice(bidInfo, "highest_loss_price", "highest_loss_adn_id", highestLossAdInfo, winAdInfo);
        putPrice(bidInfo, "second_price", "second_adn_id", secondAdInfo, winAdInfo);
        return bidInfo;
    }

    /**
     * 失败通知：胜出方（无胜出方时为空）与第二价
     */
    public static Map<String, Object> getLossOriginalBidInfo(AdStrategy winAdInfo, AdStrategy secondAdInfo, AdStrategy lossAdInfo) {
        Map<String, Object> bidInfo = new HashMap<>();
        bidInfo.put("currency", lossAdInfo.getCurrency());
        putPrice(bidInfo, "win_price", "win_adn_id", winAdInfo, lossAdInfo);
        putPrice(bidInfo, "second_price", "second_adn_id", secondAdInfo, lossAdInfo);
        return bidInfo;
    }

    private static void putPrice(Map<String, Object> bidInfo, String priceKey, String adnKey, AdStrategy adInfo, AdStrategy receiver) {
        if (adInfo == null || TextUtils.isEmpty(adInfo.getECpm())) {
            return;
        }
        double price = Double.parseDouble(adInfo.getECpm());
        Float rate = receiver.getBidPriceFloor();
        if (rate != null && rate > 0 && receiver.getWeight() > 0) {
            price = price / (rate * receiver.getWeight());
        }
        bidInfo.put(priceKey, String.valueOf(price));
        bidInfo.put(adnKey, adInfo.getChannelId());
    }
}
