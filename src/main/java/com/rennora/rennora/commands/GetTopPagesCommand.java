/*
 * Fetches the top-users list, ranks it by follower count and hands the best-ranked pages to an
 * overridable hook. The request's success callback moves parsing and ranking onto a background
 * thread, then delivers the resulting sublist to onSuccess on the main thread. A parse IOException
 * is logged to Crashlytics and reported through onFailure on the main thread. An HTTP failure
 * calls onFailure straight from the response handler. Callers subclass and override both hooks,
 * which do nothing here.
 */
package com.rennora.rennora.commands;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.TopPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetTopPagesCommand extends Command {

    /**
     * Used twice below: as the minimum follower count a page needs to be ranked, and as the cap on
     * how many pages reach onSuccess.
     */
    private static final int PAGE_COUNT = 50;
    private static final String TAG = "GetTopPagesCommand";

    @Override
    public void execute() {
        RennoraHttpClient.get("v2/topUsers", null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final String responseBody) {
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final List<TopPage> pages = parseJson(responseBody);
                            // Sorting highest first lets the loop below stop at the first page
                            // under the minimum, because every later page has no more followers
                            // than it.
                            Collections.sort(pages, new RankComparator());

                            // Ranks follow the sorted order from 1, and ties still get distinct
                            // consecutive ranks. For example, counts 120, 80, 30 give ranks 1 and
                            // 2, and the loop breaks at 30 with count 2.
                            int rank = 1;
                            int count = 0;
                            for (TopPage page : pages) {
                                if (page.getFollowerCount() < PAGE_COUNT) {
                                    break;
                                }
                                page.setRank(rank++);
                                count++;
                            }

                            // Copied into a final local so the main-thread Runnable can capture
                            // it.
                            final int finalCount = count;
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Passes a view of the sorted list's first min(count, 50)
                                    // entries, so pages under the threshold never reach the
                                    // caller. With 60 qualifying pages, all 60 get ranks but only
                                    // the first 50 are passed on. An empty or non-array response
                                    // gives an empty list.
                                    GetTopPagesCommand.this.onSuccess(pages.subList(0, Math.min(finalCount, PAGE_COUNT)));
                                }
                            });
                        } catch (final IOException e) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Crashlytics.logException(e);
                                    GetTopPagesCommand.this.onFailure();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable e, String responseBody) {
                GetTopPagesCommand.this.onFailure();
            }
        });
    }

    /**
     * Reads the body as a JSON array and builds one TopPage per element. If the first token is not
     * an array start, it logs and returns an empty list instead of throwing. Malformed JSON
     * surfaces as an IOException from Jackson.
     */
    private List<TopPage> parseJson(String response) throws IOException {
        List<TopPage> topPages;

        topPages = new ArrayList<TopPage>();
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jsonParser = jsonFactory.createJsonParser(response);

        JsonToken currentToken = jsonParser.nextToken();

        // The first element of the JSON response should be an array.
        if (currentToken != JsonToken.START_ARRAY) {
            Log.e(TAG, "JSON parsing error: First element of response was not an object.");
            return topPages;
        }

        // Each nextToken lands on an element's first token; the loop relies on the TopPage
        // constructor consuming the whole element so the next call reaches the following one.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            topPages.add(new TopPage(jsonParser));
        }

        return topPages;
    }

    /**
     * Called on the main thread with the ranked, capped pages.
     */
    public void onSuccess(List<TopPage> pages) {

    }

    /**
     * Called either directly from the HTTP failure callback or, after a parse error, on the main
     * thread.
     */
    public void onFailure() {

    }

    /**
     * Orders by follower count, highest first, using rhs minus lhs: with lhs 120 and rhs 80 the
     * result is -40, so lhs sorts ahead.
     */
    private class RankComparator implements Comparator<TopPage> {
        @Override
        public int compare(TopPage lhs, TopPage rhs) {
            return rhs.getFollowerCount() - lhs.getFollowerCount();
        }
    }
}
