package com.syrevan.epub;

/**
 * Media-overlay (and text-to-speech) playback, one parallel at a time.
 */
public interface MediaOverlayListener
{
	void onParallelStarted(Parallel parallel);
	void onParallelEnded(Parallel parallel);
	void onParallelsEnded();
	/**
	 * Asks the app to write the utterance's speech to its cachePath.
	 */
	void onSynthesisToFileRequested(SkyUtterance utterance);
}
