/*
 * Buddy adapter for the add-buddies screen. It drops the follower rows of the base class and shows
 * one address-book row instead, whose text depends on whether phone numbers were already looked
 * up. Tapping that row, or a FacebookConnectedEvent on the activity's scoped bus, posts a
 * FindYourBuddiesEvent on the global bus. The Facebook path also asks for Facebook buddies to be
 * included.
 */
package com.rennora.rennora.adapters;

import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.events.FacebookConnectedEvent;
import com.rennora.rennora.events.FindYourBuddiesEvent;
import com.rennora.rennora.model.BuddyListAddressBookRowItem;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.squareup.otto.Subscribe;

public class AddBuddiesAdapter extends BaseBuddyAdapter {

    public AddBuddiesAdapter(RennoraBaseActivity activity, User user, boolean isReadOnly) {
        // Passes no subscriptions and always asks for pending buddies; the base constructor builds
        // all rows, including the address-book row, before registration below.
        super(activity, user, null, isReadOnly, true);
        // Registration on the activity's scoped bus is what lets handleFacebookConnectedEvent
        // receive events.
        activity.getScopedBus().register(this);
    }

    @Override
    protected void addBuddiesToList(User currentUser) {
    }

    @Override
    protected void addAddressBookToList(User currentUser) {
        SharedPreferences prefs = RennoraApplication.getPreferences();
        int txtId = R.string.contacts_line_1;
        // Once the numbers_looked_up preference is true, the row shows the second contacts string
        // instead of the first.
        if(prefs.getBoolean("numbers_looked_up", false)) {
            txtId = R.string.contacts_line_2;
        }
        Spanned contextString = Html.fromHtml(mActivity.get().getString(txtId));
        addItemToList(new BuddyListAddressBookRowItem(
                contextString,
                R.drawable.contacts,
                mCurrentHeaderPosition,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        BusProvider.post(new FindYourBuddiesEvent(null, null));
                    }
                }));
        // Advancing the header position gives any section added later its own sticky header id.
        mCurrentHeaderPosition++;
    }

    /**
     * Otto calls this for each FacebookConnectedEvent on the scoped bus; the new event carries the
     * same null arguments as a row tap, plus the Facebook flag.
     */
    @Subscribe public void handleFacebookConnectedEvent(FacebookConnectedEvent event) {
        FindYourBuddiesEvent e = new FindYourBuddiesEvent(null, null);
        e.setIncludeFacebookBuddies(true);
        BusProvider.post(e);
    }

}
