/*
 * Posts a JSON object as a UTF-8 body to v2/users/phoneNumbers and parses the reply object into a
 * map from each of its field names to a search result. The work starts in execute, and the outcome
 * comes back through the inner handler to two empty hooks. onSuccess receives the map; onFailure
 * covers encoding errors, HTTP failures and IOExceptions raised while parsing. Callers override
 * the hooks before calling execute to receive the outcome.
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

public class FindUsersByPhoneCommand extends Command {

  private static final String TAG = "FindUsersByPhoneCommand";

  /**
   * Read with toString only inside execute, so its contents at that moment are what gets sent.
   */
  private final JSONObject mPhoneNumberList;

  public FindUsersByPhoneCommand(JSONObject phoneNumberList) {
    mPhoneNumberList = phoneNumberList;
  }

  @Override
  public void execute() {

    StringEntity payload;
    try {
      payload = new StringEntity(mPhoneNumberList.toString(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // No request goes out when the body cannot be encoded; only onFailure runs.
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
              FindUsersByPhoneCommand.this.onSuccess(results);
            } catch (IOException e) {
              FindUsersByPhoneCommand.this.onFailure();
            }
          }

          @Override
          public void onFailure(Throwable throwable, String s) {
            FindUsersByPhoneCommand.this.onFailure();
          }
        });
  }

  public void onSuccess(Map<String, UserPhoneSearchResult> results) {
  }

  public void onFailure() {
  }

  private Map<String, UserPhoneSearchResult> parseJson(String response) throws IOException {
    Map<String, UserPhoneSearchResult> results = new HashMap<String, UserPhoneSearchResult>();

    // An empty reply skips parsing and returns an empty map. A first token other than an opening
    // brace is logged and also returns an empty map, and onSuccess is still called.
    if (!TextUtils.isEmpty(response)) {
      JsonFactory f = new JsonFactory();
      JsonParser jp = f.createJsonParser(response);

      if (jp.nextToken() != JsonToken.START_OBJECT) {
        Log.e(TAG, "JSON parsing error: First element of response was not an object.");
      } else {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          String contactsPhoneNumber = jp.getCurrentName();
          jp.nextToken();
          // The parser sits on the value's first token when the result is built, and the loop
          // depends on the constructor reading exactly that value. HashMap put means a duplicate
          // field name replaces the earlier entry.
          results.put(contactsPhoneNumber, new UserPhoneSearchResult(jp));
        }
      }
    }

    return results;
  }

}
