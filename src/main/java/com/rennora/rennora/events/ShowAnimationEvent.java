/*
 * Holds an AnimationDrawable, a duration, a View to center on, and a width and height, all fixed
 * at construction. The class only stores and returns these values. It neither starts the animation
 * nor checks its inputs, so a null view, zero sizes or any duration pass through as given.
 */
package com.rennora.rennora.events;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

public class ShowAnimationEvent extends BaseEvent
{
    private final AnimationDrawable mAnimationDrawable;
    private final long mDuration;
    private final View mCenterOnView;
    private final int mWidth, mHeight;

    public ShowAnimationEvent(AnimationDrawable drawable, long duration, View centerOnView, int width, int height)
    {
        this.mCenterOnView = centerOnView;
        this.mAnimationDrawable = drawable;
        this.mDuration = duration;
        this.mWidth = width;
        this.mHeight = height;
    }

    public AnimationDrawable getAnimationDrawable()
    {
        return mAnimationDrawable;
    }

    public long getDuration()
    {
        return mDuration;
    }

    public View getCenterOnView()
    {
        return mCenterOnView;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }
}
