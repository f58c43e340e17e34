package com.rennora.rennora.utils;

import android.content.Intent;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.RegWallActivity;
import com.rennora.rennora.model.User;

public class SignUpUtil
{
	/**
	 * Guests go to RegWallActivity with REQUEST_REG_WALL, and the callbacks are stored on the
	 * activity. Signed-in users get onAlreadySignedIn when given, else onSignUpSuccess, run
	 * synchronously. onSignUpFailure is never run here.
	 */
	public static void SignUpWall(final RennoraBaseActivity activity, final Runnable onSignUpSuccess, Runnable onSignUpFailure)
	{
		SignUpWall(activity, onSignUpSuccess, onSignUpFailure, null);
	}
	
	public static void SignUpWall(final RennoraBaseActivity activity, final Runnable onSignUpSuccess, Runnable onSignUpFailure, Runnable onAlreadySignedIn)
	{
		User user = RennoraApplication.getCurrentUser();
		if (user.isGuest())
		{
			activity.setOnRegWallSuccess(onSignUpSuccess);
			activity.setOnRegWallCancel(onSignUpFailure);
			
			Intent intent = new Intent(activity, RegWallActivity.class);
			activity.startActivityForResult(intent, RennoraBaseActivity.REQUEST_REG_WALL);
		}
		else
		{
			if (onAlreadySignedIn != null)
			{
				onAlreadySignedIn.run();
			}
			else if (onSignUpSuccess != null)
			{
				onSignUpSuccess.run();
			}
		}
	}

}
