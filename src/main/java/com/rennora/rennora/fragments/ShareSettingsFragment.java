/*
 * Shows a share-settings screen with one row each for Facebook and Twitter, where each row's icon
 * shows whether that network is connected. Tapping a row posts an event on the shared bus asking
 * for that network's connect or accounts screen, so the fragment never opens those screens itself.
 * Icons are set once when the activity is created and then updated by the two bus subscribers.
 * Those subscribers are registered only between onResume and onPause, so status changes posted
 * while the fragment is paused do not reach them.
 */
package com.rennora.rennora.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennora.rennora.R;
import com.rennora.rennora.events.FacebookConnectStatusChangedEvent;
import com.rennora.rennora.events.TwitterConnectStatusChangedEvent;
import com.rennora.rennora.events.ViewFacebookConnectEvent;
import com.rennora.rennora.events.ViewTwitterAccountsEvent;
import com.rennora.rennora.model.FacebookManager;
import com.rennora.rennora.model.TwitterManager;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.squareup.otto.Subscribe;

public class ShareSettingsFragment extends BaseFragment {

    /**
     * Adds an empty argument Bundle, since the screen needs no input.
     */
    public static ShareSettingsFragment newInstance() {
        Bundle args = new Bundle();
        ShareSettingsFragment fragment = new ShareSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through FontUtil with no parent view; the fragment manager attaches the
        // returned view.
        return FontUtil.inflate(inflater, R.layout.prefs_share_settings, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Non-null here because onCreateView always returns an inflated view.
        final View view = getView();

        final TextView actionBarTitle = (TextView) view.findViewById(R.id.actionBarText);
        actionBarTitle.setText("Share Settings");

        View backButton = view.findViewById(R.id.actionBarBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Update icons to display correct state
        if (FacebookManager.isConnected()) {
            // Only the active drawable is set; when not connected the icon keeps whatever the
            // layout defines.
            ImageView facebookIndicator = (ImageView) view.findViewById(R.id.prefs_share_facebook_icon);
            facebookIndicator.setImageResource(R.drawable.facebook_active);
        }
        if (TwitterManager.isConnected()) {
            ImageView twitterIndicator = (ImageView) view.findViewById(R.id.prefs_share_twitter_icon);
            twitterIndicator.setImageResource(R.drawable.twitter_active);
        }

        // Display facebook share prefs
        View facebookRow = view.findViewById(R.id.prefs_share_facebook);
        facebookRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean is passed through as it stands; the screen that handles the event
                // interprets it.
                BusProvider.post(new ViewFacebookConnectEvent(false));
            }
        });

        // Display twitter share prefs
        View twitterRow = view.findViewById(R.id.prefs_share_twitter);
        twitterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.post(new ViewTwitterAccountsEvent());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the two subscribers live only while
        // the fragment is resumed.
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Subscribe
    public void handleFacebookConnectStatusChangedEvent(FacebookConnectStatusChangedEvent event) {
        // Change fb icon if the fragment view still exists
        if (getView() != null) {
            // Reads the current state from the manager instead of the event, and sets both the
            // active and inactive drawables so the icon can switch either way.
            ImageView facebookIndicator = (ImageView) getView().findViewById(R.id.prefs_share_facebook_icon);
            if (FacebookManager.isConnected()) {
                facebookIndicator.setImageResource(R.drawable.facebook_active);
            }
            else {
                facebookIndicator.setImageResource(R.drawable.facebook);
            }
        }
    }

    @Subscribe
    public void handleTwitterConnectStatusChangedEvent(TwitterConnectStatusChangedEvent event) {
        // Change twitter icon if the fragment view still exists
        if (getView() != null) {
            // Mirrors the Facebook handler: queries TwitterManager and picks the active or plain
            // drawable.
            ImageView twitterIndicator = (ImageView) getView().findViewById(R.id.prefs_share_twitter_icon);
            if (TwitterManager.isConnected()) {
                twitterIndicator.setImageResource(R.drawable.twitter_active);
            }
            else {
                twitterIndicator.setImageResource(R.drawable.twitter);
            }
        }
    }
}
