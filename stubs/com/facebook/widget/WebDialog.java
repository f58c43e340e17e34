package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.DeviceAccount;
import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x web dialog, feed form. It draws no page: show() posts the
 * story (its name, caption, description, link and picture) as the session's user and completes,
 * later on the main thread, with the new post's "post_id". With no open session it completes with
 * an error. getPostedStories lets a run read the stories back.
 */
public class WebDialog extends Dialog {
    private static final List<Bundle> sPostedStories = new ArrayList<Bundle>();

    private final Session mSession;
    private final Bundle mParameters;
    private final OnCompleteListener mOnCompleteListener;

    private WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener onCompleteListener) {
        super(context);
        mSession = session;
        mParameters = parameters;
        mOnCompleteListener = onCompleteListener;
    }

    public static synchronized List<Bundle> getPostedStories() {
        return new ArrayList<Bundle>(sPostedStories);
    }

    @Override
    public void show() {
        String userId = mSession != null && mSession.isOpened() ? DeviceAccount.userIdForToken(mSession.getAccessToken()) : null;
        final Bundle values = new Bundle();
        final FacebookException error;
        if (userId == null) {
            error = new FacebookException("Session is not open");
        } else {
            synchronized (WebDialog.class) {
                sPostedStories.add(new Bundle(mParameters));
                values.putString("post_id", userId + "_" + sPostedStories.size());
            }
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOnCompleteListener != null) {
                    mOnCompleteListener.onComplete(error == null ? values : null, error);
                }
            }
        });
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Context mContext;
        private final Session mSession;
        private final Bundle mParameters;
        private OnCompleteListener mOnCompleteListener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            mContext = context;
            mSession = session;
            mParameters = parameters;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mOnCompleteListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mSession, mParameters, mOnCompleteListener);
        }
    }
}
