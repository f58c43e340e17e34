/*
 * Holds, without setters, an image resource id and a label resource id together with the Action
 * run on tap. ActionDialog treats either id of 0 as absent.
 */
package com.rennora.rennora.views.action;

import com.rennora.rennora.utils.Action;

public class ActionSpec {
    private int mImageResource;
    private int mLabelResource;
    private Action mAction;

    public ActionSpec(int imageResource, int labelResource, Action action) {
        mImageResource = imageResource;
        mLabelResource = labelResource;
        mAction = action;
    }

    public int getImageResource() {
        return mImageResource;
    }

    public int getLabelResource() {
        return mLabelResource;
    }

    public Action getAction() {
        return mAction;
    }
}
