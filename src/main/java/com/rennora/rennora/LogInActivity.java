/*
 * Signs a user in with an email and password typed into this screen, or through a Facebook
 * session, then opens the main screen with a cleared back stack. The email and password fields
 * each show a clear button only while they hold text. A log-in writes the typed credentials onto
 * the application's current user before the command runs. On success the user is saved and device
 * registration starts; on failure the earlier user and credentials are restored. The Facebook
 * helper gets each lifecycle callback and activity result, so session changes reach
 * onFacebookSessionStateChange.
 */
package com.rennora.rennora;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.rennora.rennora.commands.LogInCommand;
import com.rennora.rennora.commands.RegisterDeviceCommand;
import com.rennora.rennora.model.FacebookManager;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.AuthenticationUtil;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.RennoraAlertDialog;

public class LogInActivity extends RennoraBaseActivity {
    
    /**
     * Last open Facebook session that started a log-in, compared by isSessionChanged so repeated
     * callbacks for the same session don't log in twice.
     */
    private Session mSession;
    /**
     * Built in onCreate, so every lifecycle override below assumes onCreate has already run.
     */
    private UiLifecycleHelper mFacebookUiHelper;
    
    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onFacebookSessionStateChange(session, state, exception);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set on the launching intent before super.onCreate, so any read of this extra during the
        // base class's setup already sees false.
        getIntent().putExtra("requireUser", false);
        super.onCreate(savedInstanceState);

        Crashlytics.setString("ACTIVITY", "LogInActivity");

        // The helper is created before the layout, so the Facebook session is tracked from the
        // first lifecycle call onward.
        mFacebookUiHelper = new UiLifecycleHelper(this, mFacebookCallback);
        mFacebookUiHelper.onCreate(savedInstanceState);
        
        View v = FontUtil.inflate(getLayoutInflater(), R.layout.login_activity, null);        
        setContentView(v);
        
