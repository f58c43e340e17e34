/*
 * Small working replacement for FreeFlow's AbsLayoutContainer: the item click listeners of a
 * container.
 */
package com.comcast.freeflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbsLayoutContainer extends ViewGroup {
    protected OnItemClickListener mOnItemClickListener;
    protected OnItemLongClickListener mOnItemLongClickListener;

    public interface OnItemClickListener {
        void onItemClick(AbsLayoutContainer parent, FreeFlowItem proxy);
    }

    public interface OnItemLongClickListener {
        /**
         * @return true when the press was handled, so no click follows
         */
        boolean onItemLongClick(AbsLayoutContainer parent, View view, int sectionIndex,
                int positionInSection, long id);
    }

    public AbsLayoutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }
}
