/*
 * Fetches a social post by token from v2/socialPosts/<token> and passes a SocialPost built from
 * the JSON body to onSuccess. A failure with a JSON error body is forwarded to onFailure along
 * with its Throwable.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.SocialPost;

import org.json.JSONObject;

public class GetSocialPostCommand extends Command {

	private final String mToken;

	public GetSocialPostCommand(String token) {
		mToken = token;
	}

	@Override
	public void execute() {
		String url = String.format("v2/socialPosts/%s", mToken);
		RennoraHttpClient.get(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				GetSocialPostCommand.this.onSuccess(new SocialPost(jsonObject));
			}
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				GetSocialPostCommand.this.onFailure(e, errorResponse);
			}
		});
	}
	
	public void onSuccess(SocialPost socialPost) {
		// intended to be overridden
	}
	
	/**
	 * Receives the handler's Throwable and parsed error body as the handler delivered them.
	 */
	public void onFailure(Throwable e, JSONObject errorResponse) {
		// intended to be overridden
	}
}
