/*
 * Base for waterfall loaders: subclasses implement the four loading steps. validate delegates to
 * the static validateAd, so a source can also be checked without a loader instance.
 */
package com.velrilio.sdk.ad;

import com.velrilio.sdk.WindMillError;

import java.util.List;

/**
 * 加载策略的基类：按策略顺序加载广告源，加载前校验广告源（频次控制）
 */
public abstract class AdValidator {

    /**
     * 开始加载第一批广告源
     */
    public abstract void initializeStrategy();

    /**
     * 广告源加载失败后加载下一个（下一组）
     */
    public abstract void loadBackupStrategy(AdStrategy failedAdStrategy);

    /**
     * 停止加载后续广告源
     */
    public abstract void resetCount();

    /**
     * 当前加载中的广告源
     */
    public abstract List<AdStrategy> getLoadedAds();

    public WindMillError validate(AdStrategy adStrategy) {
        return validateAd(adStrategy);
    }

    /**
     * 校验通过返回 null，超过频次限制返回错误
     */
    public static WindMillError validateAd(AdStrategy adStrategy) {
        // Only the frequency cap is checked. The shared constant is returned, so callers should
        // copy it before changing its message.
        if (FrequencyManager.getInstance().isLimited(adStrategy)) {
            return WindMillError.ERROR_AD_FREQUENCY_LIMIT;
        }
        return null;
    }
}
