/*
 * Sends a JSON POST in the background. send queues a request on the shared network queue, the body
 * is the given string encoded as UTF-8, and the callback learns only success or the error, never
 * the response content.
 */
package com.velrilio.sdk.ad;

import com.czhj.sdk.common.network.Networking;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.Request;
import com.czhj.volley.VolleyError;

import java.nio.charset.StandardCharsets;

/**
 * POST 一段 JSON（如激励视频的交易上报）
 */
public class JsonRequester extends Request<NetworkResponse> {
    private final String json;
    private final RequestCallback callback;

    public interface RequestCallback {
        void onSuccess();

        void onError(VolleyError error);
    }

    private JsonRequester(String url, String json, RequestCallback callback) {
        super(Method.POST, url);
        this.json = json;
        this.callback = callback;
    }

    /**
     * The constructor is private, so send is the only entry; it returns at once and the callback
     * runs later on delivery.
     */
    public static void send(String url, String json, RequestCallback callback) {
        Networking.getRequestQueue().add(new JsonRequester(url, json, callback));
    }

    @Override
    public byte[] getBody() {
        return json.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public NetworkResponse parseNetworkResponse(NetworkResponse networkResponse) {
        // The raw response is passed through unparsed; deliverResponse ignores it.
        return networkResponse;
    }

    @Override
    public void deliverResponse(NetworkResponse response) {
        callback.onSuccess();
    }

    @Override
    public void deliverError(VolleyError error) {
        callback.onError(error);
    }
}
