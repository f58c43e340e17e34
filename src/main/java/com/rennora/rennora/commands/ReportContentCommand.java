/*
 * Files an "Inappropriate Content" report on a flyer or post with the given id by posting a JSON
 * body to the reports endpoint. It exposes no result hooks. Errors in building the body make
 * execute return quietly, and the response handlers only pass the reply on to the library's
 * defaults.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportContentCommand extends Command {

	final String mId;
	final boolean mIsFlyer;

	public ReportContentCommand(String id, boolean isFlyer) {
		this.mId = id;
		this.mIsFlyer = isFlyer;
	}

	@Override
	public void execute() {

		JSONObject payload = new JSONObject();
		StringEntity payloadEntity = null;

		try {
			// The flag picks the content type: true sends "flyer" and false sends "post".
			payload.put("contentType", mIsFlyer ? "flyer" : "post");
			payload.put("contentObjectId", mId);
			payload.put("complaint", "Inappropriate Content");

			payloadEntity = new StringEntity(payload.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Returns without sending anything and without telling the caller.
			return;
		} catch (JSONException e) {
			return;
		}

		RennoraHttpClient.post(
				RennoraApplication.getContext(),
				"v2/reports",
				payloadEntity,
				"application/json",
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
					}
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
					}
		});

	}


}
