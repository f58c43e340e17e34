package android.support.v8.renderscript;

/**
 * Stand-in for the RenderScript support library's element type (see RenderScript: never made).
 */
public class Element {
    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        throw RenderScript.unavailable();
    }
}
