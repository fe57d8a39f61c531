package com.zenranix.jiakao.android.kemu3;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the clip given as path_uri, with the player's controls; it closes when the clip ends.
 */
public class VideoActivity extends Activity {

	public static final String INTENT_PATH_URI = "path_uri";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		VideoView video = (VideoView) findViewById(R.id.video);
		video.setMediaController(new MediaController(this));
		// Finishing on completion returns to the previous screen once playback ends.
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				finish();
			}
		});
		// Uri.parse throws on null, so callers must always put path_uri.
		video.setVideoURI(Uri.parse(getIntent().getStringExtra(INTENT_PATH_URI)));
		// VideoView holds the start request until the clip is prepared, so starting right after
		// setting the URI is enough.
		video.start();
	}
}
