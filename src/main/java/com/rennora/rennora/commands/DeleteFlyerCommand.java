/*
 * Deletes one flyer by id with a DELETE to its path and reports the outcome through onSuccess and
 * onFailure hooks that take no arguments.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;

public class DeleteFlyerCommand extends Command {
    private String mFlyerId;
    
    public DeleteFlyerCommand(String flyerId) {
        mFlyerId = flyerId;
    }

    @Override
    public void execute() {
        // No context is passed and the response body is ignored, so any success status counts as
        // done.
        RennoraHttpClient.delete(null, "v2/flyers/" + mFlyerId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                DeleteFlyerCommand.this.onSuccess();
            }
            
            @Override
            public void onFailure(Throwable error, String errorResponse) {
                DeleteFlyerCommand.this.onFailure();
            }
        });
    }
    
    public void onSuccess() {
        
    }
    
    public void onFailure() {
        
    }

    
}
