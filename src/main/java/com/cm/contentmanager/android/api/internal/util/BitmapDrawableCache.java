/*
 * Process-wide LRU memory cache of Bitmaps keyed by string, sized and measured in kilobytes.
 * getInstance lazily creates the single shared instance, get and put go straight to the LruCache,
 * and remove and evictAll drop one key or every entry and log it.
 */
package com.cm.contentmanager.android.api.internal.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.cm.contentmanager.android.api.util.Logger;

public class BitmapDrawableCache {

    private LruCache<String, Bitmap> mMemoryCache;
    private static BitmapDrawableCache mBitmapDrawableCache = null;

    private BitmapDrawableCache() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The heap limit is converted to KB so it matches sizeOf's unit, then an eighth is kept.
        // For example, a 64 MB heap gives 65536 KB, so the cache holds 8192 KB.
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * The method is synchronized on the class, so threads racing on the first call cannot build
     * two caches.
     */
    static public synchronized BitmapDrawableCache getInstance() {
        if (mBitmapDrawableCache == null) {
            mBitmapDrawableCache = new BitmapDrawableCache();

        }
        return mBitmapDrawableCache;
    }

    public void remove(String key) {

        if (mMemoryCache != null) {
            Log.d(getClass().getName(), "Content Cache Cleared for " + key);
            mMemoryCache.remove(key);

        }
    }

    public void evictAll() {

        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
            Logger.log("Cache Cleared!");

        }
    }

    public Bitmap get(String key) {
        // get() moves the entry to the most recently used position
        return mMemoryCache.get(key);
    }

    public void put(String key, Bitmap value) {
        mMemoryCache.put(key, value);
    }

}
