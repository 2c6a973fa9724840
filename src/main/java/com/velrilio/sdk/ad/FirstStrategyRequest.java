/*
 * Builds and sends the first-stage waterfall strategy request. It is a protobuf POST that carries
 * the placement's request fields and the signature of the locally cached strategy.
 * newRequestBuilder assembles the common fields, and NextStrategyRequest reuses it, so both stages
 * send the same base body. parseAndCache decodes the reply on the parse path and reconciles it
 * with WaterfallCache. On delivery, ResponseHandler turns the result into ad sources as stage 1,
 * while a transport failure goes straight to the callback's onError.
 */
package com.velrilio.sdk.ad;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.Request;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.WaterfallRequest;
import com.velrilio.sdk.models.WaterfallResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 首次策略请求：带上本地缓存策略的签名，签名一致时沿用缓存，否则缓存新策略
 */
public class FirstStrategyRequest extends Request<WaterfallResponse> {
    /**
     * Signature placed in the body by getBody; parseAndCache later looks up the cache by the sign
     * the reply returns.
     */
    private final String sign;
    private final WindMillAdRequest adRequest;
    private final StrategyLoader.StrategyCallback callback;

    public FirstStrategyRequest(String url, String sign, WindMillAdRequest adRequest, StrategyLoader.StrategyCallback callback) {
        super(Method.POST, url);
        this.sign = sign;
        this.adRequest = adRequest;
        this.callback = callback;
    }

    /**
     * 策略请求的公共参数：广告位、加载信息、用户、请求的 options 和广告位统计
     */
    static WaterfallRequest.Builder newRequestBuilder(WindMillAdRequest adRequest) {
        // Every option value becomes its String.valueOf form in a fresh map, e.g. an Integer 5
        // becomes "5" and a null value becomes "null".
        Map<String, String> options = new HashMap<>();
        if (adRequest.getOptions() != null) {
            for (Map.Entry<String, ?> entry : adRequest.getOptions().entrySet()) {
                options.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // Stats are merged after the request options, so a stats entry whose key matches an option
        // key overwrites that option.
        Map<String, String> stats = AdStatsReporter.getInstance().getPlacementStats(adRequest.getPlacementId());
        if (stats != null) {
            for (Map.Entry<String, String> entry : stats.entrySet()) {
                options.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return new WaterfallRequest.Builder()
                .placement_id(adRequest.getPlacementId())
                .ad_type(adRequest.getAdType())
                .ad_count(adRequest.getAdCount())
                .load_id(adRequest.getLoadId())
                .user_id(adRequest.getUserId())
                .uid(ClientMetadata.getUid())
                .app_id(WindMillAd.sharedAds().getAppId())
                .sdk_version("3.7.0")
                .options(options);
    }

    /**
     * 解析策略返回：签名与缓存一致时用缓存的策略（并刷新缓存时间），否则写入缓存
     */
    static WaterfallResponse parseAndCache(NetworkResponse networkResponse, String placementId) throws Exception {
        WaterfallResponse response = WaterfallResponse.ADAPTER.decode(networkResponse.data);
        // Only a reply with code 0 reads or writes the cache; error replies are returned as
        // decoded so ResponseHandler can report their code and message.
        if (response.code == 0) {
            WaterfallResponse cached = WaterfallCache.getInstance().loadResponseBySign(response.sign, placementId);
            // When the cache already holds a strategy for the returned sign, that cached object
            // replaces the freshly decoded one, and nothing new is written.
            if (cached != null) {
                return cached;
            }
            WaterfallCache.getInstance().writeCache(response, placementId);
        }
        return response;
    }

    @Override
    public byte[] getBody() {
        // Common fields plus the cached sign; unlike the second stage, no strategy id or
        // header-bidding list is set here.
        return newRequestBuilder(adRequest).sign(sign).build().encode();
    }

    @Override
    public String getBodyContentType() {
        return "application/x-protobuf";
    }

    @Override
    public WaterfallResponse parseNetworkResponse(NetworkResponse networkResponse) throws Exception {
        return parseAndCache(networkResponse, adRequest.getPlacementId());
    }

    @Override
    public void deliverResponse(WaterfallResponse response) {
        WMLogUtil.d(WMLogUtil.TAG, "------------FirstStrategyRequest------------onSuccess------------" + response.sign);
        ResponseHandler.handleResponse(1, response, adRequest, callback);
    }

    @Override
    public void deliverError(VolleyError error) {
        // HTTP status when the server answered, otherwise the SDK's network error code; no
        // response was decoded, so the callback gets null for both lists.
        int errorCode = error.networkResponse != null ? error.networkResponse.statusCode : WindMillError.ERROR_NETWORK.getErrorCode();
        callback.onError(null, null, errorCode, error.getMessage());
    }
}
