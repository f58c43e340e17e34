/*
 * Event asking for the Twitter accounts view, flagged when it comes from a deep link; false by
 * default.
 */
package com.rennora.rennora.events;

public class ViewTwitterAccountsEvent extends BaseEvent {
	private boolean mDeepLink;
	public ViewTwitterAccountsEvent() {}
	public ViewTwitterAccountsEvent(boolean deepLink) {
		mDeepLink = deepLink;
	}
	public boolean isDeepLink() {
		return mDeepLink;
	}
}
