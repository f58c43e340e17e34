/*
 * Wraps a LogInCommand so its outcome reaches a LoginResultAction in one of three ways: success,
 * bad credentials, or any other failure passed on with the response content.
 */
package com.rennora.rennora.utils;

import android.app.Activity;

import com.rennora.rennora.commands.LogInCommand;

import org.apache.http.client.HttpResponseException;

public class AuthenticationUtil {

    public static LogInCommand getLogInCommand(Activity context, final LoginResultAction loginResultAction) {

        return new LogInCommand() {

            @Override
            public void onSuccess() {
                loginResultAction.onSuccess();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                handleOnFailure(error, content);
            }

            private void handleOnFailure(Throwable throwable, String response) {

                // Only an HttpResponseException with status 401 counts as a wrong username or
                // password. Any other status, and any other kind of error, goes to onFailureOther,
                // which gets the response text but not the error.
                if (throwable instanceof HttpResponseException) {

                    if (((HttpResponseException) throwable).getStatusCode() == 401) {
                        loginResultAction.onFailureInvalidUsernamePassword(throwable, response);
                    } else {
                        loginResultAction.onFailureOther(response);
                    }

                } else {

                    loginResultAction.onFailureOther(response);
                }
            }
        };
    }

    public interface LoginResultAction {

        public void onSuccess();

        public void onFailureInvalidUsernamePassword(Throwable error, String content);

        public void onFailureOther(String message);
    }
}
