// Stands in for com.czhj.sdk.common.ClientMetadata of the outside czhj common library (no registry serves it).
package com.czhj.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;

import java.util.UUID;

public class ClientMetadata {

    private static final String PREFS_NAME = "czhj_client_metadata";
    private static final String KEY_UID = "uid";

    private static volatile ClientMetadata sInstance;
    private static String sUid;
    private static String sUserId;

    private Context context;
    private WindowInsets windInsets;

    private ClientMetadata() {
    }

    /**
     * The metadata, or null until initialize(Context) has run (the SDK's callers check for null).
     */
    public static ClientMetadata getInstance() {
        return sInstance;
    }

    /**
     * Binds the metadata to the app; WindMillAd's start calls it before anything reads the context or the uid.
     * The uid is made once per install and kept in the library's own preferences.
     */
    public static synchronized void initialize(Context context) {
        ClientMetadata metadata = sInstance != null ? sInstance : new ClientMetadata();
        metadata.context = context.getApplicationContext();
        SharedPreferences preferences = metadata.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uid = preferences.getString(KEY_UID, null);
        if (TextUtils.isEmpty(uid)) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UID, uid).apply();
        }
        sUid = uid;
        sInstance = metadata;
    }

    public Context getContext() {
        return context;
    }

    public static String getUid() {
        return sUid;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public void setWindInsets(WindowInsets windInsets) {
        this.windInsets = windInsets;
    }

    public boolean isNetworkConnected(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
