package com.syrevan.epub;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;

class TtsPlayer {
	// How it works
	//
	// Parallels are synthesized ahead of playback into cache files, either with the
	// TextToSpeech engine or by raising onSynthesisUtteranceRequested() on the callback.
	//
	// When a synthesis job is done, finishSynthesis() moves the file into the file cache.
	//
	//-------------------------------------
	//                 TTS 
	//=========================================
	
	   Locale locale = Locale.US;
	   /**
	    * Pitch and rate default to 1.0. The setters push them to the engine only when it exists,
	    * and TtsInitListener reapplies them after each init.
	    */
	   float pitch = 1.0f;
	   float speechRate = 1.0f;
	   
       /**
        * The default -1 means no explicit mode. prepareFile and playFile then use
        * PARTIAL_WAKE_LOCK above JELLY_BEAN and set nothing on older versions.
        */
       public void setWakeMode(int _wakeMode) {
    	   wakeMode = _wakeMode;
       }
      	   
	   /**
	    * Logs at warning level, and only when Setting.isDebug() is true.
	    */
	   public void log(String message) {
		   if ( Setting.isDebug() ) {
			   Log.w("SKYEPUB", message);	
		   }
	   }

	   /**
	    * playFromStart, playFrom, startPaused, resume and playNext all return early while callback
	    * is null, so set it before starting.
	    */
	   public void setCallback(MediaPlayerListener _callback) {
	      callback = _callback;		
	   }
	   
	   /**
	    * Only stores the value; it reaches the engine in TtsInitListener.onInit, so a change
	    * applies at the next initTts.
	    */
	   public void setLocale(Locale locale ) {
		  this.locale = locale;
	   }
	   
	   public void setPitch(float pitch) {
		   this.pitch = pitch;
		   if ( tts != null ) {
			   tts.setPitch(this.pitch);	   
		   }
		   
	   }
	   public void setSpeechRate(float rate) {
		   this.speechRate = rate;
		   
		   if ( tts != null ) {
			   tts.setSpeechRate(this.speechRate);	   
		   }

	   }
	   
       /**
        * Null until initTts runs; stopSynthTimer shuts it down and sets it back to null.
        */
       TextToSpeech tts;
       Context context;
	   MediaPlayerListener callback;
	   String text;
	   /**
	    * The parallel last given to playParallel, which may be a one-off from speak that is not in
	    * parallels.
	    */
	   Parallel currentParallel;
	   /**
	    * Parallels in reading order, with each parallelIndex equal to its position after splitting
	    * or filtering. loadText may swap in the caller's own list object.
	    */
	   ArrayList parallels; 
	   /**
	    * Position being played; SynthesisHandler discards dequeued entries whose parallelIndex is
	    * below it.
	    */
	   int currentIndex;
	   String cacheDir;
	   MediaPlayer player;
	   boolean paused = false;
	   /**
	    * True while one synthesis job is outstanding. SynthesisHandler starts no new job until
	    * finishSynthesis or UtteranceListener.onError clears it.
	    */
	   boolean preparing;
	   boolean started = false;	
	   /**
	    * While true, resume raises no onParallelStart; startPaused sets it false and nothing in
	    * this class sets it back.
	    */
	   boolean skipStartNotify = true;
	   /**
	    * Set once splitIntoParallels finishes; nothing in this class clears it.
	    */
	   public boolean parsed = false;
	   /**
	    * When false, the TextToSpeech engine synthesizes each job. When true, a SkyUtterance goes
	    * to callback.onSynthesisUtteranceRequested and the job ends at onUtteranceDone.
	    */
	   boolean useCallbackSynthesis = false;
	   /**
	    * Both indices go into every cache file name, so equal offsets in different files or
	    * chapters get distinct names.
	    */
	   int fileIndex;
	   int chapterIndex;
	   /**
	    * Added to every offset found in the loaded text, shifting parallel offsets by where that
	    * text begins.
	    */
	   int textOffset = -1;
	   int wakeMode = -1;
	   
	   /**
	    * At most one playback timer exists, because startPlaybackTimer cancels the old one first.
	    */
	   Timer playbackTimer = null;
	   public Handler playbackHandler = new PlaybackHandler(this);	   
	   
	   Timer synthTimer = null;
	   /**
	    * Queue of parallels awaiting synthesis: queueAhead appends and SynthesisHandler removes
	    * from the front.
	    */
	   ArrayList pendingParallels = new ArrayList();										
	   /**
	    * SynthesisHandler uses Handler's default constructor, so it runs on the Looper of the
	    * thread that constructs TtsPlayer, and that thread needs one.
	    */
	   public Handler synthHandler = new SynthesisHandler(this);	
	   
	   
	   /**
	    * The locale starts as the device configuration locale, replacing the Locale.US default. No
	    * engine is created here.
	    */
	   public TtsPlayer(Context _context, String _cacheDir)
	   {
		   context = _context;
		   cacheDir = _cacheDir;
		   parallels = new ArrayList();
		   locale = context.getResources().getConfiguration().locale;
	   }
	   
	   /**
	    * TextToSpeech initializes asynchronously, so pitch, rate and locale are applied only when
	    * TtsInitListener.onInit runs later.
	    */
	   public void initTts() {
		   this.tts = new TextToSpeech(context, new TtsInitListener(this)); // call onInit()  
	   }

