/*
 * Sends a JSON object as a UTF-8 request body to v2/users/phoneNumbers and turns the JSON object
 * in the reply into a map of search results keyed by field name. execute builds the body and posts
 * it, and the inner handler routes the outcome to one of two empty hooks: onSuccess with the
 * parsed map, or onFailure when encoding, the HTTP call or parsing fails. A caller gets results by
 * overriding these hooks, for example in an anonymous subclass, and then calling execute.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.UserPhoneSearchResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONObject;

public class FindUsersByFacebookId extends Command {

  private static final String TAG = "FindUsersByFacebookId";

  /**
   * The object is turned into text only when execute runs, so changes made to it before that call
   * are sent.
   */
  private final JSONObject mFacebookIdList;

  public FindUsersByFacebookId(JSONObject phoneNumberList) {
    mFacebookIdList = phoneNumberList;
  }

  @Override
  public void execute() {

    StringEntity payload;
    try {
      payload = new StringEntity(mFacebookIdList.toString(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // An encoding failure reports onFailure without sending any request.
      onFailure();
      return;
    }

    RennoraHttpClient.post(RennoraApplication.getContext(),
        "v2/users/phoneNumbers", payload, "application/json",
        new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(String s) {
            try {
              Map<String, UserPhoneSearchResult> results = parseJson(s);
              FindUsersByFacebookId.this.onSuccess(results);
            } catch (IOException e) {
              FindUsersByFacebookId.this.onFailure();
            }
          }

          @Override
          public void onFailure(Throwable throwable, String s) {
            FindUsersByFacebookId.this.onFailure();
          }
        });
  }

  public void onSuccess(Map<String, UserPhoneSearchResult> results) {
  }

  public void onFailure() {
  }

  private Map<String, UserPhoneSearchResult> parseJson(String response) throws IOException {
    Map<String, UserPhoneSearchResult> results = new HashMap<String, UserPhoneSearchResult>();

    // An empty body yields an empty map, which still goes to onSuccess; a reply that is not an
    // object is only logged and also yields an empty map.
    if (!TextUtils.isEmpty(response)) {
      JsonFactory f = new JsonFactory();
      JsonParser jp = f.createJsonParser(response);

      if (jp.nextToken() != JsonToken.START_OBJECT) {
        Log.e(TAG, "JSON parsing error: First element of response was not an object.");
      } else {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          String contactsPhoneNumber = jp.getCurrentName();
          jp.nextToken();
          // Each top-level key maps to one result built from the parser positioned on that key's
          // value. The loop relies on that constructor consuming the whole value, so the next
          // token is the next key. A repeated key keeps the last value.
          results.put(contactsPhoneNumber, new UserPhoneSearchResult(jp));
        }
      }
    }

    return results;
  }

}
