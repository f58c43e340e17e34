package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Graph request. No session can open here, so a request always
 * fails: executeAsync calls back later on the main thread with no data and a Response whose
 * getError() says why.
 */
public class Request {
    private final GraphUserCallback mUserCallback;
    private final GraphUserListCallback mUserListCallback;

    private Request(GraphUserCallback userCallback, GraphUserListCallback userListCallback) {
        mUserCallback = userCallback;
        mUserListCallback = userListCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(null, callback);
    }

    public void executeAsync() {
        final Response response = new Response(new FacebookRequestError("Session is not open"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mUserCallback != null) {
                    mUserCallback.onCompleted(null, response);
                }
                if (mUserListCallback != null) {
                    mUserListCallback.onCompleted(null, response);
                }
            }
        });
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }
}
