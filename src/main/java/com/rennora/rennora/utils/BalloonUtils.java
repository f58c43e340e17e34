/*
 * Builds and animates a "balloon" reaction control for a Balloonable item in two styles. The
 * compact text style swaps two BalloonView widgets (a static one and a floater). The stacked style
 * adds Button balloons to a RelativeLayout and flies the user's balloon up over a stack of other
 * users' balloons. Every add or remove first changes the Balloonable's local count and redraws,
 * then sends AddRemoveBalloonCommand and reverses the local change if that command fails. Adds
 * from a tap also pass through SignUpUtil.SignUpWall, whose second runnable undoes the add.
 * Celebration drawables are cached in static fields and posted as ShowAnimationEvent, and stacked
 * positions use a parent width measured once and kept in a static field.
 */
package com.rennora.rennora.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennora.rennora.BalloonerListActivity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.AddRemoveBalloonCommand;
import com.rennora.rennora.commands.GetBalloonersCommand;
import com.rennora.rennora.events.ShowAnimationEvent;
import com.rennora.rennora.model.Balloonable;
import com.rennora.rennora.model.Ballooner;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.views.BalloonView;

import java.util.List;

public class BalloonUtils {
    /**
     * Number of height steps in the stack: getBalloonTargetMaxHeight divides the usable width by
     * it, and getBalloonPosition caps the step count at it, so the user's balloon stops rising
     * once the count reaches 19.
     */
    private final static int MAX_BALLOON_LEVELS = 20;
    /**
     * Celebration drawables, loaded lazily and shared by every caller; celebrationAnimation drops
     * and reloads one each time it is played.
     */
    private static AnimationDrawable sCelebrationAnimation1;
    private static AnimationDrawable sCelebrationAnimation10;
    private static AnimationDrawable sCelebrationAnimation20;
    /**
     * Parent width captured on the first layout pass that setupBalloons waits for; 0 means not yet
     * measured. Once set, every later stacked layout reuses this value instead of measuring its
     * own parent.
     */
    private static int sBalloonableWidth = 0;

    /**
     * Entry point for the text style: preloads the three celebration drawables, then shows the
     * count, wires the balloon tap and sets up the count label. The parent must hold views with
     * ids balloon_static and balloon_count, and balloon_floater for the tap animations.
     */
    public static void setupTextBalloons(final FragmentActivity activity, final ViewGroup parentLayout, final Balloonable balloonable, final Runnable onClick) {
        getCelebrationAnimation1(parentLayout.getContext());
        getCelebrationAnimation10(parentLayout.getContext());
        getCelebrationAnimation20(parentLayout.getContext());

        setupTextBalloonCount(parentLayout, balloonable);
        setupTextBalloonClickListener(activity, parentLayout, balloonable, onClick);
        setupTextBalloonLabel(activity, parentLayout, balloonable);
    }

    private static void setupTextBalloonCount(final ViewGroup parentLayout, final Balloonable balloonable) {
        final BalloonView balloonView = (BalloonView)parentLayout.findViewById(R.id.balloon_static);
        balloonView.setCount(balloonable.getBalloonCount());
    }

