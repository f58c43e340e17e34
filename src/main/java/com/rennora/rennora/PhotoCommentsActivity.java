/*
 * Shows the comments on a single photo post, using the list and posting logic of PostActivity. It
 * takes the flyer and postable from the launching intent and sets the action bar title from the
 * postable. On back, it returns the postable with its launch offset as RESULT_OK.
 */
package com.rennora.rennora;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennora.rennora.events.PushNewPhotoCommentEvent;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.PostContainer;
import com.rennora.rennora.model.Postable;
import com.squareup.otto.Subscribe;

public class PhotoCommentsActivity extends PostActivity
{
	private Flyer mFlyer;
	private Postable mPostable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Both extras are read before super.onCreate, so getFlyer and getPostable already return
		// them during the base class setup.
		mFlyer = getIntent().getParcelableExtra("flyer");
		mPostable = getIntent().getParcelableExtra("postable");
		super.onCreate(savedInstanceState);

		if (mPostable != null)
		{
			TextView text = (TextView)findViewById(R.id.actionBarText);
			text.setText(mPostable.getTitle());
		}
		
		View backButton = findViewById(R.id.actionBarBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
		});
	}
	
	@Override
	protected String getMode()
	{
		return "photoComments";
	}

	@Override
	protected Drawable getListBackground()
	{
		return new ColorDrawable(Color.WHITE);
	}
	
	@Override
	protected Postable getPostable()
	{
		return mPostable;
	}
	
	@Override
	protected Flyer getFlyer()
	{
		return mFlyer;
	}
	
	@Subscribe
	public void handlePushNewPhotoCommentEvent(PushNewPhotoCommentEvent event)
	{
		// Passes new pushed photo comments to the shared list adapter.
		mAdapter.handlePushNewPhotoCommentEvent(event);
	}
	
	@Override
	public void onBackPressed()
	{
		Intent returnIntent = new Intent();
		// The postable must be a PostContainer or null; any other Postable makes this cast throw.
		returnIntent.putExtra("postContainer", (PostContainer)mPostable);
		// The offset is -1 when the launching intent had none.
		returnIntent.putExtra("offset", getIntent().getIntExtra("offset", -1));
		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
	}
}
