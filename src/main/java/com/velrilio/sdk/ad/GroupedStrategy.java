/*
 * Splits an ordered list of ad strategies into consecutive groups of at most limit entries and
 * loads them one group at a time. initializeStrategy starts the first group, and each failure
 * report removes that strategy from currentGroup. Only when the whole group has failed does
 * loadBackupStrategy move groupIndex forward and start the next group. The first header-bidding
 * strategy is also started on its own when it falls outside the first group. groupIndex and
 * currentGroup are shared between the two load methods, so initializeStrategy has to run before
 * any failure is reported.
 */
package com.velrilio.sdk.ad;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.ad.StrategyLoader.LoaderCallback;
import com.velrilio.sdk.base.WMLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 分组顺序加载
 */
public class GroupedStrategy extends AdValidator {

    /**
     * Each inner list is a subList view of the one copied list built in the constructor, in the
     * original order.
     */
    private List<List<AdStrategy>> groups;
    private LoaderCallback listener;
    private int groupIndex = 0;
    private int limit;
    /**
     * Strategies of the active group that have not yet failed; an empty list means the whole group
     * has failed.
     */
    private List<AdStrategy> currentGroup;
    /**
     * Header-bidding strategies in list order; only the first one is ever used.
     */
    private List<AdStrategy> preferredList;

    public GroupedStrategy(LoaderCallback listener, List<AdStrategy> strategyList, int limit) {
        this.listener = listener;
        this.limit = limit;
        this.groups = new ArrayList<>();
        this.currentGroup = new ArrayList<>();
        this.preferredList = new ArrayList<>();
        splitIntoGroups(new CopyOnWriteArrayList<>(strategyList));
    }

    /**
     * Example: 7 strategies with limit 3 give groupSize 3 and numGroups (7+2)/3 = 3, so the groups
     * are indexes 0-2, 3-5 and 6. For an empty list groupSize is 0 and 0 >= 0, so the single-group
     * branch runs and the division is never reached.
     */
    private void splitIntoGroups(List<AdStrategy> list) {
        int groupSize;
        if (this.limit <= 0) groupSize = list.size();
        else groupSize = Math.min(list.size(), this.limit);
        if (groupSize >= list.size()) {
            groups.add(list);
        } else {
            int totalSize = list.size();
            int numGroups = (totalSize + groupSize - 1) / groupSize;
            for (int i = 0; i < numGroups; i++) {
                int fromIndex = i * groupSize;
                int toIndex = Math.min((i + 1) * groupSize, totalSize);
                List<AdStrategy> group = list.subList(fromIndex, toIndex);
                groups.add(group);
            }
        }

        for (int i = 0; i < list.size(); i++) {
            AdStrategy bean = list.get(i);
            if (bean.isHeaderBidding()) {
                this.preferredList.add(bean);
            }
        }
    }

    /**
     * Resets groupIndex to 0 and reads groups.get(0), which always exists because splitIntoGroups
     * adds at least one group.
     */
    @Override
    public void initializeStrategy() {
        groupIndex = 0;
        List<AdStrategy> group = groups.get(0);
        currentGroup.clear();
        currentGroup.addAll(group);
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyB-------initializeADStrategyList:" + limit + ":" + currentGroup.size() + ":" + preferredList.size());
        if (preferredList.size() > 0) {
            AdStrategy adStrategy = preferredList.get(0);
            // The header-bidding strategy is started separately only when it is not already in the
            // first group. It is marked preloaded and never joins currentGroup.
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
        // First-group members get loadPriority 1 and playPriority equal to their 1-based position.
        // Each is validated first and reported as an error, or started with onAdLoadStart.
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
     * A failure for a strategy outside the current group, such as the separately started
     * header-bidding one, moves to the next group only when the current group is already empty.
     */
    @Override
    public synchronized void loadBackupStrategy(AdStrategy failedAdStrategy) {
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyB-------loadBackupStrategy-----1:" + groupIndex + ":" + failedAdStrategy.getName());
        if (currentGroup != null) {
            if (currentGroup.contains(failedAdStrategy)) {
                currentGroup.remove(failedAdStrategy);
            }
            if (currentGroup.size() > 0) {
                return;
            }
        }


        // Increments even after the last group, so once the groups run out, further calls change
        // nothing else.
        groupIndex++;

        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyB-------loadBackupStrategy-----2:" + groupIndex + ":" + groups.size());

        if (groupIndex < groups.size()) {
            List<AdStrategy> group = groups.get(groupIndex);
            currentGroup.clear();
            currentGroup.addAll(group);
            for (int i = 0; i < group.size(); i++) {
                AdStrategy bean = group.get(i);
                // Group k, counted from 0, gets loadPriority k+1; unlike the first group, valid
                // members are reported with onAdLoadEnd.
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
     * Returns a copy, so callers can iterate it while failures change currentGroup.
     */
    @Override
    public synchronized List<AdStrategy> getLoadedAds() {
        return new CopyOnWriteArrayList<>(currentGroup);
    }

    /**
     * Sets groupIndex to groups.size(), so no later group is started; the current group's members
     * stay listed.
     */
    @Override
    public void resetCount() {
        this.groupIndex = groups.size();
    }
}
