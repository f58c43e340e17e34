/*
 * A five-tab bar whose height follows the aspect ratio of its background image and whose only
 * child, the inner TabSection, lays the buttons out in equal columns. Button clicks select a tab
 * and post the matching tab event on the app-wide bus; the rennora, notifications and menu tabs
 * route that work through SignUpUtil.SignUpWall. The bar also listens on that bus for requests to
 * select a tab, for badge counts on the notifications and menu buttons, and for account changes
 * that put the current profile image on the menu button. mRegistered tracks bus membership so that
 * attach and detach do not register or unregister twice.
 */
package com.rennora.rennora.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.events.AccountsChangedEvent;
import com.rennora.rennora.events.SetMenuBadgeEvent;
import com.rennora.rennora.events.SetNewsBadgeEvent;
import com.rennora.rennora.events.SetSelectedTabEvent;
import com.rennora.rennora.events.TabBarCalendarEvent;
import com.rennora.rennora.events.TabBarMenuEvent;
import com.rennora.rennora.events.TabBarNotificationsEvent;
import com.rennora.rennora.events.TabBarSearchEvent;
import com.rennora.rennora.events.TabBarSpcwEvent;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.SignUpUtil;
import com.rennora.rennora.utils.UIUtils;
import com.squareup.otto.Subscribe;

/**
 * The implementation for the Tab Bar
 */
public class TabBar extends ViewGroup {
  /**
   * Tab indices serve both as slots in mButtons and as left-to-right column order; any value given
   * to setSelecteTab must lie in 0 to 4.
   */
  public static final int TAB_CALENDAR = 0;
  public static final int TAB_SEARCH = 1;
  public static final int TAB_RENNORA = 2;
  public static final int TAB_NOTIFICATIONS = 3;
  public static final int TAB_MENU = 4;
  private static final int TAB_COUNT = 5;

  /**
   * Shared by every bar and loaded from the first context that asks; both measuring and drawing
   * read it.
   */
  private static BitmapDrawable sTabBarBackground = null;

  private final TabSection mTabSection;
  /**
   * The field initializer runs before the constructor body, so the array already exists when
   * TabSection fills it during construction.
   */
  private final TabBarButton[] mButtons = new TabBarButton[TAB_COUNT];
  private Context mContext;
  /**
   * Keeps the registration made in the constructor from being repeated on the first attach.
   */
  private boolean mRegistered;

  public TabBar(Context context) {
    this(context, null);
  }

  public TabBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * TabSection's constructor fills mButtons, so setupButtons must run after it. The bar joins the
   * app-wide bus at construction time, leaves it on detach and rejoins it on a later attach.
   */
  public TabBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;

    mTabSection = new TabSection(context);
    addView(mTabSection);

    setupButtons();

