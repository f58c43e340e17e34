/*
 * A video view that keeps a mute flag and applies it as a logarithmic volume to the MediaPlayer it
 * receives when preparation completes. It then leaves playback paused.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MutableVideoView extends VideoView implements MediaPlayer.OnPreparedListener {
	private boolean mIsMuted;
	private MediaPlayer mMediaPlayer;

    public MutableVideoView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOnPreparedListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    	this.mMediaPlayer = mediaPlayer;
    	// Calling mute or unmute before preparation only sets the flag; the volume is applied here
    	// once the player exists.
    	setVolume(mIsMuted ? 0 : 100);
        // Start the media player
        start();
        // But don't keep it playing
        pause();
    }

    public boolean isMuted() {
    	return mIsMuted;
    }

    public void mute() {
    	setVolume(0);
    	mIsMuted = true;
    }

    public void unmute() {
    	setVolume(100);
    	mIsMuted = false;
    }

    private void setVolume(int val) {
    	final int maxVolume = 100;
		// Maps 0..100 onto 0..1 as 1 - ln(100 - val)/ln(100). So 100 gives 1, 0 gives 0, and 50
		// gives about 0.15.
		final float volume = (float) (1 - (maxVolume - val > 0 ? Math.log(maxVolume - val) : 0) / Math.log(maxVolume));
    	if (mMediaPlayer != null) {
    		mMediaPlayer.setVolume(volume, volume);
    	}
    }
}
