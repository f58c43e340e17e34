package com.jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

/**
 * Stand-in for the GPUImage fork's base filter. There is no GL on this host: no shader program is
 * built (getProgram() is 0) and uniform values are not applied.
 */
public class GPUImageFilter {
    public GPUImageFilter() {
    }

    public void onInit() {
    }

    public void onOutputSizeChanged(int width, int height) {
    }

    public int getProgram() {
        return 0;
    }

    protected void setFloat(int location, float value) {
    }

    protected void setPoint(int location, PointF point) {
    }

    protected void setFloatVec3(int location, float[] values) {
    }
}
