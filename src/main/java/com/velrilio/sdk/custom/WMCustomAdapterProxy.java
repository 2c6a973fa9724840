package com.velrilio.sdk.custom;

import android.content.Context;

import java.util.Map;

/**
 * 一个广告渠道 SDK 的初始化入口，每个渠道一个实例，由该渠道的各类型 adapter 共用
 */
public abstract class WMCustomAdapterProxy {
    /**
     * Starts false, is set only by callInitSuccess and is never reset.
     */
    private boolean init = false;

    /**
     * 初始化渠道 SDK，完成后调用 callInitSuccess
     *
     * @param serverExtra appId、apiKey 及服务端下发的初始化参数
     */
    public abstract void initializeInnerADN(Context context, Map<String, Object> serverExtra);

    /**
     * 隐私设置（GlobalConfig）变化，渠道据此更新自己的隐私开关
     */
    public abstract void notifyPrivacyStatusChange();

    /**
     * 渠道 adapter 的版本，低于 AdapterClassResolver.getAdapterVersion 时不可用
     */
    public abstract int getAdapterVersion();

    /**
     * 渠道 SDK 自身的版本
     */
    public abstract String getChannelSdkVersion();

    /**
     * 自定义渠道基于的 custom 版本，低于 AdapterClassResolver.getCustomBaseVersion 时不可用
     */
    public abstract int getBaseOnToBidCustomVersion();

    /**
     * CustomAdapter.initializeSdk skips initialization once this is true.
     */
    public boolean isInit() {
        return init;
    }

    public void callInitSuccess() {
        init = true;
    }
}
