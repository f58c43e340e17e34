/*
 * Turns navigation events from the Otto bus into screens: most handlers build a fragment and add
 * it to the main container, and a few start another activity instead. Some handlers first run a
 * network command, such as fetching a flyer, its posts or a month's heat map, and then either post
 * a follow-up event that this same object handles or show the result. register must run first,
 * because it stores weak references to the fragment manager and activity that every handler reads,
 * and only then subscribes to the bus. Fragments started here are tracked in fragmentList, which
 * drives back-press handling and stack clearing. Loaded calendar months and their heat map values
 * are cached across every calendar fragment this object creates.
 */
package com.rennora.rennora.controls;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.caldroid.CaldroidListener;
import com.caldroid.CalendarFlyerFragment;
import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.AfcwActivity;
import com.rennora.rennora.DiscussionV2Activity;
import com.rennora.rennora.FindFriendsActivity;
import com.rennora.rennora.MainActivity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.ProfileActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.GetFlyerCommand;
import com.rennora.rennora.commands.GetFlyerHeatMapCommand;
import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.commands.GetPostsCommand;
import com.rennora.rennora.commands.GetSingleFlyerCommand;
import com.rennora.rennora.commands.GetUserProfileCommand;
import com.rennora.rennora.events.AuthoredEvent;
import com.rennora.rennora.events.ChangePasswordEvent;
import com.rennora.rennora.events.EditProfileEvent;
import com.rennora.rennora.events.FindYourBuddiesEvent;
import com.rennora.rennora.events.GoToFlyerEvent;
import com.rennora.rennora.events.GoToPostEvent;
import com.rennora.rennora.events.GoToSingleFlyerEvent;
import com.rennora.rennora.events.NotificationSettingsEvent;
import com.rennora.rennora.events.PrivacySettingsEvent;
import com.rennora.rennora.events.RefreshNotificationsEvent;
import com.rennora.rennora.events.SendFeedbackEvent;
import com.rennora.rennora.events.TabBarCalendarEvent;
import com.rennora.rennora.events.TabBarMenuEvent;
import com.rennora.rennora.events.TabBarNotificationsEvent;
import com.rennora.rennora.events.TabBarSearchEvent;
import com.rennora.rennora.events.TabBarSpcwEvent;
import com.rennora.rennora.events.ViewBuddiesEvent;
import com.rennora.rennora.events.ViewDiscussionEvent;
import com.rennora.rennora.events.ViewFacebookConnectEvent;
import com.rennora.rennora.events.ViewFlyersEvent;
import com.rennora.rennora.events.ViewMenuEvent;
import com.rennora.rennora.events.ViewMonthCalendarEvent;
import com.rennora.rennora.events.ViewNotificationsEvent;
import com.rennora.rennora.events.ViewPreferencesEvent;
import com.rennora.rennora.events.ViewProfileEvent;
import com.rennora.rennora.events.ViewSearchEvent;
import com.rennora.rennora.events.ViewSharePreferencesEvent;
import com.rennora.rennora.events.ViewSingleFlyerEvent;
import com.rennora.rennora.events.ViewThreeDayCalendarEvent;
import com.rennora.rennora.events.ViewTwitterAccountsEvent;
import com.rennora.rennora.fragments.BaseFragment;
import com.rennora.rennora.fragments.BuddiesFragment;
import com.rennora.rennora.fragments.DayPagerFragment;
import com.rennora.rennora.fragments.EditProfileFragment;
import com.rennora.rennora.fragments.FacebookConnectFragment;
import com.rennora.rennora.fragments.FeedbackFragment;
import com.rennora.rennora.fragments.FindYourBuddiesFragment;
import com.rennora.rennora.fragments.MenuFragment;
import com.rennora.rennora.fragments.NotificationSettingsFragment;
import com.rennora.rennora.fragments.NotificationsFragment;
import com.rennora.rennora.fragments.PasswordFragment;
import com.rennora.rennora.fragments.PreferencesFragment;
import com.rennora.rennora.fragments.PrivacySettingsFragment;
import com.rennora.rennora.fragments.ProfileFragment;
import com.rennora.rennora.fragments.SearchFragment;
import com.rennora.rennora.fragments.ShareSettingsFragment;
import com.rennora.rennora.fragments.SingleFlyerFragment;
import com.rennora.rennora.fragments.ThreeDayPagerFragment;
import com.rennora.rennora.fragments.TwitterAccountsFragment;
import com.rennora.rennora.model.Event;
import com.rennora.rennora.model.EventManager;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.HeatMap;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Handlers never hold the activity or fragment manager directly; they re-read the weak references
 * on each event and skip their work when a reference has been cleared.
 */
