/*
 * Fetches one post of a flyer by id and builds a Post from the body. An empty body, a body that is
 * not an object, an IOException or an HTTP failure all end in onFailure with the response text.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Post;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetPostCommand extends Command {
  private static final String TAG = GetPostCommand.class.getSimpleName();

  private final String mPostId;
  private final String mFlyerId;

  public GetPostCommand(String flyerId, String postId) {
    mFlyerId = flyerId;
    mPostId = postId;
  }

  public void execute() {
    String url = String.format("v2/flyers/%s/posts/%s", mFlyerId, mPostId);
    // No query parameters; both ids are in the path.
    RequestParams params = null;

    RennoraHttpClient.get(url, params, new AsyncHttpResponseHandler() {
      public void onSuccess(String response) {
        Post post = null;

        try {
          post = parseJson(mFlyerId, response);

          // Null here means the body was empty or did not start with an object.
          if (null != post) {
            GetPostCommand.this.onSuccess(post);
          } else {
            GetPostCommand.this.onFailure(response);
          }
        } catch (IOException e) {
          GetPostCommand.this.onFailure(response);
        }
      }

      public void onFailure(Throwable e, String response) {
        GetPostCommand.this.onFailure(response);
      }
    });
  }

  public void onSuccess(Post post) {}
  public void onFailure(String response) {}

  /**
   * Post is built with the parser at START_OBJECT, and flyerId is passed in rather than read from
   * the body.
   */
  private Post parseJson(String flyerId, String json) throws IOException {
    Post post = null;

   if (!TextUtils.isEmpty(json)) {
      JsonFactory jsonFactory = new JsonFactory();
      JsonParser jp = jsonFactory.createJsonParser(json);

      if (jp.nextToken() != JsonToken.START_OBJECT) {
        Log.e(TAG, "JSON parsing error: First element of response was not an object.");
      } else {
        // parse actual post from response
        post = new Post(flyerId, jp);
      }
    }

    return post;
  }
}
