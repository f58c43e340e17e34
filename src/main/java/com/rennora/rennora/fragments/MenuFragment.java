/*
 * Builds the side menu list with four fixed items (find friends, preferences, feedback and
 * tutorial), each a RennoraMenuItem subclass that supplies its title, icon, colors and click
 * action. MenuAdapter picks a row layout from the item's subclass and binds text, icon and colors.
 * The action bar title shows the current user's first name and the back button forwards to the
 * activity. The fragment is registered on the Otto bus only between onResume and onPause; an
 * AccountsChangedEvent rebuilds the list and saves the current user to the "account_data"
 * preferences. Item clicks post bus events or start the tutorial activity.
 */
package com.rennora.rennora.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.TutorialVideoActivity;
import com.rennora.rennora.events.AccountsChangedEvent;
import com.rennora.rennora.events.SendFeedbackEvent;
import com.rennora.rennora.events.ViewBuddiesEvent;
import com.rennora.rennora.events.ViewPreferencesEvent;
import com.rennora.rennora.model.EventManager;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.SignUpUtil;
import com.rennora.rennora.views.RoundImageView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseFragment {

    /**
     * Shared by the adapter and the click listener, and rebuilt in place by setupList, so list
     * positions always match indexes here.
     */
    private List<RennoraMenuItem> mMenuItems = new ArrayList<RennoraMenuItem>();

    public static MenuFragment newInstance() {
        Bundle args = new Bundle();

        MenuFragment fragment = new MenuFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.inflate(inflater, R.layout.menu, null);

        setupList(view);

        return view;
    }

    private void setupList(View view) {
        // Clearing first keeps repeated rebuilds from refresh or an accounts event from stacking
        // duplicate items.
        mMenuItems.clear();

        mMenuItems.add(new FindFriendsMenuItem());
        mMenuItems.add(new PreferencesMenuItem());
        mMenuItems.add(new FeedBackMenuItem());
        mMenuItems.add(new TutorialMenuItem());

        ListView listview = (ListView)view.findViewById(R.id.slidingMenuList);
        // A fresh adapter on each rebuild makes the list re-read every item title, such as the
        // follow request count.
        listview.setAdapter(new MenuAdapter());
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header views, so the click position indexes mMenuItems directly.
                mMenuItems.get(position).onSelected();
            }
        });

        TextView title = (TextView) view.findViewById(R.id.actionBarText);
        // Requires getCurrentUser() to return a user whenever the list is built.
        title.setText(RennoraApplication.getCurrentUser().getFirstName());

        view.findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause, so bus events reach this fragment
        // only while it is resumed.
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void handleAccountsChangedEvent(AccountsChangedEvent event) {
        View view = getView();
        if (view != null) {
            setupList(view);

            SharedPreferences prefs = getActivity().getSharedPreferences("account_data", Context.MODE_PRIVATE);
            RennoraApplication.getCurrentUser().saveUser(prefs);
        }
    }

    /**
     * Rebuilds the rows when the view exists and does nothing otherwise.
     */
    public void refresh() {
        View view = getView();
        if (view != null) {
            setupList(view);
        }
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getDataCollection().size();
        }

        protected List<RennoraMenuItem> getDataCollection() {
            return mMenuItems;
        }

        @Override
        public Object getItem(int i) {
            // Items are read straight from mMenuItems in getView, so getItem and getItemId are not
            // used for binding.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Five types, 0 to 4, matching the values getItemViewType can return, so recycled
            // views are only reused for rows of the same layout.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            // Heading is 0, switch 2, popup 3, squared image 4 and anything else 1; all four
            // current items extend RennoraSquaredImageMenuItem, so each gets type 4.
            return getDataCollection().get(position) instanceof RennoraMenuHeading ? 0 :
                   getDataCollection().get(position) instanceof RennoraSwitchMenuItem ? 2 :
                   getDataCollection().get(position) instanceof RennoraPopupMenuItem ? 3 :
                   getDataCollection().get(position) instanceof RennoraSquaredImageMenuItem ? 4 : 1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Type 3 has no branch of its own and reaches the final else, which inflates the popup
            // layout.
            int nViewType = getItemViewType(i);
            if (view == null) {
                if (nViewType == 0) {
                    view = FontUtil.inflate(
                            getActivity().getLayoutInflater(), R.layout.list_item_heading_control, viewGroup, false);
                }
                else if (nViewType == 1) {
                    view = FontUtil.inflate(getActivity().getLayoutInflater(), R.layout.list_item_control, viewGroup, false);
                }
                else if (nViewType == 2) {
                    view = FontUtil.inflate(
                            getActivity().getLayoutInflater(), R.layout.list_item_switch_control, viewGroup, false);
                }
                else if (nViewType == 4) {
                    view = FontUtil.inflate(getActivity().getLayoutInflater(), R.layout.list_item_control_square, viewGroup, false);
                }
                else {
                    view = FontUtil.inflate(
                            getActivity().getLayoutInflater(), R.layout.list_item_popup_control, viewGroup, false);
                }
            }

            RennoraMenuItem menuItem = getDataCollection().get(i);

            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(menuItem.getTitle());
            // Headings (type 0) only get their text; every other type also gets color, icon,
            // divider and background.
            if (nViewType > 0) {
                textView.setTextColor(getResources().getColor(menuItem.getTextColorId()));

                NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.image);
                imageView.setDefaultImageResId(menuItem.getIconResourceId());

                String imageUrl = menuItem.getIconUrl();
                // The base getIconUrl returns null and none of the four items overrides it, so
                // they show only their default icon resource.
                if (imageUrl != null) {
                    String userId = menuItem.getId();
                    // An item with an id is treated as a profile picture, which requires the row's
                    // image view to be a RoundImageView for the cast.
                    if (userId != null) {
                        ((RoundImageView)imageView).setProfileImageUrl(userId, imageUrl, RennoraApplication.getImageLoader());
                    }
                    else {
                        imageView.setImageUrl(imageUrl, RennoraApplication.getImageLoader());
                    }
                }

                // The divider is hidden when the next row is a heading; the bound check keeps the
                // last row from reading past the list.
                if ((i < (getDataCollection().size() - 1)) && (getDataCollection().get(i + 1) instanceof RennoraMenuHeading)) {
                    view.findViewById(R.id.sidebar_divider).setVisibility(View.INVISIBLE);
                }

                view.setBackgroundColor(getBackgroundColor(menuItem));
            }

            if (nViewType == 2) {
                View switchView = view.findViewById(R.id.switch_button);
                // Switch rows get their click listener and the row view they belong to.
                switchView.setOnClickListener(((RennoraSwitchMenuItem)menuItem).getSwitchClickListener());
                ((RennoraSwitchMenuItem)menuItem).setView(view);
            }

            return view;
        }

        protected int getBackgroundColor(RennoraMenuItem menuItem) {
            return getResources().getColor(menuItem.getBackgroundColorId());
        }
    }

    /**
     * Defaults shared by all rows: empty title, icon resource 0, no URL or id, gray text, the
     * sidebar background and a click that does nothing.
     */
    private class RennoraMenuItem {
        public String getTitle() {
            return "";
        }

        public int getIconResourceId() {
            return 0;
        }

        public String getIconUrl() {
            return null;
        }

        public String getId() {
            return null;
        }

        public int getTextColorId() {
            return R.color.gray_4;
        }

        public int getBackgroundColorId() {
            return R.color.sidebar_item_background;
        }

        public void onSelected() {
        }
    }

    /**
     * Marker subclass used only by getItemViewType to choose the square-icon layout.
     */
    private class RennoraSquaredImageMenuItem extends RennoraMenuItem {

    }

    private class RennoraSwitchMenuItem extends RennoraMenuItem {
        /**
         * Holds the whole row view passed to setView, not only the switch button.
         */
        protected View switchView;

        public View.OnClickListener getSwitchClickListener() {
            return null;
        }

        public void setView(View view) {
            switchView = view;
        }
    }

    private class RennoraPopupMenuItem extends RennoraMenuItem {
        @Override
        public int getBackgroundColorId() {
            // Popup rows use a white background instead of the sidebar color.
            return R.color.white;
        }
    }

    private class RennoraMenuHeading extends RennoraMenuItem {

    }

    private class FindFriendsMenuItem extends RennoraSquaredImageMenuItem {
        @Override
        public String getTitle() {
           // The count is read each time the row is bound; for example 1 gives "1 New Follow
           // Request", 3 gives "3 New Follow Requests" and 0 gives "Find Friends".
           int buddyRequests = EventManager.getBuddyRequests().size();
            if (buddyRequests > 0) {
                return String.format("%d New Follow Request%s", buddyRequests, (buddyRequests > 1 ? "s" : ""));
            }

            return "Find Friends";
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.sidebar_menu_buddies;
        }

        @Override
        public int getTextColorId() {
            return super.getTextColorId();
        }

        @Override
        public void onSelected() {
            // The Runnable goes to SignUpUtil.SignUpWall rather than being run directly, and the
            // current user is read inside it when it runs.
            SignUpUtil.SignUpWall(((RennoraBaseActivity)getActivity()), new Runnable() {
                @Override
                public void run() {
                    User user = RennoraApplication.getCurrentUser();
                    BusProvider.post(new ViewBuddiesEvent(user.getId()));
                }
            }, null);
        }
    }

    private class PreferencesMenuItem extends RennoraSquaredImageMenuItem {
        @Override
        public String getTitle() {
            return "Preferences";
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.sidebar_menu_preferences;
        }

        @Override
        public int getTextColorId() {
            return super.getTextColorId();
        }

        @Override
        public void onSelected() {
            // Like find friends, the preferences event is posted through SignUpUtil.SignUpWall.
            SignUpUtil.SignUpWall(((RennoraBaseActivity)getActivity()), new Runnable() {
                @Override
                public void run() {
                   BusProvider.post(new ViewPreferencesEvent());
                }
            }, null);
        }
    }

    private class FeedBackMenuItem extends RennoraSquaredImageMenuItem {
        @Override
        public String getTitle() {
            return "Feedback";
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.sidebar_menu_feedback;
        }

        @Override
        public void onSelected() {
           // Feedback posts its event directly, without the sign-up wall the other bus items use.
           BusProvider.post(new SendFeedbackEvent());
        }
    }

    private class TutorialMenuItem extends RennoraSquaredImageMenuItem {
        @Override
        public String getTitle() {
            return "Tutorial";
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.sidebar_menu_icon_about;
        }

        @Override
        public void onSelected() {
            Intent intent = new Intent(getActivity(), TutorialVideoActivity.class);
            // Sets "backOnFinish" to true on the tutorial intent, which is started from the
            // hosting activity.
            intent.putExtra("backOnFinish", true);
            getActivity().startActivity(intent);
        }
    }
}
