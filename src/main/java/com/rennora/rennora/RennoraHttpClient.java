/*
 * Static entry points that send GET, POST, PUT and DELETE requests, building a new
 * RennoraAsyncHttpClient for each call and resolving relative URLs against the backend. A GET with
 * basic-auth credentials, or a POST with cookie suppression, first copies the persistent cookie
 * store into sSavedCookies, clears the store and raises sPendingCookieRequests. When such a
 * request finishes, its wrapping handler lowers the count and calls appendSavedCookies, which
 * merges the snapshot back once the count reaches zero. If building the client runs out of memory,
 * the caller's handler gets an immediate failure with status -1 and no request is made.
 */
package com.rennora.rennora;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.rennora.rennora.commands.networkutils.RennoraAsyncHttpClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class RennoraHttpClient {

    private static final String TAG = "RennoraHttpClient";

    /**
     * 180000 ms, three minutes, applied by getClient to every client it builds.
     */
    private static final int DEFAULT_TIMEOUT = 3 * 60 * 1000;

    /**
     * Marker placed as the first element of a credentials pair. getClient stashes cookies for it
     * as it does for real credentials, but skips setBasicAuth when the first element equals this
     * value.
     */
    private static final String SUPPRESS_COOKIES = "suppressCookies";

    /**
     * Cookies held aside while a credentialed or cookie-suppressed request runs. Non-null only
     * between getClient and the appendSavedCookies after the last such request finishes.
     */
    private static List<Cookie> sSavedCookies = null;

    /**
     * Number of credentialed or cookie-suppressed requests that have not finished yet.
     */
    private static int sPendingCookieRequests = 0;

    /**
     * The client comes from getClient(null), so a client that could not be built for lack of
     * memory makes this a no-op.
     */
    public static void clearRequests() {
        RennoraAsyncHttpClient client = getClient(null);
        if (client != null) {
            client.cancelAllRequests(true);
        }
    }

    /**
     * JSON variant of GET. It checks for a null client inline rather than through
     * handleOOMErrorFromClientInit, and with null params it picks the client overload that takes
     * no RequestParams.
     */
    public static void get(String url, RequestParams params, JsonHttpResponseHandler resultHandler) {
        AsyncHttpClient client = getClient(null);
        if (client == null) {
            resultHandler.onFailure(-1, new Header[0], new OutOfMemoryError(), new JSONObject());
        }
        else {
            Log.d(TAG, "GET " + url);
            if (params == null) {
                client.get(RennoraApplication.getContext(), getAbsoluteUrl(url), getJsonHttpResponseHandler(resultHandler));
            }
            else {
                client.get(RennoraApplication.getContext(), getAbsoluteUrl(url), params, getJsonHttpResponseHandler(resultHandler));
            }
        }
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler resultHandler) {
        get(url, params, resultHandler, null);
    }

    /**
     * A non-null credentials pair makes getClient stash and clear the stored cookies. Passing
     * credentials != null as stashedCookies pairs that with one decrement when the request
     * finishes, which keeps sPendingCookieRequests balanced.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler resultHandler, Pair<String, String> credentials) {
        RennoraAsyncHttpClient client = getClient(credentials);
        if (!handleOOMErrorFromClientInit(client, resultHandler)) {
            Log.d(TAG, "GET " + url);
            client.get(RennoraApplication.getContext(), getAbsoluteUrl(url), params, getAsyncHttpResponseHandler(resultHandler, credentials != null));
        }
    }

    public static void delete(Context context, String url, AsyncHttpResponseHandler resultHandler) {
        delete(context, url, null, resultHandler);
    }

    public static void delete(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler resultHandler) {
        RennoraAsyncHttpClient client = getClient(null);
        if (!handleOOMErrorFromClientInit(client, resultHandler)) {
            Log.d(TAG, "DELETE " + url);
            // The one-argument handler factory passes stashedCookies false, matching the
            // getClient(null) call above. Pairing a non-null getClient call with a false flag
            // would leave the count above zero, and the snapshot would never be restored.
            client.delete(context, getAbsoluteUrl(url), entity, getAsyncHttpResponseHandler(resultHandler));
        }
    }

    /**
     * JSON requests never stash cookies, so their wrapper only calls appendSavedCookies on finish.
     */
    public static void post(Context context, String url, HttpEntity entity, String contentType, JsonHttpResponseHandler resultHandler) {
        RennoraAsyncHttpClient client = getClient(null);
        if (!handleOOMErrorFromClientInit(client, resultHandler)) {
            Log.d(TAG, "POST " + url);
            client.post(context, getAbsoluteUrl(url), entity, contentType, getJsonHttpResponseHandler(resultHandler));
        }
    }

    public static void post(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler resultHandler) {
        post(context, url, entity, contentType, resultHandler, false);
    }

    public static void post(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler resultHandler, boolean suppressCookies) {
        // With suppressCookies set, the pair (SUPPRESS_COOKIES, null) clears the persistent cookie
        // store after taking a snapshot, without basic auth. The same flag goes to the handler, so
        // the count is lowered when the request finishes.
        RennoraAsyncHttpClient client = getClient(suppressCookies ? new Pair<>(SUPPRESS_COOKIES, (String) null) : null);
        if (!handleOOMErrorFromClientInit(client, resultHandler)) {
            Log.d(TAG, "POST " + url);
            client.post(context, getAbsoluteUrl(url), entity, contentType, getAsyncHttpResponseHandler(resultHandler, suppressCookies));
        }
    }

    public static void put(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler resultHandler) {
        RennoraAsyncHttpClient client = getClient(null);
        if (!handleOOMErrorFromClientInit(client, resultHandler)) {
            Log.d(TAG, "PUT " + url);
            client.put(context, getAbsoluteUrl(url), entity, contentType, getAsyncHttpResponseHandler(resultHandler));
        }
    }

    /**
     * Returns true when client is null, after reporting a failure to the handler, which tells the
     * caller to skip the request. The failure (status -1, no headers, empty body, a new
     * OutOfMemoryError) goes straight to resultHandler on the calling thread with no wrapper, so
     * no onStart or onFinish follows.
     */
    private static boolean handleOOMErrorFromClientInit(RennoraAsyncHttpClient client, AsyncHttpResponseHandler resultHandler) {
        boolean handled = false;
        if (client == null) {
            resultHandler.onFailure(-1, new Header[0], new byte[0], new OutOfMemoryError());
            handled = true;
        }
        return handled;
    }

    private static boolean handleOOMErrorFromClientInit(RennoraAsyncHttpClient client, JsonHttpResponseHandler resultHandler) {
        boolean handled = false;
        if (client == null) {
            resultHandler.onFailure(-1, new Header[0], new OutOfMemoryError(), new JSONObject());
            handled = true;
        }
        return handled;
    }

    private static boolean hasSessionCooke(CookieStore cookieStore) {
        List<Cookie> cookies = cookieStore.getCookies();
        boolean found;
        for (Cookie cookie : cookies) {
            if (TextUtils.equals(cookie.getName(), "session.id")) {
                found = true;
                return found;
            }
        }

        found = false;
        return found;
    }

    /**
     * Returns a new client for each call, or null if any step throws OutOfMemoryError, which is
     * logged to Crashlytics. Any non-null pair, real or the SUPPRESS_COOKIES marker, clears the
     * persistent store. A snapshot is taken only when none is held, so with overlapping requests
     * the first snapshot is the one restored later.
     */
    private static RennoraAsyncHttpClient getClient(Pair<String, String> credentials) {
        RennoraAsyncHttpClient client = null;
        try {
            if (credentials != null) {
                CookieStore cookieStore = new PersistentCookieStore(RennoraApplication.getContext());
                if (sSavedCookies == null) {
                    sSavedCookies = new ArrayList<>(cookieStore.getCookies());
                }
                cookieStore.clear();
            }

            client =  new RennoraAsyncHttpClient();
            client.addHeader("Content-Type", "application/json");
            if (credentials != null && !credentials.first.equals(SUPPRESS_COOKIES))
                client.setBasicAuth(credentials.first, credentials.second);

            client.setTimeout(DEFAULT_TIMEOUT);
            // The pending count is raised last, after the client is built. On an OutOfMemoryError
            // no wrapped handler runs to lower it, so raising it earlier would leave it above zero
            // for good.
            if (credentials != null) {
                addPendingCookieRequest();
            }
        }
        catch (OutOfMemoryError error) {
            Crashlytics.logException(error);
            client = null;
        }
        return client;
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        Crashlytics.setString("LastUrl", relativeUrl);
        Log.d(TAG, "getAbsoluteUrl:" + relativeUrl);
        // Any value beginning with http, such as an https URL, is used as is; otherwise the
        // backend base is prefixed, so "/items" becomes getBackend() + "/items". The relative form
        // is also recorded in Crashlytics as LastUrl.
        return relativeUrl.startsWith("http") ? relativeUrl : RennoraApplication.getBackend() + relativeUrl;
    }

    /**
     * Synchronized so that two finishing requests cannot both restore the same snapshot. It does
     * nothing unless a snapshot exists and no credentialed or cookie-suppressed request is running.
     */
    private static synchronized void appendSavedCookies() {
        if (sSavedCookies != null && sPendingCookieRequests == 0) {
            CookieStore cookieStore = new PersistentCookieStore(RennoraApplication.getContext());
            List<Cookie> scrubbedCookies = new ArrayList<>();
            // Re-store every current cookie as a RennoraCookie, which keeps all attributes except
            // the path.
            for (Cookie cookie : cookieStore.getCookies()) {
                scrubbedCookies.add(new RennoraCookie(cookie));
            }
            cookieStore.clear();
            for (Cookie cookie : scrubbedCookies) {
                cookieStore.addCookie(cookie);
            }
            // Worked case: the snapshot holds {session.id, a} and the store after the request
            // holds {session.id}. The loop below finds session.id in the store and skips it, so
            // the value set during the request wins. It adds a back as saved, path included, which
            // gives {session.id, a}.
            List<Cookie> newCookies = cookieStore.getCookies();
            for (Cookie savedCookie : sSavedCookies) {
                boolean found = false;
                for (Cookie newCookie : newCookies) {
                    if (savedCookie.getName().equals(newCookie.getName()))
                        found = true;
                }

                if (!found) {
                    cookieStore.addCookie(savedCookie);
                }
            }

            // Dropping the snapshot lets the next credentialed or suppressed request take a fresh
            // one in getClient.
            sSavedCookies = null;
        }
    }

    /**
     * Forwards every success and failure variant to resultHandler. onFinish runs
     * appendSavedCookies and the base implementation but is not passed on to resultHandler.
     */
    private static JsonHttpResponseHandler getJsonHttpResponseHandler(final JsonHttpResponseHandler resultHandler) {
        return new JsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                appendSavedCookies();

                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                resultHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                resultHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                resultHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                resultHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                resultHandler.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                resultHandler.onSuccess(statusCode, headers, responseString);
            }
        };
    }

    private static AsyncHttpResponseHandler getAsyncHttpResponseHandler(final AsyncHttpResponseHandler resultHandler) {
        return getAsyncHttpResponseHandler(resultHandler, false);
    }

    private static synchronized void addPendingCookieRequest() {
        sPendingCookieRequests++;
    }

    private static synchronized void removePendingCookieRequest() {
        sPendingCookieRequests--;
    }

    /**
     * stashedCookies must be true exactly when the matching getClient call received a non-null
     * pair, because it decides whether finishing this request lowers sPendingCookieRequests.
     */
    private static AsyncHttpResponseHandler getAsyncHttpResponseHandler(final AsyncHttpResponseHandler resultHandler, final boolean stashedCookies) {
        return new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                resultHandler.onStart();
            }

            @Override
            public void onFinish() {
                // Lowering the count before appendSavedCookies lets the last of several
                // overlapping stashed requests see zero and restore the snapshot. The caller's
                // onFinish runs after that merge.
                if (stashedCookies) {
                    removePendingCookieRequest();
                }
                appendSavedCookies();

                resultHandler.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                resultHandler.onSuccess(statusCode, headers, responseBody);
                Log.d(TAG, "Request Succeeded");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                resultHandler.onFailure(statusCode, headers, responseBody, error);
                Log.d(TAG, "Request Failed");
            }
        };
    }

    /**
     * Cookie copy whose getters read through to the wrapped cookie, except getPath, which returns
     * null. Getters not overridden here read the BasicClientCookie fields, which hold only the
     * name and value set in the constructor.
     */
    private static class RennoraCookie extends BasicClientCookie {

        private final Cookie mWrappedCookie;

        public RennoraCookie(Cookie cookie) {
            super(cookie.getName(), cookie.getValue());
            mWrappedCookie = cookie;
        }

        @Override
        public String getName() {
            return mWrappedCookie.getName();
        }

        @Override
        public String getValue() {
            return mWrappedCookie.getValue();
        }

        @Override
        public boolean isExpired(Date date) {
            return mWrappedCookie.isExpired(date);
        }

        @Override
        public boolean isPersistent() {
            return mWrappedCookie.isPersistent();
        }

        @Override
        public boolean isSecure() {
            return mWrappedCookie.isSecure();
        }

        @Override
        public Date getExpiryDate() {
            return mWrappedCookie.getExpiryDate();
        }

        @Override
        public String getDomain() {
            return mWrappedCookie.getDomain();
        }

        @Override
        public int getVersion() {
            return mWrappedCookie.getVersion();
        }

        @Override
        public int[] getPorts() {
            return mWrappedCookie.getPorts();
        }

        @Override
        public String getComment() {
            return mWrappedCookie.getComment();
        }

        @Override
        public String getCommentURL() {
            return mWrappedCookie.getCommentURL();
        }

        @Override
        public String getPath() {
            return null;
        }
    }

}
