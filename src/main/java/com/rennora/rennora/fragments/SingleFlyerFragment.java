/*
 * Concrete screen for one flyer: it inflates the layout holding the flyer list, blanks the action
 * bar title and sends the back button to the activity's back handling. The base class reads the
 * "flyer" argument and fills the list in onActivityCreated, which runs after this view exists.
 */
package com.rennora.rennora.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennora.rennora.R;

public class SingleFlyerFragment extends SingleFlyerListBaseFragment {

    private static final String TAG = "SingleFlyerFragment";

    /**
     * The Bundle must carry a parcelable Flyer under "flyer", because the base class reads it on
     * activity creation.
     */
    public static SingleFlyerFragment newInstance(Bundle args) {
        SingleFlyerFragment fragment = new SingleFlyerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.single_flyer_fragment, container, false);

        final TextView actionBarTitle = (TextView) view.findViewById(R.id.actionBarText);
        // The title is left empty for this screen.
        actionBarTitle.setText("");

        View backButton = view.findViewById(R.id.actionBarBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }
}
