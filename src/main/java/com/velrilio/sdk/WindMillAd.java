/*
 * Process-wide singleton holding the app id and application context once the SDK is started.
 * startWithAppId acts only on its first successful call, which runs these steps in order: store
 * the values, initialise ClientMetadata, record the launch status, start config refresh,
 * initialise any given networks, start session tracking, and set init. getActivity prefers the
 * activity tracked by AdapterRegistry and otherwise falls back to the launch activity.
 */
package com.velrilio.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.ad.SdkConfigManager;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.core.AdnInitManager;
import com.velrilio.sdk.core.SessionTracker;
import com.velrilio.sdk.support.AdapterRegistry;
import com.velrilio.sdk.utils.SharedPreferencesUtil;

import java.lang.ref.WeakReference;

/**
 * 聚合 SDK 入口：启动后保存 appId 与应用 Context，拉取配置、初始化渠道并开始会话统计
 */
public class WindMillAd {
    private static WindMillAd sharedAds;

    private String appId;
    private Context context;
    /**
     * Weak so the singleton does not keep the launch activity alive after it is destroyed.
     */
    private WeakReference<Activity> launchActivity;
    private boolean init = false;

    public static WindMillAd sharedAds() {
        if (sharedAds == null) {
            synchronized (WindMillAd.class) {
                if (sharedAds == null) {
                    sharedAds = new WindMillAd();
                }
            }
        }
        return sharedAds;
    }

    private WindMillAd() {

    }

    /**
     * 启动 SDK
     *
     * @param context       Activity 或应用 Context
     * @param appId         聚合平台的应用 id
     * @param networkConfig 需要在启动时初始化的渠道，可为 null
     */
    public void startWithAppId(Context context, String appId, WMNetworkConfig networkConfig) {
        // Once started, later calls return at once, even if they pass a different appId.
        if (init) {
            return;
        }
        this.appId = appId;
        // Keeps only the application context, so a passed Activity is not held by the singleton.
        this.context = context.getApplicationContext();
        if (context instanceof Activity) {
            launchActivity = new WeakReference<>((Activity) context);
        }
        ClientMetadata.initialize(this.context);
        markInitStatus();
        SdkConfigManager.getInstance().startRefresh();
        if (networkConfig != null) {
            AdnInitManager.getInstance().initNetwork(this.context, networkConfig.getAdnInitConfigs());
        }
        // Relies on the application context being the Application instance; the cast throws
        // otherwise.
        SessionTracker.getInstance((Application) this.context);
        // Set only after every earlier step returns; if one throws, the next call runs the whole
        // sequence again.
        init = true;
        WMLogUtil.i(WMLogUtil.TAG, "WindMillAd start appId: " + appId);
    }

    /**
     * 记录是否首次安装后的首次启动（"1"），预置策略只在这次启动中使用
     */
    private void markInitStatus() {
        SharedPreferences preferences = SharedPreferencesUtil.getSharedPreferences(context);
        String status = preferences.getString("init_status", "");
        // A missing or empty value becomes "1", and every later start writes "0". Example: a fresh
        // install stores "1", and the next launch stores "0".
        preferences.edit().putString("init_status", TextUtils.isEmpty(status) ? "1" : "0").apply();
    }

    public String getAppId() {
        return appId;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 当前的 Activity，未经过生命周期回调时为启动 SDK 时传入的 Activity
     */
    public Activity getActivity() {
        Activity activity = AdapterRegistry.getInstance().getCurrentActivity();
        if (activity == null && launchActivity != null) {
            activity = launchActivity.get();
        }
        return activity;
    }

    public boolean isInit() {
        return init;
    }
}
