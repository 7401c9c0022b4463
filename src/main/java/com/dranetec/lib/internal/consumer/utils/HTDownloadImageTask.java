/*
 * A static map shared by all tasks holds the bitmaps and is guarded by synchronizing on the map
 * itself, since background threads write to it. getImage reads it without starting a download.
 * doInBackground checks the map first, then decodes the URL's stream and stores only non-null
 * results, so a failed URL is tried again next time.
 */
package com.dranetec.lib.internal.consumer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dranetec.hyperlog.HyperLog;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads an image and sets it on the view. Downloaded bitmaps are kept in memory by URL, so a
 * URL is fetched once per process; a null or unreadable URL leaves the view as it is.
 */
public class HTDownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = HTDownloadImageTask.class.getSimpleName();
    private static final Map<String, Bitmap> cache = new HashMap<>();
    /**
     * Held weakly so a pending download does not keep a discarded view alive; once the reference
     * is cleared, the result is dropped.
     */
    private final WeakReference<ImageView> imageView;

    public HTDownloadImageTask(ImageView imageView, Context context) {
        this.imageView = new WeakReference<>(imageView);
    }

    public static Bitmap getImage(String url) {
        synchronized (cache) {
            return url == null ? null : cache.get(url);
        }
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; any further arguments are ignored.
        String url = urls.length > 0 ? urls[0] : null;
        if (url == null) {
            return null;
        }
        Bitmap bitmap = getImage(url);
        if (bitmap != null) {
            return bitmap;
        }
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            HyperLog.e(TAG, "Image download failed for " + url + ": " + e);
            return null;
        }
        if (bitmap != null) {
            synchronized (cache) {
                cache.put(url, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // AsyncTask runs this on the main thread, where setting the bitmap on the view is allowed.
        if (bitmap != null && imageView.get() != null) {
            imageView.get().setImageBitmap(bitmap);
        }
    }
}