        final TextView editTextEmail = (TextView) findViewById(R.id.login_email);
        final Button emailClearButton = (Button) findViewById(R.id.login_email_clear);
        emailClearButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                editTextEmail.setText("");
                emailClearButton.setVisibility(View.INVISIBLE);
            }
        });
        
        // Keeps the clear button in step with the field: visible for any non-empty text, hidden
        // once it is emptied by typing or by the clear button.
        editTextEmail.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    emailClearButton.setVisibility(View.VISIBLE);
                }
                else {
                    emailClearButton.setVisibility(View.INVISIBLE);
                }                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        final TextView editTextPassword = (TextView) findViewById(R.id.login_password);
        final Button passwordClearButton = (Button) findViewById(R.id.login_password_clear);
        passwordClearButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                editTextPassword.setText("");
                passwordClearButton.setVisibility(View.INVISIBLE);
            }
        });

        editTextPassword.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    passwordClearButton.setVisibility(View.VISIBLE);
                }
                else {
                    passwordClearButton.setVisibility(View.INVISIBLE);
                }
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {                
            }
            
            @Override
            public void afterTextChanged(Editable s) {                
            }
        });
        
        TextView actionBarText = (TextView) findViewById(R.id.actionBarText);
        actionBarText.setText("Log In");
        
        View actionBarBackButton = findViewById(R.id.actionBarBackButton);
        actionBarBackButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();                
            }
            
        });
        
        // The typeface is set before the password transformation, so the masked dots are drawn in
        // the same font as the email field.
        editTextPassword.setTypeface(FontUtil.getTypeface(this, "Roboto-Light.ttf"));
        editTextPassword.setTransformationMethod(new PasswordTransformationMethod());
        
        TextView forgotPasswordLink = (TextView) findViewById(R.id.loginForgotPassword);
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://app.example/passwordReset"));
                startActivity(intent);                
            }
        });
        
        final Button logInButton = (Button) findViewById(R.id.login_button);
        logInButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The button is disabled until a failure callback turns it back on, so a second
                // tap during a running log-in does nothing. After success it stays disabled while
                // the main screen opens.
                if (logInButton.isEnabled()) {
                    logInButton.setEnabled(false);
                    
                    showProgress();
                    // A refused log-in puts this back, so no account without an id stays signed in.
                    final User previousUser = RennoraApplication.getCurrentUser();
                    // When a user already exists, `user` below is that same object and gets
                    // overwritten, so its old username and password must be copied here first to
                    // be restored on failure.
                    final String previousUsername = previousUser != null ? previousUser.getUsername() : null;
                    final String previousPassword = previousUser != null ? previousUser.getPassword() : null;
                    User user;
                    if (RennoraApplication.getCurrentUser() == null) {
                        user = new User();
                    }
                    else {
                        user = RennoraApplication.getCurrentUser();
                    }                
                    
                    final String username = editTextEmail.getText().toString();
                    user.setUsername(username);
                    user.setPassword(editTextPassword.getText().toString());
                    
                    RennoraApplication.setUser(user);
                    // Final copy of `user` so the callbacks below can read it.
                    final User capturedUser = user;
                    
                    LogInCommand loginCommand = AuthenticationUtil.getLogInCommand(LogInActivity.this, new AuthenticationUtil.LoginResultAction() {
                        
                        @Override
                        public void onSuccess() {
                            // Registration runs even if the activity is finishing; only the saving
                            // and navigation below are skipped in that case.
                            RegisterDeviceCommand registerDeviceCommand = new RegisterDeviceCommand();
                            registerDeviceCommand.execute();
            
                            // The result can arrive after the user has left this screen, so
                            // nothing is saved or shown on a finishing activity.
                            if (!isFinishing()) {
                                // Mode 0 is private mode, so only this app can read the saved
                                // account data.
                                SharedPreferences sharedPreferences = getSharedPreferences("account_data", 0);
                                // Copies the id from whatever object is now the current user; if
                                // that is still capturedUser itself, the copy changes nothing.
                                capturedUser.setId(RennoraApplication.getCurrentUser().getId());
                                capturedUser.saveUser(sharedPreferences);
                                
                                UIUtils.hideKeyboard(LogInActivity.this);
                                
                                SharedPreferences.Editor prefsEditor = RennoraApplication.getPreferences().edit();
                                prefsEditor.putBoolean("hasSeenThreeDaySuper", true);
                                // commit writes synchronously, so the flag is stored before the
                                // main screen starts.
                                prefsEditor.commit();
                                startMainActivity();
                            }
                        }
                        
                        @Override
                        public void onFailureInvalidUsernamePassword(Throwable t, String context) {
                            Crashlytics.log("Login Failed: |" + capturedUser.getUsername() + "|");
                            Crashlytics.log("Message: " + context);
                            Crashlytics.logException(t);
                            // The old credentials go back onto the same object they were taken
                            // from. With no earlier user, the current user is set back to null.
                            if (previousUser != null) {
                                previousUser.setUsername(previousUsername);
                                previousUser.setPassword(previousPassword);
                            }
                            RennoraApplication.setUser(previousUser);
                            
                            // The alert needs a live window, but the button and progress are reset
                            // below even when the activity is finishing.
                            if (!isFinishing()) {
                                new RennoraAlertDialog.Builder(LogInActivity.this)
                                .setCancelable(true)
                                .setMessage("Seems that username & password don't match. Let's check 'em and try again...")
                                .setPositiveButton("OK", null)
                                .create().show();
                            }
                            
                            logInButton.setEnabled(true);
                            hideProgress();
                        }
                        
                        @Override
                        public void onFailureOther(String context) {
                            Crashlytics.log("Login Failed: |" + capturedUser.getUsername() + "|");
                            // This path has no throwable, so the message is wrapped in an
                            // Exception for the crash log.
                            Crashlytics.logException(new Exception(context));
                            if (previousUser != null) {
                                previousUser.setUsername(previousUsername);
                                previousUser.setPassword(previousPassword);
                            }
                            RennoraApplication.setUser(previousUser);
                            
                            if (!isFinishing()) {
                                new RennoraAlertDialog.Builder(LogInActivity.this)
                                .setCancelable(true)
                                .setMessage("There was a problem logging in: " + context)
                                .setPositiveButton("OK", null)
                                .create().show();
                            }                        
                            
                            logInButton.setEnabled(true);
                            hideProgress();
                        }
                    });  
                    loginCommand.execute();
                }
            }
        });
    }

    /**
     * CLOSED_LOGIN_FAILED closes the session through the manager. An opened session starts a
     * log-in only the first time it is seen or when it differs from the stored one. Any other
     * state is ignored.
     */
    private void onFacebookSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state == SessionState.CLOSED_LOGIN_FAILED) {
            FacebookManager.closeSession(this);
        }
        else if (state.isOpened()) {
            // Short-circuit evaluation keeps isSessionChanged from being called while mSession is
            // null.
            if (mSession == null || isSessionChanged(session)) {
                mSession = session;
                FacebookManager.loginUsingFacebook(this);
            }
        }
    }

    /**
     * Treats the session as new when its state or access token differs from the stored one;
     * mSession must be non-null.
     */
    private boolean isSessionChanged(Session session) {
        if (mSession.getState() != session.getState()) {
            return true;
        }       
        // Null-safe token comparison: stored "a" vs new "b" gives true, both null gives false,
        // stored null vs new "x" gives true.
        if (mSession.getAccessToken() != null ? !mSession.getAccessToken().equals(session.getAccessToken()) : session.getAccessToken() != null) {
            return true;
        }        
        return false;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login screen returns its result here, and the helper passes it to the
        // session.
        mFacebookUiHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mFacebookUiHelper.onDestroy();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        mFacebookUiHelper.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFacebookUiHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A session that opened or closed while this screen was away gets the same handling as a
        // live callback, with no exception. The stored-session check keeps a repeat of an already
        // handled open session from logging in again.
        Session facebookSession = Session.getActiveSession();
        if (facebookSession != null && (facebookSession.isOpened() || facebookSession.isClosed())) {
            onFacebookSessionStateChange(facebookSession, facebookSession.getState(), null);
        }
        mFacebookUiHelper.onResume();        
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        mFacebookUiHelper.onSaveInstanceState(bundle);
    }
    
    @Override
    public void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so back from the
        // main screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);        
        startActivity(intent);
        // Must follow startActivity to apply to that transition; the no_op enter animation leaves
        // only the slide-down exit visible.
        overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller gets
        // RESULT_CANCELED and not a later value.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        
        // A requestCode extra of REQUEST_REG_WALL_LOG_IN exits with the same slide-down used by
        // startMainActivity. Any other value, or none (default 0), slides right.
        if (getIntent().getIntExtra("requestCode", 0) == REQUEST_REG_WALL_LOG_IN) {
            // Called after super.onBackPressed so it replaces the default finish animation.
            overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
        }
        else {
            overridePendingTransition(R.anim.slide_right_slight_in, R.anim.slide_right_out);
        }
    }
}
