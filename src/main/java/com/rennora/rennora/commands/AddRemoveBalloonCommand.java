/*
 * Adds or removes a balloon on any Balloonable by filling its post URL template with either
 * addBalloon or removeBalloon, then posting it with no body. Failures are logged to Crashlytics
 * with the URL and response before the onFailure hook receives the response text.
 */
package com.rennora.rennora.commands;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Balloonable;

public class AddRemoveBalloonCommand extends Command {

    private Balloonable mBalloonable;
    private boolean mAdd;

    public AddRemoveBalloonCommand(Balloonable balloonable, boolean add) {
        mBalloonable = balloonable;
        mAdd = add;
    }

    @Override
    public void execute() {
        String balloonStr = mAdd ? "addBalloon" : "removeBalloon";
        // The template needs one %s placeholder, which receives the action name.
        String uriCommand = mBalloonable.getTemplatePostUrl();
        final String url = String.format(uriCommand, balloonStr);

        RennoraHttpClient.post(RennoraApplication.getContext(), url, null, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String s) {
                AddRemoveBalloonCommand.this.onSuccess();
            }

            @Override
            public void onFailure(Throwable throwable, String response) {
                Crashlytics.logException(new Exception("Failed to balloon:" + url + ":" + response));
                AddRemoveBalloonCommand.this.onFailure(response);
            }
        });
    }

    public void onSuccess() {};

    public void onFailure(String message) {};
}
