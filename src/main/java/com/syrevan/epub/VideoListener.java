package com.syrevan.epub;

import android.view.View;

/**
 * A video in the page going to full screen and back; the app shows the view it is given.
 */
public interface VideoListener
{
	void onVideoEntersFullScreen(View view);
	/**
	 * The app hides the view it was given on entry.
	 */
	void onVideoExitsFromFullScreen();
}
