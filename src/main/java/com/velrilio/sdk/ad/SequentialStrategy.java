/*
 * Loads ad strategies in list order, keeping at most limit of them active at once.
 * initializeStrategy starts the first limit entries, plus the first header-bidding strategy if it
 * falls outside them. Each failure of an active strategy is then replaced by the next unused one.
 * loadedCount is the index of the next strategy to start, and loadedList holds the active set that
 * getLoadedAds copies.
 */
package com.velrilio.sdk.ad;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.ad.StrategyLoader.LoaderCallback;
import com.velrilio.sdk.base.WMLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 顺序加载策略
 */
public class SequentialStrategy extends AdValidator {

    private List<AdStrategy> strategyList;
    private List<AdStrategy> loadedList;
    private List<AdStrategy> preferredList;
    private LoaderCallback listener;
    private int limit;
    /**
     * Index of the next unused strategy; once it reaches the list size, no further backups start.
     */
    private int loadedCount = 0;
    /**
     * Load priority given to backups. It starts at 1, which is the initial batch's value, and is
     * increased before each backup, so the first backup gets 2.
     */
    public int backupLevel;

    public SequentialStrategy(LoaderCallback listener, List<AdStrategy> strategyList, int limit) {
        this.listener = listener;
        this.strategyList = new CopyOnWriteArrayList<>(strategyList);
        this.limit = limit;
        this.loadedList = new ArrayList<>();
        this.preferredList = new ArrayList<>();
        backupLevel = 1;

        for (int i = 0; i < this.strategyList.size(); i++) {
            AdStrategy bean = this.strategyList.get(i);
            if (bean.isHeaderBidding()) {
                this.preferredList.add(bean);
            }
        }

    }

    /**
     * Example: 6 strategies with limit 2 start indexes 0 and 1 with loadPriority 1 and
     * playPriority 1 and 2, and set loadedCount to 2. A limit of 0 or less starts every strategy.
     */
    @Override
    public void initializeStrategy() {
        int newLimit;
        if (this.limit <= 0) newLimit = this.strategyList.size();
        else newLimit = Math.min(this.strategyList.size(), this.limit);
        loadedCount = newLimit;
        loadedList.clear();
        loadedList.addAll(this.strategyList.subList(0, newLimit));
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyA-------initializeADStrategyList:" + limit + ":" + loadedList.size() + ":" + preferredList.size());

        if (preferredList.size() > 0) {
            AdStrategy adStrategy = preferredList.get(0);
            // The header-bidding strategy is started only when it is outside the initial batch. It
            // is never added to loadedList, so loadBackupStrategy ignores its failure.
            if (!loadedList.contains(adStrategy)) {
                adStrategy.setPreloaded(true);
                if (listener != null) {
                    WindMillError windMillError = validate(adStrategy);
                    if (windMillError != null) {
                        listener.onAdError(adStrategy, windMillError);
                    } else {
                        listener.onAdLoadStart(adStrategy);
                    }
                }
            }
        }

        for (int i = 0; i < newLimit; i++) {

            AdStrategy bean = this.strategyList.get(i);
            bean.setLoadPriority(1);
            bean.setPlayPriority(i + 1);
            bean.setPreloaded(false);
            bean.setVideoCached(false);
            if (listener != null) {

                WindMillError windMillError = validate(bean);
                if (windMillError != null) {
                    listener.onAdError(bean, windMillError);
                } else {
                    listener.onAdLoadStart(bean);
                }

            }
        }

    }

    @Override
    public synchronized void loadBackupStrategy(AdStrategy failedAdStrategy) {
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyA-------loadBackupStrategy:" + loadedCount + ":" + failedAdStrategy.getName());
        // Failures of strategies outside the active set, including repeat reports, return without
        // starting anything.
        if (loadedList != null && !loadedList.contains(failedAdStrategy)) {
            WMLogUtil.d(WMLogUtil.TAG, "-------------loadBackupStrategy---A-----------");
            return;
        }

        // Continuing the example, when index 0 fails, index 2 starts with loadPriority 2 and
        // playPriority 3, and loadedCount becomes 3. Once loadedCount equals the list size nothing
        // changes, and the failed strategy stays in loadedList.
        if (loadedCount < strategyList.size()) {


            backupLevel++;
            AdStrategy bean = strategyList.get(loadedCount);
            bean.setLoadPriority(backupLevel);
            bean.setPlayPriority(loadedCount + 1);
            bean.setPreloaded(false);
            bean.setVideoCached(false);

            loadedCount++;

            // The failed strategy is swapped for the new one, so the active set keeps its size.
            if (loadedList != null) {
                loadedList.remove(failedAdStrategy);
                loadedList.add(bean);
            }

            if (listener != null) {
                WindMillError windMillError = validate(bean);

                if (windMillError != null) {
                    listener.onAdError(bean, windMillError);
                } else {
                    listener.onAdLoadEnd(bean);
                }

            }
        }

    }


    /**
     * A copy, so callers are unaffected by later swaps in loadedList.
     */
    @Override
    public synchronized List<AdStrategy> getLoadedAds() {
        return new CopyOnWriteArrayList<>(loadedList);
    }

    /**
     * Marks every strategy as used, so later failures start no backup.
     */
    @Override
    public void resetCount() {
        this.loadedCount = strategyList.size();
    }
}
