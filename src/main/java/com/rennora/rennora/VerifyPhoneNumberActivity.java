/*
 * Onboarding screen that, on Next, asks the server to pre-create a "user" object, then opens an
 * outgoing text with the returned verification code, addressed to the server's phone number, and
 * moves on to picking interests. Interests are requested once in onCreate and cached in
 * mInterests. If that request has not succeeded by the time the pre-create call returns, a second
 * request runs behind a progress indicator. Back restarts at the welcome screen instead of
 * returning to the previous activity.
 */
package com.rennora.rennora;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennora.rennora.commands.GetInterestsCommand;
import com.rennora.rennora.commands.PreCreateObjectCommand;
import com.rennora.rennora.model.Interest;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.InviteUtil;
import com.rennora.rennora.views.RennoraAlertDialog;

import java.util.ArrayList;

public class VerifyPhoneNumberActivity extends RennoraBaseActivity {
    /**
     * Filled only by a successful getInterests call; verifyPhoneNumber treats null as "not fetched
     * yet" and requests the list again.
     */
    private ArrayList<Interest> mInterests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This screen does not require a signed-in user
        this.getIntent().putExtra("requireUser", false);
        // Runs after the requireUser extra is written, so the base class setup already sees the
        // extra in this activity's intent.
        super.onCreate(savedInstanceState);

        // Starts the interest request early so it can finish while the user reads this screen; its
        // result only lands in mInterests.
        getInterests();
        
        View rootView = FontUtil.inflate(getLayoutInflater(), R.layout.verify_phone_number_activity, null);
        setContentView(rootView);

        // Back
        TextView actionBarText = (TextView) this.findViewById(R.id.actionBarText);
        actionBarText.setText("Verify Phone Number");
        findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onBackPressed();
            }
        });

        // Next
        findViewById(R.id.actionBarNextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPhoneNumber();
            }
        });
    }

	public void verifyPhoneNumber() {
        // On success the first callback value is forwarded to the interests screen as userId,
        // along with imageBase.
        new PreCreateObjectCommand("user") {
            @Override
            public void onSuccess(final String imageId, final String imageBase, final String verificationCode) {
            	// Ask the user to text the verification code to the server's number
                String smsAddress = RennoraApplication.getServerStatus().getServerPhoneNumber();
            	String smsBody = String.format("Send this text to verify your number. (%s)", verificationCode);
                // The code below goes straight on to the interests step and does not wait for any
                // result from sending the message.
                InviteUtil.sendMessage(smsAddress, smsBody);

                // Null means the early request from onCreate is still running or has failed, so
                // the interests are fetched again before launching.
                if (mInterests == null) {
                	showProgress();
                    new GetInterestsCommand() {
                        @Override
                        public void onSuccess(ArrayList<Interest> interests) {
                        	hideProgress();
                            launchPickInterests(interests, imageId, imageBase);
                        }

                        @Override
                        public void onFailure(Throwable throwable, String errorString) {
                        	hideProgress();
                            new RennoraAlertDialog.Builder(VerifyPhoneNumberActivity.this)
                                    .setMessage("We had trouble talking to the server. Please try again.")
                                    .setPositiveButton("OK", null)
                                    .create().show();
                        }
                    }.execute();
                } else {
                    // The cached list is reused, so no second request and no progress indicator
                    // are needed.
                    launchPickInterests(mInterests, imageId, imageBase);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errorString) {
            	hideProgress();
            	
                new RennoraAlertDialog.Builder(VerifyPhoneNumberActivity.this)
                .setMessage("We had trouble talking to the server. Please try again.")
                .setPositiveButton("OK", null)
                .create().show();
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
        // Clearing the task removes every activity from the onboarding stack, so WelcomeActivity
        // becomes the only screen rather than one pushed on top.
        welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(welcomeIntent);
    }

    private void launchPickInterests(ArrayList<Interest> interests, String userId, String imageBase) {
        Intent intent = new Intent(VerifyPhoneNumberActivity.this, InterestsActivity.class);
        // The list is sent as a parcelable extra, so Interest has to be Parcelable for this call
        // to compile.
        intent.putParcelableArrayListExtra("interests", interests);
        intent.putExtra("restartOnBack", true);
        intent.putExtra("userId", userId);
        intent.putExtra("imageBase", imageBase);
        intent.putExtra("onboarding", true);
        startActivity(intent);
        // Must directly follow startActivity so the default transition is replaced by the left
        // slide.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
    }
    
    private void getInterests() {
    	// Runs without a progress indicator; its result is used only if it arrives before Next is
    	// tapped.
    	new GetInterestsCommand() {
            @Override
            public void onSuccess(ArrayList<Interest> result) {
                // Cache the interests for the next step
            	mInterests = result;
            }

            @Override
            public void onFailure(Throwable throwable, String errorString) {
            	// Interests are fetched again in verifyPhoneNumber if missing
            }
        }.execute();
    }
}