	   /**
	    * A period ends a sentence unless the two chars before it are mr, dr or st, or the three
	    * are mrs, in any case, so "Mr." does not split. Before index 3, a period always ends one.
	    * Whitespace ends one only when it and the next two chars are all blank, such as "\n\n\n",
	    * and only below length-2. The chars ; ! ? : 。 and 、 always end one, and an exception
	    * yields false.
	    */
	   private boolean isSentenceEnd(String text, int index) {	
		   //-----------------
		   //   Does a sentence end at this char?
		   //-----------------	  		   
		   try {
				   char c1 = text.charAt(index);
			    			   
				   boolean endMark = false;
				   if ( c1 ==  '.' ) {		
					   int len = index;
					   if ( len >= 3 ) {
					       String token2 = text.substring(index-2, index);
					       String token3 = text.substring(index-3, index);
					   
					       if ( token2.equalsIgnoreCase("mr") ||
							       token2.equalsIgnoreCase("dr") ||	token2.equalsIgnoreCase("st") ||	token3.equalsIgnoreCase("mrs") ) {
					    	   //
					    	   //  Abbreviation such as Mr.
					    	   //
					    	   endMark = false;
					   		} else {
					    	   endMark = true;
					   		}
					   }else {
						   endMark = true;
					   }				    					 	
				   } else if ( Character.isWhitespace(c1)  ) {
					   String token =  "";
					   // The three-char window must fit inside the text, so whitespace in the last
					   // two positions never ends a sentence.
					   if ( index < text.length() - 2 ) {
						   token = text.substring(index, index+3);
						   token = token.trim();
						   if ( token == null || token.isEmpty() || token.length() == 0 ) {
							   endMark = true;
						   }
					   }
					   
				   } 			   
				   
				   if ( c1 == ';' || c1 == '!' || c1 == '?' || c1 == ':' || c1 == ';' ) {
				       endMark = true;
				   } 	

				   if ( c1 == '。' || c1 == '、' ) {
				       endMark = true;
				   } 	

				   return endMark;   
				   
		   } catch ( Exception e ) {
			   e.printStackTrace();
		   }
		   
		   
		   return false;
	   }

	   /**
	    * Only \n, \r, \t and space count as blank. An empty or all-blank string gives 0, the same
	    * as one starting with a visible char, and -1 comes only from an exception such as null
	    * input.
	    */
	   private int indexOfFirstNonBlank(String text ) {
		   //-----------------
		   //   skip \n \r \t space
		   //   return first index of character, 0 if none
		   //-----------------	  		   
		   try {
			   int index = 0;		
			   for ( int i = 0; i < text.length(); i++ ) {
					   char c = text.charAt(i);
					   if ( c != '\n' && c != '\r' && c != '\t' && c != ' ' ) {
						   index = i;
						   break;
					   }
			   }
			   return index;
		   } catch ( Exception e ) {
			   e.printStackTrace();
		   }
		   return -1;
	   }	   	
	   