public class FragmentControl {
    /**
     * Key format for mMonthsLoaded: month number, then four-digit year. Every day and time within
     * one calendar month maps to the same key, so month 2 of any year gives "02 yyyy" with that
     * year filled in.
     */
    public static final String LOADED_DATES_STRING_FORMAT = "MM yyyy";

    /**
     * Every fragment passed to startFragment is appended here in start order, even when no
     * transaction was made, and entries are never removed. Readers go through getActiveFragments,
     * which skips cleared or detached entries.
     */
    List<WeakReference<BaseFragment>> fragmentList = new ArrayList<WeakReference<BaseFragment>>();

    /**
     * Weak so this controller does not keep the activity alive; a null from get() means the
     * activity is gone and the handler does nothing.
     */
    private WeakReference<Activity> mActivity;
    private WeakReference<FragmentManager> mFragmentManager;
    /**
     * Holds only months whose heat map fetch succeeded. A failed fetch leaves its month out, so
     * the next visit to that month fetches again.
     */
    private HashSet<String> mMonthsLoaded = new HashSet<String>();
    /**
     * Per-day heat map values merged from every loaded month. The same map object is handed to
     * each calendar fragment, so values fetched later appear once the calendar is invalidated.
     */
    private HashMap<LocalDate, HeatMap> mHeatMap = new HashMap<LocalDate, HeatMap>();

    /**
     * Calling this again replaces both references, so the handlers then act on the new activity
     * and manager.
     */
    public void register(FragmentManager fragmentManager, Activity activity) {
        mFragmentManager = new WeakReference<FragmentManager>(fragmentManager);
        mActivity = new WeakReference<Activity>(activity);
        // Subscribing after both fields are set means no bus event can reach a handler while they
        // are still null.
        BusProvider.register(this);
    }

    /**
     * Only stops bus delivery; the stored references and both caches are kept.
     */
    public void unregister() {
        BusProvider.unregister(this);
    }

    @Subscribe
    public void handleViewProfileEvent(ViewProfileEvent event) {
        final DateTime date = event.getDate();

        Bundle extras = new Bundle();
        extras.putParcelable("profile", event.getProfile());
        // A missing date becomes the current moment, so the receiver always gets a "date" extra.
        extras.putSerializable("date", date == null ? new DateTime() : date);
        extras.putParcelable("pendingEvent", event.getPendingEvent());

        Activity activity = mActivity.get();
        if (activity != null) {
            boolean isOnMainActivity = (activity instanceof MainActivity) || (activity instanceof FindFriendsActivity);
            if (isOnMainActivity && (!event.launchActivity() || TextUtils.equals(event.getProfile().getId(), RennoraApplication.getCurrentUser().getId()))) {
                ProfileFragment fragment = ProfileFragment.newInstance(extras);
                startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
            } else {
                Intent intent = new Intent(activity, ProfileActivity.class);
                // The activity gets exactly the same extras bundle as the fragment would have, so
                // both paths read the same keys.
                intent.putExtras(extras);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
            }
        }
    }

