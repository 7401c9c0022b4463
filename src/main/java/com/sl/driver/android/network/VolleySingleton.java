/*
 * Keeps one process-wide instance, created lazily by the first getInstance call. That call's
 * context is stored statically, and context arguments in later calls are ignored. The request
 * queue is built from the application context. The bitmap cache is sized by
 * LruBitmapCache.getCacheSize, is shared by the image loader, and can be emptied through
 * clearLruCache.
 */
package com.sl.driver.android.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Wraps the Volley request queue and the image loader with its bitmap cache.
 */
public class VolleySingleton {
    private static VolleySingleton mInstance = null;
    private static Context mCtx;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private static LruBitmapCache lruBitmapCache;

    private VolleySingleton(Context context) {
        mCtx = context;
        mRequestQueue = getRequestQueue();
        lruBitmapCache = new LruBitmapCache(LruBitmapCache.getCacheSize(mCtx));
    }

    public static VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            // Only the first caller's context is used. Later calls return this same instance,
            // whatever context they pass.
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public void clearLruCache() {
        Log.d("Out of Memory", "Cache Out Of Memory Catch");
        lruBitmapCache.evictAll();
    }

    public ImageLoader getImageLoader() {
        // Called first so the queue exists before the loader is built around it.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mRequestQueue,
                    lruBitmapCache);
        }
        return this.mImageLoader;
    }
}
