/*
 * Loads "Adventure" flyers either for a date window or for paging through a profile or
 * subscription, backed by one static LRU cache that all instances share. execute() first builds
 * the query parameters. It then tries the cache, keyed by day when mDays is set and by the query
 * string otherwise. On a miss it picks the endpoint from the request type and issues a GET. The
 * response is parsed and cached through runOnBackgroundThread, and the result is delivered through
 * runOnMainThread. The fromCache flag is true only when the list came from the cache.
 */
package com.rennora.rennora.commands;

import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.Flyer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GetFlyerListCommand extends GetFlyerListBaseCommand {

    private static final String TAG = "GetFlyerListCommand";

    private static final String ISO8601_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String FIELD_RESULTS = "results";

    private final DateTime mStartDate;
    private final DateTime mEndDate;
    private final String mIncludeReferences;
    private final Boolean mUseCache;
    private final boolean mMineOnly;
    private final String mUserId;
    private final Integer mDays; //number of days from the start date to cache by date; null caches by request params
    /**
     * Paging anchor for the Next and Previous request types; its id and time are sent as
     * lastFlyerId and startDate.
     */
    private Flyer mReferenceFlyer;

    /**
     * Decides both the extra query parameters and the endpoint; every value except
     * TodaysAdventures makes isProfilePage() true.
     */
    private FlyerRequestType mFlyerRequestType;

    /**
     * cacheTime and needsUpdate are set on every write in this class but never read here.
     */
    public static class FlyerCache {
        public ArrayList<Flyer> flyers;
        public org.joda.time.DateTime cacheTime;
        public boolean needsUpdate;
    }
    /**
     * Holds at most 20 entries, evicting the least recently used, since LruCache counts each entry
     * as size 1 by default. Day keys (DateTime.toString() of a day start) and query-string keys
     * share this one cache.
     */
    public static final LruCache<String, FlyerCache> sFlyerCache = new LruCache<String, FlyerCache>(20);

    /**
     * Looks up the day-keyed entry for the flyer's date at start of day and matches by getId. It
     * returns null when that day is not cached or no id matches. Keys are compared as strings that
     * include the zone offset, so a hit needs the cached window to have started at midnight in the
     * same zone as the flyer's date.
     */
    public static Flyer findFlyerInCache(Flyer flyer) {

        Flyer result = null;
        FlyerCache cache = sFlyerCache.get(flyer.getDateTime().withTimeAtStartOfDay().toString());
        if(cache == null) {
            return null;
        }
        for(Flyer f : cache.flyers) {
            if(TextUtils.equals(f.getId(), flyer.getId())) {
                result = f;
                break;
            }
        }

        return result;
    }

    public enum FlyerRequestType {
        TodaysAdventures,
        CurrentProfileFlyers,
        CurrentSubscriptionProfileFlyers,
        NextProfileFlyers,
        PreviousProfileFlyers,
        NextSubscriptionFlyers,
        PreviousSubscriptionFlyers
    }

    /**
     * Single-day request (days = 1) with no end date, not limited to the current user, and with no
     * references.
     */
    public GetFlyerListCommand(DateTime startDate, String userId, Boolean useCache, FlyerRequestType flyerRequestType, Flyer referenceFlyer) {
        this(startDate, null, false, null, useCache,
                userId, flyerRequestType, referenceFlyer, 1);
    }

    /**
     * Request with the cache disabled and days null, so results are neither read from nor written
     * to the cache.
     */
    public GetFlyerListCommand(DateTime startDate, DateTime endDate, boolean mineOnly) {
        this(startDate, endDate, mineOnly, null, false, null, FlyerRequestType.TodaysAdventures, null, null);
    }

    public GetFlyerListCommand(DateTime startDate, DateTime endDate, boolean mineOnly, String includeReferences, Boolean useCache,
                               String userId, FlyerRequestType flyerRequestType, Flyer referenceFlyer, Integer days) {
        mStartDate = startDate;
        mEndDate = endDate;
        mIncludeReferences = includeReferences;
        mUseCache = useCache;
        mMineOnly = mineOnly;
        mUserId = userId;
        mFlyerRequestType = flyerRequestType;
        mReferenceFlyer = referenceFlyer;
        mDays = days;
    }

    @Override
    public void execute() {
        final RequestParams requestParams = new RequestParams();

        // Date, user and reference parameters are sent only for TodaysAdventures; profile types
        // are driven by the user id and the reference flyer.
        if(!isProfilePage()) {
            final DateTime utcStartTime = mStartDate.withZone(DateTimeZone.UTC);

            requestParams.put("startDate", utcStartTime.toString(ISO8601_TIME_FORMAT));
            if(mEndDate != null) {
                requestParams.put("endDate", mEndDate.withZone(DateTimeZone.UTC).toString(ISO8601_TIME_FORMAT));
            } else {
                requestParams.put("endDate", utcStartTime.plusHours(24).minusSeconds(1).toString(ISO8601_TIME_FORMAT));
            }

            // mineOnly takes precedence over mUserId, and getCurrentUser() is dereferenced
            // directly here.
            if(mMineOnly) {
                requestParams.put("userId", RennoraApplication.getCurrentUser().getId());
            } else if(!TextUtils.isEmpty(mUserId)) {
                requestParams.put("userId", mUserId);
            }

            // Any non-null value, whatever its content, sends the same fixed reference list.
            if(mIncludeReferences != null) {
                requestParams.put("includeReferences", "balloonerIds,pendingBuddies,buddies");
            }
        }

        // Profile types send mUserId as userId, while subscription types send the same field as
        // subscriptionId.
        if(mFlyerRequestType == FlyerRequestType.CurrentProfileFlyers
            || mFlyerRequestType == FlyerRequestType.NextProfileFlyers
            || mFlyerRequestType == FlyerRequestType.PreviousProfileFlyers) {
            requestParams.put("userId", mUserId);
        }
        if(mFlyerRequestType == FlyerRequestType.CurrentSubscriptionProfileFlyers
                || mFlyerRequestType == FlyerRequestType.NextSubscriptionFlyers
                || mFlyerRequestType == FlyerRequestType.PreviousSubscriptionFlyers) {
            requestParams.put("subscriptionId", mUserId);
        }

        // The cache key is captured here, before lastFlyerId and startDate are added for
        // Next/Previous requests, so the key does not include them.
        final String params = requestParams.toString();

        // The cache is consulted when enabled, except for profile requests that also carry mDays
        // (the single-day constructor used with a profile type); those always go to the network.
        if(mUseCache && !(mDays != null && isProfilePage())) {

            // If we pass in a day parameter, check all flyer lists as keyed by date to see if we have what we need in the cache.
            if(mDays != null) {
                // Day keys are mStartDate.plusDays(n).toString(), so a hit needs exactly the same
                // start instant and zone as the request that wrote them. Only mDays of 1 or 3 can
                // be served from here; any other value falls through to the network.
                FlyerCache flyers1 = sFlyerCache.get(mStartDate.toString());
                FlyerCache flyers2 = sFlyerCache.get(mStartDate.plusDays(1).toString());
                FlyerCache flyers3 = sFlyerCache.get(mStartDate.plusDays(2).toString());

                if(mDays == 1 && flyers1 != null) {
                    Log.d(TAG, "Got 1-day flyers from cache");
                    onSuccess(sFlyerCache.get(mStartDate.toString()).flyers, true);
                    return;
                } else if(mDays == 3 && flyers1 != null && flyers2 != null && flyers3 != null) {
                    // Days are concatenated in order, and each day's list was sorted when it was
                    // written, so the combined list is in time order.
                    ArrayList<Flyer> f = new ArrayList<Flyer>(flyers1.flyers.size() + flyers2.flyers.size() + flyers3.flyers.size());
                    f.addAll(flyers1.flyers);
                    f.addAll(flyers2.flyers);
                    f.addAll(flyers3.flyers);
                    Log.d(TAG, "Got 3-day flyers from cache");
                    onSuccess(f, true);
                    return;
                }
            } else {
                // Requests without days hit only when an earlier request produced an identical
                // query string.
                if(sFlyerCache.get(params) != null) {
                    ArrayList<Flyer> f = sFlyerCache.get(params).flyers;
                    Log.d(TAG, "Got other flyers from cache");
                    onSuccess(f, true);
                    return;
                }
            }

        }

        String url;

        // TodaysAdventures uses the date-window endpoints; profile types choose between current,
        // next and previous paging.
        if(!isProfilePage()) {
            if(mMineOnly) {
                url = "v2/flyers/myFlyers";
            } else {
                url = "v2/flyers";
            }
        } else {
            if(mFlyerRequestType == FlyerRequestType.CurrentSubscriptionProfileFlyers
                    || mFlyerRequestType == FlyerRequestType.CurrentProfileFlyers) {
                url = "v2/currentProfileFlyers";
            } else if(mFlyerRequestType == FlyerRequestType.NextProfileFlyers
                    || mFlyerRequestType == FlyerRequestType.NextSubscriptionFlyers) {
                // Without a reference flyer there is nothing to page from, so an empty success is
                // reported at once and no request is made.
                if(mReferenceFlyer == null) {
                    onSuccess(new ArrayList<Flyer>(), false);
                    return;
                } else {
                    url = "v2/nextProfileFlyers";
                    requestParams.put("lastFlyerId", mReferenceFlyer.getFlyerId());
                    requestParams.put("startDate", mReferenceFlyer.getDateTime().withZone(DateTimeZone.UTC).toString(ISO8601_TIME_FORMAT));
                }
            } else {
                // This branch covers PreviousProfileFlyers and PreviousSubscriptionFlyers, the
                // only remaining profile types.
                if(mReferenceFlyer == null) {
                    onSuccess(new ArrayList<Flyer>(), false);
                    return;
                } else {
                    url = "v2/previousProfileFlyers";
                    requestParams.put("lastFlyerId", mReferenceFlyer.getFlyerId());
                    requestParams.put("startDate", mReferenceFlyer.getDateTime().withZone(DateTimeZone.UTC).toString(ISO8601_TIME_FORMAT));
                }
            }
        }

        Log.d(TAG, "Getting flyers: " + url + "|" + requestParams);

        RennoraHttpClient.get(url, requestParams, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(final String s) {
                // Parsing and cache writes are handed to runOnBackgroundThread; both callbacks are
                // posted back through runOnMainThread.
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final ArrayList<Flyer> result = parseJson(s);
                            // Date-window results are split into mDays half-open day buckets
                            // [start+i, start+i+1). With mDays 3, a flyer at start+1d+2h lands in
                            // bucket 1. A flyer at exactly start+3d lands in no bucket and is not
                            // cached, though it is still in the list passed to onSuccess.
                            if(mDays != null && !isProfilePage()) {
                                for(int i = 0; i < mDays; i++) {
                                    ArrayList<Flyer> flyers  = new ArrayList<Flyer>(8);
                                    for (Flyer flyer : result) {
                                        if ((flyer.getDateTime().isAfter(mStartDate.plusDays(i)) || flyer.getDateTime().isEqual(mStartDate.plusDays(i)))
                                                && flyer.getDateTime().isBefore(mStartDate.plusDays(i + 1))) {
                                            flyers.add(flyer);
                                        }
                                    }

                                    // Each day's bucket is sorted by ascending time before it is
                                    // cached.
                                    Collections.sort(flyers, new Comparator<Flyer>() {

                                        @Override
                                        public int compare(Flyer lhs, Flyer rhs) {
                                            return lhs.getDateTime().compareTo(rhs.getDateTime());
                                        }

                                    });

                                    FlyerCache newPiece = new FlyerCache();
                                    newPiece.flyers = flyers;
                                    newPiece.cacheTime = new org.joda.time.DateTime();
                                    newPiece.needsUpdate = false;
                                    // Every day in the window is cached, including empty ones, so
                                    // a later request sees an empty day as a cache hit.
                                    sFlyerCache.put(mStartDate.plusDays(i).toString(), newPiece);
                                }
                            } else if(mDays == null) {
                                FlyerCache newPiece = new FlyerCache();
                                newPiece.flyers = result;
                                newPiece.cacheTime = new org.joda.time.DateTime();
                                newPiece.needsUpdate = false;
                                sFlyerCache.put(params, newPiece);
                            }

                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The caller receives the full parsed list in response order,
                                    // not the sorted day buckets.
                                    GetFlyerListCommand.this.onSuccess(result, false);
                                }
                            });
                        } catch (IOException e) {
                            Log.e(TAG, "Error parsing flyers.", e);
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    GetFlyerListCommand.this.onFailure();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                // HTTP failures call onFailure directly, without going through runOnMainThread as
                // the parse-failure path does.
                GetFlyerListCommand.this.onFailure();
            }
        });
    }

    /**
     * True for every request type except TodaysAdventures, and false for null.
     */
    private boolean isProfilePage() {
        return mFlyerRequestType == FlyerRequestType.CurrentProfileFlyers
                || mFlyerRequestType == FlyerRequestType.CurrentSubscriptionProfileFlyers
                || mFlyerRequestType == FlyerRequestType.NextSubscriptionFlyers
                || mFlyerRequestType == FlyerRequestType.NextProfileFlyers
                || mFlyerRequestType == FlyerRequestType.PreviousSubscriptionFlyers
                || mFlyerRequestType == FlyerRequestType.PreviousProfileFlyers;
    }

    /**
     * Accepts either a bare array or an object with a "results" field. An empty body, any other
     * top-level token, or an object without "results" all give an empty list.
     */
    private ArrayList<Flyer> parseJson(String response) throws IOException {

        ArrayList<Flyer> flyers = null;

        if(TextUtils.isEmpty(response)) {
            flyers = new ArrayList<Flyer>();
        } else {
            final JsonFactory f = new JsonFactory();
            final JsonParser jp = f.createJsonParser(response);

            final JsonToken firstToken = jp.nextToken();

            if (firstToken == JsonToken.START_ARRAY) {
                flyers = parseFlyers(jp);
            } else {
                if (firstToken == JsonToken.START_OBJECT) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        final String fieldName = jp.getCurrentName();
                        jp.nextToken(); //Move to value

                        if (TextUtils.equals(fieldName, FIELD_RESULTS)) {
                            flyers = parseFlyers(jp);
                            break;
                        }

                        if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                            jp.skipChildren();
                        }
                    }

                    if (flyers == null) {
                        flyers = new ArrayList<Flyer>();
                    }
                } else {
                    Log.e(TAG, "JSON parsing error: First element of response was not an object.");
                    flyers = new ArrayList<Flyer>();
                }
            }
        }

        return flyers;
    }

    /**
     * "results": null gives an empty list. Every entry is still built into a Flyer so the parser
     * advances past it, but only those whose type is "Adventure" are kept.
     */
    private ArrayList<Flyer> parseFlyers(JsonParser jp) throws IOException {
        Flyer flyer;
        final ArrayList<Flyer> flyerList = new ArrayList<Flyer>();

        if(jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while(jp.nextToken() != JsonToken.END_ARRAY) {
                flyer = new Flyer(jp);
                if(TextUtils.equals(flyer.getType(), "Adventure")) {
                    flyerList.add(flyer);
                }
            }
        }

        return flyerList;
    }

}