    @Subscribe
    public void handleViewEditProfile(EditProfileEvent event) {
        EditProfileFragment fragment = EditProfileFragment.newInstance();
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handleViewBuddiesEvent(ViewBuddiesEvent event) {
        // Buddy requests are marked seen when this event arrives, whatever the list then shows.
        EventManager.setBuddyRequestsSeen();

        Bundle extras = new Bundle();
        extras.putString("personId", event.getPersonId());
        BuddiesFragment fragment = BuddiesFragment.newInstance(extras);
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handleFindYourBuddiesEvent(FindYourBuddiesEvent event) {
        Bundle extras = new Bundle();
        // Copies the event's Facebook flag into the fragment arguments under
        // "includeFacebookBuddies".
        extras.putBoolean("includeFacebookBuddies", event.includeFacebookBuddies());
        FindYourBuddiesFragment fragment = FindYourBuddiesFragment.newInstance(extras);
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void subscribeViewThreeDayCalendarEvent(final ViewThreeDayCalendarEvent event) {
        startThreeDayFragment(event, false);

        MainActivity activity = (MainActivity) mActivity.get();
    }

    /**
     * Does nothing if the fragment manager is gone. It passes a null flyer id, so the pager opens
     * on the date alone. With clearStack, every other active fragment is removed shortly
     * afterwards and the new pager is left alone.
     */
    private void startDayPagerFragment(ViewFlyersEvent event, boolean clearStack) {
        FragmentManager fragmentManager = mFragmentManager.get();
        if (fragmentManager != null) {
            DayPagerFragment fragment = DayPagerFragment.newInstance(event.getDate(), null);
            startFragment(fragment);
            if (clearStack) {
                clearFragmentStack(fragment);
            }
        }
    }

    /**
     * Same pattern as startDayPagerFragment, for the three-day pager, with no animation.
     */
    private void startThreeDayFragment(ViewThreeDayCalendarEvent event, boolean clearStack) {
        FragmentManager fragmentManager = mFragmentManager.get();
        if (fragmentManager != null) {
            ThreeDayPagerFragment fragment = ThreeDayPagerFragment.newInstance(event.getDate());
            startFragment(fragment);
            if (clearStack) {
                clearFragmentStack(fragment);
            }
        }
    }

    @Subscribe
    public void subscribeTabBarCalendarEvent(TabBarCalendarEvent event) {
        getActiveFragments();
        startDayPagerFragment(new ViewFlyersEvent(User.getCurrentProfileId(), new DateTime()), true);
    }

    /**
     * Walks getActiveFragments in start order and returns the first DayPagerFragment it finds,
     * which is the earliest one started that is still added. Returns null when none is active or
     * the manager is gone.
     */
    private DayPagerFragment findLastDayViewFragment() {
        FragmentManager fragmentManager = mFragmentManager.get();
        if (fragmentManager != null) {
            List<BaseFragment> fragmentList = getActiveFragments();
            for (BaseFragment fragment : fragmentList) {
                if (fragment instanceof DayPagerFragment) {
                    return (DayPagerFragment) fragment;
                }
            }
        }

        return null;
    }

    @Subscribe
    public void handleTabBarSpcwEvent(TabBarSpcwEvent event) {
        Activity activity = mActivity.get();
        if (activity != null) {
            Intent intent = new Intent(activity, AfcwActivity.class);
            // REQUEST_CREATE_FLYER lets the activity's onActivityResult tell this screen's result from
            // the discussion's REQUEST_DISCUSSION.
            activity.startActivityForResult(intent, RennoraBaseActivity.REQUEST_CREATE_FLYER);
            activity.overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
        }
    }

    @Subscribe
    public void handleViewSearchEvent(ViewSearchEvent event) {
        startSearchFragment(event, false);
    }

    /**
     * The event argument is not read; only clearStack changes the behaviour. Search is added
     * without animation.
     */
    private void startSearchFragment(ViewSearchEvent event, boolean clearStack) {
        SearchFragment fragment = SearchFragment.newInstance();
        startFragment(fragment);
        if (clearStack) {
            clearFragmentStack(fragment);
        }
    }

    @Subscribe
    public void handleTabBarSearchEvent(TabBarSearchEvent event) {
        Activity activity = mActivity.get();
        if (activity != null) {
            startSearchFragment(new ViewSearchEvent(), true);
        }
    }

    @Subscribe
    public void handleViewPreferencesEvent(ViewPreferencesEvent event) {
        PreferencesFragment fragment = PreferencesFragment.newInstance();
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handleChangePasswordEvent(ChangePasswordEvent event) {
        PasswordFragment fragment = PasswordFragment.newInstance();
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handlePrivacySettingsEvent(PrivacySettingsEvent event) {
        PrivacySettingsFragment fragment = PrivacySettingsFragment.newInstance();
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handleNotificationSettingsEvent(NotificationSettingsEvent event) {
        NotificationSettingsFragment fragment = NotificationSettingsFragment.newInstance();
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handleViewSharePreferencesEvent(ViewSharePreferencesEvent event) {
        ShareSettingsFragment fragment = ShareSettingsFragment.newInstance();
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handleViewFacebookConnectEvent(ViewFacebookConnectEvent event) {
        Bundle extras = new Bundle();
        extras.putBoolean("shouldExitOnConnect", event.shouldExitOnConnect());
        FacebookConnectFragment fragment = FacebookConnectFragment.newInstance(extras);
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handleViewTwitterAccountsEvent(ViewTwitterAccountsEvent event) {
        TwitterAccountsFragment fragment = TwitterAccountsFragment.newInstance();
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handleSendFeedbackEvent(SendFeedbackEvent event) {
        FeedbackFragment fragment = FeedbackFragment.newInstance();
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handleTabBarMenuEvent(TabBarMenuEvent event) {
        Bundle extras = new Bundle();
        extras.putParcelable("profile", RennoraApplication.getCurrentUser());
        extras.putSerializable("date", new DateTime());
        extras.putBoolean("startedFromMenu", true);
        ProfileFragment fragment = ProfileFragment.newInstance(extras);
        startFragment(fragment);
    }

    @Subscribe
    public void handleViewMenuEvent(ViewMenuEvent event) {
        startMenuFragment();

        // clear out buddy request count after launching menu
        BusProvider.post(new RefreshNotificationsEvent(new RefreshNotificationsEvent.OnCompleteAction() {
            @Override
            public void execute(List<Event> allEvents, List<Event> newEvents, List<Event> oldEvents, List<Event> buddyRequests) {
                EventManager.markAllBuddyRequestsViewed();
            }
        }));
    }

    private void startMenuFragment() {
        MenuFragment fragment = MenuFragment.newInstance();
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handleViewFlyersEvent(ViewFlyersEvent event) {
        DateTime dateTime = event.getDate();
        Activity activity = mActivity.get();
        if (activity != null) {
            if (dateTime == null) {
                dateTime = getToday();
            }
            event.allowScrollStateRead(true);

            DayPagerFragment fragment = DayPagerFragment.newInstance(dateTime, event.getFlyerId());
            startFragment(fragment, R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Subscribe
    public void handleViewMonthCalendarEvent(ViewMonthCalendarEvent event) {
        DateTime dateTime = event.getDate();
        Activity activity = mActivity.get();
        if (activity != null) {
            if (dateTime == null) {
                dateTime = getToday();
            }
            startCalendarInstance(dateTime);
        }
    }

    @Subscribe
    public void handleViewNotificationsEvent(ViewNotificationsEvent event) {
        NotificationsFragment fragment = NotificationsFragment.newInstance();
        fragment.setOldEvents(EventManager.getOldEvents());
        fragment.setNewEvents(EventManager.getNewEvents());
        startFragment(fragment);
    }

    @Subscribe
    public void handleTabBarNotificationsEvent(TabBarNotificationsEvent event) {
        Activity activity = mActivity.get();
        if (activity != null) {
            BusProvider.post(new ViewNotificationsEvent());
        }
    }

    @Subscribe
    public void handleViewDiscussionEvent(final ViewDiscussionEvent event) {
        RennoraApplication.clearInMemoryBitmapCaches();
        GetPostsCommand.clearCache();
        final Activity activity = mActivity.get();
        if (activity != null) {
            GetFlyerListCommand.FlyerCache c =
                    GetFlyerListCommand.sFlyerCache.get(event.getFlyer().getDateTime().withTimeAtStartOfDay().toString());
            if (c != null) {
                c.needsUpdate = true;
            }
            final Flyer flyer = event.getFlyer();
            // An offset of -1 means none was given, and the count of read posts is used instead,
            // pointing at the first unread post. Example: 20 posts with 5 unread gives offset 15.
            int currentOffset = event.getOffset() != -1 ? event.getOffset() : (flyer.getPostCount() - flyer.getUnreadPostCount());
            int initialOffsetToLoad = currentOffset;
            final int initialSize = 7;

            // When the offset reaches past the last post, the fetch starts at the last full page.
            // Example: 20 posts, all read, gives offset 20, so loading starts at max(0, 20 - 7) =
            // 13. With only 4 posts it starts at 0.
            if (initialOffsetToLoad >= flyer.getPostCount()) {
                // load the last page of posts instead
                initialOffsetToLoad = Math.max(0, flyer.getPostCount() - initialSize);
            }
            // The activity receives the unadjusted offset, while the fetch may have started
            // earlier to fill a page.
            final int postOffset = currentOffset;

            // load the first posts before opening the discussion
            new GetPostsCommand(flyer.getId(), initialOffsetToLoad, initialSize, GetPostsCommand.FilterMode.All) {
                @Override
                public void onSuccess(List<Post> posts, int offset, int size) {

                    Intent intent = new Intent(activity, DiscussionV2Activity.class);

                    // Emptying the flyer's post container before inserting the fetched page at its
                    // offset keeps posts from an earlier view of this flyer from mixing with the
                    // new page.
                    flyer.getPostContainer().clear();
                    flyer.putPosts(posts, offset);

                    intent.putExtra("flyer", flyer);
                    intent.putExtra("offset", postOffset);
                    // REQUEST_DISCUSSION lets the activity's onActivityResult tell a returning
                    // discussion from the REQUEST_CREATE_FLYER screen.
                    activity.startActivityForResult(intent, RennoraBaseActivity.REQUEST_DISCUSSION);
                    activity.overridePendingTransition(R.anim.slide_left_in, R.anim.no_op);
                }

                @Override
                public void onFailure() {
                    new RennoraAlertDialog.Builder(activity)
                            .setMessage("We had trouble loading this story. Please try again.")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
            }.execute();
        }
    }

    @Subscribe
    public void handleGoToFlyerEvent(final GoToFlyerEvent event) {
        if (event == null) {
            Crashlytics.logException(new Exception("null event"));
        } else if (event.getDateTime() != null) {
            User user = RennoraApplication.getCurrentUser();
            if (user != null) {
                BusProvider.post(new ViewFlyersEvent(user.getId(), event.getDateTime(), event.getFlyerId(), event.getActionBarStyle(), event.getPendingEvent()));
            }
        } else {
            new GetFlyerCommand(event.getFlyerId()) {
                @Override
                public void onSuccess(Flyer flyer) {
                    User user = RennoraApplication.getCurrentUser();
                    if (user != null) {
                        BusProvider.post(new ViewFlyersEvent(user.getId(), flyer.getDateTime(), flyer.getId(), event.getActionBarStyle(), event.getPendingEvent()));
                    }
                }

                @Override
                public void onFailure(String error) {
                    // Error text containing "403" leads to the private-Adventure message through
                    // showDeny. Any other failure opens the day pager with a null date, which
                    // handleViewFlyersEvent turns into today.
                    if (!TextUtils.isEmpty(error) && error.contains("403")) {
                        showDeny(event);
                    } else {
                        BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), null, event.getActionBarStyle()));
                    }
                }
            }.execute();
        }
    }

    @Subscribe
    public void handleGoToPostEvent(final GoToPostEvent event) {
        new GetFlyerCommand(event.getFlyerId()) {
            @Override
            public void onSuccess(Flyer flyer) {
                goToPost(flyer, event);
            }
        }.execute();
    }

    private void goToPost(Flyer flyer, GoToPostEvent event) {
        // Reposts as a ViewDiscussionEvent, so the discussion opens through
        // handleViewDiscussionEvent, with its offset handling and post prefetch. The event's
        // offset and both animation sets are copied across unchanged.
        BusProvider.post(new ViewDiscussionEvent(flyer, flyer.getTitle(), event.getOffset(), event.getEnterAnimations(), event.getExitAnimations()));
    }

    @Subscribe
    public void handleViewSingleFlyerEvent(ViewSingleFlyerEvent event) {
        Bundle args = new Bundle();
        args.putParcelable("flyer", event.getFlyer());

        SingleFlyerFragment fragment = SingleFlyerFragment.newInstance(args);
        startFragment(fragment, R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Subscribe
    public void handleGoToSingleFlyerEvent(final GoToSingleFlyerEvent event) {
        if (event == null) {
            Crashlytics.logException(new Exception("null event"));
        } else {
            new GetSingleFlyerCommand(event.getFlyerId()) {
                @Override
                public void onSuccess(Flyer flyer) {
                    BusProvider.post(new ViewSingleFlyerEvent(RennoraApplication.getCurrentUser().getId(), flyer, event.getActionBarStyle(),
                            event.getAuthorId(), event.getOrgId(), event.getPendingEvent()));
                }

                @Override
                public void onFailure(String error) {
                    // On an error containing "403", the author's profile is fetched only to put a
                    // first name in the message. A missing author id or a failed lookup falls back
                    // to the generic message. Any other error opens today's day pager.
                    if (!TextUtils.isEmpty(error) && error.contains("403")) {
                        String authorId = event.getAuthorId();
                        if (!TextUtils.isEmpty(authorId)) {
                            new GetUserProfileCommand(authorId) {
                                @Override
                                public void onSuccess(User author) {
                                    showRightsError(author);
                                }

                                @Override
                                public void onFailure(Throwable t, String error) {
                                    showRightsError(null);
                                }
                            }.execute();
                        } else {
                            showRightsError(null);
                        }
                    } else {
                        BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), null, event.getActionBarStyle()));
                    }
                }

                // Differs from the class-level showRightsError in two ways: it skips the dialog
                // when the activity is finishing, and its OK button passes the event's action bar
                // style on to the day pager.
                private void showRightsError(User author) {
                    // Both %s slots receive the author's first name. Without an author, the
                    // message is replaced by a fixed line that names nobody.
                    String message = "Hey, that's %s's private Adventure.\nAsk %s to invite you so you can see it!";
                    if (author != null) {
                        String firstName = author.getFirstName();
                        message = String.format(message, firstName, firstName);
                    } else {
                        message = "Ask your friend to invite you so you can see this Adventure!";
                    }
                    Activity activity = mActivity.get();
                    if (activity != null && !activity.isFinishing()) {
                        new RennoraAlertDialog.Builder(activity)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), null, event.getActionBarStyle()));
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            }.execute();
        }
    }

    /**
     * Accepts any AuthoredEvent and only needs its author id. An empty id or a failed profile
     * lookup shows the generic message, and a successful lookup shows the author's first name.
     */
    private void showDeny(AuthoredEvent event) {
        String authorId = event.getAuthorId();
        if (!TextUtils.isEmpty(authorId)) {
            new GetUserProfileCommand(authorId) {
                @Override
                public void onSuccess(User author) {
                    showRightsError(author);
                }

                @Override
                public void onFailure(Throwable t, String error) {
                    showRightsError(null);
                }
            }.execute();
        } else {
            showRightsError(null);
        }
    }

    private void showRightsError(User author) {
        // Same text rules as the local variant in handleGoToSingleFlyerEvent. This one shows the
        // dialog whenever the activity reference is set, and its OK button opens today's day pager
        // without an action bar style.
        String message = "Hey, that's %s's private Adventure.\nAsk %s to invite you so you can see it!";
        if (author != null) {
            String firstName = author.getFirstName();
            message = String.format(message, firstName, firstName);
        } else {
            message = "Ask your friend to invite you so you can see this Adventure!";
        }
        Activity activity = mActivity.get();
        if (activity != null) {
            new RennoraAlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            BusProvider.post(new ViewFlyersEvent(RennoraApplication.getCurrentUser().getId(), null));
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void startFragment(BaseFragment fragment) {
        // Passing 0 fails the animIn > 0 check, so the fragment appears with no custom animation.
        startFragment(fragment, 0, 0);
    }

    /**
     * Uses add, not replace, so earlier fragments stay in the container underneath the new one.
     * The tag is the canonical class name, used for both the fragment tag and the back-stack name,
     * so instances of the same class share a tag. commitAllowingStateLoss lets the transaction
     * commit after the activity has saved its state, at the cost that it may be lost when that
     * state is restored.
     */
    private void startFragment(BaseFragment fragment, int animIn, int animOut) {
        FragmentManager fragmentManager = mFragmentManager.get();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            String tag = fragment.getClass().getCanonicalName();

            if (animIn > 0) {
                // The same pair is used for the pop animations, so going back plays animIn on the
                // revealed fragment and animOut on the leaving one.
                transaction.setCustomAnimations(animIn, animOut, animIn, animOut);
            }

            transaction.add(R.id.main_view_container, fragment, tag);
            transaction.addToBackStack(tag);
            transaction.commitAllowingStateLoss();
        }

        // The fragment is recorded even when the manager was gone and nothing was added; isAdded
        // stays false for it, so getActiveFragments leaves it out.
        fragmentList.add(new WeakReference<BaseFragment>(fragment));
    }

    private DateTime getToday() {
        // Midnight at the start of the current day, in the default time zone.
        return new DateTime().withTimeAtStartOfDay().toDateTime();
    }

    //region Calendar Fragment
    private void startCalendarInstance(final DateTime finalDateTime) {
        // A month already in mMonthsLoaded opens at once from the cached heat map. Otherwise that
        // month's heat map is fetched first, and the calendar still opens, without new values,
        // when the fetch fails and the activity is alive.
        String formattedDateTime = finalDateTime.toString(LOADED_DATES_STRING_FORMAT);
        if (mMonthsLoaded.contains(formattedDateTime)) {
            setupCalendar(finalDateTime);
        } else {
            // The range runs from midnight on the 1st to the last moment of the month's last day:
            // the 28th or 29th for February, the 30th or 31st otherwise.
            DateTime firstOfTheMonth = new DateTime(finalDateTime.getYear(), finalDateTime.getMonthOfYear(), 1, 0, 0);
            // Example: for a date in April the range is the 1st at 00:00 through the 30th at
            // 23:59:59.999.
            DateTime lastOfTheMonth = firstOfTheMonth.plusMonths(1).minusMillis(1);
            new GetFlyerHeatMapCommand(firstOfTheMonth, lastOfTheMonth) {
                @Override
                public void onSuccess(List<HeatMap> heatMap) {
                    addHeatMapValues(heatMap);
                    // The month key is recorded only after its values are merged, so a cached
                    // month always has its heat map entries in mHeatMap.
                    mMonthsLoaded.add(String.valueOf(finalDateTime.toString(LOADED_DATES_STRING_FORMAT)));
                    setupCalendar(finalDateTime);
                }

                @Override
                public void onFailure() {
                    Activity activity = mActivity.get();
                    if (activity != null && !activity.isFinishing()) {
                        Toast.makeText(activity, "Failed to load calendar dates!", Toast.LENGTH_LONG).show();

                        // we still need to show the calendar w/o heatmap info
                        setupCalendar(finalDateTime);
                    }
                }
            }.execute();
        }
    }

    private void addHeatMapValues(List<HeatMap> heatMap) {
        // Entries are keyed by local date, so a later value for the same day overwrites the
        // earlier one. A null list adds nothing.
        if (heatMap != null) {
            for (HeatMap map : heatMap) {
                mHeatMap.put(map.getDate().toLocalDate(), map);
            }
        }
    }

    /**
     * Builds the calendar for the month and year of the given date, hands it the shared heat map,
     * adds it, then attaches the listener. Picking a day opens the three-day view, and paging to
     * another month fetches that month's heat map unless it is already cached.
     */
    private CalendarFlyerFragment setupCalendar(final DateTime finalDateTime) {
        final CalendarFlyerFragment calendarFlyerFragment =
                CalendarFlyerFragment.newInstance(finalDateTime.getMonthOfYear(), finalDateTime.getYear());
        calendarFlyerFragment.setToday(finalDateTime);
        calendarFlyerFragment.setDateHeatMap(mHeatMap);

        startFragment(calendarFlyerFragment);

        final CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                Activity activity = mActivity.get();
                if (activity != null) {
                    // Reposted as a ViewThreeDayCalendarEvent, which
                    // subscribeViewThreeDayCalendarEvent handles by stacking a three-day pager on
                    // top of the calendar.
                    BusProvider.post(new ViewThreeDayCalendarEvent(new DateTime(date)));
                }
            }

            @Override
            public void onChangeMonth(int month, int year) {
                final DateTime newDateLoaded = new DateTime(year, month, 1, 0, 0);
                String formattedDateTime = newDateLoaded.toString(LOADED_DATES_STRING_FORMAT);
                // Nothing is fetched when the month is cached. A failed fetch leaves the month
                // unrecorded, so paging back to it tries again.
                if (!mMonthsLoaded.contains(formattedDateTime)) {
                    DateTime firstOfTheMonth = new DateTime(newDateLoaded.getYear(), newDateLoaded.getMonthOfYear(), 1, 0, 0);
                    DateTime lastOfTheMonth = firstOfTheMonth.plusMonths(1).minusMillis(1);
                    new GetFlyerHeatMapCommand(firstOfTheMonth, lastOfTheMonth) {
                        @Override
                        public void onSuccess(List<HeatMap> heatMap) {
                            // The key is recorded and the values merged before invalidating, so
                            // the visible calendar redraws from the shared map with the new
                            // month's entries in it.
                            mMonthsLoaded.add(String.valueOf(newDateLoaded.toString(LOADED_DATES_STRING_FORMAT)));
                            addHeatMapValues(heatMap);
                            calendarFlyerFragment.invalidateCalendar();
                        }

                        @Override
                        public void onFailure() {
                            Activity activity = mActivity.get();
                            if (activity != null && !activity.isFinishing()) {
                                Toast.makeText(activity, "Failed to additional calendar dates!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();
                }
            }
        };
        calendarFlyerFragment.setCaldroidListener(listener);

        return calendarFlyerFragment;
    }
    //endregion

    private void clearFragmentStack(final BaseFragment createdFragment) {
        // After 100ms, remove every active fragment except the one just created.
        Handler handler = new Handler();
        // The Runnable runs on the looper of the thread that built this Handler. Each other active
        // fragment is removed in its own transaction, compared by identity with the one just
        // created, and none of these removals is added to the back stack.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = mFragmentManager.get();
                if (fragmentManager != null) {
                    for (BaseFragment inStackFragment : getActiveFragments()) {
                        if (inStackFragment != createdFragment) {
                            fragmentManager.beginTransaction().remove(inStackFragment).commitAllowingStateLoss();
                        }
                    }
                }
            }
        }, 100); // 100ms
    }

    public List<BaseFragment> getActiveFragments() {
        // Returns a fresh list in start order holding only fragments that are still referenced and
        // currently added. Cleared references stay in fragmentList.
        ArrayList<BaseFragment> ret = new ArrayList<BaseFragment>();
        for (WeakReference<BaseFragment> ref : fragmentList) {
            BaseFragment f = ref.get();
            if (f != null && f.isAdded()) {
                ret.add(f);
            }
        }
        return ret;
    }

    /**
     * When there is only one fragment left on the activity then the activity is finished as well.
     */
    public boolean handledBackPress() {
        // With exactly one active fragment the activity is finished and true is returned. With
        // zero or several, false leaves the back press to the caller.
        List<BaseFragment> fragments = getActiveFragments();
        if (fragments.size() == 1) {
            mActivity.get().finish();
            return true;
        }

        return false;
    }
}
