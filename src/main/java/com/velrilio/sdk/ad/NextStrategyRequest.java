/*
 * Sends the second-stage strategy request after bidding. The body reuses
 * FirstStrategyRequest.newRequestBuilder and adds the first-stage waterfall's strategy id and the
 * header-bidding list. The reply is decoded without touching WaterfallCache and handed to
 * ResponseHandler as stage 2. A transport error goes to the callback's onError with its HTTP
 * status or the network error code.
 */
package com.velrilio.sdk.ad;

import com.czhj.sdk.common.models.HeaderBidding;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.Request;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallResponse;

import java.util.List;

/**
 * 竞价阶段的策略请求：带上客户端竞价价格和服务端竞价参数，返回最终的广告源顺序
 */
public class NextStrategyRequest extends Request<WaterfallResponse> {
    private final Waterfall waterfall;
    private final WindMillAdRequest adRequest;
    private final StrategyLoader.StrategyCallback callback;
    /**
     * Not set by the constructor; call setBiddingList before the request is queued so getBody
     * includes it, otherwise it stays null.
     */
    private List<HeaderBidding> biddingList;

    public NextStrategyRequest(String url, Waterfall waterfall, WindMillAdRequest adRequest, StrategyLoader.StrategyCallback callback) {
        super(Method.POST, url);
        this.waterfall = waterfall;
        this.adRequest = adRequest;
        this.callback = callback;
    }

    public void setBiddingList(List<HeaderBidding> biddingList) {
        this.biddingList = biddingList;
    }

    @Override
    public byte[] getBody() {
        return FirstStrategyRequest.newRequestBuilder(adRequest).strategy_id(waterfall.strategy_id).header_bidding(biddingList).build().encode();
    }

    @Override
    public String getBodyContentType() {
        return "application/x-protobuf";
    }

    @Override
    public WaterfallResponse parseNetworkResponse(NetworkResponse networkResponse) throws Exception {
        // Unlike the first stage, there is no cache lookup or write, so the cached first-stage
        // strategy is left as it was.
        return WaterfallResponse.ADAPTER.decode(networkResponse.data);
    }

    @Override
    public void deliverResponse(WaterfallResponse response) {
        WMLogUtil.d(WMLogUtil.TAG, "------------NextStrategyRequest------------onSuccess------------" + response.code);
        ResponseHandler.handleResponse(2, response, adRequest, callback);
    }

    @Override
    public void deliverError(VolleyError error) {
        int errorCode = error.networkResponse != null ? error.networkResponse.statusCode : WindMillError.ERROR_NETWORK.getErrorCode();
        callback.onError(null, null, errorCode, error.getMessage());
    }
}
