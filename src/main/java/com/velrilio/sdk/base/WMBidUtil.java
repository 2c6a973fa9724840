/*
 * Builds the reference map sent with bid win or loss notices. The map holds the receiver's
 * currency plus the price and channel id of up to two other sources, each converted into the
 * receiver's terms. Both public methods share putPrice, which skips a null source or one with no
 * eCPM, so keys may be absent.
 */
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
    public static Map<String, Object> getWinOriginalBidInfo(AdStrategy winAdStrategy, AdStrategy highestLossAdStrategy, AdStrategy secondAdStrategy) {
        Map<String, Object> bidInfo = new HashMap<>();
        bidInfo.put("currency", winAdStrategy.getCurrency());
        putPrice(bidInfo, "highest_loss_price", "highest_loss_adn_id", highestLossAdStrategy, winAdStrategy);
        putPrice(bidInfo, "second_price", "second_adn_id", secondAdStrategy, winAdStrategy);
        return bidInfo;
    }

    /**
     * 失败通知：胜出方（无胜出方时为空）与第二价
     */
    public static Map<String, Object> getLossOriginalBidInfo(AdStrategy winAdStrategy, AdStrategy secondAdStrategy, AdStrategy lossAdStrategy) {
        Map<String, Object> bidInfo = new HashMap<>();
        bidInfo.put("currency", lossAdStrategy.getCurrency());
        putPrice(bidInfo, "win_price", "win_adn_id", winAdStrategy, lossAdStrategy);
        putPrice(bidInfo, "second_price", "second_adn_id", secondAdStrategy, lossAdStrategy);
        return bidInfo;
    }

    private static void putPrice(Map<String, Object> bidInfo, String priceKey, String adnKey, AdStrategy adStrategy, AdStrategy receiver) {
        // A skipped source leaves both its keys out; a non-numeric eCPM makes Double.parseDouble
        // throw NumberFormatException, which is not caught here.
        if (adStrategy == null || TextUtils.isEmpty(adStrategy.getECpm())) {
            return;
        }
        double price = Double.parseDouble(adStrategy.getECpm());
        Float rate = receiver.getCurrencyRate();
        if (rate != null && rate > 0 && receiver.getWeight() > 0) {
            // Example: eCPM "10", receiver rate 2 and weight 1.25 give 10 / 2.5 = 4.0, stored as
            // "4.0"; a null or non-positive rate or weight leaves the price unchanged.
            price = price / (rate * receiver.getWeight());
        }
        bidInfo.put(priceKey, String.valueOf(price));
        bidInfo.put(adnKey, adStrategy.getChannelId());
    }
}
