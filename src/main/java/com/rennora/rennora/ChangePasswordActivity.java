/*
 * Hosts a PasswordFragment in a plain container and slides back out to the right when the user
 * presses Back.
 */
package com.rennora.rennora;

import android.os.Bundle;
import android.view.ViewGroup;

import com.rennora.rennora.fragments.PasswordFragment;
import com.rennora.rennora.utils.FontUtil;

/**
 * Hosts PasswordFragment when the password is changed from EditProfileActivity.
 */
public class ChangePasswordActivity extends RennoraBaseActivity
{

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewGroup root = (ViewGroup) FontUtil.inflate(getLayoutInflater(), R.layout.change_password_activity, null);
        setContentView(root);

        // The fragment is added only on first creation, because on a restore the fragment manager
        // brings it back and a second add would stack a duplicate.
        if (savedInstanceState == null)
        {
            PasswordFragment passwordFragment = PasswordFragment.newInstance();
            // commitAllowingStateLoss lets the add go through even if state has already been
            // saved.
            getSupportFragmentManager().beginTransaction().add(R.id.change_password_fragment_wrapper, passwordFragment, PasswordFragment.class.getCanonicalName()).commitAllowingStateLoss();
        }
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_slight_in, R.anim.slide_right_out);
    }
}
