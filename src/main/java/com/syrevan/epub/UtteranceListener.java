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
		// Errors are only logged. preparing stays true after an error.
		player.log("utterance Error: " + utteranceId );	
	}
	
}
