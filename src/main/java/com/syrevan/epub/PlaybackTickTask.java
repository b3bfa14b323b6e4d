/*
 * Each timer run posts message 1 to the player's playbackHandler, leaving the timer thread.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class PlaybackTickTask extends TimerTask {
	final TtsPlayer player;
	
	PlaybackTickTask(TtsPlayer player ) {
		this.player = player;
	}
	  @Override
	  public void run() {
		  player.playbackHandler.obtainMessage(1).sendToTarget();	  	
	  }	
}
