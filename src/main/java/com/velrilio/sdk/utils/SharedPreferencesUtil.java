/*
 * Opens the SDK's own SharedPreferences file in private mode, kept apart from other preference
 * files by its fixed name.
 */
package com.velrilio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 自己的 SharedPreferences
 */
public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "velrilio_sdk";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
