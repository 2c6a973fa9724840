/*
 * Holds the SDK's remote configuration as a lazily created singleton. It starts from a built-in
 * default, replaces that with a copy saved on disk when the saved version tag matches, and then
 * fetches updates from the network on a timer. Every accepted config goes through applyConfig,
 * which stores it, sets the next refresh delay, notifies the listener and pushes log and tracking
 * settings into the shared Config and TrackManager. The getters read whichever config is current
 * and replace missing or too-small values with fixed defaults.
 */
package com.velrilio.sdk.ad;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.models.Config;
import com.czhj.sdk.common.network.Networking;
import com.czhj.sdk.common.network.SigmobRequestQueue;
import com.czhj.sdk.common.track.TrackManager;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.core.GlobalConfig;
import com.velrilio.sdk.models.Android;
import com.velrilio.sdk.models.Common;
import com.velrilio.sdk.models.CommonEndpointsConfig;
import com.velrilio.sdk.models.SdkConfig;
import com.velrilio.sdk.models.SdkConfigResponse;
import com.velrilio.sdk.utils.FileUtil;
import com.velrilio.sdk.utils.SharedPreferencesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class SdkConfigManager {
    /**
     * Written to shared preferences after each save; loadCachedConfig accepts the saved file only
     * when the stored tag equals this value.
     */
    private final String configVersion = "tb-3.7.0";
    /**
     * An empty value means getConfigUrl uses the built-in config endpoint.
     */
    private static String customConfigUrl = "";
    /**
     * Milliseconds taken from the config's configRefresh seconds; scheduleRefresh never waits less
     * than 30 s whatever its value.
     */
    private long refreshInterval = 0L;
    private static boolean debugEnabled = false;
    private SdkConfig cachedConfig = null;
    private SdkConfig defaultConfig = null;
    private String strategyUrl = "https://adservice.example/strategy/v6";
    private String biddingUrl = "https://adservice.example/waterfall/v1";
    private String logUrl = "https://dc.example/log";
    /**
     * volatile so the double-checked locking in getInstance cannot publish a partly built
     * instance.
     */
    private static volatile SdkConfigManager instance;
    /**
     * The refresh task is posted to the main thread's looper; the network request itself goes
     * through the request queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshConfig();
        }
    };
    private ConfigListener configListener;
    /**
     * When false, scheduleRefresh removes pending runs and posts no new one.
     */
    private boolean autoRefresh = true;

    public interface ConfigListener {
        void onConfigUpdated();
    }

    /**
     * The default must be built before loadCachedConfig, because every fallback path there applies
     * defaultConfig.
     */
    private SdkConfigManager() {
        initDefaultConfig();
        loadCachedConfig();
    }

    public static SdkConfigManager getInstance() {
        if (instance == null) {
            synchronized (SdkConfigManager.class) {
                if (instance == null) {
                    instance = new SdkConfigManager();
                }
            }
        }
        return instance;
    }

    public static void setCustomConfigUrl(String url) {
        customConfigUrl = url;
    }

    /**
     * Unlike the endpoint getters, a custom URL always gets "?" before the parameters, so a custom
     * URL that already has a query ends up with two "?".
     */
    public static String getConfigUrl() {

        String url = customConfigUrl;
        if (!TextUtils.isEmpty(url)) {
            return url + "?" + getCommonParams();
        }

        return "https://adservice.example/w/config?" + getCommonParams();
    }

    public static String getExtConfigUrl() {
        return "https://adservice.example/extconfig?" + getCommonParams();
    }

    public static String getCommonParams() {
        return "appId=" + WindMillAd.sharedAds().getAppId() + "&sdkVersion=3.7.0";
    }

    /**
     * Only takes effect once, because defaultConfig is then set. configRefresh is 1000 here, which
     * applyConfig turns into 1,000,000 ms between refreshes.
     */
    private void initDefaultConfig() {
        if (defaultConfig == null) {
            SdkConfig.Builder configBuilder = new SdkConfig.Builder();

            Common.Builder commonBuilder = new Common.Builder();
            Android.Builder androidBuilder = new Android.Builder();

            CommonEndpointsConfig.Builder endpointsBuilder = new CommonEndpointsConfig.Builder();
            endpointsBuilder.log(logUrl);
            endpointsBuilder.strategy(strategyUrl);
            endpointsBuilder.bidding_url(biddingUrl);

            commonBuilder.endpoints(endpointsBuilder.build());
            commonBuilder.configRefresh(1000);
            commonBuilder.disable_up_location(true);
            commonBuilder.is_gdpr_region(false);
            commonBuilder.enable_debug_level(false);

            androidBuilder.disable_boot_mark(true);
            androidBuilder.oaid_api_is_disable(true);
            androidBuilder.enable_permission(false);
            androidBuilder.enable_report_crash(false);

            configBuilder.common_config(commonBuilder.build());
            configBuilder.android_config(androidBuilder.build());

            defaultConfig = configBuilder.build();
        }
    }

    /**
     * Removes any pending run before posting an immediate one, so only one refresh cycle stays
     * queued.
     */
    public void startRefresh() {
        cancelRefresh();
        handler.post(refreshTask);
    }

    private void cancelRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    /**
     * A config with no common_config is ignored, so all the getters that dereference
     * getCommonConfig() can rely on it being present.
     */
    private void applyConfig(SdkConfig config) {
        if (config == null || config.common_config == null) return;
        // Stored before the getters below are called, so they read the new values.
        this.cachedConfig = config;
        refreshInterval = config.common_config.configRefresh * 1000; // 转换为毫秒

        if (configListener != null)
            configListener.onConfigUpdated();

        Config.sharedInstance().update(
                debugEnabled,
                isBootMarkDisabled(),
                isOaidApiDisabled(),
                getDisableUpOaid(),
                getLogUrlWithParams(),
                getSendLogInterval(),
                getMaxSendLogRecords(),
                isLogEncrypted()
        );
        TrackManager.getInstance().setRetryExpiredTime(getTrackingExpirationTime());
        TrackManager.getInstance().setRetryInterval(getTrackingRetryInterval());

    }


    /**
     * Uses the default when ClientMetadata is missing, when the version tag differs or the file is
     * absent, and when decoding throws for any reason.
     */
    private void loadCachedConfig() {


        if (ClientMetadata.getInstance() == null) {
            applyConfig(defaultConfig);
            return;
        }
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getSharedPreferences(ClientMetadata.getInstance().getContext());
        String sdkConfigVer = sharedPreferences.getString("sdkConfigVer", null);
        File configFile = new File(FileUtil.getDataDirPath() + "/tb_config");

        if (configVersion.equals(sdkConfigVer) && configFile.exists()) {
            ObjectInputStream objectInputStream = null;
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(configFile);
                objectInputStream = new ObjectInputStream(fileInputStream);

                SdkConfig config = SdkConfig.ADAPTER.decode(objectInputStream);
                applyConfig(config);

            } catch (Throwable e) {
                applyConfig(defaultConfig);
                WMLogUtil.e(e.getMessage());
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Throwable e) {
                        WMLogUtil.e(e.getMessage());
                    }
                }
            }
        } else {
            applyConfig(defaultConfig);
        }


    }

    /**
     * The old file is deleted before writing, and the version tag is stored only after encode
     * succeeds. Only IOException is caught here.
     */
    private void saveConfig(SdkConfig config) {
        if (config != null) {
            ObjectOutputStream objectOutputStream = null;
            File configFile = new File(FileUtil.getDataDirPath() + "/tb_config");

            if (configFile.exists()) {
                configFile.delete();
            }

            configFile.getParentFile().mkdirs();

            try {
                objectOutputStream = new ObjectOutputStream(new FileOutputStream(configFile));
                config.encode(objectOutputStream);

                SharedPreferencesUtil.getSharedPreferences(ClientMetadata.getInstance().getContext()).edit().putString("sdkConfigVer", configVersion).apply();

            } catch (IOException e) {
                WMLogUtil.e(e.getMessage());
            } finally {
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException e) {
                        WMLogUtil.e(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Without ClientMetadata this returns without scheduling, so periodic refresh stops until
     * startRefresh is called again.
     */
    private void refreshConfig() {

        if (ClientMetadata.getInstance() == null) {
            return;
        }
        String configUrl = getConfigUrl();

        // With no network, or with collection of personal information not allowed, the request is
        // skipped and retried after the normal delay.
        if (!ClientMetadata.getInstance().isNetworkConnected(configUrl) || !GlobalConfig.canCollectPersonalInformation()) {
            WMLogUtil.e("Can't load an ad because  is no network or can not CollectPersonalInformation");
            scheduleRefresh();
            return;
        }

        requestConfig();

    }

    /**
     * Every path reschedules: success, server error, network error and a missing queue. That keeps
     * the refresh loop running.
     */
    private void requestConfig() {

        SigmobRequestQueue requestQueue = Networking.getRequestQueue();

        SdkConfigRequest configRequest = new SdkConfigRequest(getConfigUrl(), new SdkConfigRequest.Listener() {
            @Override
            public void onSuccess(SdkConfigResponse response) {

                WMLogUtil.dd(WMLogUtil.TAG, "SdkConfigResponse:" + response.toString());

                SdkConfig newConfig = response.config;

                // Only code 0 with a non-null config is applied and saved; other responses keep
                // the current config.
                if (response.code == 0 && newConfig != null) {
                    applyConfig(newConfig);
                    saveConfig(newConfig);
                } else {
                    WMLogUtil.e("ConfigResponseError:" + response.error_message);
                }

                scheduleRefresh();
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                WMLogUtil.e("ConfigResponseError:" + volleyError.toString());
                scheduleRefresh();
            }
        });

        if (requestQueue == null) {
            WMLogUtil.e("queue is null");
            scheduleRefresh();
            return;
        }

        requestQueue.add(configRequest);

        WMLogUtil.i(WMLogUtil.TAG, "start update sdk config");
    }

    /**
     * Example: with refreshInterval 0 the next run is 30,000 ms away; with the default's 1,000,000
     * ms it is about 16.7 minutes away.
     */
    private void scheduleRefresh() {
        cancelRefresh();
        if (autoRefresh)
            handler.postDelayed(refreshTask, Math.max(30000, refreshInterval));
    }

    /**
     * Never returns null once the constructor has run, because defaultConfig is built there.
     */
    public SdkConfig getConfig() {
        if (cachedConfig == null) return defaultConfig;
        return cachedConfig;

    }

    public com.velrilio.sdk.models.Common getCommonConfig() {
        return getConfig().common_config;
    }

    public com.velrilio.sdk.models.Android getAndroidConfig() {
        return getConfig().android_config;
    }

    /**
     * Picks the separator from what the configured URL holds: "log" becomes "log?appId=...", and
     * "log?a=1" becomes "log?a=1&appId=...". An empty endpoint falls back to the built-in log URL.
     */
    public String getLogUrlWithParams() {

        String log = getCommonConfig().endpoints.log;
        if (!TextUtils.isEmpty(log)) {
            if (log.indexOf('?') == -1) {
                return log + "?" + getCommonParams();
            }
            return log + "&" + getCommonParams();
        }

        return logUrl + "?" + getCommonParams();
    }

    public String getStrategyUrlWithParams() {

        String strategy = getCommonConfig().endpoints.strategy;
        if (!TextUtils.isEmpty(strategy)) {
            if (strategy.indexOf('?') == -1) {
                return strategy + "?" + getCommonParams();
            }
            return strategy + "&" + getCommonParams();
        }


        return strategyUrl + "?" + getCommonParams();
    }

    public String getBiddingUrlWithParams() {

        String bidding_url = getCommonConfig().endpoints.bidding_url;
        if (!TextUtils.isEmpty(bidding_url)) {
            if (bidding_url.indexOf('?') == -1) {
                return bidding_url + "?" + getCommonParams();
            }
            return bidding_url + "&" + getCommonParams();
        }

        return biddingUrl + "?" + getCommonParams();
    }


    /**
     * Values under 10, including an unset 0, become 100; for example 50 stays 50.
     */
    public int getMaxSendLogRecords() {

        int max_send_log_records = getCommonConfig().max_send_log_records;

        if (max_send_log_records < 10) {
            return 100;
        }
        return max_send_log_records;
    }

    public boolean isLogEncrypted() {
        if (getCommonConfig() != null) {
            return getCommonConfig().log_enc;
        }
        return false;
    }

    /**
     * Seconds; values under 1 become 86,400, which is one day.
     */
    public int getTrackingExpirationTime() {
        if (getCommonConfig() != null) {
            if (getCommonConfig().tracking_expiration_time < 1) {
                return 24 * 60 * 60;
            }
            return getCommonConfig().tracking_expiration_time;
        }
        return 24 * 60 * 60;
    }

    /**
     * Seconds; values under 10 become 180, which is three minutes.
     */
    public int getTrackingRetryInterval() {
        if (getCommonConfig() != null) {
            if (getCommonConfig().tracking_retry_interval < 10) {
                return 3 * 60;
            }
            return getCommonConfig().tracking_retry_interval;
        }
        return 3 * 60;
    }

    /**
     * Never below 3; for example 0 becomes 3.
     */
    public int getSendLogInterval() {
        int send_log_interval= getCommonConfig().send_log_interval;

        if (send_log_interval < 3) {
            return 3;
        }
        return send_log_interval;
    }

    public List<Integer> getDclogBlacklist(){
        return getCommonConfig().dclog_blacklist;
    }

    /**
     * Reads seconds stored under key, 45 by default, and returns milliseconds, so the default
     * gives 45,000. Any exception, including a missing ClientMetadata, also yields 45,000.
     */
    public long getIntervalMillis(String key) {

        int seconds = 45;
        try {
            seconds = SharedPreferencesUtil.getSharedPreferences(ClientMetadata.getInstance().getContext()).getInt(key, 45);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return seconds * 1000L;
    }

    /**
     * Seconds under 1 become 900, giving 900,000 ms; the multiplication by 1000L is done in long.
     */
    public long getReadyExpireMillis() {

        int seconds = getCommonConfig().ready_expire_timestamp;
        if (seconds < 1) {
            seconds = 15 * 60;
        }

        return seconds * 1000L;

    }

    /**
     * Null or values under 1 mean no interval (0); for example 5 gives 5,000 ms.
     */
    public long getLoadIntervalMillis() {

        Integer load_interval = getCommonConfig().load_interval;
        if (load_interval == null || load_interval < 1) {
            return 0;
        }
        return load_interval * 1000;
    }

    /**
     * A missing flag counts as disabled (true).
     */
    public boolean isUpLocationDisabled() {
        if (getConfig() == null || getCommonConfig().disable_up_location == null) {
            return true;
        }
        return getCommonConfig().disable_up_location;
    }

    /**
     * Any exception while reading, such as a missing ClientMetadata, gives the same default of 5
     * as an absent key.
     */
    public int getCountSetting(String key) {


        try {
            return SharedPreferencesUtil.getSharedPreferences(ClientMetadata.getInstance().getContext()).getInt(key, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 5;


    }

    /**
     * When the Android section is missing, the OAID flags fall back to 0 and disabled, crash
     * reporting to off and boot mark to disabled.
     */
    public int getDisableUpOaid() {
        if (getConfig() == null || getAndroidConfig() == null) {
            return 0;
        }
        return getAndroidConfig().disable_up_oaid;
    }

    public boolean isCrashReportEnabled() {
        if (getConfig() == null || getAndroidConfig() == null) {
            return false;
        }
        return getAndroidConfig().enable_report_crash;
    }

    public boolean isOaidApiDisabled() {
        if (getConfig() == null || getAndroidConfig() == null) {
            return true;
        }
        return getAndroidConfig().oaid_api_is_disable;
    }

    public boolean isBootMarkDisabled() {
        if (getConfig() == null || getAndroidConfig() == null) {
            return true;
        }
        return getAndroidConfig().disable_boot_mark;
    }

}
