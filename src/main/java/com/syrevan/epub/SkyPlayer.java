/*
 * Plays time ranges of an audio URI with Android's MediaPlayer and reports progress to a
 * SkyPlayerListener. A Timer task runs every 100 ms after a 200 ms delay. In clip mode it pauses
 * once the position passes the clip end and posts onOneCompleted. In continuous mode it posts each
 * position to onTimeChanged. Timer callbacks are passed through Handlers created with the player,
 * so listener calls run on the thread that built the SkyPlayer, which needs a Looper. run, play
 * and stop are synchronized on the same instance.
 */
package com.syrevan.epub;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class SkyPlayer {

	private Context context = null;
	MediaPlayer player;
	private Uri mediaUri;
	/**
	 * End of the clip that just ran to completion, or -1; play compares it with the next clip's
	 * start to decide whether to seek.
	 */
	private int lastEnd = -1;

	int msBegin=0, msEnd=0;
	int currentPosition = 0,delta = 0;
	
	SkyPlayerListener skyPlayerListener;
	boolean isPaused = true;
	
	Timer checkTimer;
	boolean isContinuous = false;
	
	int previousPosition;
	
	
	class CheckTask extends TimerTask{
	
		public void run(){
			synchronized(SkyPlayer.this){
				if(isPaused == true) return;
				if(player == null) return;
			
				if(isContinuous == false){
					currentPosition = player.getCurrentPosition();
				
					// the current clip has run past its end
					if((currentPosition-msBegin) > delta){
						pause();
						lastEnd = msEnd;
						if(skyPlayerListener != null){
							Message msg = new Message();

							completeHandler.sendMessage(msg);
						}
					}
				
					previousPosition = currentPosition;
				}
				else{

					if(skyPlayerListener != null){
						Message msg = new Message();
						msg.arg1 = player.getCurrentPosition();
						timeChangedHandler.sendMessage(msg);
					}
				}
			}
		}
	}
	
	private void startCheckTask(){
		
		int checkInterval = 100;

		checkTimer = new Timer();
		
		CheckTask ct = new CheckTask();
		
		checkTimer.schedule(ct, 200, checkInterval);
	}
	
	/**
	 * After stop, play restarts the timer because checkTimer is null.
	 */
	private void stopCheckTask(){
		if(this.checkTimer != null){
			checkTimer.cancel();
		}
		checkTimer = null;
	}
	
		
	public SkyPlayer(Context context){
		this.context = context;
		
		startCheckTask();
	}
	
	public void setSkyPlayerListener(SkyPlayerListener skyPlayerListener){
		this.skyPlayerListener = skyPlayerListener;
	}
	
	Handler completeHandler = new Handler(){
		
		@Override
		public void handleMessage(Message m){
			skyPlayerListener.onOneCompleted();
		}
			
	};
	
	Handler timeChangedHandler = new Handler(){
		
		@Override
		public void handleMessage(Message m){
			skyPlayerListener.onTimeChanged(m.arg1);
		}
		
	};

	public void debug(String msg){
		Log.w("EPub", msg);
	}

	
	public synchronized void play(Uri uri, int begin, int end)throws IllegalStateException,IOException{
		
		if(player == null){
			player = MediaPlayer.create(context, uri);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					skyPlayerListener.onOneCompleted();
				}
			});

			try{
				player.prepare();
			}
			catch(IllegalStateException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
			
			mediaUri = uri;
		
			
		}

		
		// A different URI releases the old MediaPlayer and starts a fresh one, and resets lastEnd
		// because clip continuity does not carry across files.
		if(mediaUri.equals(uri) == false){

			player.release();
			player = null;
			player = MediaPlayer.create(context, uri);

			lastEnd = -1;
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					skyPlayerListener.onOneCompleted();
				}
			});
			try{
				player.prepare();

			}
			catch(IllegalStateException e){
				e.printStackTrace();
			}catch(IOException e){
				
			}
			
		

		
			mediaUri = uri;
		}
		

		
		isPaused = false;
		
		msBegin = begin;
		msEnd = end;
		delta = msEnd - msBegin;
		
		if(checkTimer == null){
			startCheckTask();
		}
		
	
		// Skips the seek when this clip starts where the last one was played to its end, so
		// back-to-back clips play without a gap.
		if(lastEnd != msBegin){
			player.seekTo(msBegin);
		}
		
		
		player.start();
		
		// Cleared after starting, so only the clip that directly follows a completed one can skip
		// the seek.
		lastEnd = -1;
	}
	
	public boolean isPlaying(){
		if(player == null){
			return false;
		}
		return player.isPlaying();
	}
	
	public void pause(){
		if(player != null){
			player.pause();
		}
		isPaused = true;
		// previousPosition keeps the last position seen by the timer task.
		previousPosition = currentPosition;

	}
	
	/**
	 * Releases the MediaPlayer, so the next play must create a new one for its URI.
	 */
	public synchronized void stop(){
		isPaused = true;
		stopCheckTask();
		lastEnd = -1;
		if(player != null){
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
		
	}
	
	public boolean isPaused(){
		return isPaused;
	}
	
	/**
	 * Needs a player created by an earlier play that has not been released by stop.
	 */
	public void resume(){
		player.start();
		isPaused = false;
		
	}
	
	
	
	
}
