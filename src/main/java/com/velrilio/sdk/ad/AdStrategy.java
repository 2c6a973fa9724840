/*
 * Holds one ad source candidate for a placement. Identifiers fixed at construction cover the ad
 * type, placement, strategy, rule, A/B experiment and sequence. Per-channel settings, bidding data
 * and mutable lifecycle flags (loaded, ready, playing, played, load failure) are filled in through
 * setters. The object does no scheduling itself; callers read and flip these flags as a load or
 * show proceeds. Two methods tie fields together: setChannelId hands the new channel id to any
 * stored BidResult so it can pull notice URLs from its JSON, and isExpired measures the time since
 * readyTime against expiredTime in seconds.
 */
package com.velrilio.sdk.ad;

import android.text.TextUtils;

import com.czhj.wire.okio.ByteString;
import com.velrilio.sdk.base.WMAdapterError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdStrategy {
    /**
     * Set once by the constructor, these identify the placement, strategy and experiment bucket
     * and cannot change for the life of the object.
     */
    private final int adType;
    private final String wmPlacementId;
    private final String strategyId;
    private final boolean enableAbTest;
    private final int abFlag;
    private final int experimentId;
    private final int subExperimentId;
    /**
     * Both option maps start empty and only grow through addAppOptions and addOptions, which merge
     * with putAll so a later key replaces an earlier one; getNativeTemplateId and getSubType read
     * from options.
     */
    private Map<String, Object> appOptions = new HashMap<>();
    private Map<String, Object> options = new HashMap<>();

    private String name;
    private int channelId;
    private String appId;
    private String appKey;
    private String placementId;
    private int elementId;
    /**
     * Lifetime in seconds counted from readyTime; zero or a negative value turns expiry off in
     * isExpired.
     */
    private int expiredTime;
    private boolean isExtraCloseCallBack;
    private String sigLoadId;
    /**
     * Wall-clock millis recorded when the ad became ready; isExpired subtracts it from the current
     * time, and resetReadyTime puts it back to zero.
     */
    private long readyTime;
    private boolean isRightObject = false;
    private int channelTimeout;

    private int frequencyDay = 0;
    private int frequencyHour = 0;
    private int frequencySecs = 0;

    private String eCpm;
    private String price;
    /**
     * hb and bidType together pick the auction mode: isHeaderBidding needs hb 1 with bidType 0,
     * isBidding needs hb 1 with bidType 1, and any other pair, including the defaults of zero, is
     * neither.
     */
    private int hb = 0;
    private int bidType = 0;
    public int priority = 0;
    public int adSort;
    public String adClass;
    public Boolean customFlag;
    public String adInitClass;
    private int playIndex = 0;
    private int loadPriority = 0;
    private int playPriority = 0;
    private String currency;
    private HashMap<String, String> option;
    /**
     * Bid response for this source; its notice URLs are re-read from its JSON each time
     * setChannelId runs.
     */
    private BidResult hbResponse;
    private boolean isLoaded = false;
    private int bidFloor;
    private String ruleId;
    private int ruleIndex = 0;
    private Map<String, String> initOptions;
    /**
     * Weight defaults to 1 and priorityScore to 0 until a setter changes them.
     */
    private double weight = 1;
    private int priorityScore = 0;
    private Float currencyRate;
    private int sequence;

    public int getPriorityScore() {
        return priorityScore;
    }

    public void setPriorityScore(int priorityScore) {
        this.priorityScore = priorityScore;
    }

    public Float getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(Float currencyRate) {
        this.currencyRate = currencyRate;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getRuleIndex() {
        return ruleIndex;
    }

    public void setRuleIndex(int ruleIndex) {
        this.ruleIndex = ruleIndex;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    private boolean isPlaying = false;

    public boolean isReady() {
        return isReady;
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

    private boolean isReady = false;

    public boolean isLoadFailed() {
        return loadFailed;
    }

    /**
     * Flag and error are stored together, so setLoadFailed(false, null) clears both, and
     * getLoadError returns whatever error came with the last call.
     */
    public void setLoadFailed(boolean failed, WMAdapterError error) {
        loadFailed = failed;
        loadError = error;
    }

    public WMAdapterError getLoadError() {
        return loadError;
    }

    private boolean loadFailed = false;
    private WMAdapterError loadError;

    public boolean isPreloaded() {
        return isPreloaded;
    }

    public void setPreloaded(boolean preloaded) {
        isPreloaded = preloaded;
    }

    private boolean isPreloaded = false;

    public boolean isVideoCached() {
        return isVideoCached;
    }

    public void setVideoCached(boolean videoCached) {
        isVideoCached = videoCached;
    }

    private boolean isVideoCached = false;

    public boolean isPlayed() {
        return isPlayed;
    }

    public void setPlayed(boolean played) {
        isPlayed = played;
    }

    private boolean isPlayed = false;

    public boolean isHeaderBidding() {
        return hb == 1 && bidType == 0;
    }

    public boolean isBidding() {
        return hb == 1 && bidType == 1;
    }

    public boolean isFromCache() {
        return isFromCache;
    }

    public void setFromCache(boolean fromCache) {
        isFromCache = fromCache;
    }

    private boolean isFromCache;
    private Map<String, Object> extraMap;
    Map<String, Object> bidExtras;

    public Map<String, Object> getExtraMap() {
        return extraMap;
    }

    public void setExtraMap(Map<String, Object> extraMap) {
        this.extraMap = extraMap;
    }

    public Map<String, Object> getBidExtras() {
        return bidExtras;
    }

    public void setBidExtras(Map<String, Object> bidExtras) {
        this.bidExtras = bidExtras;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getAdPriority() {
        return adPriority;
    }

    public void setAdPriority(int adPriority) {
        this.adPriority = adPriority;
    }

    public Boolean getCustomFlag() {
        return customFlag;
    }

    public void setCustomFlag(Boolean customFlag) {
        this.customFlag = customFlag;
    }

    public String getAdInitClass() {
        return adInitClass;
    }

    public void setAdInitClass(String adInitClass) {
        this.adInitClass = adInitClass;
    }

    public String getAdClass() {
        return adClass;
    }

    public void setAdClass(String adClass) {
        this.adClass = adClass;
    }

    public int getAdSort() {
        return adSort;
    }

    public void setAdSort(int adSort) {
        this.adSort = adSort;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getLoadPriority() {
        return loadPriority;
    }

    public void setLoadPriority(int loadPriority) {
        this.loadPriority = loadPriority;
    }

    public int getPlayPriority() {
        return playPriority;
    }

    public void setPlayPriority(int playPriority) {
        this.playPriority = playPriority;
    }

    private int adPriority;
    private int showType;

    public int getPlayIndex() {
        return playIndex;
    }

    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }

    /**
     * isLoaded has no getter here; it is read only by toString.
     */
    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    public String getECpm() {
        return eCpm;
    }

    public void setECpm(String eCpm) {
        this.eCpm = eCpm;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getHb() {
        return hb;
    }

    public void setHb(int hb) {
        this.hb = hb;
    }

    public int getBidType() {
        return bidType;
    }

    public void setBidType(int bidType) {
        this.bidType = bidType;
    }

    /**
     * Created lazily, so this never returns null, even after setOption(null); callers that add
     * entries write into the map this object holds.
     */
    public HashMap<String, String> getOption() {
        if (option == null) {
            option = new HashMap<>();
        }
        return option;
    }

    public void setOption(HashMap<String, String> option) {
        this.option = option;
    }

    /**
     * Keeps the given initOptions map by reference, and extraInfo, which has no setter, is fixed
     * here; channel, app and placement details come later through setters.
     */
    public AdStrategy(int adType, String wm_placement_id, Map<String, String> initOptions, String strategy_id,
                   String ruleId, boolean enable_ab_test, String extraInfo, int abFlag, int experimentId,
                   int subExperimentId, int sequence) {
        this.adType = adType;
        this.wmPlacementId = wm_placement_id;
        this.initOptions = initOptions;
        this.strategyId = strategy_id;
        this.ruleId = ruleId;
        this.enableAbTest = enable_ab_test;
        this.extraInfo = extraInfo;
        this.abFlag = abFlag;
        this.experimentId = experimentId;
        this.subExperimentId = subExperimentId;
        this.sequence = sequence;
    }

    public int getChannelTimeout() {
        return channelTimeout;
    }

    public void setChannelTimeout(int channel_timeout) {
        this.channelTimeout = channel_timeout;
    }

    public int getFrequencyDay() {
        return frequencyDay;
    }

    public void setFrequencyDay(int frequency_day) {
        this.frequencyDay = frequency_day;
    }

    public int getFrequencyHour() {
        return frequencyHour;
    }

    public void setFrequencyHour(int frequency_hour) {
        this.frequencyHour = frequency_hour;
    }

    public int getFrequencySecs() {
        return frequencySecs;
    }

    public void setFrequencySecs(int frequency_secs) {
        this.frequencySecs = frequency_secs;
    }

    public BidResult getHbResponse() {
        return hbResponse;
    }

    public void setHbResponse(BidResult hbResponse) {
        this.hbResponse = hbResponse;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setBidFloor(int floor) {
        this.bidFloor = floor;
    }

    public int getBidFloor() {
        return bidFloor;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    private String extraInfo;

    public Map<String, String> getInitOptions() {
        return initOptions;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Result of one bid: win and loss notice URLs, bid id, the raw response JSON and an optional
     * byte payload; the URLs have setters and may also be overwritten by parseBidUrls.
     */
    public static class BidResult {
        String winNoticeUrl;
        String lossNoticeUrl;
        String bidId;
        String responseJson;
        byte[] payload;

        public BidResult(String winNoticeUrl, String lossNoticeUrl, String bidId, String originalResponse, ByteString payload) {
            this.winNoticeUrl = winNoticeUrl;
            this.lossNoticeUrl = lossNoticeUrl;
            this.bidId = bidId;
            this.responseJson = originalResponse;
            // A null payload leaves the field null, so getPayload can return null.
            if (payload != null) {
                this.payload = payload.toByteArray();
            }
        }


        /**
         * Only channel 19 is handled: with a non-empty response it reads the first element of the
         * adBids array. Example: {"adBids":[{"winNoticeUrl":"w"}]} sets winNoticeUrl to "w" and,
         * since optString returns an empty string for a missing key, lossNoticeUrl to "". Any
         * other channel, an empty response, or an absent or empty array leaves both URLs
         * untouched.
         */
        public void parseBidUrls(int channelId) {
            try {
                // channel 19 carries its win/loss notice URLs in the first entry of "adBids"
                if (channelId == 19 && !TextUtils.isEmpty(responseJson)) {
                    JSONObject object = new JSONObject(responseJson);
                    JSONArray bids = object.optJSONArray("adBids");
                    if (bids != null && bids.length() > 0) {
                        // The cast throws if the first element is not an object; that, like a JSON
                        // parse error, lands in the catch below and leaves the URLs as they were.
                        JSONObject bid = (JSONObject) bids.get(0);
                        winNoticeUrl = bid.optString("winNoticeUrl");
                        lossNoticeUrl = bid.optString("lossNoticeUrl");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getWinNoticeUrl() {
            return winNoticeUrl;
        }

        public void setWinNoticeUrl(String winNoticeUrl) {
            this.winNoticeUrl = winNoticeUrl;
        }

        public String getLossNoticeUrl() {
            return lossNoticeUrl;
        }

        public String getResponseJson() {
            return responseJson;
        }

        public String getBidId() {
            return bidId;
        }


        public void setLossNoticeUrl(String lossNoticeUrl) {
            this.lossNoticeUrl = lossNoticeUrl;
        }

        public byte[] getPayload() {
            return payload;
        }
    }



    public boolean isRightObject() {
        return isRightObject;
    }

    public void setRightObject(boolean rightObject) {
        isRightObject = rightObject;
    }

    /**
     * Joins channel id and placement id with a colon, e.g. channel 19 and placement "p1" give
     * "19:p1"; an unset placement yields "19:null".
     */
    public String getChannelPlacementKey() {
        return channelId + ":" + placementId;
    }

    public int getElementId() {
        return elementId;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public void setReadyTime(long readyTime) {
        this.readyTime = readyTime;
    }

    /**
     * After a reset readyTime is 0, so with a positive expiredTime the next isExpired check
     * reports true, because the current time far exceeds the limit.
     */
    public void resetReadyTime() {
        this.readyTime = 0;
    }

    public boolean isExpired() {
        boolean expired = false;
        // The limit is computed in long via 1000L. Example: expiredTime 1800 and readyTime T give
        // a limit of 1,800,000 ms, so a check at T + 1,800,001 ms is expired while one at exactly
        // T + 1,800,000 ms is not.
        if (expiredTime > 0 && System.currentTimeMillis() - readyTime > expiredTime * 1000L) {
            expired = true;
        }
        return expired;
    }

    public void setExtraCloseCallBackFlag(boolean extraCloseCallBackFlag) {
        this.isExtraCloseCallBack = extraCloseCallBackFlag;
    }

    public String getSigLoadId() {
        return sigLoadId;
    }

    public void setSigLoadId(String sigLoadId) {
        this.sigLoadId = sigLoadId;
    }

    /**
     * The argument must be non-null, since putAll throws NullPointerException on null; entries
     * with existing keys are overwritten.
     */
    public void addOptions(Map<String, Object> options) {
        this.options.putAll(options);
    }

    public void addAppOptions(Map<String, Object> appOptions) {
        this.appOptions.putAll(appOptions);
    }

    public int getAdType() {
        return adType;
    }

    public String getWmPlacementId() {
        return wmPlacementId;
    }

    /**
     * Returns expiredTime in milliseconds, e.g. 30 seconds gives 30000.
     */
    public int getExpiredTimeMillis() {
        return expiredTime * 1000;
    }

    public void setExpiredTime(int expired_time) {
        this.expiredTime = expired_time;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
        // Parsing happens only here, so setHbResponse must run before setChannelId for the bid
        // URLs to be filled; calling this again re-parses with the new id.
        if (getHbResponse() != null) {
            getHbResponse().parseBidUrls(channelId);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public String getNativeTemplateId() {
        String id = "";
        if (options != null) {
            // The value is cast to String, so a non-String entry throws ClassCastException; a
            // missing or empty value becomes "".
            id = (String) options.get("nativeTemplateId");
            if (TextUtils.isEmpty(id)) {
                id = "";
            }
        }
        return id;
    }

    public String getSubType() {
        String id = "";
        if (options != null && options.size() > 0) {
            // Returns "" when options is empty or has no subType; a present value is cast to
            // String and returned as is, including an empty one.
            Object idObj = options.get("subType");
            if (idObj != null) {
                id = (String) idObj;
            }
        }
        return id;
    }

    public Map<String, Object> getAppOptions() {
        return appOptions;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getStrategyId() {
        return strategyId;
    }

    public int getAbFlag() {
        return abFlag;
    }

    public int getExperimentId() {
        return experimentId;
    }

    public int getSubExperimentId() {
        return subExperimentId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Lists most fields in a brace-wrapped form; hbResponse prints with the default Object
     * toString, since BidResult defines none.
     */
    @Override
    public String toString() {
        return "{" +
                "adType=" + adType +
                ", wm_placement_id='" + wmPlacementId + '\'' +
                ", strategy_id='" + strategyId + '\'' +
                ", ab_flag=" + abFlag +
                ", experiment_id=" + experimentId +
                ", sub_experiment_id=" + subExperimentId +
                ", enable_ab_test=" + enableAbTest +
                ", name='" + name + '\'' +
                ", appOptions=" + appOptions +
                ", options=" + options +
                ", channel_id=" + channelId +
                ", appId='" + appId + '\'' +
                ", appKey='" + appKey + '\'' +
                ", placement_id='" + placementId + '\'' +
                ", element_id=" + elementId +
                ", expired_time=" + expiredTime +
                ", isExtraCloseCallBack=" + isExtraCloseCallBack +
                ", sig_load_id='" + sigLoadId + '\'' +
                ", ready_time=" + readyTime +
                ", isRightObject=" + isRightObject +
                ", channel_timeout=" + channelTimeout +
                ", frequency_day=" + frequencyDay +
                ", frequency_hour=" + frequencyHour +
                ", frequency_secs=" + frequencySecs +
                ", eCpm='" + eCpm + '\'' +
                ", price='" + price + '\'' +
                ", hb=" + hb +
                ", bid_type=" + bidType +
                ", playIndex=" + playIndex +
                ", loadPriority=" + loadPriority +
                ", playPriority=" + playPriority +
                ", currency='" + currency + '\'' +
                ", is_custom=" + customFlag +
                ", ad_init_class='" + adInitClass + '\'' +
                ", ad_class='" + adClass + '\'' +
                ", isLoaded=" + isLoaded +
                ", option=" + option +
                ", hbResponse=" + hbResponse +
                ", rule_id='" + ruleId + '\'' +
                ", bid_floor=" + bidFloor +
                '}';
    }
}
