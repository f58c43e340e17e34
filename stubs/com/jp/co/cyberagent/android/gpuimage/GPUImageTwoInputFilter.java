package com.jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/**
 * Stand-in for the GPUImage fork's two-input filter, whose second input is a lookup image. The
 * fork adds a preview size and, for each filter, its lookup drawable and a way to copy it. No GL
 * here (see GPUImageFilter), so the lookup image is only kept.
 */
public abstract class GPUImageTwoInputFilter extends GPUImageFilter {
    private Bitmap mBitmap;
    private int mPreviewSize;

    public GPUImageTwoInputFilter(String fragmentShader) {
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setPreviewSize(int previewSize) {
        mPreviewSize = previewSize;
    }

    public abstract int getImageResourceId();

    public abstract GPUImageTwoInputFilter createNewInstance();
}
