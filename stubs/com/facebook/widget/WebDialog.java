package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK 3.x web dialog. Facebook's pages cannot be shown on this host, so
 * show() displays nothing and reports to the listener that the dialog failed.
 */
public class WebDialog extends Dialog {
    private final OnCompleteListener mOnCompleteListener;

    private WebDialog(Context context, OnCompleteListener onCompleteListener) {
        super(context);
        mOnCompleteListener = onCompleteListener;
    }

    @Override
    public void show() {
        if (mOnCompleteListener != null) {
            mOnCompleteListener.onComplete(null, new FacebookException("Facebook dialogs are not available"));
        }
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Context mContext;
        private OnCompleteListener mOnCompleteListener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            mContext = context;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mOnCompleteListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mOnCompleteListener);
        }
    }
}
