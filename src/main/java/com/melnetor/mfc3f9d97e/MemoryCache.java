/*
 * Holds bitmaps in memory keyed by URL, with no size limit or eviction, so entries remain until
 * clear is called.
 */
package com.melnetor.mfc3f9d97e;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryCache {

    /**
     * The synchronized wrapper allows calls from several threads; get returns null for an unknown
     * URL.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return this.cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        this.cache.put(url, bitmap);
    }

    public void clear() {
        this.cache.clear();
    }
}
