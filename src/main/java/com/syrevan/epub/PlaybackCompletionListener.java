package com.syrevan.epub;

import android.media.MediaPlayer;

/**
 * When the audio of the current parallel has played to its end, TtsPlayer moves to the next one.
 */
class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	final TtsPlayer player;

	PlaybackCompletionListener(TtsPlayer player) {
		this.player = player;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Advances when the clip ends; PlaybackHandler attaches this after each playFile.
		player.playNext();
	}
}
