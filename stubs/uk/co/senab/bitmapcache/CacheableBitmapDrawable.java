/*
 * Small working replacement for the bitmapcache fork's CacheableBitmapDrawable: the drawable that
 * BitmapLruCache hands out and the volley fork delivers.
 */
package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class CacheableBitmapDrawable extends BitmapDrawable {
    /**
     * The policy only steers the real library's reference-counted recycling, which this
     * replacement does not do: bitmaps here are left to the garbage collector.
     */
    public CacheableBitmapDrawable(Bitmap bitmap, BitmapLruCache.RecyclePolicy recyclePolicy) {
        // System resources give the device density, so the bitmap is drawn at its pixel size.
        super(Resources.getSystem(), bitmap);
    }
}
