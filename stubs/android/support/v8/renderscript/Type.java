package android.support.v8.renderscript;

/**
 * Stand-in for the RenderScript support library's allocation type (see RenderScript: never made).
 */
public class Type {
    private Type() {
    }
}
