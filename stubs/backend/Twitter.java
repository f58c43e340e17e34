/*
 * Stand-in for Twitter's servers, on the backend stand-in's server under "twitter/" (see
 * BackendServer.pointTwitter4jHere): the OAuth 1.0a sign-in steps and the two API calls the app
 * makes through twitter4j, each answered from what was stored. Twitter accounts, and the one
 * signed in in this device's browser, are set by whoever runs the app; the tweets stored can be
 * read back. Signatures are not checked.
 */
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps accounts, request and access tokens and posted tweets in memory, and answers the OAuth
 * sign-in steps and the two API routes from them. Unlike Twitter, users/show.json finds a user
 * only by user_id and never by screen_name. Posting the same status again stores it again, where
 * Twitter rejects a repeat of a recent status as a duplicate.
 */
final class Twitter {
    private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final int MAX_STATUS_LENGTH = 140;

    /** A request token on its way through the sign-in: the callback, then the user and verifier. */
    private static final class RequestToken {
        final String mSecret;
        final String mCallback;
        String mUserId;
        String mVerifier;

        RequestToken(String secret, String callback) {
            mSecret = secret;
            mCallback = callback;
        }
    }

    private final BackendServer mServer;
    /** user id -> screen name */
    final Map<String, String> mAccounts = new LinkedHashMap<String, String>();
    /** screen name -> the tweets it posted */
    final Map<String, List<String>> mTweets = new HashMap<String, List<String>>();
    /** The user id signed in in this device's browser, or null. */
    String mBrowserUserId;
    private final Map<String, RequestToken> mRequestTokens = new HashMap<String, RequestToken>();
    /** access token -> user id */
    private final Map<String, String> mAccessTokens = new HashMap<String, String>();
    private long mNextId = 1000;

    Twitter(BackendServer server) {
        mServer = server;
    }

    boolean handle(Request r) throws IOException, JSONException {
        if (r.is("POST", "twitter/oauth/request_token")) {
            String token = mServer.newToken();
            String secret = mServer.newToken();
            mRequestTokens.put(token, new RequestToken(secret, parameters(r).get("oauth_callback")));
            sendForm(r, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (r.is("GET", "twitter/oauth/authenticate")) {
            authenticate(r);
        } else if (r.is("POST", "twitter/oauth/access_token")) {
            Map<String, String> parameters = parameters(r);
            RequestToken requestToken = mRequestTokens.get(parameters.get("oauth_token"));
            if (requestToken == null || requestToken.mVerifier == null
                    || !requestToken.mVerifier.equals(parameters.get("oauth_verifier"))) {
                r.error(401, "INVALID_VERIFIER", "Invalid request token or verifier.");
                return true;
            }
            mRequestTokens.remove(parameters.get("oauth_token"));
            String token = requestToken.mUserId + "-" + mServer.newToken();
            String secret = mServer.newToken();
            mAccessTokens.put(token, requestToken.mUserId);
            sendForm(r, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + requestToken.mUserId
                    + "&screen_name=" + mAccounts.get(requestToken.mUserId));
        } else if (r.is("GET", "twitter/users/show.json")) {
            String userId = r.query("user_id");
            if (userId == null || !mAccounts.containsKey(userId)) {
                r.error(404, "USER_NOT_FOUND", "User not found.");
            } else {
                r.ok(user(userId));
            }
        } else if (r.is("POST", "twitter/statuses/update.json")) {
            update(r);
        } else {
            return false;
        }
        return true;
    }

    String addAccount(String screenName) {
        String userId = String.valueOf(mNextId++);
        mAccounts.put(userId, screenName);
        return userId;
    }

    /** The sign-in page: the browser's account approves at once; with none signed in, the user declines. */
    private void authenticate(Request r) throws IOException {
        String token = r.query("oauth_token");
        RequestToken requestToken = mRequestTokens.get(token);
        if (requestToken == null) {
            r.error(401, "INVALID_TOKEN", "Invalid request token.");
            return;
        }
        String query;
        if (mBrowserUserId == null) {
            query = "denied=" + token;
        } else {
            requestToken.mUserId = mBrowserUserId;
            requestToken.mVerifier = mServer.newCode();
            query = "oauth_token=" + token + "&oauth_verifier=" + requestToken.mVerifier;
        }
        r.addHeader("Location", requestToken.mCallback + (requestToken.mCallback.contains("?") ? "&" : "?") + query);
        r.sendBytes(302, "text/plain", new byte[0]);
    }

    private void update(Request r) throws IOException, JSONException {
        Map<String, String> parameters = parameters(r);
        String userId = mAccessTokens.get(parameters.get("oauth_token"));
        String status = parameters.get("status");
        if (userId == null) {
            r.error(401, "INVALID_TOKEN", "Invalid or expired token.");
        } else if (status == null || status.isEmpty()) {
            r.error(403, "MISSING_STATUS", "Missing required parameter: status.");
        } else if (status.codePointCount(0, status.length()) > MAX_STATUS_LENGTH) {
            r.error(403, "STATUS_TOO_LONG", "Status is over 140 characters.");
        } else {
            String screenName = mAccounts.get(userId);
            if (!mTweets.containsKey(screenName)) {
                mTweets.put(screenName, new ArrayList<String>());
            }
            mTweets.get(screenName).add(status);
            JSONObject tweet = new JSONObject();
            long id = mNextId++;
            tweet.put("id", id);
            tweet.put("id_str", String.valueOf(id));
            tweet.put("text", status);
            tweet.put("user", user(userId));
            r.ok(tweet);
        }
    }

    private JSONObject user(String userId) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("id", Long.parseLong(userId));
        user.put("id_str", userId);
        user.put("screen_name", mAccounts.get(userId));
        user.put("name", mAccounts.get(userId));
        return user;
    }

    /** The request's parameters: its form-encoded body's and its OAuth Authorization header's. */
    private static Map<String, String> parameters(Request r) throws IOException {
        Map<String, String> parameters = form(r);
        String header = r.header("Authorization");
        if (header != null) {
            Matcher matcher = OAUTH_PARAMETER.matcher(header);
            while (matcher.find()) {
                parameters.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
            }
        }
        return parameters;
    }

    /** The request's form-encoded body. */
    private static Map<String, String> form(Request r) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        for (String pair : new String(r.mBody, "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    private static void sendForm(Request r, String body) throws IOException {
        r.sendBytes(200, "application/x-www-form-urlencoded", body.getBytes("UTF-8"));
    }
}
