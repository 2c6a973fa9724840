// Stands in for the Sigmob ad network SDK's ad loading (ad services are not rebuilt), shared by its ad types.
// A load answers on the main looper and the source's strategy options decide it: "fail": the network's no-fill
// message; "price": the client bid (else the source's ecpm); "silent": the network never answers.
// Video ads play through show, play end, reward (reward video only; "no_reward": the reward is not earned) and close.
package com.velrilio.adapter.sigmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.ad.AdStrategy;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.CustomAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class SigmobBaseAdapter extends CustomAdapter {
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected boolean ready;

    @Override
    public Map<String, String> loadBidding(Activity activity, WindMillAdRequest request, AdStrategy adStrategy) {
        Map<String, String> token = new HashMap<>();
        token.put("token", UUID.randomUUID().toString());
        return token;
    }

    @Override
    protected void loadAd(final Activity activity, ViewGroup viewGroup, final WindMillAdRequest request, final AdStrategy adStrategy, final boolean isBidding) {
        ready = false;
        if (adStrategy.getOptions().get("silent") != null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Object fail = adStrategy.getOptions().get("fail");
                if (!isInit() || fail != null) {
                    String message = fail != null ? String.valueOf(fail) : "sdk not initialized";
                    callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "40001", message));
                    return;
                }
                getExtraOption().put("request_id", UUID.randomUUID().toString());
                ready = true;
                if (isBidding) {
                    Object price = adStrategy.getOptions().get("price");
                    callLoadBiddingSuccess(price != null ? String.valueOf(price) : adStrategy.getECpm());
                }
                onAdLoaded(activity, request);
            }
        });
    }

    /**
     * The network has an ad: hand it to the SDK
     */
    protected void onAdLoaded(Activity activity, WindMillAdRequest request) {
        callLoadSuccess();
    }

    @Override
    protected void showAd(Activity activity, ViewGroup viewGroup, final AdStrategy adStrategy) {
        ready = false;
        callAdShow();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callAdPlayEnd();
                if (adStrategy.getAdType() == 1) {
                    getRewardExtraOption().put("trans_id", UUID.randomUUID().toString());
                    callAdReward(adStrategy.getOptions().get("no_reward") == null);
                }
                callAdClosed();
            }
        });
    }

    @Override
    public boolean isReady(AdStrategy adStrategy) {
        return ready;
    }

    @Override
    public void notifyAdapterBiddingResult(boolean isWin, String price, Map<String, Object> referBidInfo) {
        WMLogUtil.d("sigmob bid " + (isWin ? "won at " : "lost to ") + price + " " + referBidInfo);
    }

    @Override
    protected void destroyAd() {
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }
}
