/*
 * Shows one profile page: a header with the profile's details and relationship buttons above a
 * list of that profile's flyers, which can load older and newer flyers. setup picks the profile
 * from saved state or arguments, and each time the base class builds a new list, refreshHeader
 * inflates the two header copies, loads the full User or Subscription (trying the other kind if
 * the first fails) and hands it to setupButtons. Tapping the follower or following counters swaps
 * the list's adapter for a people list, and a HideBuddyListEvent puts the flyer adapter back.
 * BiDirectionalAdapter fetches pages on its loading calls, waiting on a one-permit semaphore until
 * the command's callback has run, then adds them to mCurrentFlyers, the list that FlyerAdapter
 * also reads. Bus events reach this fragment only between onResume and onPause.
 */
package com.rennora.rennora.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.endless.ProfileEndlessAdapter;
import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.DiscussionV2Activity;
import com.rennora.rennora.EditProfileActivity;
import com.rennora.rennora.MainActivity;
import com.rennora.rennora.PickBuddiesActivity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.UpcomingFlyersActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.adapters.BuddyAdapter;
import com.rennora.rennora.adapters.FlyerAdapter;
import com.rennora.rennora.adapters.SubscriberAdapter;
import com.rennora.rennora.adapters.SubscriberEndlessAdapter;
import com.rennora.rennora.adapters.SubscriptionsAdapter;
import com.rennora.rennora.commands.CancelRequestCommand;
import com.rennora.rennora.commands.FollowCommand;
import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.commands.GetPostCommand;
import com.rennora.rennora.commands.GetSubscriptionBuddiesCommand;
import com.rennora.rennora.commands.GetSubscriptionProfileCommand;
import com.rennora.rennora.commands.GetUserProfileCommand;
import com.rennora.rennora.commands.RequestSubscriptionCommand;
import com.rennora.rennora.commands.ShareRennoraPageCommand;
import com.rennora.rennora.commands.UnfollowCommand;
import com.rennora.rennora.events.BaseEvent;
import com.rennora.rennora.events.EditBuddyListEvent;
import com.rennora.rennora.events.GoToPostEvent;
import com.rennora.rennora.events.HideBuddyListEvent;
import com.rennora.rennora.events.NewFlyersReceivedEvent;
import com.rennora.rennora.events.RefreshListEvent;
import com.rennora.rennora.events.RemoveListItemEvent;
import com.rennora.rennora.events.ViewMenuEvent;
import com.rennora.rennora.model.DynamicAdapter;
import com.rennora.rennora.model.EditableBuddyAdapter;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.OnCompleteAction;
import com.rennora.rennora.model.RennoraPick;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.Subscription;
import com.rennora.rennora.model.User;
import com.rennora.rennora.model.UserStatus;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.MathUtils;
import com.rennora.rennora.utils.ProfileInflator;
import com.rennora.rennora.utils.SignUpUtil;
import com.rennora.rennora.utils.UserUtil;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.sticklistview.StickyListHeadersAdapter;
import com.rennora.rennora.views.sticklistview.StickyListHeadersListView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.joda.time.DateTime;

/**
 * Fields used here without a declaration, such as mAdapter, mCurrentDate and mIsCurrentlyVisible,
 * come from FlyerListBaseFragment, as do showProgress, hideProgress, createList and the hooks
 * overridden below.
 */
public class ProfileFragment extends FlyerListBaseFragment {
  /**
   * Starts as the profile passed in the arguments and is replaced by the full User or Subscription
   * once loadUser, loadSubscription or refreshButtons succeeds.
   */
  private Profile mProfile;
  private View mHeader;
  private View mScrollHeader;
  /**
   * Set when a people list replaces the flyers; hideBuddyListEventListener runs it once and then
   * clears it.
   */
  private BaseEvent.RestoreStateAction mRestoreStateAction;
  /**
   * Holds a placeholder adapter only while the shown subscription is private and the viewer is
   * neither admin nor buddy; setupButtons resets it to null on every run before deciding again.
   */
  private privateSubscription mPrivateAdapter;
  /**
   * True once the full profile has been fetched; while false, refreshHeader fetches it again, and
   * the edit-profile result clears it to force that.
   */
  private boolean mIsUserDataLoaded;
  private boolean mStartedFromMenu;
  /**
   * A post to open once the flyers arrive; continueToDiscussionViewIfPendingEventIsSet nulls it as
   * it starts, so the discussion opens only once.
   */
  private GoToPostEvent mPendingEvent;
  /**
   * The flyers on screen, in display order. FlyerAdapter is built on this same list, so appends,
   * prepends and removals here show up after notifyDataSetChanged.
   */
  private List<Flyer> mCurrentFlyers = new LinkedList<Flyer>();
  /**
   * Older flyers fetched by cacheInBackground's callback, waiting for appendCachedData to add
   * them.
   */
  private List<Flyer> mPendingImages;
  /**
   * Newer flyers fetched by cacheInBackgroundBefore's callback, waiting for prependCachedData to
   * put them in front.
   */
  private List<Flyer> mPendingNewerFlyers;
  /**
   * One fair permit, shared by both loading directions, so one load in either direction waits for
   * the other to finish.
   */
  private volatile Semaphore blockingSemaphore = new Semaphore(1, true);
  /**
   * The adapter most recently put on the list through setListViewAdapter; edit-mode and
   * row-removal events act on it.
   */
  private BaseAdapter mTempAdapter;
  /**
   * Whether the people list is in edit mode; setListViewAdapter turns it off each time the adapter
   * changes.
   */
  private boolean mIsInEditMode;
  /**
   * The loading dialog opened by BiDirectionalAdapter.showDialog; killDialog cancels it and sets
   * it back to null.
   */
  private Dialog dialog;

  /**
   * The profile, pending event and menu flag are read into fields here as well as kept in the
   * arguments, where setup and onActivityResult read them again.
   */
  public static ProfileFragment newInstance(Bundle args) {
    ProfileFragment fragment = new ProfileFragment();
    fragment.setArguments(args);
    fragment.mProfile = args.getParcelable("profile");
    fragment.mPendingEvent = args.getParcelable("pendingEvent");
    fragment.mStartedFromMenu = args.getBoolean("startedFromMenu");

    // A starting flyer is attached to the profile so that getFlyerAdapter can open its discussion
    // once the list exists; this needs a profile in the arguments.
    Flyer startingFlyer = args.getParcelable("startingFlyer");
    if (startingFlyer != null) {
      fragment.mProfile.setStartingFlyer(startingFlyer);
    }

    return fragment;
  }

