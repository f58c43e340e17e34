/*
 * Builds the pop-up action sheets for flyers and posts. Each entry pairs an icon and a label with
 * an Action that runs when it is picked. Which entries appear depends on who owns the item, the
 * follow state, the user's RSVP and whether the flyer is on their profile. Picked entries start
 * server commands, share helpers, editor screens or gallery saves, and some success callbacks
 * update the Flyer in place before calling the caller's refresh Action. Gallery saves can poll the
 * shared image cache on a background thread for up to five seconds, then hop back to the UI thread
 * to render and save.
 */
package com.rennora.rennora.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.AfcwActivity;
import com.rennora.rennora.BalloonerListActivity;
import com.rennora.rennora.EditPostV2Activity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.AddToProfileCommand;
import com.rennora.rennora.commands.FlakeOrDownCommand;
import com.rennora.rennora.commands.FollowCommand;
import com.rennora.rennora.commands.RemoveFromProfileCommand;
import com.rennora.rennora.commands.ReportContentCommand;
import com.rennora.rennora.commands.SetFlyerNotPublicCommand;
import com.rennora.rennora.commands.SetFlyerPublicCommand;
import com.rennora.rennora.commands.UnfollowCommand;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.action.ActionDialog;
import com.rennora.rennora.views.action.ActionSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Only static helpers, with no fields, so the only state changed between calls is the Flyer
 * objects the entries edit in place.
 */
public class ActionUtil {

