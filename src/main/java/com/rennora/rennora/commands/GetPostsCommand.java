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
import java.util.Locale;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;

public class GetPostsCommand extends Command {
  private static final String TAG = GetPostsCommand.class.getSimpleName();

  private static final String FIELD_RESULTS = "results";
  private static final String FIELD_TOTAL = "total";
  private static final int DEFAULT_PAGE_SIZE = 20;
  /**
   * Number of seconds to wait before attempting to request a post that we know is pending.
   */
  private static final int PENDING_POST_EXPIRE_AGE = 2;
  /**
   * Max number of posts to keep track of so we don't make redundant state requests.
   */
  private static final int PENDING_POST_CACHE_SIZE = 100;
  /**
   * LRUCache that we use to determine whether or not we should attempt to get a post based on
   * how recent the last request was.
   */
  private static final LruCache<String, DateTime> PENDING_POST_CACHE =
      new LruCache<String, DateTime>(PENDING_POST_CACHE_SIZE);
  /**
   * Flyer id to get the posts for.
   */
  private final String mFlyerId;
  /**
   * Paging value, offset.
   */
  private int mOffset;
  /**
   * Paging value, page size.
   */
  private int mPageSize;

  public enum FilterMode {
    All,
    Host,
    FilterMode,
    Photos,
  }

  private final FilterMode mFilterMode;

  /**
   * Static, so it holds the total from whichever response was parsed last, across all flyers and
   * instances.
   */
  private static int mTotal;

  public GetPostsCommand(String flyerId, int offset, FilterMode filterMode) {
    this(flyerId, offset, DEFAULT_PAGE_SIZE, filterMode);
  }

  public GetPostsCommand(String flyerId, int offset, int pageSize, FilterMode filterMode) {
    mFlyerId = flyerId;
    mOffset = offset;
    mPageSize = pageSize;
    mFilterMode = filterMode;
  }

  public void execute() {
    // canRequest narrows mOffset and mPageSize in place, so it must run before the URL is built.
    if (!canRequest()) {
      Log.d(TAG, "Too soon to request posts again.");
      return;
    }

    final String filterModeString;
    switch (mFilterMode) {
      case Photos:
        filterModeString = "photosOnly";
        break;
      case Host:
        filterModeString = "hostOnly";
        break;
      // All and FilterMode both map to "all".
      default:
        filterModeString = "all";
        break;
    }

    final String getPostsUrlFormat = "v2/flyers/%s/posts?mode=%s&pageSize=%d&offset=%d";
    // Locale.US keeps %d as ASCII digits in the URL.
    final String getPostUrl = String.format(Locale.US, getPostsUrlFormat,
        mFlyerId, filterModeString, mPageSize, mOffset);

    RennoraHttpClient.get(getPostUrl, null, new AsyncHttpResponseHandler() {
      public void onSuccess(final String response) {
        runOnBackgroundThread(new Runnable() {
          public void run() {
            try {
              final List<Post> posts;
              final int total;
              synchronized (GetPostsCommand.class) {
                mTotal = 0;
                posts = parseJson(mFlyerId, response);
                total = mTotal;
              }
              runOnMainThread(new Runnable() {
                public void run() {
                  // Passes the narrowed offset, not the one given to the constructor.
                  GetPostsCommand.this.onSuccess(posts, mOffset, total);
                }
              });
            } catch (IOException e) {
              runOnMainThread(new Runnable() {
                public void run() {
                  GetPostsCommand.this.onFailure();
                }
              });
            }
          }
        });
      }

      public void onFailure(Throwable e, String response) {
        GetPostsCommand.this.onFailure();
      }
    });
  }

  public void onSuccess(List<Post> posts, int offset, int total) {}

  public void onFailure() {}

  private static List<Post> parseJson(String flyerId, String json) throws IOException {
    List<Post> posts;

    if (TextUtils.isEmpty(json)) {
      posts = new ArrayList<Post>();
    } else {
      JsonFactory f = new JsonFactory();
      JsonParser jp = f.createJsonParser(json);

      // Moves to the root token, because parsePosts expects the parser to be at START_OBJECT.
      jp.nextToken();
      posts = parsePosts(flyerId, jp);
    }

    return posts;

  }

  public static synchronized List<Post> parsePosts(String flyerId, JsonParser jp)
      throws IOException {
    List<Post> posts = new ArrayList<Post>();
    // jp must already be at START_OBJECT
    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
      Log.e(TAG, "JSON parsing error: First element of response was not an object.");
    } else {

      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = jp.getCurrentName();
        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

        if (TextUtils.equals(fieldName, FIELD_RESULTS)) {
          posts = Post.parsePostArray(flyerId, jp);
        } else if (TextUtils.equals(fieldName, FIELD_TOTAL)) {
          // Read wherever it appears relative to "results". Without it, mTotal keeps its previous
          // value.
          mTotal = jp.getValueAsInt();
        } else if ((jp.getCurrentToken() == JsonToken.START_OBJECT) ||
                   (jp.getCurrentToken() == JsonToken.START_ARRAY)) {
          jp.skipChildren();
        }
      }
    }
    return posts;
  }

  /**
   * Adjusts the offset and pagesize in order to exclude any posts which have been requested
   * in the last {@link com.rennora.rennora.commands.GetPostsCommand#PENDING_POST_EXPIRE_AGE} seconds. Every post
   * that will be requested gets its request time stored in the
   * {@link com.rennora.rennora.commands.GetPostsCommand#PENDING_POST_CACHE}. This is used to prevent requesting a
   * post that is already in transit.
   * @return {@code False} if all the posts have been requested recently.
   */
  private boolean canRequest() {
    // A min of -1 means no free slot has been found yet.
    int min = -1;
    int max = 0;
    DateTime recentCutoffTime = DateTime.now().minusSeconds(PENDING_POST_EXPIRE_AGE);
    // Each slot is keyed flyerId_index. Offset 20 with page size 20 checks indices 20 to 39.
    for (int i = mOffset; i < mOffset + mPageSize; i++) {
      DateTime lastRequestTime = PENDING_POST_CACHE.get(mFlyerId + "_" + i);
      if (lastRequestTime == null || lastRequestTime.isBefore(recentCutoffTime)) {
        if (min == -1) {
          min = i;
        }
        max = i;
        // A slot is marked before the request is sent. A failed request still blocks it for up to
        // 2 seconds.
        PENDING_POST_CACHE.put(mFlyerId + "_" + i, DateTime.now());
      }
    }

    mOffset = min;
    // The range spans from the first free slot to the last one, so recent slots between them are
    // fetched again. If 20-24 of 20-39 are recent, the result is offset 25, page size 15. If 25-29
    // are recent, it stays offset 20, page size 20.
    mPageSize = max - min + 1;
    // False when every slot was requested in the last 2 seconds. execute then returns without
    // calling either callback.
    return min != -1;
  }

  /**
   * Lets the next execute fetch every slot at once.
   */
  public static synchronized void clearCache() {
    PENDING_POST_CACHE.evictAll();
  }
}
