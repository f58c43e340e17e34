/*
 * Lets the user link or unlink a Facebook account through the Facebook SDK session.
 * UiLifecycleHelper relays the fragment's lifecycle and activity results to the SDK, and session
 * changes come back through onFacebookSessionStateChange. A failed login closes the session. A
 * newly opened or changed session either leaves the screen, when the shouldExitOnConnect argument
 * is set, or redraws the link state. While linked, the Facebook user's name is shown and their id
 * is saved onto the current user.
 */
package com.rennora.rennora.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.SaveUserCommand;
import com.rennora.rennora.events.FacebookConnectStatusChangedEvent;
import com.rennora.rennora.events.FacebookConnectedEvent;
import com.rennora.rennora.model.FacebookManager;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;

public class FacebookConnectFragment extends BaseFragment {

  private Session mSession;
  private UiLifecycleHelper mFacebookUiHelper;
  /**
   * All session status changes reported by the helper are routed into one handler.
   */
  private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
    @Override
    public void call(Session session, SessionState state, Exception exception) {
      onFacebookSessionStateChange(session, state, exception);
    }
  };

  private void onFacebookSessionStateChange(Session session, SessionState state, Exception exception) {
    // Only a failed login among the closed states is acted on; other closed states fall through
    // and change nothing.
    if (state == SessionState.CLOSED_LOGIN_FAILED) {
      FacebookManager.closeSession(getActivity());
      BusProvider.post(new FacebookConnectStatusChangedEvent());
    } else if (state.isOpened()) {
      // mSession remembers the last opened session handled, so a replay of the same state, such as
      // from onResume, does not post events or exit a second time.
      if (mSession == null || isSessionChanged(session)) {
        mSession = session;
        BusProvider.post(new FacebookConnectStatusChangedEvent());
        // A missing key reads as false, so the screen stays open and just redraws.
        boolean exitOnConnect = getArguments().getBoolean("shouldExitOnConnect");
        if (exitOnConnect) {
          getActivity().onBackPressed();

          // The connected event is posted 300 ms after the back press, through a Handler on the
          // calling thread's looper.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              BusProvider.post(new FacebookConnectedEvent());
            }

          }, 300);
        } else {
          updateView(getView());
        }
      }
    }
  }

  // True when the state or the access token differs from the last seen session
  private boolean isSessionChanged(Session session) {
    // The state difference is computed first, but a token difference returns true straight away.
    // Example: an old null token and a new non-null token gives true even when the states match.
    boolean stateChanged = mSession.getState() != session.getState();

    if (mSession.getAccessToken() != null) {
      if (!mSession.getAccessToken().equals(session.getAccessToken())) {
        return true;
      }
    } else {
      if (session.getAccessToken() != null) {
        return true;
      }
    }

    return stateChanged;
  }

  public static FacebookConnectFragment newInstance(Bundle arguments) {
    FacebookConnectFragment fragment = new FacebookConnectFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Crashlytics.setString("FRAGMENT", "FacebookConnectFragment");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = FontUtil.inflate(inflater, R.layout.preferences_facebook_connect, container, false);

    TextView title = (TextView)view.findViewById(R.id.actionBarText);
    title.setText(R.string.Facebook);

    View backButton = view.findViewById(R.id.actionBarBackButton);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().onBackPressed();
      }
    });

    updateView(view);

    return view;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwarded so the SDK can complete a login that came back from its login activity.
    mFacebookUiHelper.onActivityResult(requestCode, resultCode, data);
  }

  private void updateView(final View view) {
    TextView linkDescriptionTextView = (TextView)view.findViewById(R.id.facebook_link_label);
    final TextView linkButton = (TextView)view.findViewById(R.id.facebook_link_button);
    // Linked shows a white Unlink button; unlinked shows a blue Link button. Each click handler
    // redraws or opens a session to match.
    if (FacebookManager.isConnected()) {
      linkDescriptionTextView.setText("Linked");
      getLinkedName(view);
      linkButton.setBackgroundResource(R.drawable.white_button_selector);
      linkButton.setTextColor(getResources().getColor(R.color.gray_4));
      linkButton.setText("Unlink Account");
      linkButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Unlinking closes the session, announces the change on the bus, and redraws straight
          // away.
          FacebookManager.closeSession(getActivity());
          BusProvider.post(new FacebookConnectStatusChangedEvent());
          updateView(getView());
        }
      });
    } else {
      linkDescriptionTextView.setText("To link Facebook with Rennora, tap the button below...");
      linkButton.setBackgroundResource(R.drawable.blue_button_selector);
      linkButton.setTextColor(getResources().getColor(R.color.white));
      linkButton.setText("Link Account");
      linkButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Session session = Session.getActiveSession();
          // A session that exists but is neither opened nor closed is opened for reading with the
          // app's read permissions. Otherwise a new active session is opened with the login UI
          // allowed.
          if (session != null && !session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(FacebookConnectFragment.this).setPermissions(FacebookManager.READ_PERMISSIONS));
          } else {
            Session.openActiveSession(getActivity(), FacebookConnectFragment.this, true, null);
          }
        }
      });
    }
  }

  private void getLinkedName(final View view) {
    FacebookManager.getFacebookUserInfo(new Request.GraphUserCallback() {
      @Override
      public void onCompleted(GraphUser user, Response response) {
        if (view != null) {
          // The name is HTML-escaped before it is put inside the bold markup.
          if (response == null || response.getError() == null) {
            TextView linkDescriptionTextView = (TextView)view.findViewById(R.id.facebook_link_label);
            if (user.getName() != null) {
              linkDescriptionTextView.setText(Html.fromHtml(String.format("Linked as <b>%s</b>", TextUtils.htmlEncode(user.getName()))));
            }
            // Stores the Facebook id on the current user and saves it in the background, with no
            // result handling.
            User rennoraUser = RennoraApplication.getCurrentUser();
            rennoraUser.setFacebookId(user.getId());
            new SaveUserCommand(rennoraUser, null, false).execute();
          }
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Bus registration here is paired with unregistration in onDestroy.
    BusProvider.register(this);

    // Created in onCreate, before onResume and onActivityResult, which use it.
    mFacebookUiHelper = new UiLifecycleHelper(getActivity(), mFacebookCallback);
    mFacebookUiHelper.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    BusProvider.unregister(this);

    mFacebookUiHelper.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Re-runs the handler with the active session's current state on every resume. If that session
    // is already remembered in mSession, nothing happens.
    Session session = Session.getActiveSession();
    if (session != null &&
        (session.isOpened() || session.isClosed())) {
      onFacebookSessionStateChange(session, session.getState(), null);
    }
    mFacebookUiHelper.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    mFacebookUiHelper.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    mFacebookUiHelper.onSaveInstanceState(outState);
  }

}