    /**
     * Picks the sheet by ownership: the flyer owner gets share, edit, visibility and delete;
     * everyone else gets share, follow, RSVP, report and profile entries. onDelete is used only on
     * the owner path and onFlyerUpdate only on the viewer path, and both may be null.
     */
    public static void showFlyerActions(final RennoraBaseActivity activity,
                                        final Flyer flyer,
                                        final Boolean isFollowing,
                                        final Action onDelete,
                                        final Action onFlyerUpdate) {

        // A null flyer is reported to Crashlytics and no sheet is shown, instead of failing later
        // inside a getter.
        if (flyer == null) {
            Crashlytics.logException(new Exception("null flyer"));
            return;
        }

        // TextUtils.equals tolerates null on either side, so a missing flyer user id simply fails
        // to match a real current-user id.
        boolean isOwner = TextUtils.equals(flyer.getUserId(), RennoraApplication.getCurrentUser().getId());

        if (isOwner) {
            showFlyerOwnerActions(activity, flyer, onDelete);
        } else {

            // These five share and save entries are repeated in showFlyerOwnerActions with the
            // same ShareUtil targets; change both together.
            ActionDialog.Builder actionDialog = new ActionDialog.Builder(activity)
                    .addAction(new ActionSpec(R.drawable.action_instagram, R.string.action_instagram, new Action() {

                        @Override
                        public void execute() {
                            ShareUtil.shareFlyerToTarget(activity, flyer, ShareUtil.TARGET_INSTAGRAM);
                        }
                    }))
                    .addAction(new ActionSpec(R.drawable.action_facebook, R.string.action_facebook, new Action() {

                        @Override
                        public void execute() {
                            ShareUtil.shareFlyerToTarget(activity, flyer, ShareUtil.TARGET_FACEBOOK);
                        }
                    }))
                    .addAction(new ActionSpec(R.drawable.action_twitter, R.string.action_twitter, new Action() {

                        @Override
                        public void execute() {
                            ShareUtil.shareFlyerToTarget(activity, flyer, ShareUtil.TARGET_TWITTER);
                        }
                    }))
                    .addAction(new ActionSpec(R.drawable.action_share, R.string.action_share, new Action() {

                        @Override
                        public void execute() {
                            ShareUtil.shareFlyer(activity, flyer, true);
                        }
                    }))
                    .addAction(new ActionSpec(R.drawable.action_save_to_gallery, R.string.action_save_flyer_to_gallery, new Action() {

                        @Override
                        public void execute() {
                            saveFlyerToGallery(activity, flyer);
                        }
                    }));

            // Boxed Boolean: null means the follow state is not known, and then neither follow nor
            // unfollow is offered; unboxing only happens after this check.
            if (isFollowing != null) {

                if (isFollowing) {

                    actionDialog.addAction(new ActionSpec(R.drawable.action_unfollow, R.string.action_unfollow, new Action() {
                        @Override
                        public void execute() {
                            // Unfollow asks for confirmation first and sends the command only on
                            // OK; onFlyerUpdate runs only after the server reports success.
                            new RennoraAlertDialog.Builder(activity).setMessage("Are you sure you want to unfollow " + flyer.getProfile().getFullName() + "?").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new UnfollowCommand(flyer.getUserId()) {
                                        @Override
                                        public void onSuccess() {
                                            if (onFlyerUpdate != null) {
                                                onFlyerUpdate.execute();
                                            }
                                        }
                                    }.execute();
                                }
                            }).setNegativeButton("Cancel", null).create().show();
                        }
                    }));

                    } else {

                        actionDialog.addAction(new ActionSpec(R.drawable.action_follow, R.string.action_follow, new Action() {
                            @Override
                            public void execute() {
                                // Follow is sent at once, with no confirmation; only onSuccess is
                                // handled here, and it triggers the refresh.
                                new FollowCommand(flyer.getUserId()) {
                                    @Override
                                    public void onSuccess() {
                                        if (onFlyerUpdate != null) {
                                            onFlyerUpdate.execute();
                                        }
                                    }
                                }.execute();
                            }
                        }));
                    }

                }

                    // Going is told by the buddies list, which an answer below keeps current;
                    // canDown only comes with the server's copy.
                    if (flyer.getBuddies().contains(RennoraApplication.getCurrentUser().getId())) {
                        // A user already among the buddies gets only the flake entry; others get
                        // the going entry only when canDown allows, so a flyer can show neither.
                        actionDialog.addAction(new ActionSpec(R.drawable.action_unfollow, R.string.action_flake,
                                rsvp(activity, flyer, false, onFlyerUpdate)));
                    } else if (flyer.canDown()) {
                        actionDialog.addAction(new ActionSpec(R.drawable.action_follow, R.string.action_im_down,
                                rsvp(activity, flyer, true, onFlyerUpdate)));
                    }

                    // Report is offered to every non-owner and asks before sending, with isFlyer
                    // true so the flyer id is reported as a flyer.
                    actionDialog.addAction(new ActionSpec(R.drawable.action_report, R.string.action_report, new Action() {
                        @Override
                        public void execute() {
                            ReportContent(activity, flyer.getId(), true);
                        }
                    }));


                    if (flyer.isOnProfile()) {
                        actionDialog.addAction(new ActionSpec(R.drawable.action_remove_from_profile, R.string.action_remove_from_my_profile, new Action() {
                            @Override
                            public void execute() {
                                // The profile flag flips locally before the command is sent, and
                                // no success callback is used, so the refresh sees the new state
                                // at once; setFlyerPublic, by contrast, waits for the server.
                                flyer.setOnProfile(false);
                                new RemoveFromProfileCommand(flyer.getId()).execute();
                                if (onFlyerUpdate != null) {
                                    onFlyerUpdate.execute();
                                }
                            }
                        }));
                    } else {
                        actionDialog.addAction(new ActionSpec(R.drawable.action_add_to_profile, R.string.action_add_to_my_profile, new Action() {
                            @Override
                            public void execute() {
                                flyer.setOnProfile(true);
                                new AddToProfileCommand(flyer.getId()).execute();
                                // Adding to the profile shows a confirmation alert straight away;
                                // removing it shows nothing.
                                new RennoraAlertDialog.Builder(activity).setMessage(R.string.added_to_profile).setPositiveButton("OK", null).create().show();
                                if (onFlyerUpdate != null) {
                                    onFlyerUpdate.execute();
                                }
                            }
                        }));
                    }

            // Entries show in the order they were added: shares, save, follow state, RSVP, report,
            // then profile.
            actionDialog.create().show();
        }

    }

    /**
     * The same Runnable is both the success and the failure of the wait, so a snapshot is
     * attempted whether or not the flyer image reaches the cache within five seconds.
     */
    private static void saveFlyerToGallery(final Activity activity, final Flyer flyer) {

        Runnable afterWaited = new Runnable() {

            @Override
            public void run() {

                // The wait can end seconds later on the polling thread, and by then the activity
                // may be closing; in that case nothing is rendered or saved.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // WaitForCondition may call this from its background thread, while view rendering
                // and dialogs must run on the UI thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        ImageUtil.performSafeBitmapAction(new Action() {

                            @Override
                            public void execute() {
                                
                                // This callback owns the snapshot: it watermarks the bitmap, saves
                                // it under the flyer id, then recycles it, so nothing may keep the
                                // bitmap after the callback returns.
                                ImageUtil.createFlyerSnapshot(activity, flyer, 640, new Action1<Bitmap>() {

                                    @Override
                                    public void execute(Bitmap bitmap) {
                                        ImageUtil.applyWatermark(bitmap, null);
                                        ImageUtil.saveImageToGallery(activity, flyer.getId(), bitmap);
                                        ImageUtil.recycleBitmap(bitmap);
                                    }
                                });
                            }
                        }, activity, "There was an error saving the flyer to your gallery. Please try again.");
                    }
                });
            }

        };

        Condition condition = new Condition() {

            @Override
            public boolean met() {
                // Looks in the shared image cache for the key built from both the image base and
                // its update time.
                return RennoraApplication.getImageCache().contains(ImageUtil.image(flyer.getImageBase(), flyer.getImageUpdatedAt()));
            }
        };

        // Waits at most 5000 ms and checks every 1000 ms. That means up to five sleeps, then one
        // last check decides which Runnable runs, and here both are the same.
        WaitForCondition(afterWaited, afterWaited, condition, 5 * 1000, 1000);
    }

    /**
     * Saves a post image with watermark text. If a server image exists and reaches the cache
     * within five seconds, a watermarked copy of the cached image is saved. When there is no
     * server image, or the wait times out, the snapshot of the view is saved instead.
     */
    private static void saveViewToGallery(final Activity activity, final String id, final View view, final String imageBase, final String imageUpdatedAt, final String watermarkText) {

        // A one-element array lets the anonymous Action store the snapshot while the local
        // reference stays final for the later closures.
        final Bitmap[] viewImage = new Bitmap[1];

        // The view snapshot is taken now, on the calling thread and before any waiting, so it
        // shows the view as it was when the entry was picked.
        ImageUtil.performSafeBitmapAction(new Action() {

            @Override
            public void execute() {
                viewImage[0] = ImageUtil.createViewSnapshot(view, Color.TRANSPARENT, 640);
            }
        });

        final Runnable afterWaited = new Runnable() {

            @Override
            public void run() {

                // If the snapshot was not made, viewImage[0] is still null and nothing is saved.
                if (activity == null || activity.isFinishing() || (viewImage[0] == null)) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        ImageUtil.performSafeBitmapAction(new Action() {

                            @Override
                            public void execute() {
                                
                                ImageUtil.applyWatermark(viewImage[0], watermarkText);
                                ImageUtil.saveImageToGallery(activity, id, viewImage[0]);
                                // The snapshot is recycled after saving, so this Runnable must run
                                // at most once per call.
                                ImageUtil.recycleBitmap(viewImage[0]);
                            }
                        }, activity, "There was an error saving the image to your gallery. Please try again.");
                    }
                });
            }

        };

        // With no server image there is nothing to wait for, so the view snapshot is saved right
        // away.
        if (imageBase == null) {

            afterWaited.run();

        } else {

            Runnable saveImage = new Runnable() {

                @Override
                public void run() {

                    // This check is needed here too, because this Runnable can also run on the
                    // polling thread after the activity has closed.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            ImageUtil.performSafeBitmapAction(new Action() {

                                @Override
                                public void execute() {

                                    // Reads the same key the condition waited for, and this only
                                    // runs after that condition held.
                                    final BitmapDrawable bitmap = RennoraApplication.getImageCache().get(ImageUtil.image(imageBase, imageUpdatedAt));
                                    // The copy is mutable, so the watermark is drawn on the copy
                                    // and the cached bitmap stays unmarked. If copy returns null,
                                    // the cached bitmap is saved without a watermark and is not
                                    // recycled, since the cache still holds it.
                                    Bitmap bitmapCopy = bitmap.getBitmap().copy(bitmap.getBitmap().getConfig(), true);
                                    if (bitmapCopy == null) {
                                        ImageUtil.saveImageToGallery(activity, id, bitmap.getBitmap());
                                    } else {
                                        ImageUtil.applyWatermark(bitmapCopy, watermarkText);
                                        ImageUtil.saveImageToGallery(activity, id, bitmapCopy);
                                        bitmapCopy.recycle();
                                    }
                                }
                            }, activity, "There was an error saving the image to your gallery. Please try again.");
                        }
                    });
                }

            };


            // The key here must be built the same way as the one read back in saveImage, or the
            // wait could succeed for an image that is then not found.
            Condition condition = new Condition() {

                @Override
                public boolean met() {
                    return RennoraApplication.getImageCache().contains(ImageUtil.image(imageBase, imageUpdatedAt));
                }
            };

            // A cache hit within 5000 ms saves the cached original; a timeout falls back to
            // afterWaited and the view snapshot.
            WaitForCondition(saveImage, afterWaited, condition, 5 * 1000, 1000);
        }
    }

    /**
     * The owner sheet adds edit, visibility toggle and delete after the share entries. Delete only
     * confirms and calls onDelete; the actual removal is left to the caller.
     */
    private static void showFlyerOwnerActions(final RennoraBaseActivity activity, final Flyer flyer, final Action onDelete) {

        new ActionDialog.Builder(activity)
                .addAction(new ActionSpec(R.drawable.action_instagram, R.string.action_instagram, new Action() {

                    @Override
                    public void execute() {
                        ShareUtil.shareFlyerToTarget(activity, flyer, ShareUtil.TARGET_INSTAGRAM);
                    }
                }))
                .addAction(new ActionSpec(R.drawable.action_facebook, R.string.action_facebook, new Action() {

                    @Override
                    public void execute() {
                        ShareUtil.shareFlyerToTarget(activity, flyer, ShareUtil.TARGET_FACEBOOK);
                    }
                }))
                .addAction(new ActionSpec(R.drawable.action_twitter, R.string.action_twitter, new Action() {

                    @Override
                    public void execute() {
                        ShareUtil.shareFlyerToTarget(activity, flyer, ShareUtil.TARGET_TWITTER);
                    }
                }))
                .addAction(new ActionSpec(R.drawable.action_share, R.string.action_share, new Action() {

                    @Override
                    public void execute() {
                        ShareUtil.shareFlyer(activity, flyer, true);
                    }
                }))
                .addAction(new ActionSpec(R.drawable.action_save_to_gallery, R.string.action_save_flyer_to_gallery, new Action() {

                    @Override
                    public void execute() {
                        saveFlyerToGallery(activity, flyer);
                    }
                }))
                .addAction(new ActionSpec(R.drawable.action_edit, R.string.action_edit, new Action() {

                    @Override
                    public void execute() {
                        editFlyer(activity, flyer);
                    }
                }))
                .addAction(new ActionSpec(flyer.isPublic() ? R.drawable.action_unfollow : R.drawable.action_share,
                        flyer.isPublic() ? R.string.action_make_private : R.string.action_make_public, new Action() {

                    @Override
                    public void execute() {
                        setFlyerPublic(activity, flyer, !flyer.isPublic());
                    }
                }))
                .addAction(new ActionSpec(R.drawable.action_delete, R.string.action_delete, new Action() {

                    @Override
                    public void execute() {

                        new RennoraAlertDialog.Builder(activity)
                                .setCancelable(true)
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                                    // Only the Delete button runs onDelete; with a null onDelete
                                    // the dialog just closes.
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (onDelete != null) {
                                            onDelete.execute();
                                        }
                                    }

                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                    }

                                })
                                .setMessage("Do you want to delete this flyer?")
                                .create().show();
                    }
                }))
                .create().show();
    }

    /**
     * The flag changes only once the server has it, so a failed request leaves the entry as it was.
     */
    private static void setFlyerPublic(final Activity activity, final Flyer flyer, final boolean isPublic) {
        // Both callbacks are shared by the two command branches, so success and failure behave the
        // same whichever way the flag goes.
        final Action onSuccess = new Action() {
            @Override
            public void execute() {
                // No refresh Action reaches this path, so the caller is not told of the change;
                // only the Flyer object is updated.
                flyer.setPublic(isPublic);
            }
        };
        final Action onFailure = new Action() {
            @Override
            public void execute() {
                Toast.makeText(activity, "Couldn't change who can see this Adventure. Please try again.",
                        Toast.LENGTH_LONG).show();
            }
        };
        // isPublic is the requested new state, not the current one, and it picks which command is
        // sent.
        if (isPublic) {
            new SetFlyerPublicCommand(flyer.getId()) {
                @Override
                public void onSuccess() {
                    onSuccess.execute();
                }

                @Override
                public void onFailure() {
                    onFailure.execute();
                }
            }.execute();
        } else {
            new SetFlyerNotPublicCommand(flyer.getId()) {
                @Override
                public void onSuccess() {
                    onSuccess.execute();
                }

                @Override
                public void onFailure() {
                    onFailure.execute();
                }
            }.execute();
        }
    }

    /**
     * Answers an invitation: going adds the user to the flyer's buddies, flaking takes it out.
     */
    private static Action rsvp(final Activity activity, final Flyer flyer, final boolean imDown,
                               final Action onFlyerUpdate) {
        // Nothing is sent when rsvp is called; the returned Action sends the answer only when its
        // entry is picked.
        return new Action() {
            @Override
            public void execute() {
                new FlakeOrDownCommand(flyer.getId(), imDown) {
                    @Override
                    public void onSuccess() {
                        String userId = RennoraApplication.getCurrentUser().getId();
                        // Works on a copy and removes the id first, so it is never listed twice,
                        // then adds it back only when going. For example, buddies [a, me] with
                        // imDown true ends as [a, me], and with imDown false ends as [a].
                        List<String> buddies = new ArrayList<String>(flyer.getBuddies());
                        buddies.remove(userId);
                        if (imDown) {
                            buddies.add(userId);
                        }
                        flyer.setBuddies(buddies);
                        if (onFlyerUpdate != null) {
                            onFlyerUpdate.execute();
                        }
                    }

                    @Override
                    public void onFailure() {
                        Toast.makeText(activity, "Couldn't send your answer. Please try again.", Toast.LENGTH_LONG).show();
                    }
                }.execute();
            }
        };
    }

    /**
     * Opens AfcwActivity in edit mode with the flyer in the extras; the result returns to the
     * activity's onActivityResult under REQUEST_EDIT_FLYER.
     */
    private static void editFlyer(final Activity activity, final Flyer flyer) {

        // The Action is built and then run at once, so this is the same as running its body
        // inline.
        Action editAction = new Action() {

            @Override
            public void execute() {

                Intent intent = new Intent(activity, AfcwActivity.class);

                Bundle extras = new Bundle();
                extras.putParcelable("flyer", flyer);
                extras.putString("mode", "edit");
                //Restricts Image to the background visible bounds
                extras.putBoolean("restrictImageToBounds", true);
                intent.putExtras(extras);

                activity.startActivityForResult(intent, RennoraBaseActivity.REQUEST_EDIT_FLYER);
            }
        };

        editAction.execute();
    }

    /**
     * Image posts that are neither video nor GIF get share and save entries; posts without an
     * image get edit, for their author only. Delete is offered to the flyer owner or the post
     * author, and follow, unfollow and report only to people other than the author. The balloons
     * entry is always shown. Unlike the flyer sheet, delete here runs onDelete directly, with no
     * confirmation.
     */
    public static void showPostActions(final RennoraBaseActivity activity,
                                       final Post post,
                                       final Flyer flyer,
                                       final View view,
                                       final boolean isFlyerOwner,
                                       final boolean isPostOwner,
                                       final Boolean isFollowing,
                                       final Action onDelete) {

        // A post counts as having an image only by a non-null image base, whatever its other
        // fields hold.
        final boolean hasImage = post.getImageBase() != null;
        
        ActionDialog.Builder actionDialogBuilder = new ActionDialog.Builder(activity);

        if (hasImage) {

            // Video and GIF posts with an image get neither share and save entries nor edit, since
            // edit sits in the no-image branch.
            if (!post.isVideo() && !post.isGif()) {
                actionDialogBuilder.addAction(new ActionSpec(R.drawable.action_instagram, R.string.action_instagram, new Action() {

                    @Override
                    public void execute() {
                        ShareUtil.sharePostToTarget(activity, view, flyer, post, 1);
                    }
                }))
                        .addAction(new ActionSpec(R.drawable.action_facebook, R.string.action_facebook, new Action() {

                            @Override
                            public void execute() {
                                ShareUtil.sharePostToTarget(activity, view, flyer, post, 2);
                            }
                        }))
                        .addAction(new ActionSpec(R.drawable.action_twitter, R.string.action_twitter, new Action() {

                            @Override
                            public void execute() {
                                ShareUtil.sharePostToTarget(activity, view, flyer, post, 3);
                            }
                        }))
                        .addAction(new ActionSpec(R.drawable.action_share, R.string.action_share, new Action() {

                            @Override
                            public void execute() {
                                ShareUtil.shareImage(activity, view, flyer.getTitle(), flyer, post);
                            }
                        }))
                        .addAction(new ActionSpec(R.drawable.action_save_to_gallery, R.string.action_save_photo_to_gallery,
                                new Action() {

                                    @Override
                                    public void execute() {
                                        // Saved under the post's flyer id, with the poster's full
                                        // name as the watermark text.
                                        saveViewToGallery(activity, post.getFlyerId(), view, post.getImageBase(), post.getImageUpdatedAt(), post.getUserFullName());
                                    }
                                }));
            }

        } else {

            if (isPostOwner) {

                actionDialogBuilder.addAction(new ActionSpec(R.drawable.action_edit, R.string.action_edit, new Action() {

                            @Override
                            public void execute() {

                                // When allowClick returns false, the tap is dropped with no
                                // feedback.
                                if (ValidClickChecker.allowClick()) {
                                    Intent intent = new Intent(activity, EditPostV2Activity.class);
                                    intent.putExtra("post", post);
                                    // The flyer id comes from the flyer argument, not from the
                                    // post, so flyer must be non-null for this entry.
                                    intent.putExtra("flyerId", flyer.getFlyerId());
                                    // The result returns to the activity's onActivityResult under
                                    // REQUEST_EDIT_POST.
                                    activity.startActivityForResult(intent, RennoraBaseActivity.REQUEST_EDIT_POST);
                                    // Must follow startActivityForResult directly so the slide-up
                                    // entrance and no-op exit apply to this transition.
                                    activity.overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
                                }
                            }
                        })
                );
            }
        }

        if (isFlyerOwner || isPostOwner) {

            // onDelete becomes the entry's Action as it is, so picking it deletes with no
            // confirmation step.
            actionDialogBuilder.addAction(new ActionSpec(R.drawable.action_delete, R.string.action_delete, onDelete));
        }

        // The post's author never sees follow, unfollow or report on their own post.
        if (!isPostOwner) {

            if (isFollowing != null) {

                if (isFollowing) {

                    actionDialogBuilder.addAction(new ActionSpec(R.drawable.action_unfollow, R.string.action_unfollow, new Action() {
                        @Override
                        public void execute() {

                            final Action unfollowAction = new Action() {
                                @Override
                                public void execute() {
                                    // Post follow and unfollow have no success callback, unlike
                                    // the flyer sheet, so nothing on screen is refreshed from
                                    // here.
                                    new UnfollowCommand(post.getUserId()).execute();
                                }
                            };

                            new RennoraAlertDialog.Builder(activity).setMessage("Are you sure you want to unfollow " + post.getProfile().getFullName() + "?").setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    unfollowAction.execute();
                                }
                            }).setNegativeButton("Cancel", null).create().show();
                        }
                    }));

                } else {

                    actionDialogBuilder.addAction(new ActionSpec(R.drawable.action_follow, R.string.action_follow, new Action() {
                        @Override
                        public void execute() {
                            new FollowCommand(post.getUserId()).execute();
                        }
                    }));
                }
            }

            actionDialogBuilder.addAction(new ActionSpec(R.drawable.action_report, R.string.action_report, new Action() {
                @Override
                public void execute() {
                    ReportContent(activity, post.getId(), false);
                }
            }));
        }

        // Always added, whatever the ownership; every extra for the list screen is read from the
        // post.
        actionDialogBuilder.addAction(new ActionSpec(R.drawable.action_balloon_list, R.string.action_balloons, new Action() {

            @Override
            public void execute() {

                if (ValidClickChecker.allowClick()) {
                    Intent intent = new Intent(activity, BalloonerListActivity.class);
                    intent.putExtra("flyerId", post.getFlyerId());
                    intent.putExtra("postId", post.getPostId());
                    intent.putExtra("postUserId", post.getUserId());
                    intent.putExtra("dateTime", post.getDateTime());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
                }
            }
        }));

        actionDialogBuilder.create().show();
    }
    
    /**
     * A simple alert whose single OK button only dismisses it; any Context works.
     */
    public static void showMessage(Context context, String message) {
        
        new RennoraAlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create().show();        
    }

    /**
     * The predicate polled by WaitForCondition. met() is called first on the calling thread and
     * then on the polling thread, so it must not need the UI thread.
     */
    private interface Condition {

        boolean met();

    }

    /**
     * If the condition already holds, onSuccess runs at once on the calling thread. Otherwise a
     * new thread polls, and exactly one of the two Runnables runs on that thread, so both must hop
     * to the UI thread themselves. The final check after the loop decides, so a condition met
     * during the last sleep still counts as success.
     */
    private static void WaitForCondition(

            final Runnable onSuccess,
            final Runnable onFailure,
            final Condition condition,
            final long maximumWaitTime,
            final long pollPeriod
    ) {

        if (condition.met()) {

            onSuccess.run();

        } else {

            new Thread() {

                public void run() {

                    long elapsedTime = 0;

                    // Only sleep time is counted, not time spent in met(). With 5000 and 1000,
                    // checks happen at 0, 1000, 2000, 3000 and 4000 elapsed, and the loop stops
                    // once elapsed reaches 5000.
                    while (!condition.met() && elapsedTime < maximumWaitTime) {

                        try {
                            Thread.sleep(pollPeriod);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        elapsedTime += pollPeriod;
                    }

                    if (condition.met()) {
                        onSuccess.run();
                    } else {
                        onFailure.run();
                    }
                }

            }.start();
        }
    }
    
    /**
     * Sends the report only on Yes; No or dismissing sends nothing. isFlyer tells the command
     * whether the id is a flyer or a post.
     */
    private static void ReportContent(Context context, final String id, final boolean isFlyer) {

                new RennoraAlertDialog.Builder(context).setMessage("Do you wish to report this content as inappropriate?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No callbacks are overridden, so this code shows nothing once the report
                        // is sent.
                        new ReportContentCommand(id, isFlyer).execute();
                    }
                }).setNegativeButton("No", null).create().show();
            }

}
