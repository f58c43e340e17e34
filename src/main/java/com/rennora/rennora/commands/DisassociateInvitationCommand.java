/*
 * Detaches an invitation code by posting an empty JSON-typed body to that code's disassociate
 * path. The outcome is reported through onSuccess and onFailure hooks that take no arguments.
 */
package com.rennora.rennora.commands;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rennora.rennora.RennoraHttpClient;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.apache.http.entity.StringEntity;

public class DisassociateInvitationCommand extends Command {
    /**
     * The Context is held weakly, so a pending command does not keep it, such as an Activity, from
     * being garbage collected.
     */
    private WeakReference<Context> mContext;
    private String mInviteCode;
    
    public DisassociateInvitationCommand(Context context, String inviteCode) {
        mContext = new WeakReference<Context>(context);
        mInviteCode = inviteCode;
    }

    @Override
    public void execute() {
        try {
            // get() returns null once the Context has been collected, and that null is passed to
            // the client unchanged.
            RennoraHttpClient.post(mContext.get(),
                                   "v2/invitations/codes/" + mInviteCode + "/disassociate",
                                   new StringEntity(""),
                                   "application/json",
                                   new AsyncHttpResponseHandler() {
                
                @Override
                public void onSuccess(String responseString) {
                    DisassociateInvitationCommand.this.onSuccess();
                }
                
                @Override
                public void onFailure(Throwable error, String errorResponse) {
                    DisassociateInvitationCommand.this.onFailure();
                }
            });
        }
        catch (UnsupportedEncodingException e) {
            // The StringEntity(String) constructor declares this exception. If it is thrown,
            // onFailure runs synchronously and no request is sent.
            onFailure();
        }
    }
    
    public void onSuccess() {
        
    }
    
    public void onFailure() {
        
    }

    
}
