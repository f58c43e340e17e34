package com.rennora.rennora;

import android.content.Context;
import android.content.Intent;

import com.rennora.rennora.events.PushNewPhotoCommentEvent;
import com.rennora.rennora.events.PushNewPostEvent;
import com.rennora.rennora.model.EventType;
import com.rennora.rennora.utils.BusProvider;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

/**
 * Receives Urban Airship pushes. A new post or photo comment goes on the bus at once, so open
 * lists and discussions update; a tapped notification opens MainActivity with the push's fields
 * as extras, which it routes by "type". With no user loaded yet, SplashActivity opens instead: it
 * loads the user and hands the push extras on to MainActivity.
 */
public class PushIntentReceiver extends BaseIntentReceiver {

	@Override
	protected void onPushReceived(Context context, PushMessage message, int notificationId) {
		Intent push = new Intent().putExtras(message.getPushBundle());
		String type = push.getStringExtra("type");
		if (EventType.newPost.name().equals(type)) {
			PushNewPostEvent event = new PushNewPostEvent(push);
			if (event.isValid()) {
				BusProvider.post(event);
			}
		} else if (EventType.newPhotoComment.name().equals(type)) {
			PushNewPhotoCommentEvent event = new PushNewPhotoCommentEvent(push);
			if (event.isValid()) {
				BusProvider.post(event);
			}
		}
	}

	@Override
	protected boolean onNotificationOpened(Context context, PushMessage message, int notificationId) {
		Class<?> screen = RennoraApplication.getCurrentUser() != null ? MainActivity.class : SplashActivity.class;
		Intent intent = new Intent(context, screen);
		intent.putExtras(message.getPushBundle());
		intent.putExtra("pushNotification", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		return true;
	}
}
