/*
 * DisplayImage notes which URL each view last asked for and sets a cached bitmap at once if there
 * is one. Otherwise it downloads on one of three shared worker threads and posts the result to the
 * main thread. The cache and the thread pool are static, so every ImageLoader shares them, while
 * the map of view requests belongs to each instance. The main-thread step sets a bitmap only if
 * the view still wants that URL.
 */
package com.telnezo.peele;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads pictures from the server off the main thread, keeps what it loaded, and shows them. */
public class ImageLoader {

    /**
     * Keyed by the full URL. It is synchronized because worker threads write to it while the main
     * thread reads it.
     */
    private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * Weak keys let the map drop an entry once its ImageView is no longer referenced elsewhere.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        // Recording the URL before anything else means a newer request for the same view replaces
        // this one, even if this download finishes later.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            // A cache hit is set right away on the calling thread, and no task is queued.
            imageView.setImageBitmap(bitmap);
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                // Failed downloads are not cached, so the next DisplayImage for that URL tries
                // again.
                if (bitmap != null) {
                    memoryCache.put(url, bitmap);
                }
                // ImageView may only be changed on the main thread, so the result goes through a
                // Handler bound to the main Looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been reused for another picture meanwhile.
                        if (bitmap != null && url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 30 seconds. Any exception, including a bad URL,
            // is logged and gives null.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            InputStream is = conn.getInputStream();
            // decodeStream returns null when the bytes are not an image, which DisplayImage treats
            // like a failed download.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (Exception ex) {
            Log.e("ImageLoader", "could not load " + url + ": " + ex.getMessage());
            return null;
        }
    }
}
