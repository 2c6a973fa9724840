// Stands in for com.czhj.volley.VolleyError of the outside czhj Volley fork (no registry serves it).
package com.czhj.volley;

/** A failed request: networkResponse is the server's answer when there was one (non-2xx status or unparsable body). */
public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError(String message) {
        this(message, null, null);
    }

    public VolleyError(String message, NetworkResponse networkResponse, Throwable cause) {
        super(message, cause);
        this.networkResponse = networkResponse;
    }
}
