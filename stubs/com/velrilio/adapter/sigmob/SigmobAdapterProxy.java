// Stands in for the Sigmob ad network SDK's init entry (ad services are not rebuilt): the network counts as started
// once it is given an app id, and keeps the privacy choice the SDK hands it.
package com.velrilio.adapter.sigmob;

import android.content.Context;
import android.text.TextUtils;

import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.core.GlobalConfig;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;

import java.util.Map;

public class SigmobAdapterProxy extends WMCustomAdapterProxy {
    private boolean personalized = true;

    @Override
    public void initializeInnerADN(Context context, Map<String, Object> serverExtra) {
        Object appId = serverExtra.get("appId");
        if (appId == null || TextUtils.isEmpty(String.valueOf(appId))) {
            WMLogUtil.e("sigmob init failed: no appId");
            return;
        }
        callInitSuccess();
    }

    @Override
    public void notifyPrivacyStatusChange() {
        personalized = GlobalConfig.getInstance().isPersonalizedAdAllowed();
        WMLogUtil.d("sigmob personalized ads: " + personalized);
    }

    @Override
    public int getAdapterVersion() {
        return 1;
    }

    @Override
    public String getChannelSdkVersion() {
        return "4.0.0";
    }

    @Override
    public int getBaseOnToBidCustomVersion() {
        return 1;
    }
}
