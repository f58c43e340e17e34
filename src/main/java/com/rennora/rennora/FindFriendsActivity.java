/*
 * Hosts FindYourBuddiesFragment in discussion mode, adding it once on a fresh start, and slides
 * the screen down when the user goes back.
 */
package com.rennora.rennora;

import android.os.Bundle;
import android.view.ViewGroup;

import com.rennora.rennora.fragments.BuddiesFragment;
import com.rennora.rennora.fragments.FindYourBuddiesFragment;
import com.rennora.rennora.utils.FontUtil;

public class FindFriendsActivity extends RennoraBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ViewGroup root = (ViewGroup) FontUtil.inflate(getLayoutInflater(), R.layout.find_friends_activity, null);
        setContentView(root);

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores it.
        if (savedInstanceState == null)
        {
            Bundle args = new Bundle();
            args.putBoolean("discussionMode", true);
            FindYourBuddiesFragment buddiesFragment = FindYourBuddiesFragment.newInstance(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.buddies_fragment_wrapper, buddiesFragment, BuddiesFragment.class.getCanonicalName())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The screen leaves by sliding down, with no_op used for the screen beneath.
        overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
    }
}
