/*
 * LinearLayout whose vertical position can be read and set as a fraction of its own height instead
 * of in pixels.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AnimatedableLinearLayout extends LinearLayout
{
	public AnimatedableLinearLayout(Context context)
    {
        super(context);
    }

    public AnimatedableLinearLayout(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    }

    public AnimatedableLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);
    }
    
    // Y position expressed as a fraction of the view's height, for animators
    public float getYFraction()
    {
        return getY() / (float) getHeight();
    }

    public void setYFraction(float fraction)
    {
    	int height;
    	
    	height = getHeight();
    	
        // Before layout the height is 0, so the view is parked at y = -9999, far above its parent;
        // e.g. height 200 and fraction 0.5 give y = 100.
        setY((height > 0) ? (fraction * height) : -9999);
    }
}
