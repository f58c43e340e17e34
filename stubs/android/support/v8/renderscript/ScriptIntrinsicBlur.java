/*
 * Every method throws here instead of setting up or running the library's blur.
 */
package android.support.v8.renderscript;

/**
 * Stand-in for the RenderScript support library's blur script (see RenderScript: never made).
 */
public class ScriptIntrinsicBlur {
    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        throw RenderScript.unavailable();
    }

    public void setRadius(float radius) {
        throw RenderScript.unavailable();
    }

    public void setInput(Allocation input) {
        throw RenderScript.unavailable();
    }

    public void forEach(Allocation output) {
        throw RenderScript.unavailable();
    }

    public void destroy() {
        throw RenderScript.unavailable();
    }
}
