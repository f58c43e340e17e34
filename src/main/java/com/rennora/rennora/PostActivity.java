package com.rennora.rennora;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.adapters.DiscussionAdapter;
import com.rennora.rennora.events.PostContainerUpdatedEvent;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.PostContainer;
import com.rennora.rennora.model.Postable;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;

/**
 * Lists the posts of one postable through a DiscussionAdapter. Subclasses must have their
 * postable and flyer ready before calling super.onCreate, which builds the adapter from them.
 */
public abstract class PostActivity extends RennoraBaseActivity
{
	protected DiscussionAdapter mAdapter;
	private ListView mList;

	protected abstract String getMode();

	protected abstract Drawable getListBackground();

	protected abstract Postable getPostable();

	protected abstract Flyer getFlyer();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(FontUtil.inflate(getLayoutInflater(), R.layout.post_activity, null));
		Crashlytics.setString("POST_MODE", getMode());

		Postable postable = getPostable();
		if (postable == null)
		{
			finish();
			return;
		}

		mList = (ListView) findViewById(R.id.post_list);
		mList.setBackgroundDrawable(getListBackground());
		mAdapter = new DiscussionAdapter(this, postable, getFlyer());
		mList.setAdapter(mAdapter);
		mAdapter.setEnabled(true);
		// Opens at the first unread post, as the discussion screen does.
		mList.setSelection(Math.max(0, postable.getPostCount() - postable.getUnreadPostCount()));

		// Otto only finds the @Subscribe methods declared on the subclass itself.
		BusProvider.register(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mAdapter != null)
		{
			// The adapter registers itself on the bus when it is built.
			BusProvider.unregister(mAdapter);
			BusProvider.unregister(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_SHOW_COMMENTS && intent != null && mAdapter != null)
		{
			// The photo whose comments were shown goes back into its row.
			PostContainer postContainer = intent.getParcelableExtra("postContainer");
			if (postContainer != null)
			{
				mAdapter.handlePostUpdatedEvent(new PostContainerUpdatedEvent(postContainer, intent.getIntExtra("offset", -1)));
			}
		}
		else if (requestCode == REQUEST_REG_WALL)
		{
			Runnable action = resultCode == RESULT_OK ? mOnRegWallSuccess : mOnRegWallCancel;
			if (action != null)
			{
				action.run();
			}
		}
	}
}
