/*
 * Small working replacement for the volley fork's NetworkImageView: an ImageView that shows the
 * image at a URL through an ImageLoader, with optional default and error images.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.VolleyError;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import uk.co.senab.bitmapcache.CacheableImageView;

public class NetworkImageView extends CacheableImageView {
    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private ImageLoader.ImageContainer mImageContainer;
    /** A load asked for before the first layout; started by onLayout. */
    private ImageLoader mPendingLoader;
    private int mMaxWidth;
    private int mMaxHeight;
    /** Unlike post(), works for views laid out outside a window too. */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Runnable mStartPendingLoad = new Runnable() {
        @Override
        public void run() {
            startPendingLoad();
        }
    };

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        setImageUrl(url, imageLoader, false, 0, 0);
    }

    public void setImageUrl(String url, ImageLoader imageLoader, boolean isImmediate) {
        setImageUrl(url, imageLoader, isImmediate, 0, 0);
    }

    /**
     * A null or empty URL (or loader) cancels the load and shows the default image. Otherwise a
     * cached image is shown and a missing one is fetched. With isImmediate false a view that was
     * never laid out waits for its first layout, as in volley; with true the load starts now.
     *
     * @param maxWidth  0, or the width the image may be decoded down to
     * @param maxHeight 0, or the height the image may be decoded down to
     */
    public void setImageUrl(String url, ImageLoader imageLoader, boolean isImmediate, int maxWidth,
            int maxHeight) {
        if (mImageContainer != null) {
            if (TextUtils.equals(mImageContainer.getRequestUrl(), url)) {
                return;
            }
            mImageContainer.cancelRequest();
            mImageContainer = null;
            showDefaultImage();
        }
        mUrl = url;
        mPendingLoader = null;
        if (TextUtils.isEmpty(url) || imageLoader == null) {
            showDefaultImage();
            return;
        }
        mPendingLoader = imageLoader;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        if (isImmediate || isLaidOut()) {
            startPendingLoad();
        }
    }

    public void setDefaultImageResId(int defaultImageId) {
        mDefaultImageId = defaultImageId;
    }

    public void setErrorImageResId(int errorImageId) {
        mErrorImageId = errorImageId;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (TextUtils.isEmpty(mUrl) && getDrawable() == null) {
            // As in volley, a view laid out with no URL shows its default image; one set
            // directly stays.
            showDefaultImage();
        } else if (mPendingLoader != null) {
            // A cached image set during layout would ask for another layout.
            mMainHandler.post(mStartPendingLoad);
        }
    }

    private void startPendingLoad() {
        if (mPendingLoader == null) {
            return;
        }
        ImageLoader loader = mPendingLoader;
        mPendingLoader = null;
        final String url = mUrl;
        mImageContainer = loader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                CacheableBitmapDrawable bitmap = response.getBitmap();
                if (bitmap != null && TextUtils.equals(url, mUrl)) {
                    setImageDrawable(bitmap);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mErrorImageId != 0 && TextUtils.equals(url, mUrl)) {
                    setImageResource(mErrorImageId);
                }
            }
        }, mMaxWidth, mMaxHeight);
    }

    private void showDefaultImage() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageDrawable(null);
        }
    }
}
