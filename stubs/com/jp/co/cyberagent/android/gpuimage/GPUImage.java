package com.jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the GPUImage fork's renderer. There is no GL on this host, so no filter is drawn:
 * getBitmapWithFilterApplied returns an unfiltered copy of the image set.
 */
public class GPUImage {
    private GPUImageFilter mFilter;
    private Bitmap mImage;

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    public void setImage(Bitmap bitmap) {
        mImage = bitmap;
    }

    public Bitmap getBitmapWithFilterApplied() {
        if (mImage == null) {
            return null;
        }
        if (mFilter != null) {
            mFilter.onOutputSizeChanged(mImage.getWidth(), mImage.getHeight());
        }
        Bitmap.Config config = mImage.getConfig() != null ? mImage.getConfig() : Bitmap.Config.ARGB_8888;
        return mImage.copy(config, true);
    }
}
