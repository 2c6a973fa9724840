/*
 * Thin wrappers over android.util.Log; messages pass through String.valueOf, so null logs as
 * "null", and dd splits long text into chunks.
 */
package com.velrilio.sdk.base;

import android.util.Log;

/**
 * SDK 日志输出
 */
public class WMLogUtil {
    public static final String TAG = "WindMill";

    //logcat 单条日志的最大长度
    private static final int MAX_LOG_LENGTH = 4000;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        // There is no tag overload for errors; they always use TAG.
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * 输出长日志（如服务端返回内容），超出单条长度时分段输出
     */
    public static void dd(String tag, String msg) {
        String text = String.valueOf(msg);
        // Example: 9,000 characters log as chunks 0–4000, 4000–8000 and 8000–9000; an empty string
        // logs nothing.
        for (int start = 0; start < text.length(); start += MAX_LOG_LENGTH) {
            Log.d(tag, text.substring(start, Math.min(text.length(), start + MAX_LOG_LENGTH)));
        }
    }
}
