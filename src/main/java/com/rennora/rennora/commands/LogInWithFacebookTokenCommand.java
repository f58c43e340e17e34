/*
 * Logs in by posting a Facebook access token as JSON, then fetches the new user's profile before
 * reporting success. The body is built synchronously in execute, and an encoding or JSON error
 * calls onFailure at once on the caller's thread. After a successful POST, the answer is parsed on
 * a background thread into the current user. A GetUserProfileCommand then starts on the main
 * thread, and its result chooses onSuccess with the profile user or onFailure with a fixed
 * message.
 */
package com.rennora.rennora.commands;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LogInWithFacebookTokenCommand extends Command {

    private final String mFacebookToken;

    public LogInWithFacebookTokenCommand(String facebookToken) {
        mFacebookToken = facebookToken;
    }

    @Override
    public void execute() {
        JSONObject body = new JSONObject();

        StringEntity entity;

        try {
            // The body has a single key, token, holding the token string as given.
            body.put("token", mFacebookToken);
            entity = new StringEntity(body.toString());
        } catch (UnsupportedEncodingException e) {
            // Reported synchronously, before any request is sent, on whichever thread called
            // execute.
            LogInWithFacebookTokenCommand.this.onFailure(e, "");
            return;
        } catch (JSONException e) {
            LogInWithFacebookTokenCommand.this.onFailure(e, "");
            return;
        }


        RennoraHttpClient.post(RennoraApplication.getContext(), "v2/loginWithFacebookToken", entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final String responseBody) {
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reuses the password login's parser: a non-object answer stores a
                            // null user, and only a Jackson IOException reaches the failure
                            // branch.
                            RennoraApplication.setUser(LogInCommand.parseUserJson(responseBody));
                        } catch (IOException e) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The underlying exception is replaced by a new one with a
                                    // fixed message.
                                    LogInWithFacebookTokenCommand.this.onFailure(new Exception(), "Failed to update user.");
                                }
                            });
                            return;
                        }

                        // As in LogInCommand, the profile fetch starts on the main thread, once
                        // the log-in's finish has put the cookies back (RennoraHttpClient).
                        final GetUserProfileCommand profileCommand = new GetUserProfileCommand(RennoraApplication.getCurrentUser().getId()) {
                            // Identifies the user to Crashlytics and Flurry before success is
                            // reported, so later reports carry the id and name.
                            @Override
                            public void onSuccess(User profileUser) {
                                Crashlytics.setUserIdentifier(profileUser.getId());
                                FlurryAgent.setUserId(profileUser.getId());
                                Crashlytics.setUserName(profileUser.getFullName());

                                LogInWithFacebookTokenCommand.this.onSuccess(profileUser);
                            }

                            @Override
                            public void onFailure(Throwable e, String errorResponse) {
                                // Profile errors are reduced to a new Exception and a fixed
                                // message; the original exception and the server text are dropped.
                                LogInWithFacebookTokenCommand.this.onFailure(new Exception(), "Failed to download profile info.");
                            }
                        };
                        // Only execute is posted to the main thread; the command object itself was
                        // built on the background thread.
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                profileCommand.execute();
                            }
                        });
                    }
                });

            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // HTTP failures reach the hook directly from the handler, with no explicit
                // main-thread hop, keeping the server's error text.
                LogInWithFacebookTokenCommand.this.onFailure(e, errorResponse);
            }
        }, true);

    }

    /**
     * This method is called on the main thread when logging in succeeds.
     */
    public void onSuccess(User user) {

    }

    /**
     * This method is called if there is a failure to log in.
     * @param e The exception causing the failure.
     */
    public void onFailure(Throwable e, String errorResponse) {

    }
}
