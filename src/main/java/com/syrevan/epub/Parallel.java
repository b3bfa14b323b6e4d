package com.syrevan.epub;

import android.util.Log;

/**
 * A media-overlay leaf: one text fragment and the audio clip that reads it, or a text-to-speech
 * utterance.
 */
public class Parallel extends MediaOverlayObject {
	public String identifier = "";
	public int chapterIndex;
	public int pageIndex;
	public int parallelIndex;
	/** The fragment id of text.source. */
	public String hash = "";
	public boolean isTTS;
	public boolean isStarted;
	Text text = new Text();
	Audio audio = new Audio();

	/**
	 * Always false: a parallel is a leaf of the overlay tree.
	 */
	boolean isSequence() {
		return false;
	}

	void print() {
		Log.w("EPub", "Parallel id:" + identifier + "   " + text.getCheck() + "   " + audio.getCheck());
	}

	/**
	 * Compares the id, text source, audio file and clip bounds; hash, indexes and flags play no
	 * part.
	 */
	public boolean isEqual(Parallel other) {
		return other != null && identifier.equals(other.identifier) && text.source.equals(other.text.source)
				&& audio.fullPath.equals(other.audio.fullPath)
				&& audio.msBegin == other.audio.msBegin && audio.msEnd == other.audio.msEnd;
	}
}
