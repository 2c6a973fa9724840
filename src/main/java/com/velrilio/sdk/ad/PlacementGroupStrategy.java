/*
 * Groups ad strategies by price and loads them group by group. Consecutive strategies that have
 * equal prices form a group of at most five. initializeStrategy starts the first group, together
 * with the first header-bidding strategy when that strategy is not in it. loadBackupStrategy
 * removes each failed strategy from currentGroup and starts the next group only once the current
 * one is empty. groupIndex and currentGroup carry the progress between these calls.
 */
package com.velrilio.sdk.ad;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.ad.StrategyLoader.LoaderCallback;
import com.velrilio.sdk.base.WMLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按价格分组加载策略
 */
public class PlacementGroupStrategy extends AdValidator {
    private List<List<AdStrategy>> groups;
    private LoaderCallback listener;
    private int groupIndex = 0;
    private List<AdStrategy> currentGroup;
    private List<AdStrategy> preferredList;
    /**
     * Upper bound on group length; a longer run of equal prices continues in a new group.
     */
    private int groupSize = 5;

    public PlacementGroupStrategy(LoaderCallback listener, List<AdStrategy> strategyList) {

        this.listener = listener;
        this.groups = new ArrayList<>();
        this.currentGroup = new ArrayList<>();
        this.preferredList = new ArrayList<>();
        groupByPrice(new CopyOnWriteArrayList<>(strategyList));
    }

    /**
     * Starts with one empty group, so groups is never empty, even for an empty input list.
     */
    private void groupByPrice(List<AdStrategy> list) {
        List<AdStrategy> group = new ArrayList<>();
        groups.add(group);

        for (int i = 0; i < list.size(); i++) {
            AdStrategy bean = list.get(i);

            List<AdStrategy> lastGroup = groups.get(groups.size() - 1);

            // A strategy is compared only with the last member of the latest group. Example:
            // prices 10,10,8,8,8,8,8,8 give [10,10], [8,8,8,8,8] and [8], while 10,8,10 gives
            // three separate groups.
            if (lastGroup.isEmpty() || ((lastGroup.get(lastGroup.size() - 1).getPrice().equals(bean.getPrice())) && lastGroup.size() < groupSize)) {
                // 如果最后一个组为空或者价格相同且组大小小于 groupSize，则添加到该组
                lastGroup.add(bean);
            } else {
                // 否则，创建一个新的组
                group = new ArrayList<>();
                group.add(bean);
                groups.add(group);
            }
        }

        // Collects header-bidding strategies in list order; initializeStrategy uses only the
        // first.
        for (int i = 0; i < list.size(); i++) {
            AdStrategy bean = list.get(i);
            if (bean.isHeaderBidding()) {
                this.preferredList.add(bean);
            }
        }
    }


    /**
     * For an empty input, group 0 is empty and nothing is started.
     */
    @Override
    public void initializeStrategy() {
        groupIndex = 0;
        List<AdStrategy> group = groups.get(0);
        currentGroup.clear();
        currentGroup.addAll(group);
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyC-------initializeADStrategyList:" + groupSize + ":" + currentGroup.size() + ":" + preferredList.size());
        if (preferredList.size() > 0) {
            AdStrategy adStrategy = preferredList.get(0);
            // The header-bidding strategy is started outside the group flow and marked preloaded.
            // Because it never enters currentGroup, its failure cannot empty a group.
            if (!currentGroup.contains(adStrategy)) {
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
        // First-group entries get loadPriority 1 and playPriority by position, and their preload
        // and cache flags are reset before validation.
        for (int i = 0; i < group.size(); i++) {
            AdStrategy bean = group.get(i);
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

    /**
     * While the current group still has members, the call only removes the failed strategy and
     * returns. Example: with group [A,B], a failure of A leaves [B] and nothing new starts.
     */
    @Override
    public synchronized void loadBackupStrategy(AdStrategy failedAdStrategy) {
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyC-------loadBackupStrategy-----1:" + groupIndex + ":" + failedAdStrategy.getName());
        if (currentGroup != null) {
            if (currentGroup.contains(failedAdStrategy)) {
                currentGroup.remove(failedAdStrategy);
            }
            if (currentGroup.size() > 0) {
                return;
            }
        }


        // Advanced even when no group follows, so later calls stay past the end and start nothing.
        groupIndex++;

        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyC-------loadBackupStrategy-----2:" + groupIndex + ":" + groups.size());

        if (groupIndex < groups.size()) {
            List<AdStrategy> group = groups.get(groupIndex);
            currentGroup.clear();
            currentGroup.addAll(group);
            for (int i = 0; i < group.size(); i++) {
                AdStrategy bean = group.get(i);
                // The group at index k gets loadPriority k+1; members that pass validation are
                // reported with onAdLoadEnd rather than onAdLoadStart.
                bean.setLoadPriority(groupIndex + 1);
                bean.setPlayPriority(i + 1);
                bean.setPreloaded(false);
                bean.setVideoCached(false);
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
    }

    /**
     * A copy, so the caller's list is not affected by later removals.
     */
    @Override
    public synchronized List<AdStrategy> getLoadedAds() {
        return new CopyOnWriteArrayList<>(currentGroup);
    }

    /**
     * Moving groupIndex to the end stops later groups from loading; the current members are left
     * as they are.
     */
    @Override
    public void resetCount() {
        this.groupIndex = groups.size();
    }
}
