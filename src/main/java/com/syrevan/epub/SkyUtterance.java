package com.syrevan.epub;

import java.util.Locale;

/**
 * One text-to-speech job handed to the app when it synthesizes the speech itself: the app writes
 * the audio of text to cachePath and reports back with the id.
 */
public class SkyUtterance {
	/**
	 * The id the app reports back once the file at cachePath is written.
	 */
	public String id;
	public String cachePath;
	public Locale locale;
	public float pitch;
	public float speedRate;
	public String text;
}
