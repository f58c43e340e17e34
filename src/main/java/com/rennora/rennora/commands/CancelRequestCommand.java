/*
 * Ends a follow relationship with one user: the constructor flag chooses between unfollowing them
 * and removing them as a follower. After a successful response, it refreshes the signed-in user's
 * profile through GetUserProfileCommand. Failures from either overload reach the no-argument
 * onFailure hook.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;
import com.rennora.rennora.model.User;

import org.json.JSONObject;

public class CancelRequestCommand extends Command {
    private String mBuddyUserId;
    private boolean mUnfollowInsteadOfRemovingFollower;

    public CancelRequestCommand(String buddyUserId, boolean unfollowInsteadOfRemovingFollower) {
        mBuddyUserId = buddyUserId;
        mUnfollowInsteadOfRemovingFollower = unfollowInsteadOfRemovingFollower;
    }

    @Override
    public void execute() {
        // Removing a follower is the default path and the flag switches to unfollowing; both
        // templates take the buddy id in place of %s.
        String path = "v2/users/%s/removeFollower";
        if (mUnfollowInsteadOfRemovingFollower) {
            path = "v2/users/%s/unfollow";
        }
        String url = String.format(path, mBuddyUserId);
        RennoraHttpClient.post(RennoraApplication.getContext(), url, null, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, String s) {
                continueOnSuccess();
            }

            @Override
            public void onSuccess(int i, JSONObject jsonObject) {
                continueOnSuccess();
            }

            // The callbacks are empty, so any effect of this refresh comes from
            // GetUserProfileCommand itself.
            private void continueOnSuccess() {
                GetUserProfileCommand getUserProfileCommand = new GetUserProfileCommand(RennoraApplication.getCurrentUser().getId()) {
                    @Override
                    public void onSuccess(User profileUser) {
                        
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                    }
                };
                getUserProfileCommand.execute();
            }


            @Override
            public void onFailure(Throwable throwable, String s) {
                CancelRequestCommand.this.onFailure();
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject jsonObject) {
                CancelRequestCommand.this.onFailure();
            }
        });
        // Runs right after the post call returns and before any response, so it does not mean the
        // server accepted the change; a caller may get onSuccess and then onFailure later.
        onSuccess();
    }

    public void onSuccess() {}


    public void onFailure() {}

}
