/*
 * Fire-and-forget POST that records a banner tap for one flyer; the flyer id goes into the path
 * unencoded, and the empty handler ignores the response.
 */
package com.rennora.rennora.commands;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraHttpClient;

public class TrackBannerTappedCommand extends Command {

	private String mFlyerId;

	public TrackBannerTappedCommand(String flyerId){
		mFlyerId = flyerId;
	}

    @Override
    public void execute() {
		String url = String.format("v2/flyers/%s/trackBannerTapped", mFlyerId);
        RennoraHttpClient.post(RennoraApplication.getContext(), url, null, "application/json", new JsonHttpResponseHandler(){});
	}
}
