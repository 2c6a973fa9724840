/*
 * A POST that sends the same protobuf body as the first strategy request, with the cached
 * strategy's sign attached. Its response is parsed and cached through
 * FirstStrategyRequest.parseAndCache. Success and failure are only logged; nothing is returned to
 * the ad load that uses the cached strategy.
 */
package com.velrilio.sdk.ad;

import com.czhj.volley.NetworkResponse;
import com.czhj.volley.Request;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.WaterfallResponse;

/**
 * 后台刷新缓存的策略：使用缓存策略加载的同时请求新策略，只更新本地缓存
 */
public class BackStrategyRequest extends Request<WaterfallResponse> {
    private final String sign;
    private final WindMillAdRequest adRequest;

    public BackStrategyRequest(String url, String sign, WindMillAdRequest adRequest) {
        super(Method.POST, url);
        this.sign = sign;
        this.adRequest = adRequest;
    }

    @Override
    public byte[] getBody() {
        // The body is built from adRequest at the time Volley asks for it, with the sign added.
        return FirstStrategyRequest.newRequestBuilder(adRequest).sign(sign).build().encode();
    }

    @Override
    public String getBodyContentType() {
        return "application/x-protobuf";
    }

    @Override
    public WaterfallResponse parseNetworkResponse(NetworkResponse networkResponse) throws Exception {
        // Caching happens during parsing, so the cache is already updated when deliverResponse
        // runs.
        return FirstStrategyRequest.parseAndCache(networkResponse, adRequest.getPlacementId());
    }

    @Override
    public void deliverResponse(WaterfallResponse response) {
        // Logs only; nothing is handed back to the load in progress.
        WMLogUtil.d(WMLogUtil.TAG, "------------BackStrategyRequest------------onSuccess------------" + response.code + ":" + response.sign);
    }

    @Override
    public void deliverError(VolleyError error) {
        WMLogUtil.e("------------BackStrategyRequest------------onErrorResponse------------" + error.getMessage());
    }
}