  /**
   * Fetches the profile again as a User and rebuilds the buttons in both header copies, for
   * example after a follow request or a cancel.
   */
  private void refreshButtons() {
    Profile user = mProfile;
    // With no profile or an empty id, the current user's own profile is fetched instead.
    if (mProfile == null || (TextUtils.isEmpty(mProfile.getId()))) {
      user = RennoraApplication.getCurrentUser();
    }

    new GetUserProfileCommand(user.getId()) {
      @Override
      public void onSuccess(User user) {
        mProfile = user;
        // The new profile is kept even when the view is gone; only the header rebuild is skipped
        // then.
        if (getView() != null) {
          ListView listView = ((ListView) getView().findViewById(R.id.flyerList));
          setupButtons(mHeader, listView, mProfile);
          setupButtons(mScrollHeader, listView, mProfile);
        }
      }
    }.execute();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return FontUtil.inflate(inflater, R.layout.profile_fragment, container, false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The same three keys are read back in setup when the fragment is recreated.
    outState.putParcelable("profile", mProfile);
    outState.putSerializable("date", mCurrentDate);
    outState.putSerializable("startedFromMenu", mStartedFromMenu);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // setup runs before the base class's onActivityCreated, so the profile, date and new-list
    // listener are already set when the base class goes on.
    Crashlytics.setString("FRAGMENT", "ProfileFragment");
    setup(savedInstanceState);
    super.onActivityCreated(savedInstanceState);
  }

  protected void setup(final Bundle savedInstanceState) {
    mIsCurrentlyVisible = true;
    Profile profile;

    // Saved state wins over the arguments; a saved state without a profile falls back to the one
    // in the arguments.
    if (savedInstanceState != null) {
      profile = savedInstanceState.getParcelable("profile");

      if (profile == null) {
        profile = getArguments().getParcelable("profile");
      }

      mCurrentDate = (DateTime) savedInstanceState.getSerializable("date");
      mStartedFromMenu = savedInstanceState.getBoolean("startedFromMenu");
    } else {
      profile = getArguments().getParcelable("profile");
      mCurrentDate = (DateTime) getArguments().getSerializable("date");
      mStartedFromMenu = getArguments().getBoolean("startedFromMenu");
    }
    // With no date in either bundle, the list is anchored at the current time.
    if (mCurrentDate == null) {
      mCurrentDate = DateTime.now();
    }
    // A profile already set by newInstance or by an earlier load is kept; the bundle only fills in
    // a missing one.
    if (mProfile == null) {
      mProfile = profile;
    }

    View view = getView();

    View backButton = view.findViewById(R.id.actionBarBackButton);

    // INVISIBLE rather than GONE keeps the back button's space, so the title does not shift.
    if (mStartedFromMenu) {
      backButton.setVisibility(View.INVISIBLE);
    } else {
      backButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          getActivity().onBackPressed();
        }
      });
    }

    TextView titleText = (TextView) view.findViewById(R.id.actionBarText);
    // A placeholder title until setupButtons writes the loaded profile's full name.
    if (profile != null) {
      titleText.setText(profile.getFullName());
    } else {
      titleText.setText("Profile");
    }

    // Called by the base class for each new list; this is how every rebuild of the list gets its
    // header.
    setNewListCreatedListener(new NewListCreatedListener() {
      @Override
      public void execute(ListView listView, OnCompleteAction onCompleteAction) {
        refreshHeader(listView, onCompleteAction);
      }
    });

    boolean isMainActivity = getActivity() instanceof MainActivity;
    View rightButton = view.findViewById(R.id.actionBarNextButton);
    final Profile rennoraProfile = profile;
    User user = RennoraApplication.getCurrentUser();

    // The menu button appears only in MainActivity and only on the viewer's own profile; with
    // profile id "a" and current user "b" it is hidden.
    if (!isMainActivity || rennoraProfile == null || user == null || !TextUtils.equals(rennoraProfile.getId(), user.getId())) {
      rightButton.setVisibility(View.GONE);
    } else {
      rightButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View arg0) {
          BusProvider.post(new ViewMenuEvent());
        }
      });
    }
  }

  @Override
  protected boolean shouldLoadPicks() {
    return false;
  }

  @Override
  protected boolean shouldShowFooter() {
    return false;
  }

  @Override
  protected void flyerDeleted(Flyer flyer) {
    Flyer flyerToRemove = null;
    for (Flyer currentFlyer : mCurrentFlyers) {
      if (TextUtils.equals(currentFlyer.getFlyerId(), flyer.getFlyerId())) {
        flyerToRemove = currentFlyer;
        break;
      }
    }

    if (flyerToRemove != null) {
      mCurrentFlyers.remove(flyerToRemove);
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected Profile getProfile() {
    return mProfile;
  }

  @Override
  protected List<Flyer> getExisitingFlyersFromEventOnReturn() {
    return mCurrentFlyers;
  }

  /**
   * setupFromProfileUser adds the header only when the list has none, so later calls go on to load
   * or rebind the buttons.
   */
  private void refreshHeader(final ListView listView, final OnCompleteAction onCompleteAction) {
    if (listView != null) {
      setupFromProfileUser(mProfile, listView, onCompleteAction);

      // A missing profile is reported to Crashlytics and the flag stays false, so the next call
      // tries to load again.
      if (mProfile == null) {
        Crashlytics.logException(new Exception("mProfile is null"));
        mIsUserDataLoaded = false;
      } else {
        if (!mIsUserDataLoaded) {
          // The first try matches what the profile looks like; passing true lets it try the other
          // kind once if that fails.
          if (UserUtil.isUserNotSub(mProfile)) {
            loadUser(listView, true);
          } else {
            loadSubscription(listView, true);
          }
        } else {
          // Data already loaded: the buttons are rebuilt from it with no request.
          setupButtons(mHeader, listView, mProfile);
          setupButtons(mScrollHeader, listView, mProfile);

          hideProgress();
        }
      }
    }
  }

  /**
   * Fetches the full User. With attemptSubLoadOnFailure true, a failure tries
   * loadSubscription(false); that one cannot call back here with true, so at most two requests run
   * before the toast, for example loadUser(true), then loadSubscription(false), then "Failed to
   * load profile".
   */
  private void loadUser(final ListView listView, final boolean attemptSubLoadOnFailure) {
    new GetUserProfileCommand(mProfile.getId()) {
      @Override
      public void onSuccess(User user) {
        mProfile = user;
        mIsUserDataLoaded = true;
        setupButtons(mHeader, listView, user);
        setupButtons(mScrollHeader, listView, user);

        hideProgress();
      }

      public void onFailure(Throwable e, String message) {
        mIsUserDataLoaded = false;
        if (attemptSubLoadOnFailure) {
          loadSubscription(listView, false);
        } else {
          // The toast and hiding the progress run through runOnActivity, which supplies the
          // activity.
          runOnActivity(new ActivityAction() {
            @Override
            public void execute(FragmentActivity activity) {
              Toast.makeText(activity, "Failed to load profile", Toast.LENGTH_LONG).show();
              hideProgress();
            }
          });
        }
      }
    }.execute();
  }

  /**
   * The mirror of loadUser: fetches the Subscription, and on failure, when loadProfileOnFailure is
   * true, tries loadUser(false) once.
   */
  private void loadSubscription(final ListView listView, final boolean loadProfileOnFailure) {
    new GetSubscriptionProfileCommand(mProfile.getId()) {
      @Override
      public void onSuccess(Subscription subscription) {
        mProfile = subscription;
        mIsUserDataLoaded = true;
        setupButtons(mHeader, listView, subscription);
        setupButtons(mScrollHeader, listView, subscription);

        hideProgress();
      }

      public void onFailure() {
        mIsUserDataLoaded = false;
        if (loadProfileOnFailure) {
          loadUser(listView, false);
        } else {
          runOnActivity(new ActivityAction() {
            @Override
            public void execute(FragmentActivity activity) {
              Toast.makeText(activity, "Failed to load profile", Toast.LENGTH_LONG).show();
              hideProgress();
            }
          });
        }
      }
    }.execute();
  }


  /**
   * Builds two copies of the header from the same profile: mHeader scrolls inside the list as its
   * header view, while mScrollHeader sits in the fragment's container under the action bar, hidden
   * at first. Both are tagged on the list under magic_header and main_header, where other list
   * code can find them.
   */
  private void setupFromProfileUser(final Profile user, final ListView listView, final OnCompleteAction onCompleteAction) {
    View parentView = getView();
    final Activity activity = getActivity();

    if (parentView != null && activity != null && listView.getHeaderViewsCount() == 0) {
      LayoutInflater inflater = LayoutInflater.from(activity);

      mHeader = FontUtil.inflate(inflater, R.layout.profile_header_top, listView, false);
      RelativeLayout containerView = (RelativeLayout) parentView.findViewById(R.id.profile_fragment_container);

      // Each new list inflates a new overlay, so the old one is removed first to leave only one in
      // the container.
      if (mScrollHeader != null) {
        containerView.removeView(mScrollHeader);
      }

      mScrollHeader = FontUtil.inflate(inflater, R.layout.profile_header, listView, false);
      mScrollHeader.setVisibility(View.INVISIBLE);

      RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams1.addRule(RelativeLayout.BELOW, R.id.profile_actionbar);
      // Added as the container's second child and placed under the action bar by the BELOW rule.
      containerView.addView(mScrollHeader, 1, layoutParams1);

      final Profile rennoraUser = user;

      ProfileInflator.bind(mHeader, rennoraUser);
      ProfileInflator.bind(mScrollHeader, rennoraUser);

      listView.addHeaderView(mHeader);
      listView.setTag(R.id.magic_header, mScrollHeader);
      listView.setTag(R.id.main_header, mHeader);

      // The caller gets the new header view once it is bound and attached.
      onCompleteAction.execute(mHeader);

      // If an earlier setupButtons marked the subscription private, the list shows the one-row
      // placeholder in place of the flyers.
      if (mPrivateAdapter != null) {
        setListViewAdapter(mPrivateAdapter, listView);
      }
    }
  }

  /**
   * Rebuilds the buttons of one header copy: every optional view is hidden first, then only the
   * ones that fit this profile and the viewer's relationship are shown. Each lookup is
   * null-checked because a view may be missing from one of the two header layouts.
   */
  private void setupButtons(final View header, final ListView listView, final Profile user) {
    if (header != null) {
      final FragmentActivity activity = getActivity();
      // Nothing is touched once the activity is gone or finishing, since the callbacks that call
      // this can arrive late.
      if ((activity != null) && !activity.isFinishing()) {
        // Re-derived below, so a subscription that is no longer private stops showing the
        // placeholder.
        mPrivateAdapter = null;
        final User rennoraUser = RennoraApplication.getCurrentUser();
        final String usersId = rennoraUser.getId();

        TextView actionBarText = (TextView) getActivity().findViewById(R.id.actionBarText);
        // The action bar title follows the loaded profile's name.
        actionBarText.setText(user.getFullName());

        final View listEdit = header.findViewById(R.id.profileListEdit);
        if (listEdit != null) {
          listEdit.setVisibility(View.GONE);
        }

        final TextView listBuddies = (TextView) header.findViewById(R.id.profileListBuddiesText);
        if (listBuddies != null) {
          listBuddies.setVisibility(View.GONE);
        }

        final View subscribed = header.findViewById(R.id.profileSubscribed);
        if (subscribed != null) {
          subscribed.setVisibility(View.GONE);
        }

        final View addSubscriptionButton = header.findViewById(R.id.profileAddSubscription);
        if (addSubscriptionButton != null) {
          addSubscriptionButton.setVisibility(View.GONE);
        }

        final View addSubscriptionSentButton = header.findViewById(R.id.profileAddSubscriptionSent);
        if (addSubscriptionSentButton != null) {
          addSubscriptionSentButton.setVisibility(View.GONE);
        }

        final View addBuddyButton = header.findViewById(R.id.profileAddBuddy);
        if (addBuddyButton != null) {
          addBuddyButton.setVisibility(View.GONE);
        }

        final View addBuddySentButton = header.findViewById(R.id.profileBuddyRequestSent);
        if (addBuddySentButton != null) {
          addBuddySentButton.setVisibility(View.GONE);
        }

        final View existingBuddyButton = header.findViewById(R.id.profileExistingBuddy);
        if (existingBuddyButton != null) {
          existingBuddyButton.setVisibility(View.GONE);
        }

        final TextView subscribersText = (TextView) header.findViewById(R.id.profile_subscribers);
        if (subscribersText != null) {
          subscribersText.setVisibility(View.GONE);
        }

        final TextView shareText = (TextView) header.findViewById(R.id.profile_share);
        if (shareText != null) {
          shareText.setVisibility(View.GONE);
        }

        final TextView subscriptionsText = (TextView) header.findViewById(R.id.profileYourSubscriptions);
        if (subscriptionsText != null) {
          subscriptionsText.setVisibility(View.GONE);
        }

        // The bio is only shown when there is one; this method never hides it again.
        if (!TextUtils.isEmpty(user.getBio())) {
          TextView bio = (TextView) header.findViewById(R.id.profileBio);
          bio.setText(user.getBio());
          bio.setVisibility(View.VISIBLE);
        }

        // IS SUBSCRIPTION
        if (!UserUtil.isUserNotSub(user)) {
          // isUserNotSub being false is taken to mean the profile is a Subscription, and the cast
          // relies on that.
          final Subscription subscriptionProfile = (Subscription) user;
          // Only public subscriptions show the follower counter and the share button.
          if (subscriptionProfile.isPublic()) {
            subscribersText.setVisibility(View.VISIBLE);
            // The buddy count arrives as a string; Integer.parseInt throws NumberFormatException
            // if it is not a number. A count of 1 gives "1 Follower"; any other count goes through
            // MathUtils.roundCount before " Followers" is added.
            int count = Integer.parseInt(subscriptionProfile.getBuddyCount());
            String countString = "";
            if (count == 1) {
              countString = "1 Follower";
            } else {
              String countText = MathUtils.roundCount(count);
              countString = String.format("%s Followers", countText);
            }
            subscribersText.setText(countString);
            // A toggle kept in the is_selected tag: the first tap highlights the counter and loads
            // the subscribers; the next tap clears it and posts HideBuddyListEvent to bring the
            // flyers back.
            subscribersText.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                TextView textView = (TextView) v;
                Object shouldUntoggle = v.getTag(R.id.is_selected);

                if ((shouldUntoggle != null) && (Boolean) shouldUntoggle) {
                  unToggleHeaderMenu(v, true);
                } else {
                  v.setTag(R.id.is_selected, true);
                  v.setBackgroundColor(v.getResources().getColor(R.color.blue));
                  textView.setTextColor(v.getResources().getColor(R.color.white));

                  String subId = user.getId();

                  if (subId != null) {
                    setupForSubscription(subId, user);
                  }
                }
              }
            });

            shareText.setVisibility(View.VISIBLE);
            shareText.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PickBuddiesActivity.class);
                intent.putExtra("title", "Share Page");
                intent.putExtra("nextLabel", "Send");
                intent.putExtra("selectAllLabel", "Select All");
                intent.putExtra("unselectAllLabel", "Unselect All");
                intent.putExtra("userShareStrings", true);
                // REQUEST_PICK_BUDDIES_TO_SHARE_PAGE is handled in onActivityResult, which shares
                // this page with the ids returned under "buddies".
                ProfileFragment.this.startActivityForResult(intent, RennoraBaseActivity.REQUEST_PICK_BUDDIES_TO_SHARE_PAGE);
                // The picker slides up over this screen while the screen itself stays put.
                getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);

              }

            });
          }

          // pendingBuddy shows the request-sent button, buddy shows the subscribed button,
          // publicUser shows the add button; any other status, such as admin, shows none of them.
          // Switching on a null status throws NullPointerException.
          final UserStatus userStatus = subscriptionProfile.getUserStatus();
          switch (userStatus) {
            case pendingBuddy:
              subscriptionSentClickHandler(addSubscriptionSentButton, subscriptionProfile, addSubscriptionButton);
              break;
            case buddy:
              subscribedClickHandler(subscribed, addSubscriptionSentButton, subscriptionProfile, addSubscriptionButton);
              break;
            case publicUser:
              // What the add button turns into after success: the subscribed view for a public
              // subscription, the request-sent view for a private one.
              if (subscriptionProfile.isPublic()) {
                addSubscriptionClickHandler(addSubscriptionButton, subscribed, subscriptionProfile);
              } else {
                addSubscriptionClickHandler(addSubscriptionButton, addSubscriptionSentButton, subscriptionProfile);
              }
              break;
          }

          // Private and the viewer is neither admin nor buddy: the list gets the placeholder. For
          // example a private subscription with status pendingBuddy shows the placeholder, one
          // with status buddy shows flyers.
          if (!subscriptionProfile.isPublic()) {
            if ((userStatus != UserStatus.admin) && userStatus != UserStatus.buddy) {
              mPrivateAdapter = new privateSubscription(subscriptionProfile);
            }
          }
        } else {
          // The user branch compares the shown profile with the signed-in user to tell the
          // viewer's own page from someone else's.
          final boolean isThisMe = TextUtils.equals(mProfile.getId(), usersId);

          final User currentUser = (User) user;
          // Both counters get their text here even when they stay hidden.
          listBuddies.setText(getFollowersText(currentUser));
          subscriptionsText.setText(getFollowingText(currentUser));

          // On the viewer's own page only the counters and the edit button appear, no relationship
          // button.
          if (isThisMe) {
            listBuddies.setVisibility(View.VISIBLE);
            listEdit.setVisibility(View.VISIBLE);
            subscriptionsText.setVisibility(View.VISIBLE);
          } else {
            listBuddies.setVisibility(View.VISIBLE);
            subscriptionsText.setVisibility(View.VISIBLE);

            // Already following shows the existing button; a pending request shows the existing
            // button for a public user and the request-sent button otherwise; anyone else gets the
            // add button.
            if (rennoraUser.getFollowingIds().contains(mProfile.getId())) {
              existingBuddyButton.setVisibility(View.VISIBLE);
            } else if (rennoraUser.getRequestedBuddyIds().contains(mProfile.getId())) {
              if ((mProfile instanceof User) && ((User) mProfile).isPublic()) {
                existingBuddyButton.setVisibility(View.VISIBLE);
              } else {
                addBuddySentButton.setVisibility(View.VISIBLE);
              }
            } else {
              addBuddyButton.setVisibility(View.VISIBLE);
            }
          }

          // The following counter tracks its state in mShowingSubscriptions rather than the
          // is_selected tag that the followers counter uses.
          subscriptionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              User requstedUser;

              if (isThisMe) {
                requstedUser = RennoraApplication.getCurrentUser();
              } else {
                requstedUser = currentUser;
              }

              // The list opens on the viewer's own page, or when the shown user allows followers
              // to be seen.
              if (!(isThisMe || requstedUser.canUserSeeFollowers())) {
                new RennoraAlertDialog.Builder(activity)
                        .setMessage("Sorry... This list is private.")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
              } else {
                if (!mShowingSubscriptions) {
                  showProgress();
                  mShowingSubscriptions = true;
                  v.setTag(R.id.is_selected, true);
                  v.setBackgroundColor(v.getResources().getColor(R.color.blue));
                  TextView textView = (TextView) v;
                  textView.setTextColor(v.getResources().getColor(R.color.white));

                  // The following list is shown with a SubscriptionsAdapter in place of the
                  // flyers; the flyer adapter itself stays in mAdapter.
                  List<Profile> subscriptions = requstedUser.getFollowingAsUsers();

                  SubscriptionsAdapter subscriptionsAdapter = new SubscriptionsAdapter((RennoraBaseActivity) activity, requstedUser, subscriptions, true);
                  subscriptionsAdapter.setRemoveString(R.string.drop_buddy);
                  setListViewAdapter(subscriptionsAdapter, listView);

                  hideProgress();

                  final User buddyUser = requstedUser;
                  // hideBuddyListEventListener runs this and then sets mAdapter on the list right
                  // after.
                  mRestoreStateAction = new BaseEvent.RestoreStateAction() {

                    @Override
                    public void restore() {
                      BuddyAdapter adapter = new BuddyAdapter((RennoraBaseActivity) activity, buddyUser, true, false);
                      setListViewAdapter(adapter, listView);
                    }
                  };

                  // The followers counter is cleared without posting HideBuddyListEvent, so only
                  // one counter stays highlighted and the new list is not replaced.
                  unToggleHeaderMenu(listBuddies, false);

                  ((StickyListHeadersListView) listView).setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                    // A tap on a sticky header to the right of its edit button's left edge is
                    // passed on as a click on that button, but only while it is visible.
                    @Override
                    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky, int xPos) {
                      View edit = header.findViewById(R.id.editBuddiesHeaderButton);
                      if (edit.getVisibility() == View.VISIBLE && xPos > edit.getLeft()) {
                        edit.performClick();
                      }
                    }
                  });
                } else {
                  // Second tap: the counter is cleared, the flyers come back through
                  // HideBuddyListEvent, and the header click handling is dropped.
                  mShowingSubscriptions = false;
                  unToggleHeaderMenu(v, true);
                  ((StickyListHeadersListView) listView).setOnHeaderClickListener(null);
                }
              }
            }
          });

          // The followers counter toggles through the is_selected tag, like the subscription
          // counter above.
          listBuddies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              User requstedUser;

              if (isThisMe) {
                requstedUser = RennoraApplication.getCurrentUser();
              } else {
                requstedUser = currentUser;
              }

              // Any loading dialog left by the flyer list is closed before another list is shown.
              killDialog();

              if (isThisMe) {
              }

              // The privacy check uses the shown user's setting; the viewer's own page always
              // passes.
              if (!(isThisMe || currentUser.canUserSeeFollowers())) {
                new RennoraAlertDialog.Builder(activity)
                        .setMessage("Sorry... This list is private.")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
              } else {
                TextView textView = (TextView) v;
                Object shouldUntoggle = v.getTag(R.id.is_selected);

                // Already open: clear the highlight, bring back the flyers and drop the header
                // click handling.
                if ((shouldUntoggle != null) && (Boolean) shouldUntoggle) {
                  unToggleHeaderMenu(v, true);
                  ((StickyListHeadersListView) listView).setOnHeaderClickListener(null);
                } else {
                  v.setTag(R.id.is_selected, true);
                  v.setBackgroundColor(v.getResources().getColor(R.color.blue));
                  textView.setTextColor(v.getResources().getColor(R.color.white));

                  BuddyAdapter buddyAdapter = new BuddyAdapter((RennoraBaseActivity) activity, requstedUser, false, false);
                  buddyAdapter.setRemoveString(R.string.drop_subscriber);
                  setListViewAdapter(buddyAdapter, listView);

                  // The following counter is cleared without a hide event, and its flag is reset
                  // so its next tap opens it again.
                  unToggleHeaderMenu(subscriptionsText, false);
                  mShowingSubscriptions = false;
                  ((StickyListHeadersListView) listView).setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                    @Override
                    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky, int xPos) {
                      View edit = header.findViewById(R.id.editBuddiesHeaderButton);
                      if (edit.getVisibility() == View.VISIBLE && xPos > edit.getLeft()) {
                        edit.performClick();
                      }
                    }
                  });

                }
              }
            }
          });

          // Opens profile editing; the result is handled in onActivityResult.
          listEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btnPressed) {
              killDialog();

              Intent intent = new Intent(btnPressed.getContext(), EditProfileActivity.class);
              // REQUEST_EDIT_PROFILE returns the edited profile under "profile", which onActivityResult
              // uses to rebuild the list.
              startActivityForResult(intent, RennoraBaseActivity.REQUEST_EDIT_PROFILE);
            }
          });

          // inviteBuddy is passed as the Runnable to SignUpUtil.SignUpWall rather than called
          // directly.
          addBuddyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btnPressed) {
              killDialog();

              SignUpUtil.SignUpWall((RennoraBaseActivity) activity, new Runnable() {
                @Override
                public void run() {
                  inviteBuddy();
                }
              }, null);

            }
          });

          // Asks for confirmation, then cancels the follow with ignoreBuddy; No does nothing.
          existingBuddyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btnPressed) {
              String remove = ProfileFragment.this.getString(R.string.remove_subscription);
              new AlertDialog.Builder(activity)
                      .setMessage(remove)
                      .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                      })
                      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          ignoreBuddy(true);

                        }
                      })
                      .show();
            }
          });

          // Withdraws a pending request after confirmation, through the same ignoreBuddy(true)
          // call as the existing-buddy button.
          addBuddySentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btnPressed) {
              new AlertDialog.Builder(activity)
                      .setMessage(R.string.remove_requested_buddy)
                      .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                      })
                      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          ignoreBuddy(true);
                        }
                      })
                      .show();
            }
          });
        }
      }
    }
  }

  /**
   * No singular form is needed: 1 gives "1 Following", 12 gives "12 Following".
   */
  private String getFollowingText(User rennoraUser) {
    int numFollowing = rennoraUser.getNumFollowing();
    return String.format("%s Following", numFollowing);
  }

  /**
   * Uses the raw number, unlike the subscription counter's roundCount: 0 gives "0 Followers", 1
   * gives "1 Follower", 25 gives "25 Followers".
   */
  private String getFollowersText(User rennoraUser) {
    int count = rennoraUser.getNumFollowers();
    String countString = "";
    if (count == 0) {
      countString = "0 Followers";
    } else if (count == 1) {
      countString = "1 Follower";
    } else {
      countString = String.format("%s Followers", count);
    }

    return countString;
  }

  /**
   * Resets a header counter to its unselected look; hideList also posts HideBuddyListEvent, which
   * puts the flyers back.
   */
  protected void unToggleHeaderMenu(View v, boolean hideList) {
    TextView textView = (TextView) v;
    v.setTag(R.id.is_selected, false);
    v.setBackgroundColor(v.getResources().getColor(android.R.color.transparent));
    textView.setTextColor(v.getResources().getColor(R.color.blue));

    if (hideList) {
      BusProvider.post(new HideBuddyListEvent());
    }
  }

  /**
   * Every adapter swap goes through here, so mTempAdapter always names the adapter on screen and
   * edit mode starts off for each new one.
   */
  private void setListViewAdapter(BaseAdapter adapter, ListView listView) {
    mTempAdapter = adapter;
    mIsInEditMode = false;
    listView.setAdapter(adapter);
  }

  @Override
  protected GetFlyerListCommand.FlyerRequestType getFlyerType() {
    return UserUtil.isUserNotSub(mProfile) ? GetFlyerListCommand.FlyerRequestType.CurrentProfileFlyers : GetFlyerListCommand.FlyerRequestType.CurrentSubscriptionProfileFlyers;
  }

  /**
   * Shows the add button. A public subscription is requested at once; a private one goes through
   * SignUpUtil.SignUpWall first. On success the status becomes buddy, the add button hides and
   * subscriptionSent takes over with its own handler.
   */
  private void addSubscriptionClickHandler(final View addSubscriptionButton, final View subscriptionSent, final Subscription subscription) {
    addSubscriptionButton.setVisibility(View.VISIBLE);
    addSubscriptionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View btnPressed) {
        if (subscription.isPublic()) {
          makeAddSubscriptionCall();
        } else {
          SignUpUtil.SignUpWall((RennoraBaseActivity) btnPressed.getContext(), new Runnable() {
            @Override
            public void run() {
              makeAddSubscriptionCall();
            }
          }, null);
        }
      }

      // Shared by both paths of the click so the request and its callbacks are written once.
      protected void makeAddSubscriptionCall() {
        new RequestSubscriptionCommand(subscription.getId()) {
          @Override
          public void onSuccess() {
            subscription.setUserStatus(UserStatus.buddy);
            addSubscriptionButton.setVisibility(View.GONE);

            subscriptionSentClickHandler(subscriptionSent, subscription, addSubscriptionButton);
          }

          @Override
          public void onFailure() {
            runOnActivity(new ActivityAction() {
              @Override
              public void execute(FragmentActivity activity) {
                Toast.makeText(activity, "Failed to subscribe", Toast.LENGTH_SHORT).show();
              }
            });
          }
        }.execute();
      }
    });
  }

  /**
   * Tapping subscribed unfollows; on success the status drops to publicUser and the add button
   * comes back with the same pair of views, so the states can cycle.
   */
  private void subscribedClickHandler(final View subscribedButton, final View subscriptionSent, final Subscription subscription, final View addSubscriptionButton) {
    subscribedButton.setVisibility(View.VISIBLE);
    subscribedButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new UnfollowCommand(subscription.getId()) {
          @Override
          public void onSuccess() {
            subscription.setUserStatus(UserStatus.publicUser);
            subscribedButton.setVisibility(View.GONE);

            addSubscriptionClickHandler(addSubscriptionButton, subscriptionSent, subscription);
          }

          @Override
          public void onFailure() {
            runOnActivity(new ActivityAction() {
              @Override
              public void execute(FragmentActivity activity) {
                Toast.makeText(activity, "Failed to unsubscribe from subscription", Toast.LENGTH_SHORT).show();
              }
            });
          }
        }.execute();
      }
    });
  }

  /**
   * Tapping the request-sent view cancels through UnfollowCommand and returns to the add button,
   * just as in subscribedClickHandler.
   */
  private void subscriptionSentClickHandler(final View subscriptionSent, final Subscription subscription, final View addSubscriptionButton) {
    subscriptionSent.setVisibility(View.VISIBLE);
    subscriptionSent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new UnfollowCommand(subscription.getId()) {
          @Override
          public void onSuccess() {
            subscription.setUserStatus(UserStatus.publicUser);
            subscriptionSent.setVisibility(View.GONE);

            addSubscriptionClickHandler(addSubscriptionButton, subscriptionSent, subscription);
          }

          @Override
          public void onFailure() {
            runOnActivity(new ActivityAction() {
              @Override
              public void execute(FragmentActivity activity) {
                Toast.makeText(activity, "Failed to unsubscribe from subscription", Toast.LENGTH_SHORT).show();
              }
            });
          }
        }.execute();
      }
    });
  }

  /**
   * With upcoming Adventures of your own, the request goes out from UpcomingFlyersActivity, which
   * also invites the person to the ones picked (REQUEST_INVITE_TO_UPCOMING_FLYERS); otherwise it is sent at once.
   */
  private void inviteBuddy() {
    // Looks for flyers from now until one month ahead. An empty result or a detached fragment
    // sends the request at once, and so does a failure.
    new GetFlyerListCommand(DateTime.now(), DateTime.now().plusMonths(1), true) {
      @Override
      public void onSuccess(ArrayList<Flyer> flyers, boolean fromCache) {
        if (flyers.isEmpty() || getActivity() == null) {
          sendBuddyRequest();
        } else {
          Intent intent = new Intent(getActivity(), UpcomingFlyersActivity.class);
          // The person's id and name let UpcomingFlyersActivity send the invitations; a RESULT_OK
          // comes back to onActivityResult, which refreshes the buttons.
          intent.putExtra("buddyId", mProfile.getId());
          intent.putExtra("buddyName", mProfile.getFullName());
          intent.putParcelableArrayListExtra("flyers", flyers);
          startActivityForResult(intent, RennoraBaseActivity.REQUEST_INVITE_TO_UPCOMING_FLYERS);
        }
      }

      @Override
      public void onFailure() {
        sendBuddyRequest();
      }
    }.execute();
  }

  @Override
  public boolean handleBackPress() {
    // The loading dialog is closed before the base class handles the back press.
    killDialog();
    return super.handleBackPress();
  }

  /**
   * On success the id is added to the current user's requested list before refreshButtons, so the
   * rebuilt header shows the pending state.
   */
  private void sendBuddyRequest() {
    new FollowCommand(mProfile.getId()) {
      @Override
      public void onSuccess() {
        RennoraApplication.getCurrentUser().getRequestedBuddyIds().add(mProfile.getId());
        refreshButtons();
      }

      @Override
      public void onFailure(String errorMessage) {
        // The error dialog is only shown while the activity is alive.
        if ((getActivity() != null) && !getActivity().isFinishing()) {
          new RennoraAlertDialog.Builder(getActivity())
                  .setMessage(R.string.error_buddy_request)
                  .setPositiveButton("OK", null)
                  .create()
                  .show();
        }
      }
    }.execute();
  }

  private void ignoreBuddy(boolean following) {
    // The ids are removed from the local lists as soon as the request is sent, and put back if it
    // fails. The buttons are reloaded either way.
    final boolean wasFollowing = RennoraApplication.getCurrentUser().getFollowingIds().contains(mProfile.getId());
    // Both flags are taken before the request so onFailure knows which list each id was in.
    final boolean wasRequested = RennoraApplication.getCurrentUser().getRequestedBuddyIds().contains(mProfile.getId());
    // The ids only come out of the current user's following and requested lists in onSuccess;
    // onFailure adds back any id whose flag was set, then both paths rebuild the buttons.
    new CancelRequestCommand(mProfile.getId(), following) {
      @Override
      public void onSuccess() {
        RennoraApplication.getCurrentUser().getFollowingIds().remove(mProfile.getId());
        RennoraApplication.getCurrentUser().getRequestedBuddyIds().remove(mProfile.getId());
        refreshButtons();
      }

      @Override
      public void onFailure() {
        if (wasFollowing) {
          RennoraApplication.getCurrentUser().getFollowingIds().add(mProfile.getId());
        }
        if (wasRequested) {
          RennoraApplication.getCurrentUser().getRequestedBuddyIds().add(mProfile.getId());
        }
        runOnActivity(new ActivityAction() {
          @Override
          public void execute(FragmentActivity activity) {
            Toast.makeText(activity, "Failed to unfollow", Toast.LENGTH_SHORT).show();
          }
        });
        refreshButtons();
      }
    }.execute();
  }

  @Subscribe
  @SuppressWarnings({"unused"})
  public void listRefreshListner(RefreshListEvent event) {
    // Marks the list visible first, then makes the base class reload it.
    mIsCurrentlyVisible = true;
    forceListRefresh();
  }

  @Override
  protected boolean useProfileControls() {
    // Tells the base class to show the profile controls on this list.
    return true;
  }

  @Subscribe
  @SuppressWarnings({"unused"})
  public void hideBuddyListEventListener(HideBuddyListEvent event) {
    // Restores the flyer list after a people list. The restore action runs first because the
    // subscriber list also swapped mAdapter; its action puts the flyer adapter back into mAdapter
    // before setListViewAdapter shows it, and without that order the subscriber list would come
    // back.
    View view = getView();
    // Nothing happens before the view and the flyer adapter exist.
    if ((view != null) && (mAdapter != null)) {
      ListView listView = (ListView) view.findViewById(R.id.flyerList);

      if (mRestoreStateAction != null) {
        mRestoreStateAction.restore();
      }

      setListViewAdapter(mAdapter, listView);
      mRestoreStateAction = null;
    }
  }

  public void setupForSubscription(final String subId, final Profile profile) {
    // Two requests run in sequence: pending subscribers first (true), then the first page of 1000
    // accepted ones (false), the page size that SubscriberEndlessAdapter goes on with. The list is
    // built only when both succeed and the view still exists.
    new GetSubscriptionBuddiesCommand(subId, true) {
      @Override
      public void onSuccess(final List<User> pendingSubscribers, final int totalPending) {
        // The second request is started from runOnActivity, after the pending subscribers have
        // arrived.
        runOnActivity(new ActivityAction() {
          @Override
          public void execute(FragmentActivity activity) {
            new GetSubscriptionBuddiesCommand(subId, false, 1, 1000) {
              @Override
              public void onSuccess(List<User> subscriptions, int total) {
                // The fragment may have lost its view or activity while both requests ran; then
                // the result is dropped.
                View view = getView();
                Activity activity = getActivity();

                if ((view != null) && (activity != null)) {
                  hideProgress();

                  ListView listView = (ListView) view.findViewById(R.id.flyerList);

                  setupSubscriberListView(listView, pendingSubscribers, subscriptions, profile);
                }
              }

              @Override
              public void onFailure() {
                runOnActivity(new ActivityAction() {
                  @Override
                  public void execute(FragmentActivity activity) {
                    Toast.makeText(activity, "Failed to load followers", Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }.execute();
          }
        });
      }

      @Override
      public void onFailure() {
        runOnActivity(new ActivityAction() {
          @Override
          public void execute(FragmentActivity activity) {
            Toast.makeText(activity, "Failed to load followers", Toast.LENGTH_SHORT).show();
          }
        });
      }
    }.execute();
  }

  /**
   * Unlike the other people lists, this one replaces mAdapter itself, so the flyer adapter is kept
   * in the restore action and put back when the list is hidden.
   */
  private void setupSubscriberListView(ListView listView, List<User> pendingSubscribers, List<User> subscriptions, Profile profile) {
    final BaseAdapter adapter = mAdapter;

    mRestoreStateAction = new BaseEvent.RestoreStateAction() {
      @Override
      public void restore() {
        mAdapter = adapter;
      }
    };

    // A full page of 1000 may mean more remain, so the endless adapter goes on paging; fewer means
    // all arrived. For example 999 subscribers use SubscriberAdapter and 1000 use
    // SubscriberEndlessAdapter. Both need the profile to be a Subscription with a numeric buddy
    // count.
    if ((subscriptions == null) || subscriptions.size() >= 1000) {
      mAdapter = new SubscriberEndlessAdapter(getActivity(), profile.getId(), pendingSubscribers, subscriptions, Integer.parseInt(((Subscription) profile).getBuddyCount()), profile, false);
    } else {
      mAdapter = new SubscriberAdapter(getActivity(), pendingSubscribers, subscriptions, profile, Integer.parseInt(((Subscription) profile).getBuddyCount()), false);
    }

    setListViewAdapter(mAdapter, listView);
  }

  /**
   * True while the following list is shown; read and reset by both header counters.
   */
  private boolean mShowingSubscriptions;

  @Override
  protected BaseAdapter getFlyerAdapter(List<Flyer> flyers, List<RennoraPick> picks, View footer, FragmentActivity activity) {
    if (mCurrentFlyers.size() == 0) {
      mCurrentFlyers.addAll(flyers);
    }

    // A pending post opens once the flyer list exists.
    continueToDiscussionViewIfPendingEventIsSet();

    BiDirectionalAdapter adapter = new BiDirectionalAdapter(
            new FlyerAdapter(this, mCurrentFlyers, new ArrayList<RennoraPick>(), footer, mCurrentDate, true, getMoreAction()), UserUtil.isUserNotSub(mProfile) ? false : true);

    return adapter;
  }

  private void continueToDiscussionViewIfPendingEventIsSet() {

    // Both a starting flyer and a pending event are needed; the event is nulled before any work so
    // a second call does nothing.
    if ((mProfile != null) && (mProfile.getStartingFlyer() != null)) {

      if (mPendingEvent != null) {
        final GoToPostEvent mPendingEventHolder = mPendingEvent;
        mPendingEvent = null;
        final Intent intent = new Intent(getActivity(), DiscussionV2Activity.class);
        intent.putExtra("flyer", mProfile.getStartingFlyer());

        // Opens the discussion for the starting flyer with a slide-in; the offset extra is only
        // there if GetPostCommand succeeded.
        final Runnable runnable = new Runnable() {

          @Override
          public void run() {
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
          }
        };

        // The Handler posts to the looper of the thread that creates it, 10 ms later;
        // GetPostCommand then runs and either callback opens the discussion.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            GetPostCommand command = new GetPostCommand(mPendingEventHolder.getFlyerId(), mPendingEventHolder.getPostId()) {
              @Override
              public void onSuccess(Post post) {
                int offset = post.getOffset();
                intent.putExtra("offset", offset);
                runnable.run();
              }

              @Override
              public void onFailure(String errorMessage) {
                runnable.run();
              }
            };

            command.execute();
          }
        }, 10);
      }
    }
  }

  /**
   * Wraps FlyerAdapter and loads pages in both directions. cacheInBackground and
   * cacheInBackgroundBefore fetch older or newer flyers and wait for the result; appendCachedData
   * and prependCachedData then add them to mCurrentFlyers. Each returns whether more may come that
   * way.
   */
  class BiDirectionalAdapter extends ProfileEndlessAdapter implements StickyListHeadersAdapter, DynamicAdapter {
    private final StickyListHeadersAdapter mBaseAdapter;
    private boolean mLoaded = false;
    private static final int PAGE_SIZE = 4;
    /**
     * One spin every 600 ms around the view's own center, repeated until the animation is stopped.
     */
    private RotateAnimation rotate = null;
    private View pendingView = null;
    /**
     * A direction stays open until a batch comes back empty or its request fails.
     */
    private boolean mHasMorePostsBackwards = true;
    private boolean mHasMorePostsForwards = true;
    private boolean mIsSubscription;

    BiDirectionalAdapter(StickyListHeadersAdapter wrapped, boolean isSubscription) {
      super(wrapped);

      mBaseAdapter = wrapped;

      mIsSubscription = isSubscription;
      rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      rotate.setDuration(600);
      rotate.setRepeatMode(Animation.RESTART);
      rotate.setRepeatCount(Animation.INFINITE);
      mLoaded = false;
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
      showDialog(parent);

      View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, null);
      pendingView = row.findViewById(android.R.id.text1);
      pendingView.setVisibility(View.GONE);
      pendingView = row.findViewById(R.id.throbber);
      pendingView.setVisibility(View.VISIBLE);
      startProgressAnimation();

      return row;
    }

    /**
     * The dialog only appears once mLoaded is set and no dialog is open yet, so the first page
     * shows just the row's spinner; being cancelable, the user can dismiss it.
     */
    private void showDialog(ViewGroup parent) {
      if (dialog == null) {
        if (mLoaded) {
          dialog = new Dialog(parent.getContext());

          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          dialog.setContentView(R.layout.loading);
          dialog.setCancelable(true);
          dialog.show();
        }
      }
    }

    @Override
    protected boolean cacheInBackground() {
      // Takes the one permit, so this load waits while the other direction is loading.
      blockingSemaphore.acquireUninterruptibly();

      getWrappedAdapter();
      Flyer flyer;
      // The last flyer shown anchors the request for older ones; with an empty list the anchor is
      // null.
      if (mCurrentFlyers.size() >= 1) {
        flyer = mCurrentFlyers.get(mCurrentFlyers.size() - 1);
      } else {
        flyer = null;
      }

      GetFlyerListCommand command = new GetFlyerListCommand(mCurrentDate, mProfile.getId(), false, mIsSubscription ? GetFlyerListCommand.FlyerRequestType.PreviousSubscriptionFlyers : GetFlyerListCommand.FlyerRequestType.PreviousProfileFlyers, flyer) {
        @Override
        public void onSuccess(ArrayList<Flyer> flyers, boolean fromCatche) {
          Activity activity = getActivity();

          if (activity != null) {
            // Each batch is reversed before it is kept. An empty batch sets the flag false and
            // stops backward loading; 3 flyers keep it true.
            Collections.reverse(flyers);

            mPendingImages = flyers;
            mHasMorePostsBackwards = flyers.size() > 0;
          }

          // Always release so the waiting background load can finish
          blockingSemaphore.release();
        }

        @Override
        public void onFailure() {
          // A failure ends backward loading and shows a toast if the activity is still there.
          super.onFailure();
          FragmentActivity activity = getActivity();
          if (activity != null) {
            Toast.makeText(activity, "Failed to load real time photos", Toast.LENGTH_SHORT).show();
          }
          mHasMorePostsBackwards = false;
          blockingSemaphore.release();
        }
      };

      command.execute();

      // Blocks until the command's callback releases the semaphore
      blockingSemaphore.acquireUninterruptibly();
      // Trace with one permit: the first acquire leaves 0, the callback's release gives 1, the
      // second acquire takes it and this release gives it back, so the method only returns after
      // the callback and ends with the permit free.
      blockingSemaphore.release();

      // After the first page, later loading rows also open the loading dialog.
      mLoaded = true;
      hideProgress();

      return mHasMorePostsBackwards;
    }

    @Override
    protected void appendCachedData() {

      // The batch is nulled once added so it cannot be added twice; then the dialog is closed.
      if (mPendingImages != null) {
        mCurrentFlyers.addAll(mPendingImages);
      }

      mPendingImages = null;
      killDialog();
    }

    @Override
    protected boolean cacheInBackgroundBefore() {
      // The same blocking load as cacheInBackground, the other way: the first flyer shown
      // anchors the request for later ones, which go in front of mCurrentFlyers, newest first.
      blockingSemaphore.acquireUninterruptibly();
      Flyer flyer = mCurrentFlyers.isEmpty() ? null : mCurrentFlyers.get(0);
      new GetFlyerListCommand(mCurrentDate, mProfile.getId(), false, mIsSubscription ? GetFlyerListCommand.FlyerRequestType.NextSubscriptionFlyers : GetFlyerListCommand.FlyerRequestType.NextProfileFlyers, flyer) {
        @Override
        public void onSuccess(ArrayList<Flyer> flyers, boolean fromCatche) {
          if (getActivity() != null) {
            Collections.reverse(flyers);
            mPendingNewerFlyers = flyers;
            // An empty batch stops forward loading, as the backward flag does.
            mHasMorePostsForwards = flyers.size() > 0;
          }
          blockingSemaphore.release();
        }

        @Override
        public void onFailure() {
          super.onFailure();
          mHasMorePostsForwards = false;
          blockingSemaphore.release();
        }
      }.execute();
      // Same wait as in cacheInBackground: returns only after the callback has released the
      // permit.
      blockingSemaphore.acquireUninterruptibly();
      blockingSemaphore.release();
      return mHasMorePostsForwards;
    }

    @Override
    protected void prependCachedData() {
      if (mPendingNewerFlyers != null) {
        // Inserted at index 0 as one block, keeping the batch's order: current [C, D] with batch
        // [A, B] gives [A, B, C, D].
        mCurrentFlyers.addAll(0, mPendingNewerFlyers);
      }
      mPendingNewerFlyers = null;
      killDialog();
    }

    /**
     * Does nothing until getPendingView has found the throbber.
     */
    void startProgressAnimation() {
      if (pendingView != null) {
        pendingView.startAnimation(rotate);
      }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
      // Positions are shifted by one against the wrapped adapter: position 0 has no header, and
      // position 3 uses the wrapped adapter's header for position 2.
      return position > 0 ? mBaseAdapter.getHeaderView(position - 1, convertView, parent) : null;
    }

    @Override
    public long getHeaderId(int position) {
      // The header id is the wrapped adapter's item id for the position before; position 0 gets
      // -1.
      return position > 0 ? mBaseAdapter.getItemId(position - 1) : -1;
    }

    @Override
    public boolean skipStickyHeaders() {
      // Sticky headers stay on for the flyer list.
      return false;
    }

    public ListAdapter getInternalAdapter() {
      // Lets other code reach the wrapped FlyerAdapter.
      return getWrappedAdapter();
    }
  }

  /**
   * A one-row list in place of the flyers for a private subscription the viewer cannot see, with
   * no sticky headers.
   */
  private static class privateSubscription extends BaseAdapter implements StickyListHeadersAdapter {
    private final Subscription mSubscription;

    public privateSubscription(Subscription subscription) {
      mSubscription = subscription;
    }

    @Override
    public int getCount() {
      return 1;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_subscription, parent, false);
      TextView headerText = (TextView) view.findViewById(R.id.private_subscription_header);
      // Each call inflates a new row with the subscription's name followed by "is private - ", for
      // example "Ana Lee is private - ".
      headerText.setText(String.format("%s is private - ", mSubscription.getFullName()));
      return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
      return null;
    }

    @Override
    public long getHeaderId(int position) {
      return 0;
    }

    @Override
    public boolean skipStickyHeaders() {
      return true;
    }
  }

  /**
   * Nulling the field lets showDialog open a new dialog on a later load.
   */
  private void killDialog() {
    if (dialog != null) {
      dialog.cancel();
      dialog = null;
    }
  }

  @Subscribe
  @SuppressWarnings({"unused"})
  public void editBuddyListListener(EditBuddyListEvent editEvent) {
    // The mode flips on every event, even when the current adapter is not editable; the adapter
    // and the button text only change for an EditableBuddyAdapter. Two events in a row give edit
    // mode on, then off, with the button reading "done", then "edit".
    mIsInEditMode = !mIsInEditMode;

    if (mTempAdapter != null) {
      if (mTempAdapter instanceof EditableBuddyAdapter) {
        EditableBuddyAdapter adapter = ((EditableBuddyAdapter) mTempAdapter);
        adapter.putBuddyListInEditMode(mIsInEditMode);

        Button button = editEvent.getButton();
        button.setText(mIsInEditMode ? R.string.done_excited : R.string.edit);
      }
    }
  }

  @Subscribe
  @SuppressWarnings({"unused"})
  public void listRefreshListener(RemoveListItemEvent removeEvent) {
    // The row is only removed when an editable people list is on screen.
    if (mTempAdapter != null) {
      if (mTempAdapter instanceof EditableBuddyAdapter) {
        EditableBuddyAdapter adapter = ((EditableBuddyAdapter) mTempAdapter);
        adapter.removeRow(removeEvent.getRow());
      }
    }
  }

  @SuppressWarnings({"unused"})
  @Subscribe
  public void flyersChangedListener(NewFlyersReceivedEvent event) {
    // Only updates for new flyers from the profile shown here.
    if (mAdapter != null) {
      if ((mProfile != null) && TextUtils.equals(mProfile.getId(), event.getUserId())) {
        mAdapter.notifyDataSetChanged();
        hideProgress();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Bus events go unheard while paused; onResume registers again.
    BusProvider.unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    BusProvider.register(this);
  }

  @Override
  public void onActivityResult(final int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Sharing sends the ids picked in PickBuddiesActivity along with this profile's id; progress
    // stays up until the command finishes.
    if ((requestCode == RennoraBaseActivity.REQUEST_PICK_BUDDIES_TO_SHARE_PAGE) && (resultCode == Activity.RESULT_OK) && (data != null)) {
      showProgress();
      ArrayList<String> buddies = data.getStringArrayListExtra("buddies");
      new ShareRennoraPageCommand(buddies, mProfile.getId()) {
        @Override
        public void onSuccess() {
          hideProgress();
        }

        @Override
        public void onFailure(String errorMessage) {
          runOnActivity(new ActivityAction() {
            @Override
            public void execute(FragmentActivity activity) {
              hideProgress();
              Toast.makeText(activity, "Failed to share Rennora Page", Toast.LENGTH_LONG).show();
            }
          });
        }
      }.execute();
    } else if ((requestCode == RennoraBaseActivity.REQUEST_INVITE_TO_UPCOMING_FLYERS) && (resultCode == Activity.RESULT_OK)) {
      // Invitations were sent from UpcomingFlyersActivity, so the buttons are refreshed.
      refreshButtons();
    } else if ((requestCode == RennoraBaseActivity.REQUEST_EDIT_PROFILE) && (resultCode == Activity.RESULT_OK) && (data != null)) {
      Profile profile = data.getParcelableExtra("profile");
      if (profile != null) {
        // The edited profile goes into the arguments, and clearing the flag makes refreshHeader
        // fetch it again when createList builds the new list.
        getArguments().putParcelable("profile", profile);
        mIsUserDataLoaded = false;
        createList();
      }
    }
  }
}
