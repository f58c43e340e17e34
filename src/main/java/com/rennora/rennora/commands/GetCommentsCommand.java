/*
 * Pages through the comments of a post and stops concurrent calls from requesting the same comment
 * slots twice. Before a request, canRequest reserves each slot index of the range in a static
 * cache shared by all instances. It narrows the range to slots not reserved in the last two
 * seconds; if none are free, no request is sent and neither hook fires. parsePosts parses the
 * reply and also stores the reply's total in a static field. onSuccess then reports that total
 * with the list and the narrowed offset.
 */
package com.rennora.rennora.commands;

import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Post;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;

public class GetCommentsCommand extends Command {

  private static final String TAG = "GetCommentsCommand";
  private static final String FIELD_RESULTS = "results";
  private static final String FIELD_TOTAL = "total";
  private static final int DEFAULT_PAGE_SIZE = 20;

  // Used to prevent duplicate requests from going out concurrently.
  private static final int PENDING_POST_CACHE_SIZE = 100;
  private static final int PENDING_POST_EXPIRE_AGE = 2; // seconds
  /**
   * Maps a key made of post id, underscore and slot index, such as p1_3, to the time that slot was
   * last requested. At most 100 keys are kept, and the least recently used is dropped first.
   */
  private static final LruCache<String, DateTime> PENDING_POST_CACHE =
      new LruCache<>(PENDING_POST_CACHE_SIZE);
  private String mFlyerId;
  private final String mPostId;
  private int mOffset;
  private int mPageSize;
  /**
   * Static, so every instance shares the last total parsed. It keeps its old value when a reply
   * has no total field.
   */
  private static int mTotal;

  public GetCommentsCommand(String flyerId, String postId) {
    this(flyerId, postId, 0, DEFAULT_PAGE_SIZE);
  }

  public GetCommentsCommand(String flyerId, String postId, int offset) {
    this(flyerId, postId, offset, DEFAULT_PAGE_SIZE);
  }

  public GetCommentsCommand(String flyerId, String postId, int offset, int pageSize) {
    mFlyerId = flyerId;
    mPostId = postId;
    mOffset = offset;
    mPageSize = pageSize;
  }

  @Override
  public void execute() {
    // If posts are already pending to be fetched in this offset range, don't fetch them again.
    if (!canRequest()) {
      Log.d(TAG, "Too soon to request posts again.");
    } else {
      String url = String.format("v3/flyers/%s/posts/%s/comments?mode=all&offset=%d&pageSize=%d",
          mFlyerId, mPostId, mOffset, mPageSize);
      RennoraHttpClient.get(url, null, new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String s) {
          try {
            List<Post> posts = parseJson(mFlyerId, s);
            // mOffset here is the offset after canRequest narrowed it, which can differ from the
            // constructor argument.
            GetCommentsCommand.this.onSuccess(posts, mOffset, mTotal); 
          } catch (IOException e) {
            GetCommentsCommand.this.onFailure();
          }
        }

        @Override
        public void onFailure(Throwable throwable, String s) {
          GetCommentsCommand.this.onFailure();
        }
      });
    }
  }

  public void onSuccess(List<Post> posts, int offset, int total) {
  }

  public void onFailure() {
  }

  private boolean canRequest() {
    // Check for posts in this request that are already being fetched and reserve posts not
    // currently being fetched in this offset range.
    int firstOffset = -1;
    int lastOffset = 0;
    for (int i = mOffset; i < mOffset + mPageSize; i++) {
      DateTime lastRequestTime = PENDING_POST_CACHE.get(mPostId + "_" + i);
      if (lastRequestTime == null
          || lastRequestTime.isBefore(DateTime.now().minusSeconds(PENDING_POST_EXPIRE_AGE))) {
        if (firstOffset == -1) {
          firstOffset = i;
        }
        lastOffset = i;
        PENDING_POST_CACHE.put(mPostId + "_" + i, DateTime.now());
      }
    }
    // Free slots are spanned from first to last, so reserved gaps inside are requested again. With
    // offset 0 and page size 20, if slots 0 to 4 were reserved under two seconds ago, slots 5 to
    // 19 are reserved and the request becomes offset 5, page size 15. If only slots 3 and 10 were
    // reserved, the range stays 0 to 19.
    mOffset = firstOffset;
    mPageSize = lastOffset - firstOffset + 1;
    return firstOffset != -1;
  }

  public static synchronized void clearCache() {
    PENDING_POST_CACHE.evictAll();
  }

  private static List<Post> parseJson(String flyerId, String s) throws IOException {
    List<Post> posts;
    if (TextUtils.isEmpty(s)) {
      posts = new ArrayList<>();
    } else {
      JsonFactory f = new JsonFactory();
      JsonParser jp = f.createJsonParser(s);
      // parsePosts expects the parser to be on the opening token already, so this advance must
      // come first.
      jp.nextToken(); // opening of post object.
      posts = parsePosts(flyerId, jp);
    }
    return posts;
  }

  public static List<Post> parsePosts(String flyerId, JsonParser jp) throws IOException {
    List<Post> posts = new ArrayList<>();
    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
      Log.e(TAG, "JSON parsing error: First element of response was not an object.");
    } else {
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = jp.getCurrentName();
        jp.nextToken();
        if (TextUtils.equals(fieldName, FIELD_RESULTS)) {
          // Without a results field the empty list created above is returned.
          posts = Post.parsePostArray(flyerId, jp);
        } else if (TextUtils.equals(fieldName, FIELD_TOTAL)) {
          mTotal = jp.getValueAsInt();
        } else if (jp.getCurrentToken() == JsonToken.START_OBJECT
            || jp.getCurrentToken() == JsonToken.START_ARRAY) {
          jp.skipChildren();
        }
      }
    }
    return posts;
  }
}
