/*
 * Reuses GPUImage90sFilter's colour-table shader at full strength and changes only the table
 * image, to hald_2000s. createNewInstance is overridden so a new copy stays this class instead of
 * becoming the parent.
 */
package com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters;

import com.jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import com.rennora.rennora.R;

public class GPUImage00sFilter extends GPUImage90sFilter {

    @Override
    public int getImageResourceId() {
        return R.drawable.hald_2000s;
    }

    @Override
    public GPUImageTwoInputFilter createNewInstance() {
        return new GPUImage00sFilter();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }
}
