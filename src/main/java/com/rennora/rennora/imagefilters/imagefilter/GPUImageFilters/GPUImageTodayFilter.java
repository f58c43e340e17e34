/*
 * Uses the same colour-table shader and hald_1990s table as GPUImage90sFilter, but at 60%
 * strength. Each output channel is 0.4 of the input rounded down to a 4/255 step plus 0.6 of the
 * table colour.
 */
package com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters;

import android.opengl.GLES20;

import com.jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import com.rennora.rennora.R;

public class GPUImageTodayFilter extends GPUImage90sFilter {

    @Override
    public void onInit() {
        super.onInit();

        final int uIntensityLoc = GLES20.glGetUniformLocation(getProgram(), "clutAmount");
        // Runs after super.onInit(), so 0.6 replaces the 1.0 set there.
        setFloat(uIntensityLoc, 0.6f);

    }

    @Override
    public int getImageResourceId() {
        return R.drawable.hald_1990s;
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public GPUImageTwoInputFilter createNewInstance() {
        return new GPUImageTodayFilter();
    }
}
