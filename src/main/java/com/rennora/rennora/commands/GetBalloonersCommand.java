/*
 * Fetches up to 250 ballooners for a flyer, or for one post of that flyer when a post id is given,
 * and streams the JSON reply with a Jackson parser. Only the top-level results field is parsed,
 * into a list passed to onSuccess; other fields are skipped. An empty body, a reply that is not an
 * object, a parse error or an HTTP failure goes to onFailure. A reply object without a results
 * field calls neither hook.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Ballooner;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetBalloonersCommand extends Command {

  private static final String TAG = "GetBalloonersCommand";

  private static final CharSequence FIELD_RESULTS = "results";

  private final String mFlyerId;
  private final String mPostId;

  public GetBalloonersCommand(String flyerId, String postId) {
    mFlyerId = flyerId;
    mPostId = postId;
  }

  @Override
  public void execute() {
    String url;
    // A null post id selects the flyer-wide list; flyer f1 with post p2 gives
    // v2/flyers/f1/posts/p2/ballooners?pageSize=250.
    if (mPostId != null) {
      url = String.format("v2/flyers/%s/posts/%s/ballooners?pageSize=250", mFlyerId, mPostId);
    } else {
      url = String.format("v2/flyers/%s/ballooners?pageSize=250", mFlyerId);
    }
    RennoraHttpClient.get(url, null, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(int i, String string) {
        try {
          if (TextUtils.isEmpty(string)) {
            GetBalloonersCommand.this.onFailure();
          } else {

            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createJsonParser(string);

            if (jp.nextToken() != JsonToken.START_OBJECT) {
              Log.e(TAG, "JSON parsing error: First element of response was not an object.");
              GetBalloonersCommand.this.onFailure();
            } else {
              while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();
                if (TextUtils.equals(fieldName, FIELD_RESULTS)) {
                  // The loop relies on parseArray consuming the whole array, so the next token is
                  // the next field name. A repeated results field would call onSuccess again.
                  GetBalloonersCommand.this.onSuccess(Ballooner.parseArray(jp));
                } else if (jp.getCurrentToken() == JsonToken.START_OBJECT
                    || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                  // Scalar values need no skip, because the nextToken call above has already
                  // consumed them.
                  jp.skipChildren();
                }
              }
            }
          }
        } catch (IOException e) {
          GetBalloonersCommand.this.onFailure();
        }
      }

      @Override
      public void onFailure(Throwable throwable, String error) {
        Log.e(TAG, error, throwable);
        GetBalloonersCommand.this.onFailure();
      }
    });
  }

  public void onSuccess(List<Ballooner> ballooners) {
  }

  public void onFailure() {
  }

}
