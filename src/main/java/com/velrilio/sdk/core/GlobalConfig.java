/*
 * Process-wide holder of the host app's privacy switches. Each setter stores its value and then
 * pushes a change notice to every adapter proxy in AdnInitManager.adnProxies. The two static GDPR
 * checks combine the stored consent with the server's is_gdpr_region flag from SdkConfigManager,
 * so outside that region both return true whatever the consent is.
 */
package com.velrilio.sdk.core;

import com.velrilio.sdk.ad.SdkConfigManager;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;

/**
 * 接入方设置的隐私选项：是否成年、是否允许个性化推荐、GDPR 授权状态
 */
public class GlobalConfig {
    public static final int CONSENT_UNKNOWN = 0;
    public static final int CONSENT_ACCEPTED = 1;
    public static final int CONSENT_DENIED = 2;

    private static volatile GlobalConfig instance;

    /**
     * Defaults until the host sets them: adult, personalized ads allowed, consent unknown.
     */
    private boolean adult = true;
    private boolean personalizedAdAllowed = true;
    private int gdprConsentStatus = CONSENT_UNKNOWN;

    public static GlobalConfig getInstance() {
        if (instance == null) {
            synchronized (GlobalConfig.class) {
                if (instance == null) {
                    instance = new GlobalConfig();
                }
            }
        }
        return instance;
    }

    private GlobalConfig() {

    }

    /**
     * 用户是否成年（未成年时上报 is_minor=1）
     */
    public boolean isAdultAllowed() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
        notifyPrivacyStatusChange();
    }

    /**
     * 是否允许个性化推荐（不允许时上报 is_unpersonalized=1）
     */
    public boolean isPersonalizedAdAllowed() {
        return personalizedAdAllowed;
    }

    public void setPersonalizedAdAllowed(boolean personalizedAdAllowed) {
        this.personalizedAdAllowed = personalizedAdAllowed;
        notifyPrivacyStatusChange();
    }

    /**
     * @param gdprConsentStatus CONSENT_UNKNOWN / CONSENT_ACCEPTED / CONSENT_DENIED
     */
    public void setGdprConsentStatus(int gdprConsentStatus) {
        this.gdprConsentStatus = gdprConsentStatus;
        notifyPrivacyStatusChange();
    }

    /**
     * GDPR 地区内用户拒绝授权时不再请求广告
     */
    public static boolean isGdprAllowed() {
        // Inside the region only an explicit denial blocks: UNKNOWN and ACCEPTED return true,
        // DENIED returns false.
        return !SdkConfigManager.getInstance().getCommonConfig().is_gdpr_region
                || getInstance().gdprConsentStatus != CONSENT_DENIED;
    }

    /**
     * GDPR 地区内只有用户明确授权后才收集个人信息
     */
    public static boolean canCollectPersonalInformation() {
        // Stricter than isGdprAllowed: inside the region UNKNOWN and DENIED return false, and only
        // ACCEPTED returns true.
        return !SdkConfigManager.getInstance().getCommonConfig().is_gdpr_region
                || getInstance().gdprConsentStatus == CONSENT_ACCEPTED;
    }

    //隐私设置变化后通知已初始化的渠道
    private void notifyPrivacyStatusChange() {
        // Only proxies already in the map are notified, on the thread that called the setter.
        for (WMCustomAdapterProxy proxy : AdnInitManager.adnProxies.values()) {
            proxy.notifyPrivacyStatusChange();
        }
    }
}
