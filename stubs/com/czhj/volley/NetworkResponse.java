// Stands in for com.czhj.volley.NetworkResponse of the outside czhj Volley fork (no registry serves it).
package com.czhj.volley;

import java.util.Map;

/** One HTTP answer: status code, body bytes and headers (name -> value). */
public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
