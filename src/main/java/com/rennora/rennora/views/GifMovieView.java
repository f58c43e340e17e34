/*
 * Shows an animated GIF from a URL. setGifUrl clears the view, then either takes a movie from the
 * shared cache or hands the download to a two-thread background pool. The pool decodes the bytes
 * with Movie, caches the result and posts it to the main thread, where it is installed only if the
 * view still wants that URL. onDraw picks each frame from the time since the movie first drew and
 * keeps requesting frames while the view is visible.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Plays an animated GIF, downloaded from a URL and decoded as a Movie, scaled to fill the view.
 * Decoded movies are cached by URL so recycled list rows can show them again at once.
 */
public class GifMovieView extends View {

    private static final String TAG = "GifMovieView";
    /**
     * Loop period in milliseconds, used when a movie reports a duration of zero.
     */
    private static final int DEFAULT_FRAME_DURATION = 1000;

    /**
     * Shared by every view. LruCache counts entries here, so it holds at most 16 movies whatever
     * their size.
     */
    private static final LruCache<String, Movie> sCache = new LruCache<String, Movie>(16);
    private static final ExecutorService sLoader = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Daemon threads so a pending download never keeps the process alive.
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private Movie mMovie;
    private String mGifUrl;
    private Runnable mOnMovieLoaded;
    /**
     * Uptime at which the current movie first drew. Zero means not started, and setMovie resets it
     * so a new movie plays from its first frame.
     */
    private long mMovieStart;

    public GifMovieView(Context context) {
        this(context, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Movie does not draw on a hardware-accelerated canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public static Movie getCachedMovie(String url) {
        return url == null ? null : sCache.get(url);
    }

    public void setOnMovieLoaded(Runnable onMovieLoaded) {
        mOnMovieLoaded = onMovieLoaded;
    }

    /**
     * Loads the GIF in the background; null clears the view. A download that finishes after
     * the view has moved on to another URL is cached but not shown.
     */
    public void setGifUrl(final String url) {
        mGifUrl = url;
        mMovie = null;
        invalidate();
        if (url == null) {
            return;
        }
        Movie cached = sCache.get(url);
        // A cache hit is shown synchronously, which also runs the loaded callback at once.
        if (cached != null) {
            setMovie(cached);
            return;
        }
        sLoader.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread. A failed download or decode returns null and leaves the
                // view blank, with no retry.
                final Movie movie = download(url);
                if (movie == null) {
                    return;
                }
                sCache.put(url, movie);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // url is never null here, so equals still works after mGifUrl has been
                        // cleared to null.
                        if (url.equals(mGifUrl)) {
                            setMovie(movie);
                        }
                    }
                });
            }
        });
    }

    public void setMovie(Movie movie) {
        mMovie = movie;
        mMovieStart = 0;
        invalidate();
        // The callback runs only for a non-null movie, on whichever thread called setMovie.
        if (movie != null && mOnMovieLoaded != null) {
            mOnMovieLoaded.run();
        }
    }

    private static Movie download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            byte[] data = bytes.toByteArray();
            // decodeByteArray returns null for data it cannot parse; that null reaches the caller
            // after a warning.
            Movie movie = Movie.decodeByteArray(data, 0, data.length);
            if (movie == null) {
                Log.w(TAG, "Unable to decode gif " + url);
            }
            return movie;
        } catch (Exception e) {
            Log.w(TAG, "Unable to load gif " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Movie movie = mMovie;
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        // Frame time loops over the duration: with a duration of 1200 ms and 3000 ms elapsed,
        // setTime(600).
        int duration = movie.duration() > 0 ? movie.duration() : DEFAULT_FRAME_DURATION;
        movie.setTime((int) ((now - mMovieStart) % duration));

        int save = canvas.save();
        // Each axis is scaled on its own to fill the view, so the aspect ratio is not kept. A
        // 100x50 movie in a 300x300 view is stretched 3x wide and 6x tall.
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restoreToCount(save);
        // Keep drawing frames while the movie is shown.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