	   /**
	    * An all-blank string gives length-1, and an empty one gives -1 without any exception.
	    */
	   private int indexOfLastNonBlank(String text ) {
		   //-----------------
		   //   \n\r\t space
		   //   return last index of charactor
		   //-----------------	  		   
		   try {
			   char c1 = 0; 
			   int index = text.length()-1;
			   for ( int i = text.length()-1; i >= 0; i-- ) {
				   	   c1 = text.charAt(i);
					   if ( c1 != '\n' && c1 != '\r' && c1 != '\t' && c1 != ' ' ) {
						   index = i;
						   break;
					   }
			   }
			   return index;
		   } catch ( Exception e ) {
			   e.printStackTrace();
		   }
		   return -1;
	   }	   		   
	   
	   
	   private void splitIntoParallels(ArrayList result, String text1) {	
		   //-----------------
		   //   Split text into sentence parallels
		   //-----------------
		     try {
		    	 if ( text1 == null ) {
		    		 return;    //NPE
		    	 }
		    	 
		    	 if ( text1.isEmpty() ) {
		    		 return; //NPE
		    	 }
		    	 
		    	 //---------------------------------
		    	 //   blank text gives no parallels
		    	 //---------------------------------
		    	 String trimmed = text1.trim(); 	    	 
		    	 if ( trimmed == null || trimmed.length() == 0 ) {
		    		 log("trimmed text is empty");
		    		 return;
		    	 }
		    	 
		    	 
		    	 //---------------------------------
		    	 //   Calc without trailing space
		    	 //  ex) it doesn't produce an empty parallel for trailing blank space text 
		    	 //---------------------------------
		    	 String text = trimTrailing(text1);
		    	 
		    	 // Each quote becomes exactly one space, so the length and every offset stay the
		    	 // same.
		    	 text = text.replace("\"", " ");
		    	 text = text.replace("'", " ");
		    	 
		    	 // Clearing happens after the blank-input returns, so blank text leaves result
		    	 // unchanged.
		    	 if ( result != null ) {
		    		 result.clear();
		    	 }
		    	 
		    	 int start = 0;
		    	 for ( int i = 0; i < text.length(); i++ ) {
		    		 // Forcing a cut at the last index yields a final chunk even when the text
		    		 // ends without punctuation.
		    		 if ( isSentenceEnd(text, i ) || i == text.length()-1  ) {
		    			 String chunk = text.substring(start,i+1); //Text[start, i+1];
		    			 // Stored content gets spaces instead of line breaks and tabs, replaced
		    			 // one for one, so offsets still line up.
		    			 chunk =     chunk.replace("\r", " ");		    			 
		    			 chunk =     chunk.replace("\n", " ");
		    			 chunk =     chunk.replace("\t", " ");
		    					    			 
		    			 String trimmedChunk = chunk.trim();
		    			 // An all-blank chunk leaves start unchanged, so its whitespace joins the
		    			 // next chunk and lead skips it.
		    			 if ( chunk.isEmpty() | trimmedChunk.isEmpty() ) {
		    				 // Do nothing 
		    			 } else {
				    		 Parallel par = new Parallel();
		    	    		 par.isTTS = true;
		    	    		 par.chapterIndex = chapterIndex;	
		    	    		 par.text.content = chunk;
			    	    	 int lead = indexOfFirstNonBlank(chunk);
			    	    	 int trail = indexOfLastNonBlank(chunk); 
			    	    	 
			    	    	 // Start skips leading blanks while end is the cut index itself, so
			    	    	 // both are inclusive positions shifted by textOffset.
			    	    	 par.text.startOffset = start + lead + textOffset;     
 			    	    	 par.text.endOffset = i + textOffset;
			    	    	 
			    	    	 //---------------------------
			    	    	 //  Store this attribute in the parallel <par> 
			    	    	 //---------------------------
			    	    	 par.identifier = buildFileName(par.text.startOffset, par.text.endOffset);
			    	    	 par.hash = par.identifier;		    	    	 
			    	    	 if ( par.text.content != null ) {
				    	    	 String trimmedContent = par.text.content.trim();
				    	    	 if ( trimmedContent != null  ) {
				    	    		 // A chunk whose trimmed content is a single char, such as a
				    	    		 // lone ".", is dropped, though start still moves past it.
				    	    		 if ( trimmedContent.length() > 1 ) {
							    		 result.add( par );	
				    	    		 }
				    	    	 }	    	    		 
			    	    	 }	    	    	 
			    			 start = i + 1;
			    		 }
		    		 }
		    	 }
		    	 // Renumbering makes parallelIndex equal the list position, which queueAhead uses
		    	 // as its start index.
		    	 for ( int i = 0; i < result.size(); i++ ) {
		    		 Parallel p = (Parallel)result.get(i);
		    		 p.parallelIndex = i; 
		    	 }		    
		    	 parsed = true;
		    	 
		     } catch ( Exception e ) {
		    	 e.printStackTrace();
		     }
	   }
	   
	   
	   /**
	    * Strips trailing chars that Character.isWhitespace accepts, which is not the same set
	    * String.trim removes. All-whitespace input gives "", and an exception such as null input
	    * gives null.
	    */
	   public String trimTrailing(String text) {
		   //---------------------------
		   //   Right trimming			
		   //---------------------------
		     try {
			     int end = text.length()-1;	      
			     while (end >= 0 && Character.isWhitespace(text.charAt(end))) {
			    	 end--;	    	 
			     }
			     String text3 = text.substring(0, end+1);		      
			     return text3;
		     } catch ( Exception e ) {
				  e.printStackTrace();	  
		     }
		   return null;	   
	   }
	   
