package com.rennora.rennora;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.rennora.rennora.fragments.ProfileFragment;
import com.rennora.rennora.utils.FontUtil;

/**
 * Shows a profile or page outside MainActivity. The intent extras ("profile", "date",
 * "startingFlyer", "pendingEvent") are handed to ProfileFragment as its arguments.
 */
public class ProfileActivity extends RennoraBaseActivity
{

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewGroup root = (ViewGroup) FontUtil.inflate(getLayoutInflater(), R.layout.profile_activity, null);
        setContentView(root);

        // On a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null)
        {
            ProfileFragment profileFragment = ProfileFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.profile_fragment_wrapper, profileFragment, ProfileFragment.class.getCanonicalName()).commitAllowingStateLoss();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super hands the results of the fragment's own requests (17, 24, 25) back to it.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REG_WALL)
        {
            Runnable action = resultCode == RESULT_OK ? mOnRegWallSuccess : mOnRegWallCancel;
            if (action != null)
            {
                action.run();
            }
        }
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_slight_in, R.anim.slide_right_out);
    }
}
