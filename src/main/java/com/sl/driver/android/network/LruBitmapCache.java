/*
 * Keyed by image URL for Volley's ImageLoader. Once the total byte count passes the limit, the
 * least recently used bitmaps are evicted first.
 */
package com.sl.driver.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image cache, sized in bytes.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(int maxSize) {
        super(maxSize);
    }

    /** Three screens' worth of full-colour pixels. */
    public static int getCacheSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Four bytes per pixel for three screens; a 1080×1920 display gives 24,883,200 bytes.
        return displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * 3;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counting bytes here keeps sizes in the same unit as maxSize; without this override
        // LruCache would count entries instead.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
