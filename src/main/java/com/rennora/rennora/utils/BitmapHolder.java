/*
 * Mutable holder for one Bitmap reference that may start empty; it only sets and returns it.
 */
package com.rennora.rennora.utils;

import android.graphics.Bitmap;

public class BitmapHolder {

    private Bitmap mBitmap;

    public BitmapHolder() {
    }

    public BitmapHolder(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
