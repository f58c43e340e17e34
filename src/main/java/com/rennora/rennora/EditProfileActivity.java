/*
 * Hosts the profile editing fragment and opens the change-password screen when a
 * ChangePasswordEvent arrives on the event bus. The activity is subscribed only between onResume
 * and onPause, so the event opens that screen only while this activity is in the foreground.
 */
package com.rennora.rennora;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.rennora.rennora.events.ChangePasswordEvent;
import com.rennora.rennora.fragments.EditProfileFragment;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.squareup.otto.Subscribe;

public class EditProfileActivity extends RennoraBaseActivity
{

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewGroup root = (ViewGroup) FontUtil.inflate(getLayoutInflater(), R.layout.edit_profile_activity, null);
        setContentView(root);

        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on a fresh start to avoid a second copy.
        if (savedInstanceState == null)
        {
            EditProfileFragment propertyFragment = EditProfileFragment.newInstance();
            // The fragment is tagged with its canonical class name, so it can be found again by
            // that tag.
            getSupportFragmentManager().beginTransaction().add(R.id.edit_profile_fragment_wrapper, propertyFragment, EditProfileFragment.class.getCanonicalName()).commitAllowingStateLoss();
        }
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        // This screen slides out to the right while the previous screen slides slightly back in.
        overridePendingTransition(R.anim.slide_right_slight_in, R.anim.slide_right_out);
    }

    @Override protected void onResume()
    {
        super.onResume();
        BusProvider.register(this);
    }

    @Override protected void onPause()
    {
        super.onPause();
        BusProvider.unregister(this);
    }

    /**
     * Otto calls this while the activity is registered. It starts ChangePasswordActivity with a
     * slide to the left.
     */
    @Subscribe
    public void handleChangePasswordEvent(ChangePasswordEvent event)
    {
        Intent i = new Intent(this, ChangePasswordActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
    }
}
