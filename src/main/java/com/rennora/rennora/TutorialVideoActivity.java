package com.rennora.rennora;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.views.MutableVideoView;

/**
 * Plays the tutorial video. With "backOnFinish" the screen just closes when the video ends;
 * otherwise it continues to MainActivity.
 */
public class TutorialVideoActivity extends RennoraBaseActivity {
	/**
	 * Name of the raw resource holding the video. The app ships without it, and then the screen
	 * shows no video and only offers to close.
	 */
	private static final String VIDEO_RESOURCE_NAME = "tutorial_video";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View rootView = FontUtil.inflate(getLayoutInflater(), R.layout.tutorial_video_activity, null);
		setContentView(rootView);

		final MutableVideoView video = (MutableVideoView) findViewById(R.id.tutorial_video);
		final View playButton = findViewById(R.id.tutorial_video_play);

		findViewById(R.id.tutorial_video_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		int videoId = getResources().getIdentifier(VIDEO_RESOURCE_NAME, "raw", getPackageName());
		if (videoId == 0) {
			return;
		}

		// MutableVideoView pauses itself once prepared, so playback starts from the play button.
		video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + videoId));
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoFinished();
			}
		});
		playButton.setVisibility(View.VISIBLE);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playButton.setVisibility(View.GONE);
				video.start();
			}
		});
	}

	private void videoFinished() {
		if (!getIntent().getBooleanExtra("backOnFinish", false)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		finish();
	}
}
