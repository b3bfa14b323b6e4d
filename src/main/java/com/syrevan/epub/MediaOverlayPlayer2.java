/*
 * Plays a segment of an audio source from startMs to endMs, keeping one MediaPlayer that is
 * replaced when the source changes. A Timer started in the constructor, and again by play after
 * stop, runs PositionTimerTask every 100 ms after a 200 ms delay. pause, stop and resume set the
 * paused flag, and stop releases both the timer and the player.
 */
package com.syrevan.epub;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;

class MediaOverlayPlayer2 {
	public MediaPlayer player;
	private Uri uri;
	boolean paused;
	private Context context;

	int startMs = 0;
	int endMs = 0;
	int position = 0;
	int span = 0;
	/**
	 * -1 means no segment has played on this player yet; play sets it to the segment end.
	 */
	private int lastSeek = -1;
	int lastIndex = -1;

	Handler completionHandler = new PlaybackHandler(this);

	MediaOverlayListener listener;
	Handler tickHandler = new TickHandler(this);
	int pausedPosition;
	Timer timer;
	boolean playing = false;

	private void startTimer() {
		this.timer = new Timer();
		PositionTimerTask positionTimerTask = new PositionTimerTask(this);
		this.timer.schedule(positionTimerTask, 200L, 100L);
	}

	private void stopTimer() {
		if (this.timer != null) {
			this.timer.cancel();
		}
		this.timer = null;
	}

	public MediaOverlayPlayer2(Context context) {
		this.paused = true;
		this.context = context;

		startTimer();
	}

	public void setListener(MediaOverlayListener listener) {
		this.listener = listener;
	}

	public void logMessage(String msg) {
			Log.w("SKYEPUB",msg);
	}

	public void play(Uri uri, int startMs, int endMs) {
		if (this.player == null) {
			this.player = MediaPlayer.create(context, uri);
			// MediaPlayer.create returns null when the source cannot be opened; the call then
			// leaves the player paused and plays nothing.
			if (this.player == null) { this.paused = true; return; }
			this.player.setOnCompletionListener(new PlayCompletionListener(this));
			try {
		         player.prepare();
		      } catch (IllegalStateException e) {
		         e.printStackTrace();
		      } catch (IOException e1) {
		         e1.printStackTrace();
		      }
			this.uri = uri;
		}
		// A different source releases the old player before creating one for the new source, whose
		// completion goes to SeekCompletionListener rather than PlayCompletionListener.
		if (!this.uri.equals(uri)) {
			this.player.reset();
			this.player.release();
			this.player = null;
			this.player = MediaPlayer.create(this.context, uri);
			if (this.player == null) { this.paused = true; return; }
			this.lastSeek = -1;
			this.player.setOnCompletionListener(new SeekCompletionListener(this));
			 try {
			         player.prepare();
			      } catch (IllegalStateException e) {
			         e.printStackTrace();
			      } catch (IOException e) {
			      }
			this.uri = uri;
		}
		this.paused = false;
		this.startMs = startMs;
		this.endMs = endMs;
		// For a segment from 1200 to 3400 ms, span is 2200.
		this.span = (this.endMs - this.startMs);

		if (this.timer == null)
			startTimer();

		// Both branches seek to startMs, so each call begins at the segment start.
		if (this.lastSeek != this.startMs)
			player.seekTo(this.startMs);
		else if (this.lastSeek == this.startMs)
			player.seekTo(this.startMs);

		player.start();
		this.lastSeek = this.endMs;
	}

	

	public void pause() {
		try{
			if ( this.player != null) {
				this.player.pause();
			}
			this.paused = true;
			this.pausedPosition = this.position;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}

	public void stop() {
		try{
			
			this.paused = true;
			stopTimer();
			if (this.player != null) {
				this.player.stop();
				this.player.reset();
				this.player.release();
				this.player = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		
	}

	public boolean isPaused() {
		return this.paused;
	}

	public void resume() {
		if (this.player != null) {
			logMessage("MediaOverlay resume is called");
			this.player.start();
			this.paused = false;
		}
	}

}
