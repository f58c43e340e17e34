/*
 * Reports which discussion posts, flyers and events were viewed, all in one POST. buildPayload
 * puts three id arrays into a JSON object and encodes it as UTF-8. execute sends that payload and
 * maps the response to the overridable onSuccess or onFailure. JSON or encoding exceptions raised
 * while building go to onFailure, and nothing is sent.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewedObjectsCommand extends Command {

    private List<String> mPosts, mFlyers, mEvents;

    public ViewedObjectsCommand(List<String> posts, List<String> flyers, List<String> events) {
        mPosts = posts;
        mFlyers = flyers;
        mEvents = events;
    }

    @Override
    public void execute() {
        try {
            StringEntity payload = buildPayload();
            if (payload != null) {
                RennoraHttpClient.post(RennoraApplication.getContext(), "v2/viewedObjects", payload,
                    "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            ViewedObjectsCommand.this.onSuccess();
                        }

                        @Override
                        public void onFailure(Throwable throwable, String response) {
                            ViewedObjectsCommand.this.onFailure(throwable);
                        }
                    });
            }
        } catch (JSONException e) {
            onFailure(e);
        } catch (UnsupportedEncodingException e) {
            onFailure(e);
        }
    }

    private StringEntity buildPayload() throws JSONException, UnsupportedEncodingException {
        JSONObject jsonPayload = new JSONObject();

        jsonPayload.put("viewedDiscussionPosts", createIdArray(mPosts));
        jsonPayload.put("viewedFlyers", createIdArray(mFlyers));
        jsonPayload.put("viewedEvents", createIdArray(mEvents));

        // The charset is given explicitly; an unsupported one throws UnsupportedEncodingException,
        // which execute reports through onFailure.
        return new StringEntity(jsonPayload.toString(), "UTF-8");
    }

    /**
     * A null list yields an empty array rather than a missing key, so all three keys are always
     * present; for example, posts ["a","b"] with null flyers and events gives
     * viewedDiscussionPosts ["a","b"] and empty viewedFlyers and viewedEvents arrays.
     */
    private static JSONArray createIdArray(List<String> idList) {
        JSONArray idArray = new JSONArray();

        if (idList != null) {
            for (String id : idList) {
                idArray.put(id);
            }
        }

        return idArray;
    }

    public void onSuccess() {
        // To be implemented by callers
    }

    public void onFailure(Throwable throwable) {
        // To be implemented by callers
    }
}
