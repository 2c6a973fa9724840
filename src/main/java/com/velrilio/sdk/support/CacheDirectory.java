/*
 * Returns the absolute path of a velrilio folder under the app's cache directory, creating it
 * first if absent; the path is returned whether or not creation succeeds.
 */
package com.velrilio.sdk.support;

import com.czhj.sdk.common.ClientMetadata;

import java.io.File;

/**
 * 策略缓存目录，不存在时创建
 */
public class CacheDirectory {
    private static final String CACHE_DIR = "velrilio";

    public static String getCacheDir() {
        File dir = new File(ClientMetadata.getInstance().getContext().getCacheDir(), CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
