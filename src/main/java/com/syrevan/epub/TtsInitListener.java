/*
 * Engine init callback: on any status other than ERROR it pushes the player's stored pitch, speech
 * rate and locale to the new TextToSpeech instance.
 */
package com.syrevan.epub;

import android.speech.tts.TextToSpeech;

class TtsInitListener implements TextToSpeech.OnInitListener {
	final TtsPlayer player;

	TtsInitListener(TtsPlayer player ) {
		this.player = player;
	}	

public void onInit(int status) {
		try {
	    	// setLocale only stores its value, so this is where the locale reaches the engine.
	    	if ( status != TextToSpeech.ERROR) {
	    		//
	    		//  After initialization, set pitch, rate and locale again. 
	    		//
	    		player.tts.setPitch( player.pitch );
	    		player.tts.setSpeechRate( player.speechRate );
	    		player.tts.setLanguage( player.locale );	   
	    	}	
       	
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}	
}
