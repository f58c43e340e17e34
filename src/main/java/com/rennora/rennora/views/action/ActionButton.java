/*
 * ImageButton that resets its image alpha on each drawable state change: 128 of 255 while pressed,
 * 255 otherwise.
 */
package com.rennora.rennora.views.action;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The icon button of an action dialog row; its icon dims while pressed.
 */
public class ActionButton extends ImageButton {

    private static final int PRESSED_ALPHA = 128;
    private static final int NORMAL_ALPHA = 255;

    public ActionButton(Context context) {
        super(context);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // This hook runs on every press change, so the alpha follows the touch. setImageAlpha
        // affects only the image, not the background.
        setImageAlpha(isPressed() ? PRESSED_ALPHA : NORMAL_ALPHA);
    }
}
