/*
 * Small working replacement for the volley fork's ImageLoader: fetches images over HTTP on the
 * queue's threads, decodes them, keeps them in the shared BitmapLruCache under their URL and
 * delivers them as CacheableBitmapDrawables on the main thread.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Downloads each URL once however many callers wait for it, caches the bitmap under that URL and
 * answers the waiters on the main thread. Unlike volley's ImageLoader, a cache miss gives no first
 * onResponse call with a null bitmap, and the calling thread is not checked, where volley throws
 * off the main thread. The cache key is the URL alone, so requests for one URL at different
 * maximum sizes share one bitmap, where volley keeps each size under its own key.
 */
public class ImageLoader {
    private static final int TIMEOUT_MS = 15000;

    private final RequestQueue mRequestQueue;
    private final BitmapLruCache mCache;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Callers waiting for each URL in flight; touched on the main thread only. */
    private final HashMap<String, ArrayList<ImageContainer>> mInFlight =
            new HashMap<String, ArrayList<ImageContainer>>();

    public interface ImageListener {
        void onResponse(ImageContainer response, boolean isImmediate);

        void onErrorResponse(VolleyError error);
    }

    public class ImageContainer {
        private CacheableBitmapDrawable mBitmap;
        private final String mRequestUrl;
        private ImageListener mListener;

        ImageContainer(CacheableBitmapDrawable bitmap, String requestUrl, ImageListener listener) {
            mBitmap = bitmap;
            mRequestUrl = requestUrl;
            mListener = listener;
        }

        public CacheableBitmapDrawable getBitmap() {
            return mBitmap;
        }

        public String getRequestUrl() {
            return mRequestUrl;
        }

        /**
         * The download goes on for the other callers (and the cache), but this one hears nothing.
         */
        public void cancelRequest() {
            mListener = null;
            ArrayList<ImageContainer> waiting = mInFlight.get(mRequestUrl);
            if (waiting != null) {
                waiting.remove(this);
            }
        }
    }

    public ImageLoader(RequestQueue queue, BitmapLruCache cache) {
        mRequestQueue = queue;
        mCache = cache;
    }

    public ImageContainer get(String requestUrl, ImageListener listener) {
        return get(requestUrl, listener, 0, 0);
    }

    /**
     * A cached image is delivered at once with isImmediate true; otherwise the listener hears
     * once, later, with the image or the error. Must be called on the main thread.
     *
     * @param maxWidth  0, or the width the image is decoded down to (in powers of two)
     * @param maxHeight 0, or the height the image is decoded down to
     */
    public ImageContainer get(final String requestUrl, ImageListener listener, final int maxWidth,
            final int maxHeight) {
        CacheableBitmapDrawable cached = mCache.get(requestUrl);
        if (cached != null) {
            ImageContainer container = new ImageContainer(cached, requestUrl, null);
            listener.onResponse(container, true);
            return container;
        }
        ImageContainer container = new ImageContainer(null, requestUrl, listener);
        ArrayList<ImageContainer> waiting = mInFlight.get(requestUrl);
        if (waiting != null) {
            waiting.add(container);
            return container;
        }
        waiting = new ArrayList<ImageContainer>();
        waiting.add(container);
        mInFlight.put(requestUrl, waiting);
        mRequestQueue.add(new Runnable() {
            @Override
            public void run() {
                CacheableBitmapDrawable drawable = null;
                VolleyError error = null;
                try {
                    Bitmap bitmap = decode(download(requestUrl), maxWidth, maxHeight);
                    if (bitmap == null) {
                        error = new VolleyError("Not an image: " + requestUrl);
                    } else {
                        drawable = mCache.put(requestUrl, bitmap);
                    }
                } catch (Exception e) {
                    error = new VolleyError(e);
                } catch (OutOfMemoryError e) {
                    error = new VolleyError(e);
                }
                deliver(requestUrl, drawable, error);
            }
        });
        return container;
    }

    private void deliver(final String requestUrl, final CacheableBitmapDrawable drawable,
            final VolleyError error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ImageContainer> waiting = mInFlight.remove(requestUrl);
                if (waiting == null) {
                    return;
                }
                for (ImageContainer container : waiting) {
                    ImageListener listener = container.mListener;
                    if (listener == null) {
                        continue;
                    }
                    if (error != null) {
                        listener.onErrorResponse(error);
                    } else {
                        container.mBitmap = drawable;
                        listener.onResponse(container, false);
                    }
                }
            }
        });
    }

    private static byte[] download(String requestUrl) throws IOException {
        URLConnection connection = new URL(requestUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status < 200 || status > 299) {
                    throw new IOException("HTTP " + status + " for " + requestUrl);
                }
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private static Bitmap decode(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxWidth > 0 || maxHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sampleSize = 1;
            // Halve while the result still covers the requested size.
            while ((maxWidth <= 0 || options.outWidth / (sampleSize * 2) >= maxWidth)
                    && (maxHeight <= 0 || options.outHeight / (sampleSize * 2) >= maxHeight)
                    && options.outWidth / (sampleSize * 2) > 0) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
