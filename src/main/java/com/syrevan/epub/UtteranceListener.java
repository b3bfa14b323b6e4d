package com.syrevan.epub;

import android.speech.tts.UtteranceProgressListener;

public class UtteranceListener extends UtteranceProgressListener {
	final TtsPlayer player;
	Parallel parallel;
	
	UtteranceListener(TtsPlayer player, Parallel parallel ) {
		this.player = player;
		this.parallel = parallel;
	}
	
	@Override
	public void onDone(String id) {
		player.finishSynthesis(id);
	}

	@Override
	public void onStart(String utteranceId) {
		player.log("utterance Start: " + utteranceId );	
	}

	@Override
	public void onError(String utteranceId) {
		// preparing is cleared so the next job can start; the playback tick queues the
		// parallel again while its file is not cached.
		player.log("utterance Error: " + utteranceId );	
		player.preparing = false;
	}
	
}
