/*
 * Each method throws RSRuntimeException where the support library would create, read or copy an
 * allocation.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Stand-in for the RenderScript support library's allocation (see RenderScript: never made).
 */
public class Allocation {
    public static final int USAGE_SCRIPT = 0x0001;

    public enum MipmapControl {
        MIPMAP_NONE,
        MIPMAP_FULL,
        MIPMAP_ON_SYNC_TO_TEXTURE
    }

    private Allocation() {
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mipmaps, int usage) {
        throw RenderScript.unavailable();
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        throw RenderScript.unavailable();
    }

    public Type getType() {
        throw RenderScript.unavailable();
    }

    public void copyTo(Bitmap bitmap) {
        throw RenderScript.unavailable();
    }

    public void destroy() {
        throw RenderScript.unavailable();
    }
}
