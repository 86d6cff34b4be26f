package com.evlevan.crossdj.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory cache of decoded cover pictures, one per name for the whole process, so the lists that
 * share a name share their covers.
 */
public class ImageCache {

    private static final Map<String, ImageCache> caches = new HashMap<String, ImageCache>();

    private final LruCache<String, Bitmap> memoryCache;

    public static class ImageCacheParams {
        final String uniqueName;
        int memCacheSize = 4 * 1024 * 1024;

        public ImageCacheParams(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
        }

        /**
         * Sizes the cache as this share (0.01 to 0.8) of the memory the app may use.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
        }
    }

    private ImageCache(ImageCacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public static synchronized ImageCache getInstance(ImageCacheParams params) {
        ImageCache cache = caches.get(params.uniqueName);
        if (cache == null) {
            cache = new ImageCache(params);
            caches.put(params.uniqueName, cache);
        }
        return cache;
    }

    public Bitmap getBitmap(String key) {
        return memoryCache.get(key);
    }

    public void addBitmap(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }
}