    BusProvider.register(this);
    mRegistered = true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!mRegistered) {
      BusProvider.register(this);
      mRegistered = true;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (mRegistered) {
      BusProvider.unregister(this);
      mRegistered = false;
    }
    super.onDetachedFromWindow();
  }

  public void setSelecteTab(final int selectedTab) {
    // Deselect every other tab, then select the requested one.
    for (int i = 0; i < TAB_COUNT; i++) {
      if (selectedTab != i) {
        mButtons[i].setSelected(false);
      }
    }
    // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException, after the loop has already
    // deselected every button.
    mButtons[selectedTab].setSelected(true);
  }

  public void showCalendarSelector() {
  }

  public void hideCalendarSelector() {
  }

  private void setupButtons() {
    // The click handlers cast mContext to Activity and RennoraBaseActivity. The bar must be built
    // with such an activity as its context.
    mButtons[TAB_CALENDAR].setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        UIUtils.hideKeyboard((Activity) mContext);
        setSelecteTab(TAB_CALENDAR);
        BusProvider.post(new TabBarCalendarEvent());
      }
    });
    // Search neither hides the keyboard nor goes through SignUpWall; it selects its tab and posts
    // at once.
    mButtons[TAB_SEARCH].setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setSelecteTab(TAB_SEARCH);
        hideCalendarSelector();
        BusProvider.post(new TabBarSearchEvent());
      }
    });
    mButtons[TAB_RENNORA].setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        UIUtils.hideKeyboard((Activity) mContext);
        hideCalendarSelector();
        // Unlike the other tabs, this one never changes the selection; only the runnable passed as
        // SignUpWall's last argument posts TabBarSpcwEvent.
        SignUpUtil.SignUpWall((RennoraBaseActivity) mContext, null, null, new Runnable() {
          @Override
          public void run() {
            BusProvider.post(new TabBarSpcwEvent());
          }
        });
      }
    });
    mButtons[TAB_NOTIFICATIONS].setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        UIUtils.hideKeyboard((Activity) mContext);
        // Selecting the tab, hiding the selector and posting the event all sit inside the runnable
        // given to SignUpWall, so none of them happens unless that helper runs it.
        SignUpUtil.SignUpWall((RennoraBaseActivity) mContext, new Runnable() {
          @Override
          public void run() {
            setSelecteTab(TAB_NOTIFICATIONS);
            hideCalendarSelector();
            BusProvider.post(new TabBarNotificationsEvent());
          }
        }, null);
      }
    });
    mButtons[TAB_MENU].setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        UIUtils.hideKeyboard((Activity) mContext);
        SignUpUtil.SignUpWall((RennoraBaseActivity) mContext, new Runnable() {
          @Override
          public void run() {
            setSelecteTab(TAB_MENU);
            hideCalendarSelector();
            BusProvider.post(new TabBarMenuEvent());
          }
        }, null);
      }
    });
  }

  private static BitmapDrawable getTabBarBackground(Context context) {
    if (sTabBarBackground == null) {
      sTabBarBackground = (BitmapDrawable) context.getResources().getDrawable(
          R.drawable.tab_bar_background);
    }

    return sTabBarBackground;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    BitmapDrawable tabBarBitmap = getTabBarBackground(mContext);
    // The height is the width divided by the background's width-to-height ratio, and the height
    // spec is ignored. For example, a 720x96 background gives a ratio of 7.5, so a 1080px width
    // measures 144px tall.
    float aspectRatio = (float) tabBarBitmap.getIntrinsicWidth()
        / tabBarBitmap.getIntrinsicHeight();
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = (int) (width / aspectRatio);
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // TabSection is laid out only when the bar's bounds change, and always over the bar's full
    // area.
    if (changed) {
      mTabSection.layout(0, 0, getWidth(), getHeight());
    }
  }

  /**
   * Private class for the view that lives inside the TabBar. It creates the
   * buttons, sizes them evenly and draws the tab bar background.
   */
  private class TabSection extends ViewGroup {
    public TabSection(Context context) {
      this(context, null);
    }

    public TabSection(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
    }

    public TabSection(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      // Add the buttons
      for (int i = 0; i < TAB_COUNT; i++) {
        // Fills the outer mButtons slots, so the outer constructor can attach click listeners only
        // after this constructor returns.
        mButtons[i] = new TabBarButton(context);
        mButtons[i].setBackgroundDrawable(null);
        addView(mButtons[i]);
        // Crop prevention makes every icon draw as a plain image; handleAccountsChangedEvent turns
        // it off for the menu button only.
        mButtons[i].setForceCropPrevention(true);
      }

      mButtons[TAB_CALENDAR].setImageResource(R.drawable.tab_bar_calendar_selector);
      mButtons[TAB_SEARCH].setImageResource(R.drawable.tab_bar_search_selector);
      mButtons[TAB_RENNORA].setImageResource(R.drawable.tab_bar_rennora_selector);
      mButtons[TAB_NOTIFICATIONS].setImageResource(R.drawable.tab_bar_notification_selector);
      mButtons[TAB_MENU].setImageResource(R.drawable.tab_bar_menu_default_selector);

      // Applies an existing profile image at construction time; the handler never reads its event
      // argument, so passing null works.
      if (User.getCurrentProfileImageUrl() != null) {
        handleAccountsChangedEvent(null);
      }

      // ViewGroups skip onDraw by default, so without this call the background below would never
      // be drawn.
      setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      if (changed) {
        int height = b - t;
        // Integer division splits the width evenly and leaves any remainder empty at the right; a
        // width of 1083px gives five 216px buttons with 3px unused.
        int buttonWidth = (r - l) / TAB_COUNT;
        int leftPos = 0;
        for (int i = 0; i < TAB_COUNT; i++) {
          mButtons[i]
              .layout(leftPos, 0, leftPos + buttonWidth, height);
          leftPos += buttonWidth;
        }
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // First we draw the background Bitmap
      BitmapDrawable tabBarBackground = getTabBarBackground(mContext);
      // The background is stretched to the section's current bounds on every draw.
      tabBarBackground.setBounds(0, 0, getWidth(), getHeight());
      tabBarBackground.draw(canvas);
    }
  }

  @Subscribe
  public void handleSetSelectedTabEvent(SetSelectedTabEvent event) {
    setSelecteTab(event.getTab());
  }

  @Subscribe
  public void handleSetMenuBadgeEvent(SetMenuBadgeEvent event) {
    // The value is forwarded unchanged; TabBarButton redraws only when the value changes and draws
    // no badge for zero or less.
    mButtons[TAB_MENU].setBadgeValue(event.getValue());
  }

  @Subscribe
  public void handleSetNewsBadgeEvent(SetNewsBadgeEvent event) {
    mButtons[TAB_NOTIFICATIONS].setBadgeValue(event.getValue());
  }

  @Subscribe
  public void handleAccountsChangedEvent(AccountsChangedEvent event) {
    String profileImageUrl = User.getCurrentProfileImageUrl();
    // A null or empty URL returns without touching the menu button.
    if (!TextUtils.isEmpty(profileImageUrl)) {
      TabBarButton buttonToSet = mButtons[TAB_MENU];
      // Seven dp of padding on every side shrinks the profile image inside the button; with crop
      // prevention off, RoundImageView draws it as a circle.
      int padding = (int) UIUtils.convertDpToPixel(7f,
          buttonToSet.getContext());
      buttonToSet.setPadding(padding, padding, padding, padding);
      buttonToSet.setForceCropPrevention(false);
      buttonToSet.setImageUrl(profileImageUrl,
          RennoraApplication.getImageLoader());
      buttonToSet.setBackgroundResource(R.drawable.tab_bar_menu_selector);
    }
  }

}
