package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Graph request. While the session is open, "me" answers the
 * profile of the account its token was issued for, and "my friends" that account's friends;
 * otherwise the request fails. executeAsync calls back later on the main thread, with a Response
 * whose getError() is null on success.
 */
public class Request {
    private final Session mSession;
    private final GraphUserCallback mUserCallback;
    private final GraphUserListCallback mUserListCallback;

    private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback userListCallback) {
        mSession = session;
        mUserCallback = userCallback;
        mUserListCallback = userListCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    public void executeAsync() {
        String token = mSession != null && mSession.isOpened() ? mSession.getAccessToken() : null;
        final JSONObject profile = DeviceAccount.profile(token);
        final List<JSONObject> friends = DeviceAccount.friends(token);
        final Response response = new Response(profile != null ? null : new FacebookRequestError("Session is not open"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mUserCallback != null) {
                    mUserCallback.onCompleted(profile == null ? null : GraphObject.Factory.create(profile, GraphUser.class), response);
                }
                if (mUserListCallback != null) {
                    List<GraphUser> users = null;
                    if (friends != null) {
                        users = new ArrayList<GraphUser>();
                        for (JSONObject friend : friends) {
                            users.add(GraphObject.Factory.create(friend, GraphUser.class));
                        }
                    }
                    mUserListCallback.onCompleted(users, response);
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
