/*
 * Fetches a user record from the users endpoint but extracts only its userStatus field. The
 * request's success callback parses the body on a background thread and writes the status onto the
 * cached User for mUserId when both exist. It then calls onSuccess on the main thread with the
 * status, which may be null. Parse exceptions and HTTP failures both reach onFailure on the main
 * thread, the former with an empty error text. Subclasses override the two hooks.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;
import com.rennora.rennora.model.UserStatus;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetUserStatusCommand extends Command {

    /**
     * JSON key whose string value is mapped by name to a UserStatus constant.
     */
    private static final String FIELD_USER_STATUS = "userStatus";
    private static final String TAG = "GetUserStatusCommand";
    private final String mUserId;

    public GetUserStatusCommand(String userId) {
        mUserId = userId;
    }

    @Override
    public void execute() {
        // Sent with no parameters, so only the base user record is requested.
        RequestParams requestParams = new RequestParams();
        RennoraHttpClient.get("v2/users/" + mUserId, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final int httpCode, final String json) {
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final UserStatus userStatus = parseJson(json);

                            // The stored user changes only when User.getUser returns one and
                            // parsing found a status; otherwise it is left as it was.
                            User user = User.getUser(mUserId);
                            if (user != null && userStatus != null) {
                                user.setStatus(userStatus);
                            }

                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null status still takes the success path, so callers must
                                    // handle null for a missing field, an unknown value or a
                                    // non-object body.
                                    GetUserStatusCommand.this.onSuccess(userStatus);
                                }
                            });

                        } catch (final IOException e) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    GetUserStatusCommand.this.onFailure(e, "");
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
                        GetUserStatusCommand.this.onFailure(e, errorResponse);
                    }
                });

            }
        });
    }

    /**
     * Streams the top-level object field by field and returns as soon as the userStatus field is
     * read. It returns null when the body is not an object, the field is absent, or its text
     * matches no UserStatus constant.
     */
    private UserStatus parseJson(String json) throws IOException {
        UserStatus userStatus = null;
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jsonParser = jsonFactory.createJsonParser(json);

        JsonToken currentToken = jsonParser.nextToken();

        // The first element of the JSON object should be an object.
        if (currentToken != JsonToken.START_OBJECT) {
            Log.e(TAG, "JSON parsing error: First element of response was not an object.");
            return userStatus;
        }

        // Stops at the closing brace of the top-level object once every field has been passed
        // over.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            // At a field-name token the name is read first, then nextToken moves onto the value
            // that the branches below either read or skip.
            String currentFieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();

            if (TextUtils.equals(currentFieldName, FIELD_USER_STATUS)) {
                try {
                    // valueOf needs an exact constant name, so a value that differs only in letter
                    // case fails. The resulting exception is caught and null is returned.
                    userStatus = UserStatus.valueOf(jsonParser.getText());
                } catch (Exception e) {
                    return null;
                }

                return userStatus;

                // Handle objects and arrays so we can skip them.
            } else if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT
                    || jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                // Skipping nested values keeps the loop at the top level, because an inner
                // END_OBJECT would otherwise end it early. Scalar values need no skip, since the
                // next nextToken moves past them.
                jsonParser.skipChildren();
            }
        }

        return userStatus;
    }

    /**
     * This method is called on the main thread when fetching the user status succeeds.
     *
     */
    public void onSuccess(UserStatus userStatus) {

    }

    /**
     * This method is called on the main thread if there is a failure to fetch the user status.
     *  @param e The exception causing the failure.
     *
     */
    public void onFailure(Throwable e, String errorResponse) {

    }
}
