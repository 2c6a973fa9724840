/*
 * While bidding and the final strategy request are pending, loads normal-waterfall sources in list
 * order, a fixed number at a time. Both these sources and client-bid sources are recorded in
 * readyAdMap, keyed by channel placement key. loadNext takes the next source, marks it played,
 * tracks it in loadingList and arms a timeout. readyCallback removes a source on ready or failure
 * and starts the next one, so each answer frees a slot. cancel stops new loads but keeps the
 * results, while release also drops them and the loader callback.
 */
package com.velrilio.sdk.ad;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.core.AdLoadManager;
import com.velrilio.sdk.custom.CustomAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 竞价期间的预加载：客户端竞价和竞价阶段的策略请求进行时，先按顺序加载普通广告源（标记为 played），
 * 并收下客户端竞价的结果；最终策略返回后 StrategyLoader 用这里的 AdStrategy 替换同一广告源，沿用已有的加载和竞价状态
 */
public class AdLoadCallbacks {
    private final AdLoadManager adLoadManager;
    private final List<AdStrategy> normalStrategyList;
    /**
     * Client-bid sources; only those in this copy are accepted by onBidResult.
     */
    private final List<AdStrategy> ctcStrategyList;
    private final Map<String, String> callbackOptions;
    private StrategyLoader.LoaderCallback loaderCallback;
    private final WindMillAdRequest request;
    /**
     * Keyed by getChannelPlacementKey(), so two sources with the same key overwrite each other.
     */
    private final Map<String, AdStrategy> readyAdMap = new HashMap<>();
    /**
     * Sources started but not yet answered; removing them in the callbacks also filters out
     * duplicate or late answers.
     */
    private final List<AdStrategy> loadingList = new ArrayList<>();
    /**
     * Position of the next normal source; it only increases, so each source is started at most
     * once per instance.
     */
    private int nextIndex = 0;
    private boolean running = false;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    public interface ReadyCallback {
        void onReady(AdStrategy adStrategy, CustomAdapter adapter);

        void onLoadFailed(AdStrategy adStrategy, WMAdapterError error, String stage);

        void onLoadCompleted(AdStrategy adStrategy);
    }

    private final ReadyCallback readyCallback = new ReadyCallback() {
        @Override
        public void onReady(AdStrategy adStrategy, CustomAdapter adapter) {
            // An answer for a source not in loadingList (already answered, or cleared by release)
            // is ignored.
            if (!loadingList.remove(adStrategy)) {
                return;
            }
            WMLogUtil.d(WMLogUtil.TAG, "------------AdLoadCallbacks------------onReady------------" + adStrategy.getName());
            adStrategy.setReady(true);
            // Each answer frees one slot, which is refilled with the next source in order.
            loadNext();
        }

        @Override
        public void onLoadFailed(AdStrategy adStrategy, WMAdapterError error, String stage) {
            if (!loadingList.remove(adStrategy)) {
                return;
            }
            WMLogUtil.d(WMLogUtil.TAG, "------------AdLoadCallbacks------------onLoadFailed------------" + stage + ":" + adStrategy.getName() + ":" + error);
            adStrategy.setLoadFailed(true, error);
            loadNext();
        }

        @Override
        public void onLoadCompleted(AdStrategy adStrategy) {
            //预加载的结果已经在最终策略中使用
            adStrategy.setPlayed(false);
            readyAdMap.remove(adStrategy.getChannelPlacementKey());
        }
    };

    public AdLoadCallbacks(AdLoadManager adLoadManager, List<AdStrategy> normalStrategyList, List<AdStrategy> ctcStrategyList,
                           Map<String, String> callbackOptions, StrategyLoader.LoaderCallback loaderCallback, WindMillAdRequest request) {
        this.adLoadManager = adLoadManager;
        // Copies, so later changes to the caller's lists cannot shift the positions nextIndex
        // walks.
        this.normalStrategyList = new ArrayList<>(normalStrategyList);
        this.ctcStrategyList = new ArrayList<>(ctcStrategyList);
        this.callbackOptions = callbackOptions;
        this.loaderCallback = loaderCallback;
        this.request = request;
    }

    /**
     * 开始预加载，同时加载的个数为 callbackOptions 的 concurrent_count（默认 1）
     */
    public void start() {
        running = true;
        int concurrentCount = 1;
        if (callbackOptions != null && !TextUtils.isEmpty(callbackOptions.get("concurrent_count"))) {
            // Example: "3" starts three loads at once. A non-numeric value throws
            // NumberFormatException, and zero or a negative value starts nothing.
            concurrentCount = Integer.parseInt(callbackOptions.get("concurrent_count"));
        }
        WMLogUtil.d(WMLogUtil.TAG, "------------AdLoadCallbacks------------start------------" + request.getLoadId() + ":" + normalStrategyList.size() + ":" + ctcStrategyList.size() + ":" + concurrentCount);
        for (int i = 0; i < concurrentCount; i++) {
            loadNext();
        }
    }

    private void loadNext() {
        // Stops when cancelled, when the manager has finished loading, after release, or once
        // every normal source has been started.
        if (!running || adLoadManager.loadFinished || loaderCallback == null || nextIndex >= normalStrategyList.size()) {
            return;
        }
        final AdStrategy adStrategy = normalStrategyList.get(nextIndex++);
        adStrategy.setPlayed(true);
        loadingList.add(adStrategy);
        readyAdMap.put(adStrategy.getChannelPlacementKey(), adStrategy);
        loaderCallback.loadAd(adStrategy, readyCallback);
        //预加载超时：渠道在 channel_timeout 内没有结果，按加载失败通知控制器
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fires only for a source still waiting. It reports the failure through
                // adLoadManager and does not remove the source from loadingList.
                if (loadingList.contains(adStrategy)) {
                    adLoadManager.onAdapterError(adStrategy, new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage()));
                }
            }
        }, adStrategy.getChannelTimeout() > 0 ? adStrategy.getChannelTimeout() * 1000L : 15000L);
    }

    /**
     * 客户端竞价的结果（成功、失败或超时），最终策略沿用这个 AdStrategy
     */
    public void onBidResult(AdStrategy adStrategy) {
        // Ignored after cancel and for sources that are not in the client-bid list.
        if (running && ctcStrategyList.contains(adStrategy)) {
            readyAdMap.put(adStrategy.getChannelPlacementKey(), adStrategy);
        }
    }

    /**
     * 停止预加载，已加载的保留给最终策略
     */
    public void cancel() {
        running = false;
    }

    public void release() {
        cancel();
        loadingList.clear();
        readyAdMap.clear();
        // With the callback nulled, any later loadNext returns at once.
        loaderCallback = null;
    }

    public Map<String, AdStrategy> getReadyAdMap() {
        // Returns the live map, not a copy.
        return readyAdMap;
    }
}
