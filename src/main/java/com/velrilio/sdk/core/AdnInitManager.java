/*
 * Starts third-party ad network adapters from a list of per-network configs, at most once per
 * network id for the life of the process. For each entry it takes init parameters from a string
 * cached in shared preferences under the network id, falling back to the entry's appId and appKey.
 * It then resolves an adapter proxy class by reflection, initializes it, stores it in the static
 * adnProxies map and reports an init point. A later call skips any id that already has a stored
 * proxy.
 */
package com.velrilio.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.velrilio.sdk.WMNetworkConfig;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.support.AdapterClassResolver;
import com.velrilio.sdk.support.PointReporter;
import com.velrilio.sdk.utils.SharedPreferencesUtil;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.point.PointEntityWind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdnInitManager {
    private static AdnInitManager instance;

    public static Map<Integer, Boolean> adnInitStatus = new HashMap<>();
    public static Map<Integer, WMCustomAdapterProxy> adnProxies = new HashMap<>();

    /**
     * Lazily creates the single instance under a lock on the GlobalConfig class.
     */
    public static AdnInitManager getInstance() {
        if (null == instance) {
            synchronized (GlobalConfig.class) {
                if (null == instance) {
                    instance = new AdnInitManager();
                }
            }
        }
        return instance;
    }

    private List<WMNetworkConfig.WMAdnInit> adnConfigs;

    private AdnInitManager() {

    }

    public List<WMNetworkConfig.WMAdnInit> getAdnConfigs() {
        return adnConfigs;
    }

    public void initNetwork(final Context context, List<WMNetworkConfig.WMAdnInit> adnInitList) {

        // A null or empty list returns without touching adnConfigs, so the previously stored list
        // stays.
        if (adnInitList != null && adnInitList.size() > 0) {
            this.adnConfigs = adnInitList;
            WMLogUtil.d("------------initNetwork------------" + adnConfigs.size());
            for (int i = 0; i < adnConfigs.size(); i++) {
                final WMNetworkConfig.WMAdnInit adnInit = adnConfigs.get(i);
                if (adnInit != null) {
                    int adnType = adnInit.getAdnId();

                    String cacheKey = String.valueOf(adnType);

                    // The cached string is expected in the brace-and-comma form that
                    // parseCachedParams reads; a missing or unparsable entry yields null, and the
                    // defaults below are used.
                    String cachedParams = SharedPreferencesUtil.getSharedPreferences(context).getString(cacheKey, null);
                    Map<String, Object> configs = parseCachedParams(cachedParams);

                    if(configs == null){
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("appId", adnInit.getAppId());
                        params.put("apiKey", adnInit.getAppKey());
                        configs = params;
                        WMLogUtil.d("------------initNetwork------------" + adnType + ":" + configs);
                    }else {
                        WMLogUtil.d("------------initNetwork------------cache------------" + adnType + ":" + configs);
                    }
                    final Map<String, Object> params = configs;

                    // A proxy is created only when none is stored for this id; if initialization
                    // throws, nothing is stored and the next initNetwork call tries again.
                    WMCustomAdapterProxy customAdapterProxy = adnProxies.get(adnType);
                    if (customAdapterProxy == null) {
                        try {
                            String className = AdapterClassResolver.getAdapterProxyClassName(adnType);
                            if (!TextUtils.isEmpty(className)) {
                                Class<?> startupClass = Class.forName(className);
                                // Only classes whose direct superclass is WMCustomAdapterProxy are
                                // instantiated; a deeper subclass is silently skipped.
                                if (startupClass.getSuperclass() == WMCustomAdapterProxy.class) {
                                    WMCustomAdapterProxy adapterProxy = (WMCustomAdapterProxy) startupClass.newInstance();
                                    adapterProxy.initializeInnerADN(context, params);
                                    adapterProxy.notifyPrivacyStatusChange();
                                    adnProxies.put(adnType, adapterProxy);
                                    PointReporter.report("platform_aggre_init", null, null, new PointReporter.ExtraCallback() {
                                        @Override
                                        public void onAddExtra(Object pointEntityBase) {
                                            if (pointEntityBase instanceof PointEntityWind) {
                                                PointEntityWind point = (PointEntityWind) pointEntityBase;
                                                point.setAggr_channel_id(String.valueOf(adnInit.getAdnId()));
                                        		point.setAggr_appid((String) params.get("appId"));
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Throwable e) {
                            // Any reflection or adapter failure is caught per entry, so the loop
                            // carries on with the remaining networks.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 解析缓存配置的参数
     */
    private Map<String, Object> parseCachedParams(String data) {
        // Strips the first and last characters, splits on ", " and then on the first "=". So
        // "{appId=123, apiKey=a=b}" gives appId "123" and apiKey "a=b", all as strings. A piece
        // without "=" throws when index 1 is read, including the lone empty piece from "{}", and
        // the catch turns the whole result into null.
        Map<String, Object> params = null;
        try {
            if (!TextUtils.isEmpty(data)) {
                data = data.substring(1, data.length() - 1);
                String[] keyValues = data.split(", ");
                if (keyValues.length > 0) {
                    params = new HashMap<>();
                    for (String keyValue : keyValues) {
                        String[] keyAndValue = keyValue.split("=", 2);
                        params.put(keyAndValue[0], keyAndValue[1]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            params = null;
        }
        return params;
    }
}
