// Stands in for com.czhj.sdk.common.track.TrackManager of the outside czhj common library (no registry serves it).
package com.czhj.sdk.common.track;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.czhj.sdk.common.network.Networking;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.Request;
import com.czhj.volley.VolleyError;

/**
 * Calls tracking URLs (GET) through the request queue. A failed call is retried after the retry interval while the
 * tracker has retries left and its retry expiry has not passed; the listener hears every call's outcome.
 */
public class TrackManager {

    private static final String TAG = "TrackManager";
    private static final TrackManager sInstance = new TrackManager();

    private int retryExpiredTime = 24 * 60 * 60;
    private int retryInterval = 3 * 60;

    public interface Listener {
        void onSuccess(AdTracker adTracker, NetworkResponse networkResponse);

        void onErrorResponse(AdTracker adTracker, VolleyError volleyError);
    }

    public static TrackManager getInstance() {
        return sInstance;
    }

    /** Seconds after a tracker's creation during which a failed call is still retried. */
    public void setRetryExpiredTime(int retryExpiredTime) {
        this.retryExpiredTime = retryExpiredTime;
    }

    /** Seconds between a failed call and its retry. */
    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    public static void sendTracking(final AdTracker adTracker, final BaseMacroCommon macroCommon, final boolean replaceMacro,
                                    final boolean retry, final Listener listener) {
        String url = replaceMacro ? macroCommon.macroProcess(adTracker.getUrl()) : adTracker.getUrl();
        Log.d(TAG, "send " + adTracker.getMessageType() + " " + adTracker.getEvent() + ": " + url);

        Networking.getRequestQueue().add(new Request<NetworkResponse>(Request.Method.GET, url) {
            @Override
            public NetworkResponse parseNetworkResponse(NetworkResponse response) {
                return response;
            }

            @Override
            public void deliverResponse(NetworkResponse response) {
                listener.onSuccess(adTracker, response);
            }

            @Override
            public void deliverError(VolleyError error) {
                TrackManager manager = getInstance();
                boolean expired = System.currentTimeMillis() - adTracker.getTimestamp() > manager.retryExpiredTime * 1000L;
                if (retry && adTracker.getRetryNum() > 0 && !expired) {
                    adTracker.setRetryNum(adTracker.getRetryNum() - 1);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendTracking(adTracker, macroCommon, replaceMacro, retry, listener);
                        }
                    }, manager.retryInterval * 1000L);
                }
                listener.onErrorResponse(adTracker, error);
            }
        });
    }
}
