package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Downloads a user's profile. When it is the logged-in user's own profile, the stored user is
 * replaced with the result.
 */
public class GetUserProfileCommand extends Command {

    private static final String TAG = "GetUserProfileCommand";
    private final String mUserId;

    public GetUserProfileCommand(String userId) {
        mUserId = userId;
    }

    @Override
    public void execute() {
        RequestParams requestParams = new RequestParams();

        // Only the logged-in user's own profile asks for incoming and outgoing follow requests;
        // other profiles get followers and following only.
        if (TextUtils.equals(RennoraApplication.getCurrentUser().getId(), mUserId)) {
            requestParams.put("includeFollowInfo", "followers,following,incomingRequests,outgoingRequests");
        } else {
            requestParams.put("includeFollowInfo", "followers,following");
        }

        RennoraHttpClient.get("v2/users/" + mUserId, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final int httpCode, final String json) {
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            User currentUser = RennoraApplication.getCurrentUser();
                            // If no user is logged in by the time the response arrives, the result
                            // is dropped and neither callback runs.
                            if (currentUser == null) {
                                return;
                            }

                            final User user = parseJson(json);
                            if (user == null) {
                                throw new IOException("First element of response was not an object.");
                            }
                            if (TextUtils.equals(user.getId(), currentUser.getId())) {
                                // Username and follower visibility are carried over from the
                                // stored user, so those local values survive the replacement. The
                                // visibility only when the answer has none: a user restored at
                                // start has none yet and would wipe the stored one.
                                user.setUsername(RennoraApplication.getCurrentUser().getUsername());
                                if (user.getFollowerVisibility() == null) {
                                    user.setFollowerVisibility(RennoraApplication.getCurrentUser().getFollowerVisibility());
                                }
                                RennoraApplication.setUser(user);
                            }

                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    GetUserProfileCommand.this.onSuccess(user);
                                }
                            });

                        } catch (final IOException e) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Parse errors report an empty error response.
                                    GetUserProfileCommand.this.onFailure(e, "");
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Throwable e, final String errorResponse) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        GetUserProfileCommand.this.onFailure(e, errorResponse);
                    }
                });

            }
        });
    }

    /**
     * Returns null when the top-level JSON value is not an object.
     */
    private User parseJson(String json) throws IOException {
        User user;
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jsonParser = jsonFactory.createJsonParser(json);

        JsonToken currentToken = jsonParser.nextToken();

        // The first element of the JSON object should be an object.
        if (currentToken != JsonToken.START_OBJECT) {
            Log.e(TAG, "JSON parsing error: First element of response was not an object.");
            user = null;
        } else {
            user = User.addUser(jsonParser);
        }

        return user;
    }

    /**
     * This method is called on the main thread when fetching the user profile succeeds.
     *
     * @param profileUser The user whose profile was downloaded.
     */
    public void onSuccess(User profileUser) {

    }

    /**
     * This method is called on the main thread if there is a failure to fetch the user profile.
     *  @param e The exception causing the failure.
     *
     */
    public void onFailure(Throwable e, String errorResponse) {

    }
}
