/*
 * Sends a fire-and-forget GET to a source's win or lose notice URL on the shared Networking
 * request queue and logs the outcome. Nothing is returned to the caller.
 */
package com.velrilio.sdk.ad;

import android.text.TextUtils;

import com.czhj.sdk.common.network.Networking;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.Request;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;

/**
 * 竞价结果通知：请求广告源的 win / lose 通知地址
 */
public class BidResultReporter {

    public static void sendBidResult(final String url, final String event, final AdStrategy adStrategy, WindMillAdRequest request) {
        // Null or empty URLs are skipped without logging.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        WMLogUtil.d(WMLogUtil.TAG, "------------sendBidResult------------" + event + ":" + adStrategy.getName() + ":" + request.getLoadId() + ":" + url);
        // Asynchronous: this method returns before the request completes.
        Networking.getRequestQueue().add(new Request<NetworkResponse>(Request.Method.GET, url) {
            @Override
            public NetworkResponse parseNetworkResponse(NetworkResponse response) {
                // The raw response is passed through unchanged; only its status code is logged.
                return response;
            }

            @Override
            public void deliverResponse(NetworkResponse response) {
                WMLogUtil.d(WMLogUtil.TAG, "------------sendBidResult------------onSuccess------------" + event + ":" + response.statusCode);
            }

            @Override
            public void deliverError(VolleyError error) {
                WMLogUtil.e("------------sendBidResult------------onErrorResponse------------" + event + ":" + error.getMessage());
            }
        });
    }
}
