package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/**
 * Runs on the handler's thread once per synthesis tick. It handles at most one job per tick and
 * only while no job is in progress.
 */
class SynthesisHandler extends Handler {
    final TtsPlayer player;
    
	SynthesisHandler(TtsPlayer player) {
		this.player = player;
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
            //-------------------------------
            // multiple parallels can be queued when delay occurred. 
            // fire only when preparing is false.
            //-------------------------------	  			
			
			 if ( player.preparing == false ) {
				
				//-----------------------------
				// If nothing is there,
				// return immediately
				//-----------------------------
				 if ( player.pendingParallels.isEmpty() ) {
					 return;
				 }
				 
				 
				 //-----------------------------
				 // If something is there,
				 // Get the very first parallel 
				 //-----------------------------
				 Parallel p = (Parallel)player.pendingParallels.get(0);
				 player.pendingParallels.remove(0);
				 
				 if ( p == null ) {
					 return;
				 }
				 
				 //--------------------------------------------------------------
				 //   skip parallels that are behind the current index
				 //--------------------------------------------------------------
				 if ( p.parallelIndex < player.currentIndex ) {
					 //  p is not needed anymore 
					 return;
				 }				 			
				 
				 if ( player.isCached(p.identifier) ) {
					// Already cached, nothing to prepare 
					player.preparing = false; 
				 } else {
					 
					 // Set before synthesis starts, and cleared by finishSynthesis or by an
					 // utterance error. An utterance that never ends blocks the queue.
					 player.preparing = true;
				  
					 //---------------------------------------------------
					 // If not exsit, Synthesize p 
					 //---------------------------------------------------
					 String cachePath = player.cachePathFor( p.identifier );
					 String preparingPath = cachePath + "prep";
		
					 //----------------------------------------------------------- 
					 //  Get text
					 //-----------------------------------------------------------
					 String pText = p.text.content.trim();
					 // Falls back to the raw text when postProcessText returns null or empty.
					 String customizedText =  player.callback.postProcessText(pText);
					 if ( customizedText == null || customizedText.isEmpty() ) {
						  customizedText = pText;
					 }
					 
					 if ( !player.useCallbackSynthesis  ) {
						    final HashMap<String, String> m = new HashMap<String, String>();
							m.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, p.identifier);											
	
							// The listener is replaced for each job. The utterance id is the
							// identifier, so onDone maps back through findParallel.
							player.tts.setOnUtteranceProgressListener(new UtteranceListener(player,p) );
							player.tts.synthesizeToFile(customizedText, m , preparingPath); // start synthesis	 			   
						    
					 } else {
							SkyUtterance u = new SkyUtterance();
							u.id = p.identifier;
							u.cachePath = preparingPath;
							u.locale = player.locale;
							u.pitch = player.pitch;
							u.speedRate = player.speechRate;
							u.text = customizedText;
							
							
						    //---------------------------------------------------------------------
							// The client synthesizes the utterance and reports back when done
						    //---------------------------------------------------------------------
							if ( player.callback != null  ) {		
							    player.callback.onSynthesisUtteranceRequested(u);
							}
					 }			  											    	
				 }
			 }
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
