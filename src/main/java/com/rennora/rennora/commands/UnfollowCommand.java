/*
 * Unfollows a subscription by POSTing to a path built from its id, then calls the no-argument
 * onSuccess or onFailure hook. Subclasses override these hooks, and no response content or error
 * detail is passed on.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

public class UnfollowCommand extends Command {

	private String mSubscriptionId;

	public UnfollowCommand(String subscriptionId){
		super();
		mSubscriptionId = subscriptionId;
	}

    @Override
    public void execute() {
		String url = String.format("v2/users/%s/unfollow", mSubscriptionId);

		RennoraHttpClient.post(RennoraApplication.getContext(), url, null,
            "application/json", new AsyncHttpResponseHandler() {
                @Override
				public void onSuccess(String response) {
					UnfollowCommand.this.onSuccess();
				}

                @Override
                public void onFailure(Throwable error, String content) {
                    UnfollowCommand.this.onFailure();
                }
            });
	}

    /**
     * Empty by default; the response body is dropped before this is called.
     */
    public void onSuccess() {

	}

    public void onFailure() {

	}

}
