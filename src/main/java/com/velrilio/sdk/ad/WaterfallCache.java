package com.velrilio.sdk.ad;

import android.text.TextUtils;

import com.velrilio.sdk.support.CacheDirectory;
import com.velrilio.sdk.models.WaterfallResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton that stores one WaterfallResponse per cache key as a file in the cache
 * directory. Every file access holds the instance lock, so a read never overlaps a
 * delete-and-rewrite of the same file.
 */
public class WaterfallCache {
    private static volatile WaterfallCache instance;

    public static WaterfallCache getInstance() {
        if (null == instance) {
            synchronized (WaterfallCache.class) {
                if (null == instance) {
                    instance = new WaterfallCache();
                }
            }
        }
        return instance;
    }

    private WaterfallCache() {

    }


    /**
     * 读取缓存
     */
    public Map<String, Object> readCache(String localCacheKey) {
        // Returns null when the file is absent, cannot be decoded or has no waterfall. Otherwise
        // "value" holds the response, and "key" is true once the file's age reaches
        // strategy_expire_timestamp, taken as seconds.
        Map<String, Object> map = null;
        File cache = new File(CacheDirectory.getCacheDir() + File.separator + localCacheKey);
        synchronized (WaterfallCache.this) {
            if (cache.exists()) {
                WaterfallResponse waterfallResponse;
                ObjectInputStream ois = null;
                FileInputStream fis = null;
                try {
                    // Age is measured from the file's last-modified time, which both writeCache
                    // and a sign match reset. For example, a file 90500 ms old with an expiry of
                    // 90 gives 90 s, so "key" is true.
                    long cacheAge = System.currentTimeMillis() - cache.lastModified();
                    long cacheAgeSeconds = cacheAge / 1000;
                    fis = new FileInputStream(cache);
                    ois = new ObjectInputStream(fis);
                    waterfallResponse = WaterfallResponse.ADAPTER.decode(ois);
                    if (waterfallResponse != null && waterfallResponse.waterfall != null) {
                        map = new HashMap<>();
                        map.put("value", waterfallResponse);
                        if (cacheAgeSeconds < waterfallResponse.waterfall.strategy_expire_timestamp) {
                            map.put("key", false);
                        } else {
                            map.put("key", true);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 向cache目录写缓存
     */
    public void writeCache(WaterfallResponse waterfallResponse, String localCacheKey) {
        //本地缓存 解析过期时间
        if (waterfallResponse.waterfall != null && waterfallResponse.waterfall.strategy_expire_timestamp > 0) {
            // Nothing is written unless an expiry above zero is present, so any existing file for
            // this key stays as it was. waterfallResponse must not be null.
            final File cache = new File(CacheDirectory.getCacheDir() + File.separator + localCacheKey);
            synchronized (WaterfallCache.this) {
                ObjectOutputStream obs = null;
                try {
                    // The old file is deleted first so the new one starts with a fresh
                    // last-modified time, which restarts the age readCache measures.
                    if (cache.exists()) {
                        cache.delete();
                    }
                    obs = new ObjectOutputStream(new FileOutputStream(cache));
                    waterfallResponse.encode(obs);
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    if (obs != null) {
                        try {
                            obs.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据签名 查找本地缓存
     */
    public WaterfallResponse loadResponseBySign(String sign, String localCacheKey) {
        // Returns the stored response only for a non-empty sign equal to the stored one. A
        // mismatch, a missing file or a decode error yields null.
        WaterfallResponse waterfallResponse = null;
        if (!TextUtils.isEmpty(sign)) {
            File cache = new File(CacheDirectory.getCacheDir() + File.separator + localCacheKey);
            synchronized (WaterfallCache.this) {
                if (cache.exists()) {
                    ObjectInputStream oins = null;
                    FileInputStream fins = null;
                    try {
                        fins = new FileInputStream(cache);
                        oins = new ObjectInputStream(fins);
                        waterfallResponse = WaterfallResponse.ADAPTER.decode(oins);
                        if (waterfallResponse != null && sign.equals(waterfallResponse.sign)) {
                            // Touching the file restarts the age that readCache compares against
                            // the expiry.
                            cache.setLastModified(System.currentTimeMillis());
                            return waterfallResponse;
                        } else {
                            waterfallResponse = null;
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                        waterfallResponse = null;
                    } finally {

                        if (fins != null) {
                            try {
                                fins.close();
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                return waterfallResponse;
            }
        }
        return waterfallResponse;
    }

}
