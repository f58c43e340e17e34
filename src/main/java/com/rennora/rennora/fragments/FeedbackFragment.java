/*
 * Shows a feedback form where the user types a problem description and an e-mail address, then
 * sends both with SendFeedbackCommand. A FeedbackWatcher on each field calls updateSendButton
 * after every edit, which only restyles the send button and never disables it. The click handler
 * checks the inputs again and shows an alert for the first one that fails. The e-mail field is
 * prefilled from the current user unless that user is a guest, and the fragment is registered with
 * BusProvider only while resumed.
 */
package com.rennora.rennora.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.SendFeedbackCommand;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.RennoraAlertDialog;

public class FeedbackFragment extends BaseFragment {

    private EditText mBodyField;

    private EditText mEmailField;

    private Button mSendButton;

    public static FeedbackFragment newInstance() {

        Bundle args = new Bundle();
        FeedbackFragment fragment = new FeedbackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FeedbackFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without the container as parent, so its root layout params are
        // not resolved against the container.
        View v = FontUtil.inflate(getLayoutInflater(savedInstanceState), R.layout.feedback_fragment, null);

        TextView actionBarText = v.findViewById(R.id.actionBarText);

        actionBarText.setText("Feedback");
        View actionBackButton = v.findViewById(R.id.actionBarBackButton);
        actionBackButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mBodyField = v.findViewById(R.id.feedback_body);
        mBodyField.addTextChangedListener(new FeedbackWatcher());

        mSendButton = v.findViewById(R.id.feedback_send);
        // The body is checked before the e-mail, so only one alert shows per click: an empty body
        // with a bad e-mail shows only the body message.
        final Runnable sendAction = new Runnable() {
            @Override public void run() {
                String body = mBodyField.getText().toString();
                if (TextUtils.isEmpty(body)) {
                    new RennoraAlertDialog.Builder( getActivity())
                            .setMessage("Please describe your problem so we can fix it!")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                    return;
                }

                // mEmailField is assigned further down in onCreateView, but this runs only on a
                // click, which comes after onCreateView has returned.
                String email = mEmailField.getText().toString();
                if (TextUtils.isEmpty(email) || !isValidEmail(email)) {
                    new RennoraAlertDialog.Builder( getActivity())
                            .setMessage("Enter an e-mail and we'll get back to you!")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                    return;
                }

                sendFeedback(body, email);
            }
        };
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sendAction != null)
                    sendAction.run();
            }
        });

        // The body field and the send button must already be assigned here, because setText below
        // fires this watcher, and updateSendButton reads all three views.
        mEmailField = v.findViewById(R.id.feedback_email);
        mEmailField.addTextChangedListener(new FeedbackWatcher());

        // Prefilling the e-mail fires afterTextChanged, so the button style is recomputed at once.
        if (!RennoraApplication.getCurrentUser().isGuest()) {
            mEmailField.setText(RennoraApplication.getCurrentUser().getEmail());
        }

        // Guests get no prefill and so fire no watcher, so this call sets the initial style in
        // that case.
        updateSendButton();

        return v;
    }

    private void sendFeedback(String body, String email) {
        // Each callback returns early if the fragment is no longer attached to an activity, so a
        // late result shows no dialog; on success, OK also goes back.
        new SendFeedbackCommand(body, email) {

            @Override
            public void onSuccess() {
                if (getActivity() == null) {
                    return;
                }
                new RennoraAlertDialog.Builder( getActivity())
                        .setMessage("Thanks! We appreciate your feedback!")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getActivity().onBackPressed();
                            }
                        })
                        .create()
                        .show();
            }

            @Override
            public void onFailure() {
                if (getActivity() == null) {
                    return;
                }
                new RennoraAlertDialog.Builder( getActivity())
                        .setMessage("We had trouble sending your feedback. Please check your connection and try again!")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
        }.execute();
    }

    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with register in onResume, so the fragment receives bus events only while
        // resumed.
        BusProvider.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.register(this);
    }

    /**
     * Every edit to either field reruns updateSendButton; the other two callbacks are deliberately
     * empty.
     */
    class FeedbackWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSendButton();
        }
    }

    /**
     * The button is shown gray on white when the body is empty or the e-mail is invalid, and blue
     * otherwise; it stays clickable either way, so the send action's own checks are what block bad
     * input.
     */
    private void updateSendButton() {
        String body = mBodyField.getText().toString();
        String email = mEmailField.getText().toString();

        if (TextUtils.isEmpty(body)
                || TextUtils.isEmpty(email)
                || !isValidEmail(email)) {
            mSendButton.setTextColor(getResources().getColor(R.color.gray_2));
            mSendButton.setBackgroundResource(R.drawable.white_button_selector);
        } else {
            mSendButton.setTextColor(getResources().getColorStateList(R.color.white_white_selector));
            mSendButton.setBackgroundResource(R.drawable.blue_button_selector);
        }
    }
}
