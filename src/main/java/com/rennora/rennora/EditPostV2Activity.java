/*
 * Lets the user edit a post's text and mentions and send the change with SendUpdatePostCommand, or
 * delete the post by clearing all of its text. The post and flyer id come from the launching
 * intent. On Done, the edited values are written onto mPost, and a parcel copy restores them if
 * the update fails. Leaving through onBackPressed hands mPost back to the caller as the result, so
 * the caller sees the edited text or the deleted mark.
 */
package com.rennora.rennora;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rennora.rennora.commands.DeletePostCommand;
import com.rennora.rennora.commands.SendUpdatePostCommand;
import com.rennora.rennora.model.Mention;
import com.rennora.rennora.model.Post;
import com.rennora.rennora.utils.ActionUtil;
import com.rennora.rennora.utils.KeyBoardDetector;
import com.rennora.rennora.views.MentionEditText;
import com.rennora.rennora.views.RennoraAlertDialog;

public class EditPostV2Activity extends RennoraBaseActivity
{
    private final static String TAG = EditPostV2Activity.class.getSimpleName();

    /**
     * The post being edited. It is read from the "post" extra and returned by onBackPressed, so
     * every change made to it here is what the caller receives.
     */
    Post mPost;
    /**
     * Id of the flyer that holds the post; it is passed to both the delete and the update command.
     */
    String mFlyerId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The extras are read before super.onCreate, so mPost and mFlyerId are already set when
        // the base activity's onCreate runs.
        mPost = (Post) getIntent().getParcelableExtra("post");
        mFlyerId = getIntent().getStringExtra("flyerId");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_post_v2_activity);



        // Both keyboard callbacks are empty, so showing or hiding the keyboard triggers no action
        // in this activity.
        KeyBoardDetector.assistActivity(this, new KeyBoardDetector.KeyboardEvent() {
            @Override
            public void onKeyboardShown() {}

            @Override
            public void onKeyboardHidden() {}
        });

        TextView title = (TextView) findViewById(R.id.actionBarText);
        title.setText("Edit Post");
        final View back = findViewById(R.id.actionBarBackButton);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                onBackPressed();
            }
        });


        final MentionEditText editText = (MentionEditText) findViewById(R.id.edit_post_v2_text);
        // The stored text and its mention list are combined into the editable text. The cursor is
        // then put at the end so typing continues after the existing content.
        editText.setText(Mention.applyMentions(this, mPost.getText(), mPost.getMentions()));
        editText.setSelection(editText.getText().length());
        // Mention suggestions appear in this list while the user types.
        editText.setMentionListView((ListView) findViewById(R.id.edit_post_mention_list));
        final Button next = (Button) findViewById(R.id.actionBarNextButton);
        next.setText(getString(R.string.done));
        next.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                final Editable text = editText.getText();
                final EditPostV2Activity activity = EditPostV2Activity.this;
                // Clearing all the text counts as a request to delete, and a dialog asks for
                // confirmation before anything is sent.
                if (TextUtils.isEmpty(text)) {
                    new RennoraAlertDialog.Builder(EditPostV2Activity.this)
                            .setMessage("Do you want to delete this comment?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A post that is still local has no server copy to delete yet,
                                    // so the user is asked to try again instead.
                                    if (mPost.isLocalPost()) {
                                        ActionUtil.showMessage(activity, "This post is still uploading. Please try again in a moment");
                                    } else {
                                        // The post is marked deleted before the request, so on
                                        // success the result already carries the mark; onFailure
                                        // clears it again.
                                        mPost.markDeleted(true);
                                        new DeletePostCommand(mFlyerId, mPost.getId()) {
                                            @Override
                                            public void onSuccess() {
                                                // Closing through onBackPressed returns mPost, now
                                                // marked deleted, to the caller.
                                                onBackPressed();
                                            }

                                            @Override
                                            public void onFailure() {
                                                new RennoraAlertDialog.Builder(activity)
                                                        .setMessage("There was a problem deleting this comment. Please try again")
                                                        .setPositiveButton("OK", null)
                                                        .create()
                                                        .show();

                                                mPost.markDeleted(false);
                                            }
                                        }.execute();
                                    }
                                }
                            })
                            .setNegativeButton("No", null)
                            .create()
                            .show();
                } else {
                    // Text and mentions are written onto mPost first, so SendUpdatePostCommand
                    // sends the edited values. A copy of the previous values is kept so a
                    // failed update can put them back.
                    final Post previous = copyOf(mPost);
                    mPost.setText(editText.getText().toString());
                    mPost.setMentions(editText.getMentions());

                    // The progress indicator stays up until onSuccess leaves the screen or
                    // onFailure hides it.
                    showProgress();

                    new SendUpdatePostCommand(mFlyerId, mPost) {
                        @Override
                        public void onSuccess(String addedPostId) {
                            // The added post id is not used; leaving returns the updated mPost.
                            onBackPressed();
                        }

                        @Override
                        public void onFailure() {
                            hideProgress();
                            // Putting back the copied values leaves mPost as it was before Done,
                            // so the result sent on leaving does not carry text the update failed
                            // to save.
                            mPost.setText(previous.getText());
                            mPost.setMentions(previous.getMentions());

                            new RennoraAlertDialog.Builder(activity)
                                    .setMessage("There was a problem updating this comment. Please try again")
                                    .setPositiveButton("OK", null)
                                    .create()
                                    .show();
                        }
                    }.execute();
                }
            }
        });
    }

    /**
     * Copies a post by writing it into a Parcel and reading it back as a new object, so later
     * setText and setMentions calls on the original leave the copy unchanged. setDataPosition(0)
     * rewinds so that reading starts where the writing began. recycle runs in finally, so the
     * parcel goes back to the pool even if reading throws.
     */
    private static Post copyOf(Post post)
    {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(post, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(Post.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Always sets RESULT_OK with mPost, whether the post was edited, deleted or left alone. The
     * result is set before super.onBackPressed so it is in place when the activity finishes.
     */
    @Override
    public void onBackPressed()
    {
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("post", mPost);
        setResult(RESULT_OK, resultIntent);

        super.onBackPressed();
    }
}
