/*
 * Each timer run posts message 1 to synthHandler, which may start one queued synthesis job.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class SynthesisTickTask extends TimerTask {
	final TtsPlayer player;
	
	SynthesisTickTask(TtsPlayer player ) {
		this.player = player;
	}
	  @Override
	  public void run() {
		  player.synthHandler.obtainMessage(1).sendToTarget();	  	
	  }	
}
