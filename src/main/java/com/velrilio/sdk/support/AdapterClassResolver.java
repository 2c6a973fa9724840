/*
 * Turns an AdStrategy into adapter and init class names. Custom sources short-circuit to the class
 * names the strategy carries, while built-in ones combine the channel's entry in NETWORKS with the
 * ad-type name. The version getters give the minimum adapter and custom-base versions that callers
 * compare against.
 */
package com.velrilio.sdk.support;

import com.velrilio.sdk.ad.AdStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * 渠道 adapter 与渠道初始化类（WMCustomAdapterProxy）的类名。
 * 自定义渠道（is_custom）使用策略下发的 ad_class / ad_init_class；内置渠道按约定拼出：
 * com.velrilio.adapter.{渠道包名}.{渠道前缀}{广告类型}Adapter 与 com.velrilio.adapter.{渠道包名}.{渠道前缀}AdapterProxy
 */
public class AdapterClassResolver {
    private static final String ADAPTER_PACKAGE = "com.velrilio.adapter";

    //自定义渠道 adapter 需要基于的最低 custom 版本
    private static final int CUSTOM_BASE_VERSION = 1;

    /**
     * Keyed by channel id; filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, Network> NETWORKS = new HashMap<>();

    static {
        NETWORKS.put(9, new Network("sigmob", "Sigmob", 1));
        NETWORKS.put(13, new Network("toutiao", "TouTiao", 1));
        NETWORKS.put(16, new Network("gdt", "Gdt", 1));
        NETWORKS.put(19, new Network("kuaishou", "KuaiShou", 1));
        NETWORKS.put(21, new Network("baidu", "Baidu", 1));
        NETWORKS.put(22, new Network("gromore", "GroMore", 1));
    }

    private static class Network {
        final String packageName;
        final String classPrefix;
        //该渠道 adapter 需要的最低版本
        final int adapterVersion;

        Network(String packageName, String classPrefix, int adapterVersion) {
            this.packageName = packageName;
            this.classPrefix = classPrefix;
            this.adapterVersion = adapterVersion;
        }
    }

    /**
     * 广告源对应的渠道 adapter 类名，未知渠道或广告类型返回 null
     */
    public static String resolveAdapterClass(AdStrategy adStrategy) {
        // Boolean.TRUE.equals treats a null custom flag as built-in rather than throwing on
        // unboxing.
        if (Boolean.TRUE.equals(adStrategy.getCustomFlag())) {
            return adStrategy.getAdClass();
        }
        Network network = NETWORKS.get(adStrategy.getChannelId());
        String adTypeName = getAdTypeName(adStrategy.getAdType());
        // An unknown channel or an unsupported ad type yields null, so callers must handle a
        // missing class name.
        if (network == null || adTypeName == null) {
            return null;
        }
        // Example: channel 16 with ad type 4 gives
        // com.velrilio.adapter.gdt.GdtInterstitialAdapter.
        return ADAPTER_PACKAGE + "." + network.packageName + "." + network.classPrefix + adTypeName + "Adapter";
    }

    /**
     * 广告源所属渠道的初始化类名
     */
    public static String getAdapterProxyClassName(AdStrategy adStrategy) {
        if (Boolean.TRUE.equals(adStrategy.getCustomFlag())) {
            return adStrategy.getAdInitClass();
        }
        return getAdapterProxyClassName(adStrategy.getChannelId());
    }

    /**
     * 内置渠道的初始化类名，未知渠道返回 null
     */
    public static String getAdapterProxyClassName(int channelId) {
        Network network = NETWORKS.get(channelId);
        if (network == null) {
            return null;
        }
        // Example: channel 13 gives com.velrilio.adapter.toutiao.TouTiaoAdapterProxy.
        return ADAPTER_PACKAGE + "." + network.packageName + "." + network.classPrefix + "AdapterProxy";
    }

    /**
     * 内置渠道 adapter 需要的最低版本
     */
    public static int getAdapterVersion(int channelId) {
        Network network = NETWORKS.get(channelId);
        // Unknown channels report 0 as the minimum version.
        return network != null ? network.adapterVersion : 0;
    }

    public static int getCustomBaseVersion() {
        return CUSTOM_BASE_VERSION;
    }

    /**
     * Codes 3 and 6, like any code outside the listed cases, have no adapter name.
     */
    private static String getAdTypeName(int adType) {
        switch (adType) {
            case 1:
                return "Reward";
            case 2:
                return "Splash";
            case 4:
                return "Interstitial";
            case 5:
                return "Native";
            case 7:
                return "Banner";
            default:
                return null;
        }
    }
}