    /**
     * Shows the count as plain text only when positive; a zero count clears the text.
     */
    private static void setupTextBalloonLabel(final FragmentActivity activity, final ViewGroup parentLayout, final Balloonable balloonable) {
        final TextView balloonLabel = (TextView)parentLayout.findViewById(R.id.balloon_count);
        final int balloonCount = balloonable.getBalloonCount();

        if (balloonCount > 0) {
            balloonLabel.setText(String.valueOf(balloonCount));
            balloonLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ValidClickChecker.allowClick()) {
                        // This launcher also passes postUserId, which the stacked-style launchers
                        // below do not send.
                        Intent intent = new Intent(activity, BalloonerListActivity.class);
                        intent.putExtra("flyerId", balloonable.getFlyerId());
                        intent.putExtra("postId", balloonable.getPostId());
                        intent.putExtra("postUserId", balloonable.getPostUserId());
                        intent.putExtra("dateTime", balloonable.getDateTime());
                        activity.startActivity(intent);
                        // The transition override follows startActivity so it applies to the
                        // activity just started.
                        activity.overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
                    }
                }
            });
        } else {
            balloonLabel.setText("");
        }
    }

    private static void setupTextBalloonClickListener(final FragmentActivity activity, final ViewGroup parentLayout, final Balloonable balloonable, final Runnable onClick) {
        final BalloonView balloonView = (BalloonView)parentLayout.findViewById(R.id.balloon_static);
        balloonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isBalloonable() false means the current user already ballooned, so a tap removes
                // the balloon; otherwise it adds one. Either way the count changes later, when the
                // chosen animation reaches its midpoint or end.
                final boolean hasUserBallooned = !balloonable.isBalloonable();
                if (hasUserBallooned) {
                    // true: a remove started by the user is sent to the server, unlike the sign-up
                    // decline path.
                    removeTextBallooner(activity, parentLayout, balloonable, true);
                } else {
                    addTextBallooner(activity, parentLayout, balloonable);
                }

                // The caller's callback runs right after the animation starts, before the count
                // has changed.
                if (onClick != null) {
                    onClick.run();
                }
            }
        });
    }

    /**
     * Wraps the increment in an Action that animateAddTextBallooner runs when the floater reaches
     * its top, so the number changes mid-animation rather than on tap.
     */
    private static void addTextBallooner(final FragmentActivity activity, final ViewGroup parentLayout, final Balloonable balloonable) {
        final Action incrementAction = new Action() {
            @Override
            public void execute() {
                final BalloonView balloonView = (BalloonView)parentLayout.findViewById(R.id.balloon_static);
                balloonable.addBallooner();
                balloonView.setCount(balloonable.getBalloonCount());

                // Sign-up gate. After sign-up the add is sent, and undone if the server refuses it.
                // If the user declines, the local add is undone with no server call.
                SignUpUtil.SignUpWall((RennoraBaseActivity) parentLayout.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        new AddRemoveBalloonCommand(balloonable, true) {
                            @Override
                            public void onFailure(String error) {
                                if (error != null) {
                                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                                }
                                // Passes null as the previous ballooner, whereas the stacked-style
                                // failure path passes the one returned by addBallooner.
                                balloonable.removeBalloonerAndRestorePrevious(null);
                                balloonView.setCount(balloonable.getBalloonCount());
                                setupTextBalloonLabel(activity, parentLayout, balloonable);
                            }
                        }.execute();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The decline path also plays the explosion animation before the local
                        // decrement.
                        removeTextBallooner(activity, parentLayout, balloonable, false);
                    }
                });

                // The label is refreshed right after the local increment, before sign-up or the
                // server reply, so it shows the new count optimistically.
                setupTextBalloonLabel(activity, parentLayout, balloonable);
            }
        };

        animateAddTextBallooner(parentLayout, balloonable, incrementAction);
    }

    /**
     * Mirrors addTextBallooner: the decrement runs when the explosion animation ends; sendApiCall
     * false gives a local-only undo.
     */
    private static void removeTextBallooner(final FragmentActivity activity, final ViewGroup parentLayout, final Balloonable balloonable, final boolean sendApiCall) {
        final Action decrementAction = new Action() {
            @Override
            public void execute() {
                final BalloonView balloonView = (BalloonView)parentLayout.findViewById(R.id.balloon_static);
                balloonable.removeBalloonerAndRestorePrevious(null);
                balloonView.setCount(balloonable.getBalloonCount());

                // Only a user-started remove reaches the server; the sign-up decline path skips it
                // because its add was never sent.
                if (sendApiCall) {
                    new AddRemoveBalloonCommand(balloonable, false) {
                        @Override
                        public void onSuccess() {
                            // After a successful remove with balloons left, the first entry of the
                            // fetched list becomes the first ballooner; an empty list leaves it
                            // unchanged.
                            if (balloonable.getBalloonCount() > 0) {
                                new GetBalloonersCommand(balloonable.getFlyerId(), balloonable.getPostId()) {
                                    @Override
                                    public void onSuccess(List<Ballooner> ballooners) {
                                        if (ballooners.size() > 0) {
                                            balloonable.setFirstBallooner(ballooners.get(0));
                                        }
                                    }
                                }.execute();
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            if (error != null) {
                                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                            }
                            // A refused remove re-adds locally and redraws both count and label.
                            balloonable.addBallooner();
                            balloonView.setCount(balloonable.getBalloonCount());
                            setupTextBalloonLabel(activity, parentLayout, balloonable);
                        }
                    }.execute();
                }

                // Like the add path, the label changes before the server answers.
                setupTextBalloonLabel(activity, parentLayout, balloonable);
            }
        };
        animateRemoveTextBallooner(parentLayout, balloonable, decrementAction);
    }

    /**
     * The floater shows count+1, rises 10dp over 100 ms, then falls back over 100 ms, while the
     * static view is hidden. The increment and celebration run between the two legs.
     */
    private static void animateAddTextBallooner(final ViewGroup parentLayout, final Balloonable balloonable, final Action incrementAction) {
        final BalloonView balloonView = (BalloonView)parentLayout.findViewById(R.id.balloon_static);
        final BalloonView floaterView = (BalloonView)parentLayout.findViewById(R.id.balloon_floater);

        floaterView.setFloater(true);
        // Read before the increment runs, so count+1 matches what execute produces: a count of 9
        // shows 10 on the floater and triggers the 10 celebration.
        final int balloonCount = balloonable.getBalloonCount();
        floaterView.setCount(balloonCount + 1);

        // Both legs animate the absolute y property using balloonView.getTop(), so the floater is
        // assumed to share the static view's parent coordinates.
        final ObjectAnimator floaterUpAnimation = ObjectAnimator.ofFloat(
                floaterView, "y",
                balloonView.getTop(),
                balloonView.getTop() - UIUtils.convertDpToPixel(10, parentLayout.getContext()));
        floaterUpAnimation.setDuration(100);
        floaterUpAnimation.setInterpolator(new LinearInterpolator());

        final ObjectAnimator floaterDownAnimation = ObjectAnimator.ofFloat(
                floaterView, "y",
                balloonView.getTop() - UIUtils.convertDpToPixel(10, parentLayout.getContext()),
                balloonView.getTop());
        floaterDownAnimation.setDuration(100);
        floaterDownAnimation.setInterpolator(new LinearInterpolator());

        floaterUpAnimation.addListener(new BasicAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (incrementAction != null) {
                    incrementAction.execute();
                }

                celebrationAnimation(balloonCount + 1, balloonView, parentLayout);

                // The down leg starts only after the increment, so the count is already updated
                // when the views swap back.
                floaterDownAnimation.start();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                balloonView.setVisibility(View.INVISIBLE);
                floaterView.setVisibility(View.VISIBLE);
            }
        });
        floaterDownAnimation.addListener(new BasicAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Swapping back restores the static view, now showing the new count.
                balloonView.setVisibility(View.VISIBLE);
                floaterView.setVisibility(View.INVISIBLE);
            }
        });
        floaterUpAnimation.start();
    }

    /**
     * Reuses the floater view as an explosion: scales it from 1.56 to 3.0 on both axes over 200
     * ms, then runs the decrement.
     */
    private static void animateRemoveTextBallooner(final ViewGroup parentLayout, final Balloonable balloonable, final Action onDecrementAction) {
        final BalloonView explosionView = (BalloonView)parentLayout.findViewById(R.id.balloon_floater);
        explosionView.setExplosion(true);

        final AnimatorSet animationExplosionSet = new AnimatorSet();

        ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(explosionView, "scaleX", 1.56f, 3.0f);
        ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(explosionView, "scaleY", 1.56f, 3.0f);

        animationExplosionSet.playTogether(scaleXAnimation, scaleYAnimation);
        animationExplosionSet.setDuration(200);

        animationExplosionSet.addListener(new BasicAnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                explosionView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                if (onDecrementAction != null) {
                    onDecrementAction.execute();
                }
                // The reset returns the floater to scale 1 with the explosion flag off, so the
                // next add animation can reuse it. GONE hides it until the add animation sets it
                // VISIBLE again.
                explosionView.setVisibility(View.GONE);
                explosionView.setScaleX(1);
                explosionView.setScaleY(1);
                explosionView.setExplosion(false);
            }
        });

        animationExplosionSet.start();
    }

    /**
     * Chooses a drawable by the new count: 1 uses the first, 10 the second, and any other multiple
     * of 10 (20, 30, 40...) the third. Any other count returns without posting. The 10 check comes
     * before the modulo check, so 10 never falls into the third case.
     */
    private static void celebrationAnimation(final int balloonCount, final View balloonView, final ViewGroup parentView) {
        AnimationDrawable celebrationAnimation;
        if (balloonCount == 1) {
            celebrationAnimation = getCelebrationAnimation1(parentView.getContext());
        } else if (balloonCount == 10) {
            celebrationAnimation = getCelebrationAnimation10(parentView.getContext());
        } else if (balloonCount % 10 == 0) {
            celebrationAnimation = getCelebrationAnimation20(parentView.getContext());
        } else {
            return;
        }

        // The event carries an 800 ms duration, the anchor view and a 300dp square size for the
        // drawable.
        final int explosionSize = (int)UIUtils.convertDpToPixel(300, parentView.getContext());
        BusProvider.post(new ShowAnimationEvent(celebrationAnimation, 800, balloonView, explosionSize, explosionSize));

        // After the same 800 ms the played drawable is dropped from its cache and a fresh one is
        // loaded, so the next celebration gets a new AnimationDrawable instance instead of the one
        // just handed to the event.
        parentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (balloonCount == 1) {
                    sCelebrationAnimation1 = null;
                    getCelebrationAnimation1(parentView.getContext());
                } else if (balloonCount == 10) {
                    sCelebrationAnimation10 = null;
                    getCelebrationAnimation10(parentView.getContext());
                } else if (balloonCount % 10 == 0) {
                    sCelebrationAnimation20 = null;
                    getCelebrationAnimation20(parentView.getContext());
                }
            }
        }, 800);
    }

    /**
     * Entry point for the stacked style. It adds the other users' balloons (center plus yellow and
     * blue backing) when there are any, then the user's balloon, then a list button for a Flyer or
     * a link text otherwise. It then fills the footer and, if the user already ballooned, replays
     * the fly-up with no animation. Each call adds new views and removes none;
     * layoutBelowResourceId anchors the balloons below that view.
     */
    public static void setupBalloons(final RennoraBaseActivity activity, final RelativeLayout parentLayout, final Balloonable balloonable, int layoutBelowResourceId) {

        // Pre-load drawables
        getCelebrationAnimation1(parentLayout.getContext());
        getCelebrationAnimation10(parentLayout.getContext());
        getCelebrationAnimation20(parentLayout.getContext());

        final Context context = parentLayout.getContext();
        final boolean hasUserBallooned = !balloonable.isBalloonable();
        final int balloonCount = balloonable.getBalloonCount();
        // The other users' count excludes the user's own balloon: a count of 5 gives 4 when the
        // user ballooned, and 5 otherwise.
        final int balloonCountWithoutUser = hasUserBallooned ? balloonCount - 1 : balloonCount;
        // Creating the user's balloon also installs its tap listener, which uses balloonCount as
        // the number of other balloons.
        final Button usersBalloon = createUsersBalloon(activity, context, balloonable, parentLayout, balloonCount, hasUserBallooned);
        if (balloonCountWithoutUser > 0) {
            // The center balloon starts on the last frame of its animation, so it appears already
            // inflated.
            final Button existingBalloon = createBalloonImage(context, R.id.existingBalloonImage, balloonCountWithoutUser, true);
            setBalloonToFinalImage(existingBalloon);

            final Button yellowBGBalloon = createBalloonImage(context, R.id.existingYellowBGBalloonImage, balloonCountWithoutUser, true);
            yellowBGBalloon.setBackgroundResource(R.drawable.balloon_level1_float_up_42);
            final Button blueBGBalloon = createBalloonImage(context, R.id.existingBlueBGBalloonImage, balloonCountWithoutUser, true);
            blueBGBalloon.setBackgroundResource(R.drawable.balloon_level2_float_up_42);

            // RelativeLayout draws children in the order they are added, so the two backing
            // balloons sit under the center one. The user's balloon, added later, sits on top of
            // all three.
            parentLayout.addView(yellowBGBalloon, getBalloonLayoutParams(context, layoutBelowResourceId));
            parentLayout.addView(blueBGBalloon, getBalloonLayoutParams(context, layoutBelowResourceId));

            parentLayout.addView(existingBalloon, getBalloonLayoutParams(context, layoutBelowResourceId));

            // Alpha rather than visibility keeps the three balloons laid out, so their X and Y are
            // known, while they stay nearly invisible until positioned.
            hideOtherBalloons(parentLayout, false);

            // Positions depend on the laid-out width, so wait for layout when it is not known yet
            final int otherBalloonCount = balloonCountWithoutUser;
            // Places the stack at the height for the other users' count, measured from the center
            // balloon's laid-out Y. It shows yellow backing at 10+ others and blue at 20+.
            final Runnable onLaidOut = new Runnable() {
                @Override
                public void run() {
                    final float balloonOffsetPadding = getBalloonOffsetPadding(sBalloonableWidth, balloonable);
                    final float otherBalloonsStartY = getBalloonPosition(existingBalloon.getY(),
                            balloonOffsetPadding,
                            getBalloonTargetMaxHeight(sBalloonableWidth, balloonOffsetPadding),
                            otherBalloonCount, context, balloonable);
                    setupOtherUsersBalloonPositions(existingBalloon.getX(), otherBalloonsStartY, context, otherBalloonCount, parentLayout);
                    showOtherBalloons(parentLayout, otherBalloonCount, true);
                }
            };

            // On the first stacked layout the width is unknown, so the placement waits for a
            // layout pass. Later layouts reuse the cached width and place at once.
            if (sBalloonableWidth == 0) {
                existingBalloon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Passes where the balloon has not yet been placed below its anchor (Y at
                        // or below 0) are skipped, and the listener stays registered until a pass
                        // places it.
                        if (existingBalloon.getY() <= 0) {
                            return;
                        }
                        // The removal method was renamed at API 16; the older name is used below
                        // that level.
                        if (Build.VERSION.SDK_INT < 16) {
                            existingBalloon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            existingBalloon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        // The parent's width is stored statically here, and every later
                        // setupBalloons call skips this wait.
                        sBalloonableWidth = parentLayout.getWidth();
                        onLaidOut.run();
                    }
                });
            } else {
                onLaidOut.run();
            }
        }
        // Added last so it is drawn above the other users' balloons it flies over.
        parentLayout.addView(usersBalloon, getBalloonLayoutParams(context, layoutBelowResourceId));

        setBalloonClickListener(activity, balloonable, balloonCount, usersBalloon, parentLayout, false);

        // A Flyer gets an icon button opening the ballooner list; any other Balloonable gets a
        // link text left of the user's balloon, filled in by updateFooter.
        if (balloonable instanceof Flyer) {
            final ImageButton balloonersButton = new ImageButton(context);
            balloonersButton.setId(R.id.ballooner_list_button);
            balloonersButton.setImageResource(R.drawable.balloon_text_list);
            balloonersButton.setBackgroundDrawable(null);
            balloonersButton.setFocusable(false);
            balloonersButton.setFocusableInTouchMode(false);
            balloonersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ValidClickChecker.allowClick()) {
                        Intent intent = new Intent(activity, BalloonerListActivity.class);
                        intent.putExtra("flyerId", balloonable.getFlyerId());
                        intent.putExtra("postId", balloonable.getPostId());
                        intent.putExtra("dateTime", balloonable.getDateTime());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
                    }
                }
            });
            final int marginRight = (int)UIUtils.convertDpToPixel(25, context);
            // A negative top margin of 7dp pulls the button up over the bottom of the view it sits
            // below.
            final int marginTop = (int) -UIUtils.convertDpToPixel(7, context);
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.flyerListItem);
            // -1 is RelativeLayout.TRUE, so this rule aligns the button to the parent's right
            // edge.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            layoutParams.setMargins(0, marginTop, marginRight, 0);
            parentLayout.addView(balloonersButton, layoutParams);
        } else {
            // The text is padded 20dp on the left, top and bottom, and its right margin is minus
            // that amount, so it reaches under the balloon's left edge.
            final int paddingAmount = (int) UIUtils.convertDpToPixel(20, context);
            final RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.balloonImage);
            relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.balloonImage);
            relativeLayoutParams.setMargins(0, 0, -paddingAmount, 0);

            final TextView balloonText = new TextView(context);
            balloonText.setId(R.id.balloonLinkText);
            // This colour is replaced when updateFooter runs just below, which sets R.color.blue
            // in both of its branches.
            balloonText.setTextColor(Color.parseColor("#0d7aff"));
            balloonText.setPadding(paddingAmount, paddingAmount, 0, paddingAmount);
            balloonText.setGravity(Gravity.RIGHT);
            balloonText.setMaxLines(2);
            parentLayout.addView(balloonText, relativeLayoutParams);
        }

        // Fills the footer once the views exist, since updateFooter looks them up by id and does
        // nothing when they are missing.
        updateFooter(activity, balloonable, parentLayout);
        parentLayout.setTag(balloonable);

        // An existing balloon from this user is moved to its stacked spot by replaying the fly-up
        // with zero durations and no server call.
        if (hasUserBallooned) {
            final Runnable onLaidOut = new Runnable() {
                @Override
                public void run() {
                    setBalloonClickListener(activity, balloonable, balloonCount, usersBalloon, parentLayout, true);
                }
            };

            // This wait does not store sBalloonableWidth; it only delays the replay until the
            // user's balloon has a Y above 0.
            if (sBalloonableWidth == 0) {
                usersBalloon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (usersBalloon.getY() <= 0) {
                            return;
                        }
                        if (Build.VERSION.SDK_INT < 16) {
                            usersBalloon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            usersBalloon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        onLaidOut.run();
                    }
                });
            } else {
                onLaidOut.run();
            }
        }
    }

    /**
     * Moves the backing balloons 7dp up and 7dp to either side of the given point; the center
     * balloon only gets its Y, its text and its last frame. Example: if 7dp is 14px, x 500 and Y
     * 300 put yellow at (486, 286) and blue at (514, 286).
     */
    private static void setupOtherUsersBalloonPositions(float x, float otherBalloonsStartY, Context context, int balloonCount, RelativeLayout parentView) {
        final Button existingBalloon = (Button)parentView.findViewById(R.id.existingBalloonImage);
        final Button yellowBGBalloon = (Button)parentView.findViewById(R.id.existingYellowBGBalloonImage);
        final Button blueBGBalloon = (Button)parentView.findViewById(R.id.existingBlueBGBalloonImage);
        final int offsetAmount = getBackgroundBalloonOffsetAmount(context);

        if (yellowBGBalloon != null) {
            yellowBGBalloon.setY(otherBalloonsStartY - offsetAmount);
            yellowBGBalloon.setX(x - offsetAmount);
        }
        if (blueBGBalloon != null) {
            blueBGBalloon.setY(otherBalloonsStartY - offsetAmount);
            blueBGBalloon.setX(x + offsetAmount);
        }
        if (existingBalloon != null) {
            existingBalloon.setY(otherBalloonsStartY);
            setBalloonText(balloonCount, existingBalloon);
            setBalloonToFinalImage(existingBalloon);
        }
    }

    /**
     * Hides the center balloon and, unless justCenterBalloon is true, both backing balloons too.
     */
    private static void hideOtherBalloons(final RelativeLayout parentView, final boolean justCenterBalloon) {
        hideBalloon((Button)parentView.findViewById(R.id.existingBalloonImage));
        if (!justCenterBalloon) {
            hideBalloon((Button)parentView.findViewById(R.id.existingYellowBGBalloonImage));
            hideBalloon((Button)parentView.findViewById(R.id.existingBlueBGBalloonImage));
        }
    }

    /**
     * Does nothing when there is no center balloon. The thresholds match setBalloonBackground's
     * colour tiers: yellow backing shows from 10, blue from 20. Example: 15 shows yellow and hides
     * blue.
     */
    private static void showOtherBalloons(final RelativeLayout parentView, final int balloonCount, boolean showCenterBalloon) {
        final Button existing = (Button)parentView.findViewById(R.id.existingBalloonImage);
        final Button yellow = (Button)parentView.findViewById(R.id.existingYellowBGBalloonImage);
        final Button blue = (Button)parentView.findViewById(R.id.existingBlueBGBalloonImage);

        if (existing != null) {
            if (showCenterBalloon) {
                showBalloon(existing);
            } else {
                hideBalloon(existing);
            }
            if (balloonCount > 9) {
                showBalloon(yellow);
            } else {
                hideBalloon(yellow);
            }
            if (balloonCount > 19) {
                showBalloon(blue);
            } else {
                hideBalloon(blue);
            }
        }
    }

    /**
     * Alpha 0.01 instead of a visibility change keeps the balloon in layout with its position and
     * size intact.
     */
    private static void hideBalloon(final Button balloon) {
        balloon.setAlpha(0.01f);
    }

    private static void showBalloon(final Button balloon) {
        balloon.setAlpha(1.0f);
    }

    /**
     * Colours the user's balloon for the total after their own balloon: balloonCount as is when
     * they already ballooned, otherwise balloonCount+1. Example: 9 others, not yet ballooned,
     * gives 10, a blue balloon. An existing balloon also starts on its last frame.
     */
    private static Button createUsersBalloon(final RennoraBaseActivity activity, final Context context, final Balloonable balloonable, final RelativeLayout relativeLayout, final int balloonCount, final boolean userHasBalloonedFlyer) {
        final Button imageView = createBalloonImage(context, R.id.balloonImage, userHasBalloonedFlyer ? balloonCount : balloonCount + 1, userHasBalloonedFlyer);
        setBalloonClickListener(activity, balloonable, balloonCount, imageView, relativeLayout, false);
        return imageView;
    }

    /**
     * The background set by setBalloonBackground is cast to AnimationDrawable, so each balloon
     * resource must be an animation list. Selecting the last frame shows the end state without
     * playing it.
     */
    private static Button createBalloonImage(final Context context, final int id, final int balloonCount, boolean setOnFinalFrame) {
        final Button imageView = new Button(context);
        imageView.setClickable(true);
        imageView.setFocusable(false);
        imageView.setFocusableInTouchMode(false);
        imageView.setId(id);
        imageView.setTextColor(context.getResources().getColor(R.color.white));
        setBalloonBackground(balloonCount, imageView);
        if (setOnFinalFrame) {
            final AnimationDrawable balloonAnimation = (AnimationDrawable)imageView.getBackground();
            balloonAnimation.selectDrawable(balloonAnimation.getNumberOfFrames() - 1);
        }
        return imageView;
    }

    /**
     * Colour tiers: below 10 yellow, 10 to 19 blue, 20 and up red. Example: 19 is blue, 20 is red.
     */
    private static void setBalloonBackground(final int balloonCount, final Button imageView) {
        if (balloonCount < 10) {
            imageView.setBackgroundResource(R.drawable.balloon_animation_yellow);
        } else if (balloonCount < 20) {
            imageView.setBackgroundResource(R.drawable.balloon_animation_blue);
        } else {
            imageView.setBackgroundResource(R.drawable.balloon_animation_red);
        }
    }

    /**
     * Right-aligned below the anchor. Margins of -20dp top and -7dp right pull each balloon up
     * over the anchor's bottom and past the parent's right padding or edge.
     */
    private static RelativeLayout.LayoutParams getBalloonLayoutParams(final Context context, final int resourceIdOfImageForBallonToGoBelow) {
        final RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, resourceIdOfImageForBallonToGoBelow);
        relativeLayoutParams.setMargins(0, (int) -UIUtils.convertDpToPixel(20, context),
                (int) -UIUtils.convertDpToPixel(7, context), 0);
        return relativeLayoutParams;
    }

    /**
     * A Flyer only toggles its list button: visible when any balloons exist, INVISIBLE (space
     * kept) when none. Other items get a sentence built from the count and the first ballooner.
     */
    private static void updateFooter(final RennoraBaseActivity activity, final Balloonable balloonable, final RelativeLayout parentView) {
        if (balloonable instanceof Flyer) {
            final ImageButton balloonersButton = (ImageButton)parentView.findViewById(R.id.ballooner_list_button);
            if (balloonersButton != null) {
                if (balloonable.getBalloonCount() > 0) {
                    balloonersButton.setVisibility(View.VISIBLE);
                } else {
                    balloonersButton.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            final TextView balloonText = (TextView)parentView.findViewById(R.id.balloonLinkText);
            if (balloonText != null) {
                final Context context = balloonText.getContext();
                final Ballooner firstBallooner = balloonable.getFirstBallooner();

                // With no balloons the text becomes a prompt and its tap listener is removed, so
                // tapping it opens nothing.
                if (balloonable.getBalloonCount() == 0) {
                    balloonText.setText("Balloon this!");
                    balloonText.setTextColor(context.getResources().getColor(R.color.blue));
                    balloonText.setOnClickListener(null);
                } else {
                    balloonText.setTextColor(context.getResources().getColor(R.color.blue));
                    // Only the first ballooner is checked, so the "You" wording appears only when
                    // the current user is that first entry.
                    final boolean isSelfInList =  isUserInBalloonerList(firstBallooner);

                    if (isSelfInList) {
                        // The count includes the user, so others are count-1. Example: 3 gives
                        // "You & 2 people"; 2 uses the singular wording.
                        if (balloonable.getBalloonCount() == 1) {
                            balloonText.setText(Html.fromHtml("You<br>ballooned this!"));
                        } else if (balloonable.getBalloonCount() == 2) {
                            balloonText.setText(Html.fromHtml("You & 1 person<br>ballooned this"));
                        } else {
                            balloonText.setText(Html.fromHtml("You & " + String.valueOf(balloonable.getBalloonCount() - 1) + " people<br>ballooned this"));
                        }
                    } else {
                        if (firstBallooner != null) {
                            String firstUserName = "";
                            // Only the first word of the full name is shown, HTML-escaped so
                            // characters such as < or & display literally under Html.fromHtml. A
                            // name of only spaces splits to an empty array and leaves the name
                            // empty.
                            final String[] nameParts = firstBallooner.getUserFullName().split(" ");
                            if (nameParts.length > 0) {
                                firstUserName = TextUtils.htmlEncode(nameParts[0]);
                            }

                            if (balloonable.getBalloonCount() == 1) {
                                balloonText.setText(Html.fromHtml(firstUserName + "<br>ballooned this!"));
                            } else if (balloonable.getBalloonCount() == 2) {
                                balloonText.setText(Html.fromHtml(firstUserName + " & 1 person<br>ballooned this!"));
                            } else {
                                balloonText.setText(Html.fromHtml(firstUserName + " & " + String.valueOf(balloonable.getBalloonCount() - 1) + " people<br>ballooned this!"));
                            }
                        } else {
                            // Without a known first ballooner the sentence falls back to the bare
                            // count.
                            if (balloonable.getBalloonCount() == 1) {
                                balloonText.setText(Html.fromHtml("1 person<br>ballooned this!"));
                            } else {
                                balloonText.setText(Html.fromHtml(String.valueOf(balloonable.getBalloonCount()) + " people<br>ballooned this!"));
                            }
                        }
                    }

                    // The listener is reinstalled on every update; this launcher sends no
                    // postUserId.
                    balloonText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ValidClickChecker.allowClick()) {
                                Intent intent = new Intent(activity, BalloonerListActivity.class);
                                intent.putExtra("flyerId", balloonable.getFlyerId());
                                intent.putExtra("postId", balloonable.getPostId());
                                intent.putExtra("dateTime", balloonable.getDateTime());
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
                            }
                        }
                    });

                    // The fade-in over 500 ms runs only when the text was hidden with GONE, which
                    // executeBalloonClick and popBalloon do when their animations start. Otherwise
                    // the text just changes in place.
                    if (balloonText.getVisibility() == View.GONE) {
                        balloonText.setVisibility(View.VISIBLE);
                        ObjectAnimator animToPreviousPosition = ObjectAnimator.ofFloat(balloonText, "alpha", 0, 1);
                        animToPreviousPosition.setDuration(500);
                        animToPreviousPosition.start();
                    }
                }
            }
        }
    }

    /**
     * False for a null ballooner. TextUtils.equals compares the two ids and treats two nulls as
     * equal.
     */
    public static boolean isUserInBalloonerList(final Ballooner ballooner) {
        return ballooner != null && TextUtils.equals(ballooner.getUserId(), RennoraApplication.getCurrentUser().getId());
    }

    /**
     * Three modes. A replay whose balloon has no Y yet waits 20 ms once and then runs, without
     * checking again. A replay with a Y runs at once. A live balloon gets a tap listener that runs
     * the flight with the sign-up check.
     */
    private static void setBalloonClickListener(final RennoraBaseActivity activity, final Balloonable balloonable, final int balloonCount, final Button imageView, final RelativeLayout parentView, final boolean skipAnimation) {
        final Context context = imageView.getContext();

        if (imageView.getY() == 0 && skipAnimation) {
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    executeBalloonClick(activity, imageView, imageView, parentView, balloonable, balloonCount, context, skipAnimation, false);
                }
            }, 20);
        } else if (skipAnimation) {
            executeBalloonClick(activity, imageView, imageView, parentView, balloonable, balloonCount, context, skipAnimation, false);
        } else {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeBalloonClick(activity, v, imageView, parentView, balloonable, balloonCount, context, skipAnimation, true);
                }
            });
        }
    }

    /**
     * Clears the tap listener first, so further taps cannot start a second flight. It computes
     * three heights: the stack top for the other users, the top with the user's balloon added, and
     * an overshoot just above it. It then flies startY to the stack top (1000 ms), to the
     * overshoot (100 ms) and back down (100 ms); all durations are 0 on replay.
     */
    private static void executeBalloonClick(final RennoraBaseActivity activity, final View v, final Button imageView, final RelativeLayout parentView, final Balloonable balloonable, final int balloonCount, final Context context, final boolean skipAnimation, final boolean authCheck) {
        imageView.setOnClickListener(null);

        float previousYPosition;
        final float currentYPosition;
        final int width = parentView.getWidth();
        final float startY = v.getY();
        final float padding = getBalloonOffsetPadding(width, balloonable);
        final float flyerPercentHeight = getBalloonTargetMaxHeight(width, padding);
        // On replay balloonCount includes the user, so 1 is subtracted; on a live tap it is
        // already the others' count. Example: replay of 5 gives 4 others, the stack top uses 4 and
        // the final height uses 5.
        final int otherBalloonCount = skipAnimation ? balloonCount - 1 : balloonCount;
        currentYPosition = getBalloonPosition(startY, padding, flyerPercentHeight, otherBalloonCount + 1, context, balloonable);
        // With no other balloons there is no stack to meet, so the first leg goes straight to the
        // final height.
        if (otherBalloonCount > 0) {
            previousYPosition = getBalloonPosition(startY, padding, flyerPercentHeight, otherBalloonCount, context, balloonable);
        } else {
            previousYPosition = currentYPosition;
        }

        // Overshoot is 2% of the parent width above the final height: a 1000px width puts it 20px
        // higher.
        final float overShootPosition = currentYPosition - (width * .02f);

        final AnimatorSet animatorSet = new AnimatorSet();
        final ObjectAnimator animToPreviousPosition = ObjectAnimator.ofFloat(imageView, "y", startY, previousYPosition);
        animToPreviousPosition.setDuration(skipAnimation ? 0 : 1000);
        animToPreviousPosition.setInterpolator(new LinearInterpolator());
        animToPreviousPosition.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // The other balloons hide as the user's balloon reaches their stack top;
                // completeBalloonAnimation shows the backing ones again at the new height.
                final Button existingImage = (Button)parentView.findViewById(R.id.existingBalloonImage);
                if (existingImage != null) {
                    hideOtherBalloons(parentView, false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        final ObjectAnimator animateToPassedPosition = ObjectAnimator.ofFloat(imageView, "y", previousYPosition, overShootPosition);
        animateToPassedPosition.setDuration(skipAnimation ? 0 : 100);
        animateToPassedPosition.setInterpolator(new LinearInterpolator());

        final ObjectAnimator animFinish = ObjectAnimator.ofFloat(imageView, "y", overShootPosition, currentYPosition);
        animFinish.setDuration(skipAnimation ? 0 : 100);
        animFinish.setInterpolator(new LinearInterpolator());

        final float previousYPositionFinal = previousYPosition;
        animateToPassedPosition.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Celebration only on a live tap, where balloonCount is the others' count and +1
                // is the new total.
                if (!skipAnimation) {
                    celebrationAnimation(balloonCount + 1, imageView, parentView);
                }
                // Runs as the overshoot leg ends, while the settle leg is still playing, so the
                // label, listener and backing-balloon spread start before the balloon comes to
                // rest.
                completeBalloonAnimation(activity, balloonCount, imageView, balloonable, startY, currentYPosition, previousYPositionFinal, parentView, overShootPosition, skipAnimation, authCheck);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // The link text is hidden with GONE during the flight; updateFooter fades it back in.
        final TextView balloonerText = (TextView)parentView.findViewById(R.id.balloonLinkText);
        if (balloonerText != null) {
            balloonerText.setVisibility(View.GONE);
        }

        animatorSet.playSequentially(animToPreviousPosition, animateToPassedPosition, animFinish);
        animatorSet.start();

        // The balloon's frame animation plays alongside the flight, while a replay jumps to its
        // last frame.
        final AnimationDrawable balloonAnimation = (AnimationDrawable)imageView.getBackground();
        if (!skipAnimation) {
            balloonAnimation.start();
        } else {
            balloonAnimation.selectDrawable(balloonAnimation.getNumberOfFrames() - 1);
        }
    }

    /**
     * Each getter loads its drawable only while its cache field is null; the cast requires an
     * animation-list resource.
     */
    private static AnimationDrawable getCelebrationAnimation1(Context context) {
        if (sCelebrationAnimation1 == null) {
            sCelebrationAnimation1 = (AnimationDrawable) context.getResources().getDrawable(R.drawable.balloon_animation_celebration);
        }
        return sCelebrationAnimation1;
    }

    private static AnimationDrawable getCelebrationAnimation10(Context context) {
        if (sCelebrationAnimation10 == null) {
            sCelebrationAnimation10 = (AnimationDrawable) context.getResources().getDrawable(R.drawable.balloon_animation_celebration_10);
        }
        return sCelebrationAnimation10;
    }

    private static AnimationDrawable getCelebrationAnimation20(Context context) {
        if (sCelebrationAnimation20 == null) {
            sCelebrationAnimation20 = (AnimationDrawable) context.getResources().getDrawable(R.drawable.balloon_animation_celebration_20);
        }
        return sCelebrationAnimation20;
    }

    /**
     * Finishes a flight. updateBalloonCount is the new total: others+1 on a live tap, or
     * balloonCount on replay, which already includes the user. The tap listener is swapped for a
     * pop listener given the others' count, updateBalloonCount-1. A live tap then adds locally and
     * sends the add, through the sign-up check when authCheck is set.
     */
    private static void completeBalloonAnimation(final RennoraBaseActivity activity, final int balloonCount, final Button imageView,
                                                 final Balloonable balloonable, final float startY, final float targetYPosition,
                                                 final float previousYPosition, final RelativeLayout parentView,
                                                 final float overShootPosition, final boolean skipAddCall, final boolean authCheck) {
        final int updateBalloonCount = skipAddCall ? balloonCount : balloonCount + 1;
        setBalloonText(updateBalloonCount, imageView);
        setBalloonPopClickListener(activity, balloonable, startY, targetYPosition,
                previousYPosition, imageView, updateBalloonCount - 1, parentView, true);
        // Below API 11 a transparent button is also laid over the balloon's new height to forward
        // taps.
        addMagicalPreHoneycombButton(parentView, activity, imageView, startY, targetYPosition);

        final View existing = parentView.findViewById(R.id.existingBalloonImage);
        if (existing != null) {
            final float x = imageView.getX();
            setupOtherUsersBalloonPositions(x, targetYPosition, activity, balloonCount, parentView);
            // The center balloon stays hidden under the user's balloon; only the backing ones
            // return, per the new total. Example: 9 others make 10, so yellow backing shows.
            showOtherBalloons(parentView, updateBalloonCount, false);

            final float offset = getBackgroundBalloonOffsetAmount(activity);
            final AnimatorSet animatorSet = new AnimatorSet();
            // The backing balloons start at the user's balloon X and the overshoot height, then
            // spread 7dp sideways and settle 7dp above the final height, appearing to fan out
            // behind it.
            final ObjectAnimator xBlueAnimator = ObjectAnimator.ofFloat(parentView.findViewById(R.id.existingBlueBGBalloonImage), "x", x, x + offset);
            xBlueAnimator.setDuration(skipAddCall ? 0 : 100);
            xBlueAnimator.setInterpolator(new LinearInterpolator());
            final ObjectAnimator yBlueAnimator = ObjectAnimator.ofFloat(parentView.findViewById(R.id.existingBlueBGBalloonImage), "y", overShootPosition, targetYPosition - offset);
            yBlueAnimator.setDuration(skipAddCall ? 0 : 100);
            yBlueAnimator.setInterpolator(new LinearInterpolator());
            final ObjectAnimator xYellowAnimator = ObjectAnimator.ofFloat(parentView.findViewById(R.id.existingYellowBGBalloonImage), "x", x, x - offset);
            xYellowAnimator.setDuration(skipAddCall ? 0 : 100);
            xYellowAnimator.setInterpolator(new LinearInterpolator());
            final ObjectAnimator yYellowAnimator = ObjectAnimator.ofFloat(parentView.findViewById(R.id.existingYellowBGBalloonImage), "y", overShootPosition, targetYPosition - offset);
            yYellowAnimator.setDuration(skipAddCall ? 0 : 100);
            yYellowAnimator.setInterpolator(new LinearInterpolator());

            animatorSet.playTogether(xBlueAnimator, xYellowAnimator, yBlueAnimator, yYellowAnimator);
            animatorSet.start();
        }

        if (!skipAddCall) {
            // The add is applied locally before sign-up or the server call; the returned previous
            // first ballooner is kept so a refused request can restore it.
            final Ballooner previousBallooner = addNewBalloonerToFlyer(activity, balloonable, parentView);

            if (authCheck) {
                final int finalBalloonCount = updateBalloonCount;
                SignUpUtil.SignUpWall(activity, new Runnable() {
                    @Override
                    public void run() {
                        makeAddBalloonRequest(activity, balloonable, parentView, previousBallooner,
                                startY, targetYPosition, previousYPosition, imageView, finalBalloonCount - 1);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        popBalloon(activity, balloonable, startY, targetYPosition,
                                previousYPosition, imageView, finalBalloonCount - 1, parentView, false, false);
                        removeBalloonerFromFlyer(activity, balloonable, parentView, null, balloonable.getBalloonCount() == 1);
                    }
                });
            } else {
                makeAddBalloonRequest(activity, balloonable, parentView, previousBallooner,
                        startY, targetYPosition, previousYPosition, imageView, updateBalloonCount - 1);
            }
        } else {
            // A replay only refreshes the footer, since the balloon is already counted.
            updateFooter(activity, balloonable, parentView);
        }
    }

    /**
     * A refused add pops the balloon locally, as the sign-up decline does, and restores the
     * previous first ballooner.
     */
    private static void makeAddBalloonRequest(final RennoraBaseActivity activity, final Balloonable balloonable, final RelativeLayout parentView, final Ballooner previousBallooner,
                                              final float startY, final float targetYPosition, final float previousYPosition, final Button imageView, final int balloonCount) {
        new AddRemoveBalloonCommand(balloonable, true) {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure(String error) {
                try {
                    if (error != null) {
                        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    }
                    // balloonCount here is the others' count, so the pop slides the stack back to
                    // that level.
                    popBalloon(activity, balloonable, startY, targetYPosition, previousYPosition, imageView, balloonCount, parentView, false, false);
                    removeBalloonerFromFlyer(activity, balloonable, parentView, previousBallooner, true);
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    /**
     * Below API 11 adds a transparent button the size of the balloon at the balloon's new height,
     * whose clicks call performClick on the balloon. Any earlier one is removed first, so at most
     * one exists.
     */
    private static void addMagicalPreHoneycombButton(RelativeLayout parentView, final Context context, final Button imageView, final float startY, final float targetYPosition) {
        if (Build.VERSION.SDK_INT < 11) {
            removeInvisiableBalloonClickListener(parentView);

            final Button magicalButton = new Button(context);
            magicalButton.setFocusable(false);
            magicalButton.setFocusableInTouchMode(false);
            magicalButton.setVisibility(View.VISIBLE);
            magicalButton.setId(R.id.magicalBalloonButtonForPreHoneyComb);
            final RelativeLayout.LayoutParams magicalButtonParams = new RelativeLayout.LayoutParams(imageView.getWidth(), imageView.getHeight());
            magicalButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // startY - (startY - targetYPosition) equals targetYPosition: startY 600 and target
            // 275 give a top margin of 275.
            magicalButtonParams.topMargin = (int)(startY - (startY - targetYPosition));
            magicalButton.setBackgroundColor(Color.TRANSPARENT);
            parentView.addView(magicalButton, magicalButtonParams);

            magicalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    imageView.performClick();
                }
            });
        }
    }

    private static void removeInvisiableBalloonClickListener(final RelativeLayout parentView) {
        if (parentView.findViewById(R.id.magicalBalloonButtonForPreHoneyComb) != null) {
            parentView.removeView(parentView.findViewById(R.id.magicalBalloonButtonForPreHoneyComb));
        }
    }

    /**
     * Increments locally, refreshes the footer, and returns what addBallooner returns, which
     * callers keep as the restore point.
     */
    private static Ballooner addNewBalloonerToFlyer(final RennoraBaseActivity activity, final Balloonable flyer, final RelativeLayout parentView) {
        Ballooner previousBallooner = flyer.addBallooner();
        updateFooter(activity, flyer, parentView);
        return previousBallooner;
    }

    /**
     * A tap pops the balloon; existingBalloonersMinusOnePosition is the stack top for the other
     * balloons, where the stack slides back to.
     */
    private static void setBalloonPopClickListener(final RennoraBaseActivity activity,
                                                   final Balloonable balloonable,
                                                   final float startY,
                                                   final float currentYPosition,
                                                   final float existingBalloonersMinusOnePosition,
                                                   final Button balloon,
                                                   final int balloonCount,
                                                   final RelativeLayout parentView,
                                                   final boolean makeServerCall) {
        parentView.getContext();
        balloon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBalloon(activity, balloonable, startY, currentYPosition, existingBalloonersMinusOnePosition, balloon, balloonCount, parentView, makeServerCall, true);
            }
        });
    }

    /**
     * Pops the user's balloon. Its background becomes the explosion drawable at the same size,
     * scaling 0.8 to 1.5 over 200 ms. At the end it is reset at startY with the colour for
     * balloonCount+1 and a new tap listener. Meanwhile the other balloons slide down to their
     * previous stack height. makeServerCall sends the remove and removeInternalCount applies the
     * local decrement.
     */
    protected static void popBalloon(final RennoraBaseActivity activity, final Balloonable balloonable, final float startY,
                                     final float currentYPosition, final float existingBalloonersMinusOnePosition,
                                     final Button balloon, final int balloonCount, final RelativeLayout parentView,
                                     final boolean makeServerCall, final boolean removeInternalCount) {
        // Clearing the listener stops a second pop while this one animates; a fresh listener is
        // set when the explosion ends.
        balloon.setOnClickListener(null);

        final int width = balloon.getWidth();
        final int height = balloon.getHeight();
        // Width and height are read before the swap and set back, so the explosion drawable's own
        // size does not resize the Button.
        balloon.setBackgroundResource(R.drawable.balloon_explosion);
        balloon.setWidth(width);
        balloon.setHeight(height);

        final AnimatorSet animationExplosionSet = new AnimatorSet();

        ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(balloon, "scaleX", .8f, 1.5f);
        ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(balloon, "scaleY", .8f, 1.5f);

        animationExplosionSet.playTogether(scaleXAnimation, scaleYAnimation);
        animationExplosionSet.setDuration(200);

        removeInvisiableBalloonClickListener(parentView);

        animationExplosionSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                // The count text is cleared as the explosion starts, so no number shows over it.
                balloon.setText("");
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // balloonCount is the others' count, so +1 gives the colour a re-add would need: 9
                // others gives blue.
                setBalloonBackground(balloonCount + 1, balloon);
                balloon.setY(startY);
                balloon.setScaleX(1.0f);
                balloon.setScaleY(1.0f);
                balloon.setAlpha(1.0f);
                setBalloonClickListener(activity, balloonable, balloonCount, balloon, parentView, false);
                // On success with balloons left, the first ballooner is refreshed from the server
                // list. On failure the balloon is re-added locally and flown back with zero
                // durations.
                if (makeServerCall) {
                    new AddRemoveBalloonCommand(balloonable, false) {
                        @Override
                        public void onSuccess() {
                            if (balloonable.getBalloonCount() > 0) {
                                new GetBalloonersCommand(balloonable.getFlyerId(), balloonable.getPostId()) {
                                    @Override
                                    public void onSuccess(List<Ballooner> ballooners) {
                                        if (ballooners.size() > 0) {
                                            balloonable.setFirstBallooner(ballooners.get(0));
                                            updateFooter(activity, balloonable, parentView);
                                        }
                                    }
                                }.execute();
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            try {
                                if (error != null) {
                                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                                }
                                addNewBalloonerToFlyer(activity, balloonable, parentView);
                                // Passes the count after the re-add, which includes the user,
                                // matching the replay convention of setBalloonClickListener.
                                setBalloonClickListener(activity, balloonable, balloonable.getBalloonCount(), balloon, parentView, true);
                            } catch (Exception e) {
                            }
                        }
                    }.execute();
                }
                // Only a user tap sets this; the decline and refused-add paths call
                // removeBalloonerFromFlyer themselves and pass false, so the count drops only
                // once.
                if (removeInternalCount) {
                    removeBalloonerFromFlyer(activity, balloonable, parentView, null, balloonable.getBalloonCount() == 1 ? true : false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        final TextView balloonerText = (TextView)parentView.findViewById(R.id.balloonLinkText);
        if (balloonerText != null) {
            balloonerText.setVisibility(View.GONE);
        }

        animationExplosionSet.start();

        // With other balloons left, the center is shown again and the stack slides from the user's
        // height down to its own over 300 ms. The 200 ms delay lets the explosion finish first.
        if (balloonCount > 0) {
            final Button existingImage = (Button)parentView.findViewById(R.id.existingBalloonImage);
            final Button blue = (Button)parentView.findViewById(R.id.existingBlueBGBalloonImage);
            final Button yellow = (Button)parentView.findViewById(R.id.existingYellowBGBalloonImage);
            if (existingImage != null) {
                showOtherBalloons(parentView, balloonCount, true);
                setBalloonToFinalImage(existingImage);

                final int offsetAmount = getBackgroundBalloonOffsetAmount(activity);
                setupOtherUsersBalloonPositions(existingImage.getX(), currentYPosition, activity, balloonCount, parentView);
                final AnimatorSet animatorSet = new AnimatorSet();

                final ObjectAnimator previousBalloonsAnimation = ObjectAnimator.ofFloat(existingImage, "y", currentYPosition, existingBalloonersMinusOnePosition);
                previousBalloonsAnimation.setDuration(300);
                previousBalloonsAnimation.setStartDelay(200);

                float backgroundYStart = currentYPosition - offsetAmount;
                float backgroundYEnd = existingBalloonersMinusOnePosition - offsetAmount;
                final ObjectAnimator blueBalloonsAnimator = ObjectAnimator.ofFloat(blue, "y", backgroundYStart, backgroundYEnd);
                blueBalloonsAnimator.setDuration(300);
                blueBalloonsAnimator.setStartDelay(200);

                final ObjectAnimator yellowBalloonsAnimator = ObjectAnimator.ofFloat(yellow, "y", backgroundYStart, backgroundYEnd);
                yellowBalloonsAnimator.setDuration(300);
                yellowBalloonsAnimator.setStartDelay(200);

                animatorSet.playTogether(previousBalloonsAnimation, blueBalloonsAnimator, yellowBalloonsAnimator);
                animatorSet.start();
            }
        }
    }

    /**
     * One shared 7dp gap places the backing balloons in both layout and animations.
     */
    private static int getBackgroundBalloonOffsetAmount(final Context context) {
        return (int)UIUtils.convertDpToPixel(7, context);
    }

    /**
     * The animation is stopped before selecting the last frame, so a running playback cannot move
     * past it.
     */
    private static void setBalloonToFinalImage(View balloon) {
        AnimationDrawable balloonAnimation = (AnimationDrawable)balloon.getBackground();
        balloonAnimation.stop();
        balloonAnimation.selectDrawable(balloonAnimation.getNumberOfFrames() - 1);
    }

    /**
     * Local decrement plus footer refresh; the given previous ballooner is handed to
     * removeBalloonerAndRestorePrevious, which callers use to undo a refused add.
     */
    private static void removeBalloonerFromFlyer(final RennoraBaseActivity activity, final Balloonable balloonable, final RelativeLayout parentView, Ballooner previousBalloner, final boolean updateText) {
        balloonable.removeBalloonerAndRestorePrevious(previousBalloner);
        updateFooter(activity, balloonable, parentView);
    }

    /**
     * Size tiers by digit count: below 10 uses 15dp left padding and 11dp text, 10 to 99 uses 13dp
     * and 10dp, and 100 and up uses 12dp and 8dp. The -7dp top padding lifts the number, and a
     * dark grey shadow (radius 4, offset 1,1) keeps it readable on the balloon.
     */
    private static void setBalloonText(final int value, final Button imageView) {
        final Context context = imageView.getContext();
        imageView.setTypeface(FontUtil.getTypeface(imageView.getContext(), "Roboto-Regular.ttf"));
        imageView.setText(String.valueOf(value));
        if (value < 10) {
            imageView.setPadding((int) UIUtils.convertDpToPixel(15,context),(int) -UIUtils.convertDpToPixel(7,context),0,0);
            imageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        } else if (value < 100) {
            imageView.setPadding((int) UIUtils.convertDpToPixel(13,context),(int) -UIUtils.convertDpToPixel(7,context),0,0);
            imageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        } else {
            imageView.setPadding((int) UIUtils.convertDpToPixel(12,context),(int) -UIUtils.convertDpToPixel(7,context),0,0);
            imageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        }
        imageView.setShadowLayer(4, 1, 1, Color.rgb(44, 44, 44));
    }

    /**
     * Height of one step: usable width split into 20 levels. Example: width 1000 with padding 100
     * gives 45px a step.
     */
    private static float getBalloonTargetMaxHeight(final int width, final float padding) {
        return ((float) width - padding) / (float) MAX_BALLOON_LEVELS;
    }

    /**
     * Padding is a fraction of the width taken from the item: 0.1 of 1000 gives 100px.
     */
    private static float getBalloonOffsetPadding(final int width, final Balloonable balloonable) {
        final float percent = balloonable.getBalloonOffsetPercent();
        return (float)width * percent;
    }

    /**
     * Returns how far above startY a stack of balloonCount balloons puts the next one:
     * min(count+1, 20) steps plus padding, capped by maxHeight. Example: 45px steps, padding 100,
     * count 4 gives 5*45+100 = 325, so Y is startY-325.
     */
    private static float getBalloonPosition(float startY, final float padding, final float flyerPercentHeight, final int balloonCount, final Context context, final Balloonable balloonable) {
        final int topOffset = balloonable.getTopOffset();
        // With a topOffset of 0 this equals the full 20-step offset, so only the count cap
        // applies; a positive topOffset lowers the ceiling by that many dp.
        final float maxHeight = MAX_BALLOON_LEVELS * flyerPercentHeight - UIUtils.convertDpToPixel(topOffset, context) + padding;
        final float targetOffset = Math.min(balloonCount + 1, MAX_BALLOON_LEVELS) * flyerPercentHeight + padding;

        return startY - Math.min(maxHeight, targetOffset);
    }

    /**
     * Lets callers load the three celebration drawables ahead of the first balloon view.
     */
    public static void preloadCelebrationAnimations(final Context context) {
        getCelebrationAnimation1(context);
        getCelebrationAnimation10(context);
        getCelebrationAnimation20(context);
    }

    /**
     * No-op listener so the anonymous listeners above override only the callbacks they use.
     */
    private static class BasicAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
