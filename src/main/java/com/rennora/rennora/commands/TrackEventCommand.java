/*
 * Reports one of three social events by POSTing an empty JSON object to an endpoint picked by the
 * event type. The response handler only defers to the library's default methods, so callers get no
 * result back.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.entity.StringEntity;

public class TrackEventCommand extends Command {

	public static enum EventType {
		FacebookDeepLink,
		TwitterDeepLink,
		FacebookInvite
	};

	private final EventType mEventType;

	public TrackEventCommand(EventType eventType) {
		mEventType = eventType;
	}

    @Override
    public void execute() {
        String url;
        switch (mEventType) {
        case FacebookDeepLink:
            url = "v2/trackViewFacebookPost";
            break;
        case TwitterDeepLink:
            url = "v2/trackViewTwitterPost";
            break;
        // FacebookInvite shares the default branch, so any EventType constant added without its
        // own case posts to the invite endpoint; a null type throws NullPointerException at the
        // switch.
        case FacebookInvite:
        default:
            url = "v2/trackInviteFacebookBuddies";
            break;
        }

        StringEntity payload = null;
        try {
            // An explicit "{}" body is sent rather than none, so the server receives an empty JSON
            // object.
            payload = new StringEntity("{}");
        } catch (UnsupportedEncodingException e) {
        }

        RennoraHttpClient.post(null, url, payload, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public URI getRequestURI() {
                return super.getRequestURI();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }
        });
	}
}
