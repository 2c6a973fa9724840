// Stands in for com.czhj.sdk.common.network.Networking of the outside czhj common library (no registry serves it).
package com.czhj.sdk.common.network;

public class Networking {

    private static volatile SigmobRequestQueue sRequestQueue;

    public static SigmobRequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            synchronized (Networking.class) {
                if (sRequestQueue == null) {
                    sRequestQueue = new SigmobRequestQueue();
                }
            }
        }
        return sRequestQueue;
    }
}
