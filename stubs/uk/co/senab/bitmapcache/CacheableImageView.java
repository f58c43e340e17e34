/*
 * Small working replacement for the bitmapcache fork's CacheableImageView, the base of the volley
 * fork's NetworkImageView.
 */
package uk.co.senab.bitmapcache;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CacheableImageView extends ImageView {
    public CacheableImageView(Context context) {
        super(context);
    }

    public CacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CacheableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
