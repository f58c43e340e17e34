package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the RenderScript support library. This host has no RenderScript runtime, so
 * create() throws RSRuntimeException, as the library does when its runtime cannot be loaded, and
 * no RenderScript object (nor any object built from one) ever exists.
 */
public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        throw unavailable();
    }

    static RSRuntimeException unavailable() {
        return new RSRuntimeException("RenderScript is not available on this host");
    }

    public void destroy() {
        throw unavailable();
    }
}