	   /**
	    * Applies the same quote and whitespace normalisation as splitIntoParallels and removes
	    * entries with at most one visible char. The rest are renumbered from 0.
	    */
	   private void removeTinyParallels() {
		   
		   //--------------------------- 
		   //    <par> can contain
		   //    some text that doesn't have any real characters
		   //    remove those parallels 
		   //---------------------------
		   try {
               // Iterator.remove drops entries in place without skipping the one that follows.
               Iterator iter = parallels.iterator();
			   while (iter.hasNext()) {		   			       
				   Parallel p = (Parallel)iter.next();					   
				   
				   String pt = p.text.content;
				   
				   String normalized = pt.replace("\r", " ");    			 
				   normalized =     normalized.replace("\n", " ");
				   normalized =     normalized.replace("\t", " ");
				   normalized =     normalized.replace("\"", " ");
				   normalized =     normalized.replace("'", " ");
				   
				   String visible = normalized.trim();				   
				   visible = trimTrailing(visible);
				   
				   // This is the same cutoff splitIntoParallels uses: one visible char or fewer
				   // and the entry goes.
				   if ( visible.length() <= 1 ) {
					   // remove parallel
					   iter.remove();
				   }
			   }		
			   // Renumbered as splitIntoParallels does, so parallelIndex matches the list position.
			   for ( int i = 0; i < parallels.size(); i++ ) {
				   ((Parallel)parallels.get(i)).parallelIndex = i;
			   }
		   } catch ( Exception e ) {
			   e.printStackTrace();
		   }
	   }
	   
	   
	   /**
	    * fileIndex and chapterIndex are set first because buildFileName reads them. reset then
	    * empties the old list and deletes cached files. Null or empty text stops there and leaves
	    * the list empty.
	    */
	   public void loadText(String _text, int _fileIndex, int _chapterIndex, int _textOffset, ArrayList _parallels) {
		   //-----------------------------------
		   //   public function for client
		   //-----------------------------------
		   try {
			   fileIndex = _fileIndex;
			   chapterIndex = _chapterIndex;
			   textOffset = _textOffset;
			   //-----------------------------------
			   // reset first !!!!
			   //-----------------------------------
			   reset();
			   
			   // load text to this 
			   text = _text;
			   if ( text == null || text.isEmpty() ) {
				   log("text is empty !!!!");
				   return;
			   } else {
				   if ( _parallels != null ) {					   
					   // reset ran before this assignment, so the caller's list is not cleared,
					   // but removeTinyParallels filters and renumbers it in place.
					   parallels = _parallels;
					   removeTinyParallels();
				   } else {					   
					   //--------------------------------
					   //   Split into parallels here 
					   //   using end of sentence
					   //--------------------------------
					   splitIntoParallels(parallels, text);
				   }
			   }			   
		   } catch ( Exception e ) {
			   e.printStackTrace();      
		   }
	   }

	   
	   public boolean isStarted() {
		   return started;
	   }
	   public boolean isPaused() {
	 	   return paused;
	   }
	   
    
	   /**
	    * Example: fileIndex 2, chapterIndex 5 and offsets 104-106 give "vc2-5-104-106.wav".
	    */
	   private String buildFileName(int offsetStart, int offsetEnd ) {
			    String filename = String.format("vc%d-%d-%d-%d.wav", fileIndex, chapterIndex, offsetStart, offsetEnd);    	
		    	return filename;		    								
	   }	   

			
	   /**
	    * isCached checks this same path, and synthesis writes to it with "prep" appended.
	    */
	   final String cachePathFor(String identifier) {
		   return cacheDir + File.separator + identifier;
	   }
	         
      
	 
