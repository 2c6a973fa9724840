// Stands in for com.czhj.volley.Request of the outside czhj Volley fork (no registry serves it).
package com.czhj.volley;

/**
 * A request for SigmobRequestQueue. The queue sends it on a background thread and then, on the main looper,
 * calls deliverResponse with what parseNetworkResponse made of a 2xx answer, or deliverError otherwise.
 */
public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int method;
    private final String url;

    protected Request(int method, String url) {
        this.method = method;
        this.url = url;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /** The POST body; a GET sends none. */
    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return "application/octet-stream";
    }

    /** Runs on the queue's background thread; a thrown exception becomes a VolleyError carrying the response. */
    public abstract T parseNetworkResponse(NetworkResponse response) throws Exception;

    /** Runs on the main looper. */
    public abstract void deliverResponse(T response);

    /** Runs on the main looper. */
    public abstract void deliverError(VolleyError error);
}
