package com.rennora.rennora.commands;

import com.rennora.rennora.RennoraHttpClient;

/**
 * Clears whatever requests RennoraHttpClient is tracking. Nothing is sent to the server.
 */
public class CancelAllRequestsCommand extends Command {

    private static final String TAG = "CancelAllRequestsCommand";

    @Override
    public void execute() {
        RennoraHttpClient.clearRequests();
    }
}