	   /**
	    * Only a non-empty regular file counts, so a zero-length file or a directory reads as not
	    * cached, and the "prep" file never matches.
	    */
	   final boolean isCached(String identifier) {
		try {
			String outPath = cacheDir + File.separator + identifier;
			File cachedFile = new File(outPath);
			if ( cachedFile.exists() && cachedFile.isDirectory() == false ) {
				if ( cachedFile.length() > 0 ) {
					return true;
				} 
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}		
		return false;
	  }
       
      
       
       
     /**
      * Checks currentParallel first because speak's parallels are never in the list, and matching
      * ignores case. It returns null only for an empty list, a currentParallel-less miss on a null
      * list, or an exception.
      */
     private Parallel findParallel(String identifier) {
       //-----------------------
       //   Find a parallel that has same text-identifier string 
       //-----------------------
 	   try {  
 		  // The spoken parallel may not be in the list (speak).
 		  if ( currentParallel != null && currentParallel.identifier.equalsIgnoreCase(identifier) ) {
			  return currentParallel;
		  }
 		  if ( parallels == null ) {
 			  return null;
 		  }
 		  if ( parallels.size() == 0 ) {
 			  return null;
 		  }

 		  
 		  for (int i = 0; i < parallels.size(); i++ ) {
 			  Parallel p = (Parallel)parallels.get(i);
 			  if ( p.identifier.equalsIgnoreCase(identifier) ) {
 				 return p;
 			  }
 		  }	
 		  logParallels();
 		  // Not found: fall back to the first parallel
 		  return (Parallel)parallels.get(0);
 	   } catch ( Exception e ) {
 		  e.printStackTrace();
 	   }  
 	   return null;
     }
       
     /**
      * Returns -1 only when size() throws.
      */
     public int getParallelCount() {
    	 try {
    		 return parallels.size();
    	 } 
    	 catch ( Exception e ) {
    		 e.printStackTrace();
    	 }
    	 return -1;
     }
     
     
     
     boolean hasCallback() {
	       try {
		       if ( callback != null ) {
		    	  return true;      	   
		       }
	       } catch ( Exception e ) {}  
	       return false;
     }

	 /**
	  * Deletes entries directly inside cacheDir. A subdirectory is removed only if it is empty,
	  * and nothing happens when cacheDir is not a directory.
	  */
	 public void clearCache() {		 
		 try {
		     File cache = new File(this.cacheDir);	     
		     
		     //---------------------------------------
		     // Delete all files
		     //---------------------------------------
		     if (cache.isDirectory()) {
		    	    String[] children = cache.list();
		    	    for (int i = 0; i < children.length; i++) {
		    	        new File(cache, children[i]).delete();
		    	    }
		    }
		     
		 } catch ( Exception e ) {
			 e.printStackTrace();		  
		 }		 
	 }
	 
	 /**
	  * Drops the text, the list and all cached audio, so every parallel must be synthesized again.
	  * pendingParallels, currentIndex and the MediaPlayer are left as they are.
	  */
	 private void reset() {
		 try {
			 //---------------------------------------
			 //    REMOVE temporary cache files (delete them) 
			 //---------------------------------------
			 text = "";
			 parallels.clear();
			 
			 clearCache();
		 } catch ( Exception e ) {
			 e.printStackTrace();		  
		 }
	 }	 
	 
	  /**
	   * Any previous MediaPlayer is stopped and released first, so only one native player is held.
	   * prepare() is synchronous and blocks the calling thread until the file is ready. If setup
	   * fails after the old one is released, player keeps the new, partly set-up instance.
	   */
	  public void playFile(final String path) {
		  try {
			  if ( player != null ) {
				  player.stop();
				  player.reset();
				  player.release();
				  player = null;
			  }
			  try {
					  player = new MediaPlayer();
					  player.setDataSource(path);
					  player.prepare();
					  
					  // Wake mode is set before start(), as in prepareFile, so start takes the lock.
					  if ( wakeMode != -1 ) {
						    player.setWakeMode(context, wakeMode);   									    						    
					  } 
					  else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ) {
						     player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK );   									    						    
					  }					  
					  player.start();
			  
			  }  catch ( Exception e ) {
					  e.printStackTrace();
					  
			  }
		  } catch ( Exception e ) {
			  e.printStackTrace();
		  }			  
	  }	  
  
	  
	  /**
	   * Same setup as playFile without start(); resume can start it later and installs the
	   * completion listener.
	   */
	  public void prepareFile(final String path) {
		  try {
			  if ( player != null ) {
				  player.stop();
				  player.reset();
				  player.release();
				  player = null;
			  }
			  
	          player = new MediaPlayer();	                            	                            
	          player.setDataSource(path);
	          player.prepare();
			  
			  if ( wakeMode != -1 ) {
				    player.setWakeMode(context, wakeMode);   									    						    
			  } 
			  else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ) {
				     player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK );   									    						    
			  }					  			  
	          
		  } catch ( Exception e ) {
			  e.printStackTrace();
		  }			  
	  }	  
	  
	  
	  
	
	 /**
	  * started is cleared only when a player existed; with no player, isStarted keeps its value.
	  */
	 public void stop() {
		 log("stop is called !!!!");		 
		 try {
			 if ( player != null ) {
				 player.stop();
				 player.reset();
				 player.release();
				 player = null;
				 
				 log("### !!!! isStarted set to false in stop() !!!!!");
				 started = false;				
			 }
		 } catch ( Exception e ) {
			 e.printStackTrace();
		 }	 
	 }
	 
	 /**
	  * paused is set even with no player, and resume then returns at its null-player check with
	  * paused still true.
	  */
	 public void pause() {
		 try {
			 if ( player != null ) {
				 //------------------
				 // pause this playing 
				 //-----------------
				 player.pause();
			 }		
			 paused = true;
		 } catch ( Exception e ) {
			 e.printStackTrace();
		 }		 
	 }	
	 
	 
	 /**
	  * Does nothing, leaving paused true, unless paused, currentParallel, callback and player are
	  * all set. onParallelStart fires only after startPaused has cleared skipStartNotify, and a
	  * fresh PlaybackCompletionListener is installed before start().
	  */
	 public void resume() {
		 try {
			 if ( paused == false ) { return; }
			 if ( currentParallel == null ) { return; }
			 if ( callback == null ) {	 return;	 }
			 if ( player == null ) { return; } 
			 
			 if ( skipStartNotify == false ) {
			     callback.onParallelStart(currentParallel);
			 }
			 paused = false;
			 if ( hasCallback() == false ) {  return;  }
			 
			 player.setOnCompletionListener(new PlaybackCompletionListener(this) );	     
			 player.start();		
		 } catch ( Exception e ) {
			 e.printStackTrace();
		 }		 
	 }	
	 

	 /**
	  * Completion entry for callback synthesis. The client calls it after writing audio to the
	  * SkyUtterance's cachePath, which is the "prep" path, and it ends the job the same way the
	  * engine's onDone does.
	  */
	 public void onUtteranceDone(SkyUtterance utterance) {
		 try {
			 if ( utterance == null ) {
				 return;
			 }
			 finishSynthesis(utterance.id);
		 } catch ( Exception e ) {
			 e.printStackTrace();
		 }
	 }	   
	 /**
	  * Renames <identifier>prep to <identifier> in cacheDir, which makes isCached true, and clears
	  * preparing so SynthesisHandler can start the next job. It uses the matched parallel's
	  * identifier rather than the id passed in. A null or empty id, or no match, leaves preparing
	  * set.
	  */
	 final void finishSynthesis(String utteranceId) {
		 //--------------------------------------
		 //   to the synthesized (complete) file cache
		 //--------------------------------------	
		  try {
			  if ( utteranceId == null ) {
				  return;
			  }
			 
			  if ( utteranceId.isEmpty() ) {
				  return;
			  }
			  
			  Parallel p = findParallel( utteranceId );		
			  if ( p == null ) {
				  return;
			  }
			  
			  File prepFile = new File( cachePathFor(p.identifier) + "prep");
			  File doneFile = new File( cachePathFor(p.identifier) );
			  
			  // preparing is cleared whatever renameTo returns.
			  prepFile.renameTo(doneFile);			 
			  preparing = false;					  			  
		  }catch ( Exception e ) {
			  e.printStackTrace();
		    }	  
	    }

	 
	 /**
	  * May be null before the first playFile or prepareFile, and after stop.
	  */
	 public MediaPlayer getMediaPlayer() {
    	 return player;
     }
	 
	 /**
	  * When the synth timer was running, stopSynthTimer has already shut down and nulled tts, so
	  * the later tts block is skipped.
	  */
	 public void release() {
		 try {
			 if ( synthTimer != null ) {
				 stopSynthTimer();
			 }
			 if ( playbackTimer != null ) {
				stopPlaybackTimer();
			 }
		
				 
			 
			 if ( player != null ) {
			     player.stop();
			     player.reset();
				 player.release();
			 }
			 
			 if ( tts != null ) {
			     tts.shutdown();		
			     tts.stop();
			 }		
			 
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	 }	 

	 /**
	  * Returns null, rather than throwing, for an empty list or an index outside 0..size-1.
	  */
	 Parallel getParallel(int idx) {
		 try {
			 if ( this.parallels == null  || this.parallels.size() == 0 ) {
				return null;     
			 }
			 if ( idx < 0 || idx > parallels.size()-1 ) {
			    return null;
			 }
			 Parallel p = (Parallel)parallels.get(idx);
			 return p;		 
		 } catch ( Exception e ) {
			e.printStackTrace(); 
		    return null;
		 }
	 }
	 
	 /**
	  * Marks playback started and unpaused, then plays index 0. With no parallels, started stays
	  * true but nothing plays.
	  */
	 public void playFromStart()
	 {	 
		 try {
		     if ( hasCallback() == false  ) {
		    	 return;
		     }
		     
		     started = true;
		     paused = false;
		     currentIndex = 0;
		 
		 
			  Parallel p = getParallel(currentIndex );
			  if( p==null ) {
				  return;
			  }
			  playParallel(p);	
		  } catch ( Exception e ) {
		     e.printStackTrace();
		  }		  

	 } 
     
	 /**
	  * An out-of-range idx still sets currentIndex and started before getParallel returns null.
	  */
	 public void playFrom( int idx )
	 {	 
		 try {
		     if ( hasCallback() == false  ) {
		    	 return;
		     }
		     
		     started = true;
		     paused = false;
		     currentIndex = idx;
		 
		 
			  Parallel p = getParallel(currentIndex );
			  if( p==null ) {
				  return;
			  }
			  playParallel(p);	
		  } catch ( Exception e ) {
		     e.printStackTrace();
		  }		  

	 }     
	 
	 public void logParallels() {
		 try {
			 for ( int i = 0; i < parallels.size(); i++ )  {
				 logParallelAt(i);
			 }
		 } catch ( Exception e ) {
			 e.printStackTrace();
		 }
	 }
	 

	 /**
	  * Logs at most the first 15 chars of content.
	  */
	 public void logParallelAt(int i) {
		 try {
			 Parallel para = (Parallel)parallels.get(i);
			 int len = 15;
			 if ( para.text.content.length() < 15 ) {
				 len = para.text.content.length();
			 }		  
			 
			 log("Parallel " + i + " so " + para.text.startOffset + " eo " + para.text.endOffset + " text " + para.text.content.substring(0,len) );
		 } catch (Exception e ) {
			 e.printStackTrace();
		 }
	 }

	 public void logParallel(Parallel para) {
		 try {
			 
			 int len = 15;
			 if ( para.text.content.length() < 15 ) {
				 len = para.text.content.length();
			 }
			 	  
			 log("Parallel " + para.parallelIndex + " so " + para.text.startOffset + " eo " + para.text.endOffset + " text " + para.text.content.substring(0,len) );
		 } catch (Exception e ) {
			 e.printStackTrace();
		 }
	 }
 	 
	 
	
	 /**
	  * Like playFromStart, but paused stays true and resume will raise onParallelStart.
	  * playParallel still starts the playback timer.
	  */
	 public void startPaused()
	 {	 
		 try {
			     if ( hasCallback() == false  ) {
			    	 return;
			     }
			     
			     started = true;
			     paused = true;
			     skipStartNotify = false;
			     
			     currentIndex = 0;
			 
			 
				  Parallel p = getParallel(currentIndex );
				  if( p==null ) {
					  return;
				  }
				  playParallel(p);	
		  } catch ( Exception e ) {
		     e.printStackTrace();
		  }		  

	 }     
	 

     /**
      * The first tick comes after 100 ms and then every 100 ms, each posting message 1 to
      * playbackHandler through PlaybackTickTask.
      */
     public void startPlaybackTimer() { 		 						 
		 try { 			 
			 this.stopPlaybackTimer();				 				 
			 int interval = 100;
			 playbackTimer = new java.util.Timer();
			 playbackTimer.schedule(new PlaybackTickTask(this), interval, interval);
			 
		 }catch ( Exception e ) {
			 e.printStackTrace();
		 }
	 }
	 
     
     
     /**
      * With no timer running, this still removes queued message-1 ticks.
      */
     public void stopPlaybackTimer() {
    	 try {
    		 if ( playbackTimer != null ) {
	    	     playbackTimer.cancel();
	    	 }
    		 playbackTimer = null;
    		 // Ticks the timer already posted would start the parallel again.
    		 playbackHandler.removeMessages(1);
    	 } catch ( Exception e ) {
    		 e.printStackTrace();
    	 }
     }

     /**
      * Pauses the audio, then moves on if a later parallel exists. It reports onParallelCompleted
      * when the current one is started, advances currentIndex and plays it. At the last index it
      * reports onParallelsCompleted and stays put; for example, with 3 parallels, index 1 moves to
      * 2 and index 2 ends.
      */
     public void playNext() { 
    	 
	      try  {
	    	  log("playNext #1");
	    	  if( started == false ) {
	    		  return;
	    	  }
	    	  log("playNext #2");
	    	  if ( player != null ) {
				  player.pause();	 
	    	  }
	    	  
	    	  log("playNext #3");
	    	  //----------------------- 
	    	  // At this time, callback should not be null. 
	    	  //-----------------------
	    	  if ( hasCallback() == false ) {
	    		  return;
	    	  }
	    	  log("playNext #4");
	    	  
              // For an empty list size()-1 is -1, so control goes to onParallelsCompleted.
              if ( currentIndex < parallels.size()-1 ) {
            	  log("playNext #5");
            	  if ( currentParallel.isStarted ) {
	            	  callback.onParallelCompleted( currentParallel ); 
	            	  log("playNext #6");
            	  }
            	  
            	  log("playNext #7");
            	  currentIndex++;
            	  
            	  log("playNext #8");
		    	  
            	  playIndex( currentIndex );
            	  log("playNext #9");
		    	  
            	  Log.w("SKYEPUB", "playNext " + currentIndex);
		    	  
            	  log("playNext #10");
              } else {            	  	  
	    		  callback.onParallelsCompleted();	
            	  log("playNext #11");
              }	  
	      } catch ( Exception e ) {
		     e.printStackTrace();
	      }		  	 		 
      }
    
     
     /**
      * Stops the MediaPlayer without releasing it or touching started and paused. A stopped
      * MediaPlayer must be prepared again before it can start.
      */
     public void halt() {
    	 if ( player != null ) {
    		   player.stop();
    	 }    	 
     }
     
     /**
      * At index 0 this only pauses. Otherwise it reports the current parallel completed without
      * checking isStarted and steps back one.
      */
     public void playPrevious() { 
   	      try  {		  

	    	  if ( started == false ) {
	    		  return;
	    	  }
	    	  
	    	  if ( player != null ) {
				  player.pause();	 
	    	  }
	    	  
	    	  //-----------------------
	    	  // At this time, callback should not be null. 
	    	  //-----------------------
	    	  if ( hasCallback() == false ) {
	    		  return;
	    	  }
	    	  
              if ( currentIndex != 0 ) {
	            	callback.onParallelCompleted( currentParallel ); 	    			  
	            	currentIndex--;
	            	playIndex( currentIndex );
              }	  
              
	      } catch ( Exception e ) {
		     e.printStackTrace();
	      } 	  	 	
      }
     
     public int getCurrentIndex() {
    	 return currentIndex;
     }

     
    
     /**
      * stopSynthTimer shuts down the old engine before initTts makes a new one, so each start gets
      * a fresh engine. Ticks then run every 100 ms.
      */
     public void startSynthTimer() { 
		 try { 
			 stopSynthTimer();
			 
			 //-----------------------------------------------------
			 // Init tts 
			 //-----------------------------------------------------
			 initTts();
						 
			 synthTimer = new java.util.Timer();
			 int interval = 100;
			 synthTimer.schedule(new SynthesisTickTask(this), interval, interval);
			 
		 }catch ( Exception e ) {
			 e.printStackTrace();
		 }

	 }
	 	  
     /**
      * pendingParallels and preparing are left as they are.
      */
     public void stopSynthTimer() {
    	 try {
    		 if ( synthTimer != null ) {
	    	     synthTimer.cancel();
	    	 }
    		 synthTimer = null;
    		 
    		 // Also shuts the engine down and drops it. startSynthTimer creates a new one.
    		 if ( tts != null ) {
    			 tts.shutdown();
    		 }
    		 tts = null;
    		
    	 } catch ( Exception e ) {
    		 e.printStackTrace();
    	 }
     }				 

    
     /**
      * Plays no audio itself. It records p as current, sets pageIndex to -1 and isStarted, and
      * restarts the playback timer whose ticks go to playbackHandler.
      */
     public void playParallel(Parallel p) {	
		try { 	  
			if ( p == null ) {
				return;
			}
			
			this.currentParallel = p;
			log("currentParallel is set to " + p.text.content);
			this.currentParallel.pageIndex = -1;
			currentParallel.isStarted = true;
			
			this.startPlaybackTimer();
	
		} catch ( Exception e ) {
			e.printStackTrace();
		}  		
     }
     

     
     /**
      * currentIndex is not changed here. A negative idx makes get throw, which is caught and
      * printed, so nothing plays.
      */
     public void playIndex(int idx) {
    	 try {
			 if ( this.parallels == null  || this.parallels.size() == 0 ) {
				return;     
			 }
			 
			 if ( idx > parallels.size()-1 ) {
				 return;
			 }
			 
			 Parallel p = (Parallel)parallels.get(idx);
			 playParallel(p);
			 
			 log("playParallel " + idx );
		 } catch ( Exception e ) {
			e.printStackTrace(); 
		 } 
     }     
	 
     
     /**
      * Picks the first parallel in list order whose startOffset is at least pageStartOffset-1. For
      * example, with starts 100, 104 and 120 and page offset 105, the threshold is 104, so index 1
      * plays. With no match it only logs.
      */
     public void playFromOffset(int pageStartOffset) {
    	 //------------------------------------------------
    	 //  find the first parallel that starts at or after pageStartOffset - 1.
    	 //------------------------------------------------
    	 
    	 try {
			log("playParallelsAfterOffset " +pageStartOffset );
			int targetIndex = -1;
			int count = this.getParallelCount();
			if ( count == 0 ) {
				//---- This will not play, just return completed ------
				callback.onParallelsCompleted();
				return;
			}
	
			for ( int s = 0; s < count; s++ ) {
				Parallel par = (Parallel)parallels.get(s);
				int parOffset = par.text.startOffset;
				Log.w("SKYEPUB", "parOffset " + parOffset);
				
				if ( parOffset >= pageStartOffset-1 ) {
					targetIndex = s;					
					log("targetParallel Found at targetIndex !!!!! " + targetIndex);
					logParallelAt(targetIndex);
					break;
				} 
			} 
			
			if ( targetIndex != -1  ) {
				log("pageStartOffset " + pageStartOffset);
				logParallels();
				this.playFrom( targetIndex );
				log("playParallels from " + targetIndex  );
			} else {
				log("targetIndex = -1 !!!!! ,parallels count " + count + " which is calced by offset " + pageStartOffset );
				logParallels();
			}
			
    	 } catch ( Exception e ) {
    		 e.printStackTrace();
    	 }
     }
     
     
     /**
      * Goes through playFrom, so currentIndex becomes size-1 and a following playNext reports
      * onParallelsCompleted.
      */
     public void playLast() {
    	 
    	 try {
			 if ( this.parallels == null  || this.parallels.size() == 0 ) {
				return;     
			 }
			 int index = parallels.size()-1;
			 playFrom(index);
			 
			 log("playParallels " + index );
		 } catch ( Exception e ) {
			e.printStackTrace(); 
		 }  
     } 
     
     
     
     /**
      * Linear, case-insensitive identifier match over the queue; an exception reads as not
      * pending.
      */
     public boolean isPending(Parallel p) {
    	 //-----------------------------
    	 //   Is the parallel already queued for synthesis?
    	 //-----------------------------
    	 try {
    		  for ( int i = 0; i < pendingParallels.size(); i++ ) {
    			  Parallel q = (Parallel)pendingParallels.get(i);
    			  //------------------------------------
    			  //   Compare text-identifier
    			  //------------------------------------
    			  if ( q.identifier.equalsIgnoreCase(p.identifier) ) {
    				  return true;
    			  }
    		  }	  
    	 } catch ( Exception e ) {
    		 e.printStackTrace();
    	 }
    	 return false;     	 
     }
     
	 /**
	  * Queues p and the next two list entries (cacheCount 3) that are not already pending, clipped
	  * at the list end: from index 4 of 6 it queues 4 and 5. Cached entries are queued too, and
	  * SynthesisHandler skips them when it dequeues them.
	  */
	 public void queueAhead(Parallel p ) {
		 // Queue this parallel and the following ones for synthesis
		 try {
			 int index = p.parallelIndex;								 
			 // A parallel that is not in the list (speak) is queued by itself.
			 if ( !parallels.contains(p) ) {
				 if ( this.isPending(p) == false ) {
					 pendingParallels.add(p);
				 }
				 return;
			 }
			 int cacheCount = 3;
			 
			 for ( int i = index; i < index + cacheCount; i++ ) {							
				 if ( i  < parallels.size() ) {
					 Parallel p2 = (Parallel)parallels.get(i);	 
					 if ( this.isPending(p2) == false ) {
						 pendingParallels.add(p2);							
					 }
				 }
			 }				
		 } catch ( Exception e ) {
			 e.printStackTrace();
		 }
	 }
     
	 
	 
	 /**
	  * SynthesisHandler reads this flag for each job, so a change applies to the next dequeued
	  * parallel.
	  */
	 public void setUseCallbackSynthesis(boolean b) {
		 useCallbackSynthesis = b;
	 }	 

	/**
	 * The random start 0-999 yields a throwaway identifier for a one-off utterance. It is not
	 * added to parallels; it takes the current index, so synthesis does not skip it as passed.
	 */
	public void speak(String text) {
	      try {      			    
				 Parallel p = new Parallel();
				 p.isTTS = true;
				 p.text.content = text;
				 p.parallelIndex = currentIndex;
				 
				 Random rand = new Random();				 
				 int s = rand.nextInt(1000);
				 p.text.startOffset = s;
				 p.text.endOffset = s + text.length();
				 p.identifier = this.buildFileName(p.text.startOffset, p.text.endOffset);
				 // Goes straight to playParallel, leaving currentIndex and started unchanged.
				 this.playParallel(p);
			  
		  } catch ( Exception e ) {
			  e.printStackTrace();
		  }      	
	}

	/**
	 * Both hooks have empty bodies here, so calling them does nothing.
	 */
	public void onIndexChanged(int newIndex) {
		
	}

	public void onStopped() {
		
	}
}
