package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the handler's thread once per playback tick. It queues the current parallel (and the
 * next ones) for synthesis and keeps the synthesis timer going; once the parallel's file is in the
 * cache it stops the tick and plays the file, raising onParallelStart, or only prepares it when
 * the player is paused (resume starts it then).
 */
class PlaybackHandler extends Handler {
	final TtsPlayer player;

	PlaybackHandler(TtsPlayer player) {
		this.player = player;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			Parallel p = player.currentParallel;
			// With nothing to play, the tick stops instead of polling forever.
			if ( p == null ) {
				player.stopPlaybackTimer();
				return;
			}

			//-----------------------------
			// Queue it and the next ones for synthesis; while its file is not there yet, wait for
			// the next tick
			//-----------------------------
			player.queueAhead(p);
			if ( player.synthTimer == null ) {
				player.startSynthTimer();
			}
			// Not synthesized yet; a later tick checks again.
			if ( !player.isCached(p.identifier) ) {
				return;
			}

			player.stopPlaybackTimer();
			String path = player.cachePathFor(p.identifier);
			// Paused: only prepare the file, and resume starts it.
			if ( player.paused ) {
				player.prepareFile(path);
				return;
			}

			player.playFile(path);
			// The completion listener is attached only when playFile left a player.
			if ( player.player != null ) {
				player.player.setOnCompletionListener(new PlaybackCompletionListener(player));
			}
			if ( player.hasCallback() ) {
				player.callback.onParallelStart(p);
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
