/*
 * Logs in with the username and password stored on the current user, then loads that user's
 * profile before reporting success. execute sends the login GET with the credentials passed as a
 * pair to RennoraHttpClient.get. The success body is parsed on a background thread and stored as
 * the current user. After a 150 ms delay a GetUserProfileCommand runs, and its outcome decides
 * between onSuccess and onFailure; a profile success also sets the Crashlytics and Flurry user
 * identifiers. Every failure path ends in onFailure.
 */
package com.rennora.rennora.commands;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LogInCommand extends Command {

    private static final String TAG = "LogInCommand";

    @Override
    public void execute() {
        // Needs a current user already holding username and password; with none set, this throws
        // before any request is made.
        String username = RennoraApplication.getCurrentUser().getUsername();
        String password = RennoraApplication.getCurrentUser().getPassword();

        // The pipes around the name make leading or trailing spaces visible in the crash log.
        Crashlytics.log("Login Attempt: |" + username + "|");

        Pair<String, String> authData = new Pair<String, String>(username, password);

        RequestParams requestParams = new RequestParams();
        // Asks the server to include the listed related references in the login answer.
        requestParams.put("includeReferences", "buddies,requestedBuddies,pendingBuddies");

        // Created on the thread that calls execute, so that thread must have a Looper, such as the
        // main thread; the delayed profile fetch later runs there.
        final Handler handler = new Handler();

        RennoraHttpClient.get("v2/login", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final int statusCode, final String responseBody) {
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            User user = parseUserJson(responseBody);
                            // A body that is not a JSON object parses to null and is still passed
                            // to setUser; only an IOException takes the failure branch.
                            RennoraApplication.setUser(user);
                        } catch (IOException e) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The parse exception itself is not passed on; callers receive
                                    // a fresh Exception with a fixed message.
                                    LogInCommand.this.onFailure(new Exception(), "Failed to update user.");
                                }
                            });
                            return;
                        }

                        // Posts the profile fetch to the handler's thread 150 ms later instead of
                        // starting it from this background thread, so that command and its
                        // callbacks start from the Looper thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the id of the user just stored, so the profile fetched is
                                // the one that logged in; GetUserProfileCommand keeps the stored
                                // username when it replaces that user.
                                new GetUserProfileCommand(RennoraApplication.getCurrentUser().getId()) {
                                    @Override
                                    public void onSuccess(User profileUser) {
                                        Crashlytics.setUserIdentifier(profileUser.getId());
                                        FlurryAgent.setUserId(profileUser.getId());
                                        Crashlytics.setUserName(profileUser.getFullName());

                                        // Success is reported only after the profile arrives, so
                                        // callers see a current user with profile data.
                                        LogInCommand.this.onSuccess();
                                    }

                                    @Override
                                    public void onFailure(Throwable e, String errorResponse) {
                                        LogInCommand.this.onFailure(e, errorResponse);
                                    }
                                }.execute();
                            }
                        }, 150);

                    }
                });
            }

            @Override
            public void onFailure(final Throwable e, final String errorResponse) {
                // HTTP failures pass through with the server's error text.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LogInCommand.this.onFailure(e, errorResponse);
                    }
                });

            }
        }, authData);
    }

    /**
     * Package-visible and static so the token-based login reuses it. It returns null, after
     * logging, when the first token is not an object start; otherwise User.addUser reads the
     * object from the parser. Malformed JSON throws IOException.
     */
    static User parseUserJson(String json) throws IOException {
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
     * This method is called on the main thread when logging in succeeds.
     */
    public void onSuccess() {

    }

    /**
     * This method is called on the main thread if there is a failure to log in.
     * @param e The exception causing the failure.
     * @param errorResponse The error response, if any.
     */
    public void onFailure(Throwable e, String errorResponse) {

    }
}
