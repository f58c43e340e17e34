/*
 * Small working replacement for the bitmapcache fork (uk.co.senab.bitmapcache) that the app's
 * volley fork shares: a memory LRU of drawables and, when a disk location is set, PNG files in it.
 */
package uk.co.senab.bitmapcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps drawables in an LRU keyed by URL and weighted by pixel bytes. When build finds a usable
 * directory, it also keeps one PNG per URL, named by the hex MD5 of the URL's UTF-8 bytes. A
 * memory miss in get falls back to decoding that file and puts the result back in memory.
 */
public class BitmapLruCache {
    private static final String TAG = "BitmapLruCache";

    public enum RecyclePolicy {
        DISABLED, PRE_HONEYCOMB_ONLY, ALWAYS;

        public boolean canRecycle() {
            switch (this) {
                case ALWAYS:
                    return true;
                case PRE_HONEYCOMB_ONLY:
                    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
                default:
                    return false;
            }
        }
    }

    private final LruCache<String, CacheableBitmapDrawable> mMemoryCache;
    private final File mDiskCacheLocation;
    private final RecyclePolicy mRecyclePolicy;

    BitmapLruCache(boolean memoryEnabled, File diskCacheLocation, RecyclePolicy recyclePolicy) {
        mRecyclePolicy = recyclePolicy;
        mDiskCacheLocation = diskCacheLocation;
        if (memoryEnabled) {
            // An eighth of the heap, counted in bytes of pixels.
            int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
            mMemoryCache = new LruCache<String, CacheableBitmapDrawable>(maxBytes) {
                @Override
                protected int sizeOf(String key, CacheableBitmapDrawable value) {
                    Bitmap bitmap = value.getBitmap();
                    // A drawable without a bitmap still counts as one byte, so every entry takes
                    // up part of the limit.
                    return bitmap != null ? Math.max(1, bitmap.getByteCount()) : 1;
                }
            };
        } else {
            mMemoryCache = null;
        }
    }

    /**
     * Looks in memory first, then on disk; a bitmap read from disk is kept in memory too.
     */
    public CacheableBitmapDrawable get(String url) {
        if (url == null) {
            return null;
        }
        CacheableBitmapDrawable drawable = mMemoryCache != null ? mMemoryCache.get(url) : null;
        if (drawable == null) {
            File file = getDiskFile(url);
            if (file != null && file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    drawable = putInMemory(url, bitmap);
                }
            }
        }
        return drawable;
    }

    public boolean contains(String url) {
        if (url == null) {
            return false;
        }
        if (mMemoryCache != null && mMemoryCache.get(url) != null) {
            return true;
        }
        File file = getDiskFile(url);
        return file != null && file.exists();
    }

    public CacheableBitmapDrawable put(String url, Bitmap bitmap) {
        return put(url, bitmap, true);
    }

    /**
     * @param writeToDisk also keep the bitmap as a PNG in the disk location, if there is one
     */
    public CacheableBitmapDrawable put(String url, Bitmap bitmap, boolean writeToDisk) {
        if (url == null || bitmap == null) {
            return null;
        }
        CacheableBitmapDrawable drawable = putInMemory(url, bitmap);
        File file = getDiskFile(url);
        if (writeToDisk && file != null) {
            writePng(file, bitmap);
        }
        return drawable;
    }

    public void remove(String url) {
        if (url == null) {
            return;
        }
        if (mMemoryCache != null) {
            mMemoryCache.remove(url);
        }
        File file = getDiskFile(url);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Drops the memory cache; views still showing a bitmap keep their own reference to it.
     */
    public void trimMemory() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    /**
     * Clears the memory cache. The disk copies stay, so images can come back without a download.
     */
    public void clearAllCached() {
        trimMemory();
    }

    private CacheableBitmapDrawable putInMemory(String url, Bitmap bitmap) {
        CacheableBitmapDrawable drawable = new CacheableBitmapDrawable(bitmap, mRecyclePolicy);
        if (mMemoryCache != null) {
            mMemoryCache.put(url, drawable);
        }
        return drawable;
    }

    private File getDiskFile(String url) {
        if (mDiskCacheLocation == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // The %032x format keeps leading zeros, so every file name is exactly 32 hex digits
            // followed by .png.
            return new File(mDiskCacheLocation, String.format("%032x", new BigInteger(1, digest)) + ".png");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writePng(File file, Bitmap bitmap) {
        // Written beside the target and renamed, so a reader never sees half a file.
        File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.close();
                out = null;
                temp.renameTo(file);
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not write " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            temp.delete();
        }
    }

    public static class Builder {
        private boolean mMemoryCacheEnabled = true;
        private boolean mDiskCacheEnabled;
        private File mDiskCacheLocation;
        private RecyclePolicy mRecyclePolicy = RecyclePolicy.PRE_HONEYCOMB_ONLY;

        public Builder(Context context) {
        }

        public Builder setMemoryCacheEnabled(boolean enabled) {
            mMemoryCacheEnabled = enabled;
            return this;
        }

        public Builder setDiskCacheEnabled(boolean enabled) {
            mDiskCacheEnabled = enabled;
            return this;
        }

        /**
         * A null location leaves the cache memory-only.
         */
        public Builder setDiskCacheLocation(File location) {
            mDiskCacheLocation = location;
            return this;
        }

        public Builder setRecyclePolicy(RecyclePolicy policy) {
            mRecyclePolicy = policy;
            return this;
        }

        public BitmapLruCache build() {
            File location = null;
            // A directory that neither exists nor can be made leaves the cache memory-only,
            // without any error.
            if (mDiskCacheEnabled && mDiskCacheLocation != null
                    && (mDiskCacheLocation.isDirectory() || mDiskCacheLocation.mkdirs())) {
                location = mDiskCacheLocation;
            }
            return new BitmapLruCache(mMemoryCacheEnabled, location, mRecyclePolicy);
        }
    }
}
