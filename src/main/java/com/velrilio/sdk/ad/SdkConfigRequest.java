/*
 * GET request for the SDK configuration: parseNetworkResponse decodes the reply body as
 * SdkConfigResponse, and delivery hands the listener either that decoded object or the transport
 * error. No body or content type is overridden, since the request carries only its URL.
 */
package com.velrilio.sdk.ad;

import com.czhj.volley.NetworkResponse;
import com.czhj.volley.Request;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.models.SdkConfigResponse;

/**
 * SDK 配置请求：GET 配置地址，返回 SdkConfigResponse
 */
public class SdkConfigRequest extends Request<SdkConfigResponse> {
    private final Listener listener;

    public interface Listener {
        void onSuccess(SdkConfigResponse response);

        void onErrorResponse(VolleyError volleyError);
    }

    public SdkConfigRequest(String url, Listener listener) {
        super(Method.GET, url);
        this.listener = listener;
    }

    @Override
    public SdkConfigResponse parseNetworkResponse(NetworkResponse networkResponse) throws Exception {
        return SdkConfigResponse.ADAPTER.decode(networkResponse.data);
    }

    @Override
    public void deliverResponse(SdkConfigResponse response) {
        listener.onSuccess(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        listener.onErrorResponse(error);
    }
}
