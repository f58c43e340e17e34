/*
 * A square layout that inflates the flyer_mini layout into itself and offers setters for its image
 * and caption text. The image can come from a URL, loaded through the app's shared image loader,
 * or from an already cached bitmap drawable. Each setter looks up its child view by id on every
 * call.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.utils.FontUtil;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class MiniFlyerView extends SquareRelativeLayout {
	private NetworkImageView mImageView;

    public MiniFlyerView(Context context) {
        this(context, null);
    }

    public MiniFlyerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiniFlyerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FontUtil.inflate(inflater, R.layout.flyer_mini, this, true);
        // Clears the will-not-draw flag so onDraw is called for this layout.
        setWillNotDraw(false);
    }

    public void setImageUrl(String imageUrl) {
        setImageUrl(imageUrl, false);
    }

	public void setImageUrl(String imageUrl, boolean isFlyer) {
		mImageView = (NetworkImageView) findViewById(R.id.image);
        mImageView.setImageUrl(imageUrl, RennoraApplication.getImageLoader());
	}

    public void setImageDrawable(CacheableBitmapDrawable flyerSnapshot) {
        mImageView = (NetworkImageView) findViewById(R.id.image);
        // Shows the cached bitmap directly, with no network request.
        mImageView.setImageDrawable(flyerSnapshot);
    }

    public void setText(String text) {
		((TextView) findViewById(R.id.mini_flyer_text)).setText(text);
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
