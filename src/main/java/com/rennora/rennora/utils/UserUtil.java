/*
 * Helpers over lists of user ids: sortUserList orders ids by the full name of each loaded User,
 * itemsAdded and itemsRemoved compare two id lists, and isUserNotSub classifies a profile by its
 * image path.
 */
package com.rennora.rennora.utils;

import android.text.TextUtils;

import com.rennora.rennora.model.Profile;
import com.rennora.rennora.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserUtil
{
	/**
	 * Sorts the list in place and ignores case; each comparison looks both ids up again through
	 * User.getUser.
	 */
	public static void sortUserList(List<String> userList)
	{
		Collections.sort(userList, new Comparator<String>()
		{
			@Override
			public int compare(String leftId, String rightId)
			{
				User left = User.getUser(leftId);
				User right = User.getUser(rightId);
				// A follower with no loaded user or no full name sorts first.
				String leftName = left == null || left.getFullName() == null ? "" : left.getFullName();
				String rightName = right == null || right.getFullName() == null ? "" : right.getFullName();
				
				return leftName.compareToIgnoreCase(rightName);
			}
			
		});
	}
	
	/**
	 * Keeps newList's order and repeats its duplicates: old [a, b] and new [b, c] give [c], and
	 * itemsRemoved gives [a]. Each contains call is a linear scan, so the cost grows with the
	 * product of the two sizes.
	 */
	public static List<String> itemsAdded(List<String> oldList, List<String> newList)
	{
		List<String> itemsAdded = new ArrayList<String>();

		for (String item : newList)
		{
			if (!oldList.contains(item))
			{
				itemsAdded.add(item);
			}
		}
		
		return itemsAdded;
	}
	
	public static List<String> itemsRemoved(List<String> oldList, List<String> newList)
	{
		List<String> itemsRemoved = new ArrayList<String>();
		
		for (String item : oldList)
		{
			if (!newList.contains(item))
			{
				itemsRemoved.add(item);
			}
		}
		
		return itemsRemoved;
	}
	
	/**
	 * A null profile counts as not a subscription. A path containing /user/ wins even if it also
	 * contains /subscription/, and with neither, or an empty path, the result is whether the
	 * profile is a User.
	 */
	public static boolean isUserNotSub(Profile notSubProfile)
	{
		boolean isNotSub = true;
		
		if (notSubProfile != null)
		{
			String imageBase = notSubProfile.getImageBase();
			
			if (!TextUtils.isEmpty(imageBase))
			{
				if (imageBase.contains("/user/"))
				{
					isNotSub = true;
				}
				else if (imageBase.contains("/subscription/"))
				{
					isNotSub = false;
				}
				else
				{
					isNotSub = notSubProfile instanceof User;
				}
			}
			else
			{
				isNotSub = notSubProfile instanceof User;
			}
		}
		
		return isNotSub;
	}

}
