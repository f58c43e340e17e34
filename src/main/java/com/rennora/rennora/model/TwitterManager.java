/*
 * Links Twitter accounts through OAuth and posts tweets with the twitter4j library. authenticate
 * starts a background task that fetches a request token and then shows the sign-in page in a
 * WebView dialog. When the page redirects to the callback URL, completeAuthentication hands the
 * verifier to a second task. That task trades the verifier for an access token, looks up the
 * screen name, and stores the token and secret in default SharedPreferences keyed by that name.
 * The static TwitterContext carries the request token between these steps; it is reset at the
 * start of each attempt and after a successful exchange. Stored accounts form a string set with
 * one current account, which getTwitter uses when no account is named.
 */
package com.rennora.rennora.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.utils.Action1;
import com.rennora.rennora.views.RennoraAlertDialog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterManager
{
    private static final String API_KEY = "YOUR_TWITTER_API_KEY";
    private static final String API_SECRET = "YOUR_TWITTER_API_SECRET";

    private static final String PREF_TWITTER_CURRENT_ACCOUNT = "TWITTER_CURRENT_ACCOUNT";
    /**
     * The token keys are prefixes with the screen name appended; for a screen name abc they become
     * TWITTER_OAUTH_TOKEN_abc and TWITTER_OAUTH_TOKEN_SECRET_abc.
     */
    private static final String PREF_TWITTER_OAUTH_TOKEN = "TWITTER_OAUTH_TOKEN_";
    private static final String PREF_TWITTER_OAUTH_TOKEN_SECRET = "TWITTER_OAUTH_TOKEN_SECRET_";
    private static final String PREF_TWITTER_ACCOUNT_LIST = "TWITTER_ACCOUNT_LIST";

    /**
     * Request tokens are requested with this callback, and the WebView watches for any URL
     * containing it to catch the redirect.
     */
    private static final String CALLBACK_URL = "oauth://twitter";

    private static final String URL_PARAMETER_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

    /**
     * Shared by the main thread and the AsyncTask background threads. Null means the next
     * getTwitterContext call builds a fresh context with no request token.
     */
    private static TwitterContext sTwitterContext = null;

    private static TwitterContext getTwitterContext()
    {
        if (sTwitterContext == null)
        {
            sTwitterContext = new TwitterContext();
        }

        return sTwitterContext;
    }

    /**
     * Build a twitter object for the given account, or the current account if null.
     *
     * It is only authed if credentials for that account are stored.
     */
    private static Twitter getTwitter(String twitterAccount)
    {
        // Create some kind of twitter object (might not an authed one yet)
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(API_KEY);
        cb.setOAuthConsumerSecret(API_SECRET);

        // Try to pull the user credentials out of preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RennoraApplication.getContext());
        // A null account falls back to the current account. An empty string passes through
        // unchanged and yields an instance without user credentials.
        String username = twitterAccount;

        if (username == null)
        {
            username = prefs.getString(PREF_TWITTER_CURRENT_ACCOUNT, "");
        }

        if (!TextUtils.isEmpty(username))
        {
            // Both token and secret must be non-empty for user credentials to be set. Otherwise
            // the instance carries only the consumer key and secret.
            String oauthToken = prefs.getString(PREF_TWITTER_OAUTH_TOKEN + username, "");
            String oauthSecret = prefs.getString(PREF_TWITTER_OAUTH_TOKEN_SECRET + username, "");

            // If there was something in the shared prefs, auth a user
            if (   !TextUtils.isEmpty(oauthToken)
                && !TextUtils.isEmpty(oauthSecret))
            {
                cb.setOAuthAccessToken(oauthToken);
                cb.setOAuthAccessTokenSecret(oauthSecret);
            }
        }

        Configuration configuration = cb.build();
        TwitterFactory tf = new TwitterFactory(configuration);
        return tf.getInstance();
    }

    /**
     * Returns true if we have an authed twitter.
     */
    public static boolean isConnected()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RennoraApplication.getContext());
        String username = prefs.getString(PREF_TWITTER_CURRENT_ACCOUNT, "");

        // Only checks that a current account name is stored, not that its tokens exist or still
        // work.
        return !TextUtils.isEmpty(username);
    }

    /**
     * Steps through oauth for twitter.
     *
     * If an error occurs onError is called.
     */
    public static void authenticate(Activity activity, Action1<String> onSuccess, Runnable onError, Runnable onCancel)
    {
        // Each sign-in attempt starts with a fresh request token.
        sTwitterContext = null;
        // The task fetches the request token off the main thread and shows the sign-in dialog when
        // it finishes. The task casts the activity to RennoraBaseActivity.
        new TwitterAuthenticateTask(activity, onSuccess, onError, onCancel).execute();
    }

    /**
     * Handles the callback URL from the sign-in page. If the URL has a non-empty denied parameter,
     * none of the callbacks run. Otherwise a missing verifier calls onFailure, and a present one
     * starts the access-token exchange.
     */
    public static void completeAuthentication(Activity activity, Uri uri, Action1<String> onSuccess, Runnable onFailure, Runnable onCancel)
    {
        if (TextUtils.isEmpty(uri.getQueryParameter(TwitterContext.URL_PARAMETER_TWITTER_DENIED)))
        {
            String verifier = uri.getQueryParameter(URL_PARAMETER_TWITTER_OAUTH_VERIFIER);

            if (TextUtils.isEmpty(verifier))
            {
                if (onFailure != null)
                {
                    onFailure.run();
                }
            }
            else
            {
                new TwitterGetAccessTokenTask(activity, onSuccess, onFailure, onCancel).execute(verifier);
            }
        }
    }

    /**
     * Deletes the stored token and secret, drops the name from the account set, and picks a new
     * current account if the removed one was current. Example: with accounts {a, b} and current a,
     * removing a leaves {b} and makes b current, while removing b instead leaves a current. With
     * no accounts left the current account becomes empty, so isConnected returns false.
     */
    public static void removeAccount(String screenName)
    {
        // Read before any change, so the check below compares against the account that was current
        // on entry.
        String currentAccount = getCurrentAccount();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RennoraApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_TWITTER_OAUTH_TOKEN + screenName);
        editor.remove(PREF_TWITTER_OAUTH_TOKEN_SECRET + screenName);
        editor.commit();

        Set<String> accounts = getAccounts();
        accounts.remove(screenName);
        setAccounts(accounts);

        if (!accounts.contains(currentAccount))
        {
            // A HashSet has no defined order, so which remaining account becomes current is
            // arbitrary.
            if (accounts.size() > 0)
            {
                // Select the first in the set
                setCurrentAccount((String)accounts.toArray()[0]);
            }
            else
            {
                setCurrentAccount("");
            }
        }
    }

    public static void setCurrentAccount(String screenName)
    {
        // Write data to prefs
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RennoraApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so getCurrentAccount sees the new value as soon as this
        // returns.
        editor.putString(PREF_TWITTER_CURRENT_ACCOUNT, screenName).commit();
    }

    public static String getCurrentAccount()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RennoraApplication.getContext());
        return prefs.getString(PREF_TWITTER_CURRENT_ACCOUNT, "");
    }

    /**
     * Posts the status on a new thread, and a null account means the current account. The Handler
     * binds to the calling thread's Looper, so the caller must be on a thread that has one, such
     * as the main thread. onFailure is posted back there when twitter4j throws TwitterException or
     * IllegalStateException; success reports nothing.
     */
    public static void tweet(final String account, final StatusUpdate statusUpdate, final Runnable onFailure)
    {
        final Handler handler = new Handler();

        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    getTwitter(account).updateStatus(statusUpdate);
                }
                catch (TwitterException e)
                {
                    if (onFailure != null)
                    {
                        handler.post(onFailure);
                    }
                }
                catch (IllegalStateException e)
                {
                    if (onFailure != null)
                    {
                        handler.post(onFailure);
                    }
                }
            }
        };

        t.start();
    }

    /**
     * Adding a name already in the set leaves the set unchanged. The first account added while no
     * current account is set becomes current.
     */
    private static void addAccount(String screenName)
    {
        // Get the accounts stored
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RennoraApplication.getContext());

        // Read from prefs (copy, the returned set must not be modified)
        Set<String> accounts = new HashSet<String>(prefs.getStringSet(PREF_TWITTER_ACCOUNT_LIST, new HashSet<String>()));

        // Add our account
        accounts.add(screenName);

        // Write back to prefs
        setAccounts(accounts);

        if (TextUtils.isEmpty(getCurrentAccount()))
        {
            setCurrentAccount(screenName);
        }
    }

    /**
     * Returns a copy, so callers may change it freely, but their changes are not written back.
     */
    public static Set<String> getAccounts()
    {
        // Get the accounts stored
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RennoraApplication.getContext());

        // Read from prefs (copy, the returned set must not be modified)
        Set<String> accounts = new HashSet<String>(prefs.getStringSet(PREF_TWITTER_ACCOUNT_LIST, new HashSet<String>()));

        return accounts;
    }

    private static void setAccounts(Set<String> accounts)
    {
        // Get the accounts stored
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RennoraApplication.getContext());

        // Write to prefs
        SharedPreferences.Editor editor = prefs.edit();
        // The given set replaces the stored account list; callers pass a fresh copy, not the set
        // returned by getStringSet.
        editor.putStringSet(PREF_TWITTER_ACCOUNT_LIST, accounts).commit();
    }

    /**
     * Shows the OAuth sign-in page in a WebView inside an AlertDialog and completes authentication
     * when the page redirects to the callback URL. Dismissing the dialog, whether from the
     * callback or by the user, hides the activity's progress indicator.
     */
    private static void showAuthenticatePopup(final Activity activity, String url, final Action1<String> onSuccess, final Runnable onFailure, final Runnable onCancel)
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        final AlertDialog dialog = alert.create();

        // CookieSyncManager is created first, as older Android versions require before
        // CookieManager is used. All WebView cookies are then cleared, so the sign-in page starts
        // with no stored web session.
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        WebView webView = new WebView(activity)
        {
            // Reporting a text editor lets the soft keyboard open for the page's input fields
            // inside the dialog.
            @Override
            public boolean onCheckIsTextEditor()
            {
                return true;
            }

        };

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // When the URL contains the callback, returning true stops the WebView from
                // loading it, and its query parameters go to completeAuthentication. All other
                // URLs load normally.
                if (url.contains(CALLBACK_URL))
                {
                    completeAuthentication(activity, Uri.parse(url), onSuccess, onFailure, onCancel);
                    dialog.dismiss();
                    return true;
                }
                else
                {
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                super.onReceivedSslError(view, handler, error);
            }

        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(url);
        // The dialog resizes when the keyboard shows, and the keyboard stays hidden until a field
        // takes focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // The activity must be a RennoraBaseActivity, or this cast throws when the dialog
                // closes.
                RennoraBaseActivity parent = (RennoraBaseActivity) activity;
                parent.hideProgress();
            }
        });

        dialog.setView(webView);
        dialog.show();
    }

    /**
     * Holds one Twitter instance with consumer credentials only, plus the request token of the
     * current sign-in attempt. The verifier must be exchanged against the same request token that
     * produced the sign-in URL, so this context outlives both tasks.
     */
    private static class TwitterContext
    {
        private static final String URL_PARAMETER_TWITTER_DENIED = "denied";

        private final Twitter mTwitter;
        private final TwitterFactory mTwitterFactory;

        private RequestToken mRequestToken;

        public TwitterContext()
        {
            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setOAuthConsumerKey(API_KEY);
            cb.setOAuthConsumerSecret(API_SECRET);

            Configuration configuration = cb.build();
            mTwitterFactory = new TwitterFactory(configuration);
            mTwitter = mTwitterFactory.getInstance();
        }

        /**
         * Fetches the request token on the first call and caches it; the fetch is a network call
         * and runs only from the tasks' background methods. On failure the exception goes to
         * Crashlytics and null is returned without caching, so a later call tries again.
         */
        public RequestToken getRequestToken()
        {
            if (mRequestToken == null)
            {
                try
                {
                    mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
                }
                catch (TwitterException e)
                {
                    Crashlytics.logException(e);
                    return null;
                }
            }

            return mRequestToken;
        }

        public Twitter getTwitter()
        {
            return mTwitter;
        }
    }

    /**
     * Fetches the request token in doInBackground. Then, on the main thread, it either reports
     * failure when the token is null or shows the sign-in popup.
     */
    private static class TwitterAuthenticateTask extends AsyncTask<Void, Void, RequestToken>
    {
        private final Action1<String> mOnSuccess;
        private final Runnable mOnFailure;
        private final Runnable mOnCancel;
        /**
         * A weak reference, so a pending task doesn't keep a closed activity reachable; the
         * constructor replaces this null reference.
         */
        private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);

        public TwitterAuthenticateTask(Activity activity, Action1<String> onSuccess, Runnable onFailure, Runnable onCancel)
        {
            mActivity = new WeakReference<Activity>(activity);
            mOnSuccess = onSuccess;
            mOnFailure = onFailure;
            mOnCancel = onCancel;
        }

        @Override
        protected void onPostExecute(RequestToken result)
        {
            if (result == null)
            {
                mOnFailure.run();
            }
            else
            {
                Activity activity = mActivity.get();

                // If the activity is gone or finishing, nothing is shown and no callback runs.
                if (activity != null && !activity.isFinishing())
                {
                    // The cast requires a RennoraBaseActivity.
                    RennoraBaseActivity parent = (RennoraBaseActivity) activity;
                    parent.hideProgress();
                    showAuthenticatePopup(activity, result.getAuthenticationURL(), mOnSuccess, mOnFailure, mOnCancel);
                }
            }
        }

        @Override
        protected RequestToken doInBackground(Void... params)
        {
            return getTwitterContext().getRequestToken();
        }
    }

    /**
     * Exchanges the verifier for an access token in the background and stores the account. Then,
     * on the main thread, it asks the user to confirm the link.
     */
    private static class TwitterGetAccessTokenTask extends AsyncTask<String, String, String>
    {
        private final Action1<String> mOnSuccess;
        private final Runnable mOnFailure;
        private final Runnable mOnCancel;
        private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);

        public TwitterGetAccessTokenTask(Activity activity, Action1<String> onSuccess, Runnable onFailure, Runnable onCancel)
        {
            mActivity = new WeakReference<Activity>(activity);
            mOnSuccess = onSuccess;
            mOnFailure = onFailure;
            mOnCancel = onCancel;
        }

        @Override
        protected void onPostExecute(final String screenName)
        {
            // An empty or null screen name means no verifier was given or the exchange threw.
            if (TextUtils.isEmpty(screenName))
            {
                if (mOnFailure != null)
                {
                    mOnFailure.run();
                }
            }
            else
            {
                Activity activity = mActivity.get();

                // The account is already stored here. If the activity is gone or onSuccess is
                // null, no dialog appears and the account stays stored.
                if (mOnSuccess != null && activity != null && !activity.isFinishing())
                {
                    new RennoraAlertDialog.Builder(activity)
                    .setMessage("Link to @" + screenName + "?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mOnSuccess.execute(screenName);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel undoes the storing done in doInBackground before notifying
                            // the caller.
                            removeAccount(screenName);
                            mOnCancel.run();
                        }
                    })
                    .create()
                    .show();
                }
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            // params[0] is the oauth_verifier value taken from the callback URL.
            if (!TextUtils.isEmpty(params[0]))
            {
                try
                {
                    TwitterContext twitterContext = getTwitterContext();
                    // Uses the request token cached when the sign-in URL was built, which is the
                    // token the verifier belongs to.
                    RequestToken requestToken = twitterContext.getRequestToken();
                    AccessToken accessToken = twitterContext.getTwitter().getOAuthAccessToken(requestToken, params[0]);

                    // The screen name is looked up by user id and becomes the key for the stored
                    // token and secret.
                    User user = twitterContext.getTwitter().showUser(accessToken.getUserId());
                    String screenName = user.getScreenName();

                    // Write to prefs
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RennoraApplication.getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PREF_TWITTER_OAUTH_TOKEN + screenName, accessToken.getToken());
                    editor.putString(PREF_TWITTER_OAUTH_TOKEN_SECRET + screenName, accessToken.getTokenSecret());
                    editor.commit();

                    addAccount(screenName);

                    // Cleared so the next sign-in does not reuse this request token.
                    sTwitterContext = null;

                    return screenName;
                }
                catch (TwitterException e)
                {
                    // A Twitter error is logged and falls through to return null, which
                    // onPostExecute treats as failure.
                    Crashlytics.logException(e);
                }
            }

            return null;
        }
    }
}
