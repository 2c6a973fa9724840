/*
 * Mutable holder that ResponseHandler fills from a successful Waterfall and passes to the strategy
 * callback together with the ad-source list; most fields copy the response field of the matching
 * name.
 */
package com.velrilio.sdk.ad;

import java.util.List;
import java.util.Map;

/**
 * 一次策略（waterfall）的加载配置
 */
public class LoadConfig {
    public String groupId;                      //策略ID
    public int strategyType;                    //0:顺序 1:分组 2:按价格分组
    public int groupSize;                       //每组个数
    public int loadModel;                       //0:内层并行 1:内层串行
    public int concurrentCount;                 //并行广告个数
    public int timeoutSeconds;                  //客户端竞价超时（秒）
    public int cacheSeconds;                    //广告位加载超时（秒），存入 SharedPreferences
    public int refreshSeconds;                  //banner 自动刷新间隔（秒）
    /**
     * enabled, loadEnabled, reportEnabled and biddingEnabled are copied directly from the
     * waterfall flags of the same names.
     */
    public boolean enabled;
    public boolean loadEnabled;
    public boolean reportEnabled;
    public boolean biddingEnabled;
    public boolean nextStrategyInterrupt;       //竞价期间先加载普通广告源
    public Map<String, Float> currencyRates;    //币种 -> 汇率
    public Map<String, String> extraOptions;
    public List<String> tobidTrackingUrls;
    public Map<String, String> callbackOptions;
    /**
     * abTest, abTestEnabled and trafficWeight stay 0 or false when the waterfall has no
     * strategy_waterfall block.
     */
    public int abTest;
    public boolean abTestEnabled;
    public int trafficWeight;

    /**
     * ResponseHandler does not set this list; it stays null until setBidFailList is called.
     */
    private List<AdStrategy> bidFailList;          //竞价失败、超时和出价低的广告源

    public List<AdStrategy> getBidFailList() {
        return bidFailList;
    }

    public void setBidFailList(List<AdStrategy> bidFailList) {
        this.bidFailList = bidFailList;
    }
}
