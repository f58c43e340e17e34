/*
 * Deletes a single post from a flyer with a DELETE to the post's path under that flyer. Only
 * success or failure is reported, through hooks that take no arguments.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;

public class DeletePostCommand extends Command {
    private final String mFlyerId;
    private final String mPostId;
    
    public DeletePostCommand(String flyerId, String postId) {
        mFlyerId = flyerId;
        mPostId = postId;
    }

    @Override
    public void execute() {
        // Both ids are joined into the path as given. The response body is ignored, so onSuccess
        // receives nothing from the server.
        RennoraHttpClient
            .delete(null,
                "v2/flyers/" + mFlyerId + "/posts/" + mPostId, 
                new AsyncHttpResponseHandler() {
    
                @Override
                public void onSuccess(int statusCode, String flyerJson) {
                    DeletePostCommand.this.onSuccess();
                }
                
                @Override
                public void onFailure(Throwable error, String errorResponse) {
                    DeletePostCommand.this.onFailure();
                }
                
            }
        );
        
    }
    
    public void onSuccess() {
    }
    
    public void onFailure() {
    }
}
