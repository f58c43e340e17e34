package android.support.v8.renderscript;

/**
 * Stand-in for the RenderScript support library's runtime error (see RenderScript).
 */
public class RSRuntimeException extends RuntimeException {

    public RSRuntimeException(String message) {
        super(message);
    }
}
