/*
 * Wraps the Facebook SDK's active session: reading and clearing its token, caching the user's
 * profile and friend list, and signing in or up to the app with that token. A login sends the
 * token to the server. Success registers the device, saves the user and opens the main activity. A
 * no-account failure offers account creation, which loads the profile and opens either the
 * interests screen or the sign-up screen. Invites run on an AsyncTask that logs in to Facebook
 * chat over XMPP and sends one message per friend id, with a toast on failure. Profile and friends
 * are cached in static fields filled only by successful requests.
 */
package com.rennora.rennora.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.rennora.rennora.InterestsActivity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.SignUpActivity;
import com.rennora.rennora.commands.GetInterestsCommand;
import com.rennora.rennora.commands.LogInWithFacebookTokenCommand;
import com.rennora.rennora.commands.RegisterDeviceCommand;
import com.rennora.rennora.commands.TrackEventCommand;
import com.rennora.rennora.views.RennoraAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class FacebookManager {
	/**
	 * Filled only by a successful me request and reset by closeSession. While set,
	 * getFacebookUserInfo answers without a request.
	 */
	private static GraphUser sCachedUser;
	/**
	 * Filled only by a successful friends request. While set, getFacebookFriendList answers
	 * without a request.
	 */
	private static List<GraphUser> sCachedUserFriendList;

	public static final List<String> READ_PERMISSIONS = Arrays.asList("basic_info", "email", "user_birthday");

    /**
     * Returns null when there is no active session.
     */
    public static String getAccessToken() {
        Session currSession = Session.getActiveSession();
        return currSession != null ? currSession.getAccessToken() : null;
    }

    /**
     * True only for a non-null, non-empty token.
     */
    public static boolean isConnected() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    /**
     * An open active session is closed and its token cleared. With no active session, a new one is
     * created for the context, made active and closed, so the active session is a closed one
     * rather than null.
     */
    public static void closeSession(Context context) {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
            // Create a new session since there is none
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
        sCachedUser = null;
    }

    public static Session getSession() {
        return Session.getActiveSession();
    }

    /**
     * On a cache hit the callback runs at once with a null Response, so callbacks must allow that.
     * On a miss the request runs async, and the callback receives the result even on error, but
     * only success is cached.
     */
    public static void getFacebookUserInfo(final Request.GraphUserCallback callback) {
        if (sCachedUser == null) {
            Session session = getSession();
            Request friendRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (response.getError() == null) {
                        sCachedUser = user;
                    }
                    callback.onCompleted(user, response);
                }
            });
            friendRequest.executeAsync();
        } else {
            callback.onCompleted(sCachedUser, null);
        }
    }

    /**
     * Works like getFacebookUserInfo, with a null Response on a cache hit.
     */
    public static void getFacebookFriendList(final Request.GraphUserListCallback callback) {
        if (sCachedUserFriendList == null) {
            Session session = getSession();
            Request meRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
                @Override
                public void onCompleted(List<GraphUser> users, Response response) {
                    if (response.getError() == null) {
                        sCachedUserFriendList = users;
                    }
                    callback.onCompleted(users, response);
                }
            });
            meRequest.executeAsync();
        } else {
            callback.onCompleted(sCachedUserFriendList, null);
        }
    }

    /**
     * Requires an active session, because its token is read directly. On a NO_RENNORA_ACCOUNT
     * failure the user is offered account creation. Cancelling that offer, or any other failure,
     * closes the session. Nothing happens once the activity is finishing.
     */
    public static void loginUsingFacebook(final RennoraBaseActivity activity) {
        Session session = getSession();
        // Reads the token straight from getSession(), so this throws if no session is active.
        LogInWithFacebookTokenCommand command = new LogInWithFacebookTokenCommand(session.getAccessToken()) {
            @Override
            public void onSuccess(final User user) {
                // Device registration starts before the finishing check, so it runs even if the
                // activity is closing.
                new RegisterDeviceCommand().execute();
                if (!activity.isFinishing()) {
                    final SharedPreferences pref = activity.getSharedPreferences("account_data", Context.MODE_PRIVATE);
                    // Keeps the current app user's id on the returned user, so
                    // RennoraApplication.getCurrentUser() must be non-null here.
                    user.setId(RennoraApplication.getCurrentUser().getId());
                    user.saveUser(pref);
                    SharedPreferences sprefs = RennoraApplication.getPreferences();
                    SharedPreferences.Editor editor = sprefs.edit();
                    editor.putBoolean("hasSeenThreeDaySuper", true);
                    // commit stores the flag synchronously before the main activity starts.
                    editor.commit();
                    activity.startMainActivity();
                }
            }

            @Override
            public void onFailure(Throwable t, final String serverErrorCode) {
                if (!activity.isFinishing()) {
                    // serverErrorCode must be non-null here. Only the cancel path closes the
                    // session, and the positive button moves on to account creation with the
                    // session still open.
                    if (serverErrorCode.contains("NO_RENNORA_ACCOUNT")) {
                        RennoraAlertDialog dialog = new RennoraAlertDialog.Builder(activity)
                                .setMessage("Looks like you don't have a Rennora account yet.")
                                .setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        FacebookManager.createAccountWithFacebookToken(activity);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        FacebookManager.closeSession(activity);
                                    }
                                })
                                .create();
                        dialog.show();
                    } else {
                        FacebookManager.closeSession(activity);
                    }
                }
            }
        };
        command.execute();
    }

    /**
     * Delegates with both runnables null.
     */
    public static void createAccountWithFacebookToken(final RennoraBaseActivity activity){
        createAccountWithFacebookToken(activity, null, null);
    }

    /**
     * Loads the Facebook profile. With no app user it fetches interests and opens
     * InterestsActivity. Otherwise it opens SignUpActivity for REQUEST_REG_WALL_FACEBOOK. When the profile
     * request fails, progress is only hidden.
     */
    public static void createAccountWithFacebookToken(final RennoraBaseActivity activity, final Runnable onSignUpSuccess, final Runnable onSignUpFailure) {
        // The progress shown here is hidden as soon as the profile request returns, whatever the
        // outcome.
        activity.showProgress();
        Session session = getSession();
        final Request friendRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(final GraphUser user, Response response) {
                activity.hideProgress();
                if (response.getError() == null) {
                    if (RennoraApplication.getCurrentUser() == null) {
                        new GetInterestsCommand() {
                            @Override
                            public void onSuccess(final ArrayList<Interest> interests) {
                                if (!activity.isFinishing()) {
                                    activity.hideProgress();
                                    Intent intent = new Intent(activity, InterestsActivity.class);
                                    intent.putExtra("interests", interests);
                                    // With an empty birthday none of the three extras are added.
                                    // On a parse failure, guestMode is already false, but
                                    // facebookUserJson is left out because it comes after the
                                    // parse.
                                    if (!TextUtils.isEmpty(user.getBirthday())) {
                                        try {
                                            intent.putExtra("guestMode", false);
                                            // Parses US-style dates such as "07/04/1990", and the
                                            // DateTime travels as a Serializable extra under
                                            // "birthDate".
                                            intent.putExtra("birthDate", DateTime.parse(user.getBirthday(), DateTimeFormat.forPattern("MM/dd/yyyy")));
                                            intent.putExtra("facebookUserJson", user.getInnerJSONObject().toString());
                                        } catch (IllegalArgumentException e) {
                                            // formatter failed to parse the birthday
                                            Crashlytics.logException(e);
                                        }
                                    }
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t, final String error) {
                                // Failing to load interests closes the Facebook session, and no
                                // screen is opened.
                                FacebookManager.closeSession(activity);
                            }
                        }.execute();
                    } else {
                        Intent intent = new Intent(activity, SignUpActivity.class);
                        // The profile JSON is added before the birthday parse, so the sign-up
                        // screen always gets it. That screen reads the birthday under "birthdate"
                        // as a ParcelableDate.
                        intent.putExtra("facebookUserJson", user.getInnerJSONObject().toString());
                        if (!TextUtils.isEmpty(user.getBirthday())) {
                            try {
                                intent.putExtra("birthdate", new ParcelableDate(DateTime.parse(user.getBirthday(), DateTimeFormat.forPattern("MM/dd/yyyy"))));
                            } catch (IllegalArgumentException e) {
                                // formatter failed to parse the birthday
                                Crashlytics.logException(e);
                            }
                        }
                        intent.putExtra("requestCode", RennoraBaseActivity.REQUEST_REG_WALL_FACEBOOK);
                        // As from the reg wall's sign-up: the guest's id makes the guest the new account.
                        intent.putExtra("userId", RennoraApplication.getCurrentUser().getId());
                        // The request code goes in as an extra and as the result code, so the
                        // caller's onActivityResult can recognize the sign-up.
                        activity.startActivityForResult(intent, RennoraBaseActivity.REQUEST_REG_WALL_FACEBOOK);
                        activity.overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
                    }
                }
            }
        });
        friendRequest.executeAsync();
    }

    /**
     * Returns silently when the activity, ids or params are null, or when the id string is empty.
     * "1,2" splits into ["1", "2"].
     */
    public static void inviteFriends(final String idListCommas, final Activity activity, Bundle params) {
        if (activity == null || idListCommas == null || params == null || TextUtils.isEmpty(idListCommas)) {
            return;
        }

        final String[] idArray = idListCommas.split(",");
        SmackAndroid.init(activity);
        // The background step returns the exception instead of throwing it. onPostExecute then
        // runs on the UI thread and can show the toast. Any Exception is caught, not only
        // XMPPException.
        AsyncTask task = new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    sendMessageToIds(idArray);
                    return null;
                } catch (Exception e) {
                    return e;
                }
             }

            @Override
            protected void onPostExecute(Exception e) {
                if (e != null) {
                    Toast.makeText(activity, "Failed to send FB invite", Toast.LENGTH_LONG).show();
                }
            }
        };

        task.execute();
    }

    /**
     * Logs in to Facebook chat over XMPP with the app id and session token, using the
     * X-FACEBOOK-PLATFORM SASL mechanism. Needs an active session and a signed-in user. The
     * connection is always disconnected, and an XMPPException is passed on to the caller.
     */
    public static void sendMessageToIds(String[] ids) throws XMPPException
	{
		// Connects to Facebook chat on port 5222. It registers the X-FACEBOOK-PLATFORM mechanism
		// at preference index 0 and requires TLS verified against the Android CA store.
		ConnectionConfiguration config = new ConnectionConfiguration("chat.facebook.com", 5222);
		SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
		SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
		config.setSASLAuthenticationEnabled(true);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setSendPresence(false);
		config.setTruststoreType("AndroidCAStore");
		config.setTruststorePassword(null);
		config.setTruststorePath(null);

		XMPPConnection xmpp = new XMPPConnection(config);
		try {
			xmpp.connect();
			// The resource name "Application" is passed with the credentials.
			xmpp.login(Session.getActiveSession().getApplicationId(), Session.getActiveSession().getAccessToken(),
					"Application");
			ChatManager chatmanager = xmpp.getChatManager();
			for (String id : ids) {
                // One invite is tracked per id before its message is sent, so it counts even if
                // the send then fails.
                new TrackEventCommand(TrackEventCommand.EventType.FacebookInvite).execute();
                String jabberId = String.format("-%s@chat.facebook.com", id);
				Chat newChat = chatmanager.createChat(jabberId, new MessageListener() {

                    @Override
                    public void processMessage(Chat chat, Message msg) {
                        // Only logs messages arriving on the chat.
                        Log.d("test", "message sent = " + msg);
                    }
                });
				String message = String.format("%s invited you to try Rennora - http://invite.example",
                        RennoraApplication.getCurrentUser().getFullName());
				newChat.sendMessage(message);
			}
		} catch (XMPPException e) {
			// Only an XMPPException is printed before rethrowing. Other exceptions pass up
			// unprinted, and finally disconnects in every case.
			e.printStackTrace();
			throw e;
		} finally {
			xmpp.disconnect();
		}
	}

}
