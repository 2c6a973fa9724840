package com.velrilio.sdk.splash;

/**
 * 开屏关闭后由渠道提供的点睛（小窗）广告，随 onSplashClosed 交给接入方
 */
public interface IWMSplashEyeAd {
}
