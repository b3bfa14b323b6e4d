/*
 * Plays the audio clips of a media overlay one Parallel at a time through a SkyPlayer and reports
 * each clip's start and end to a MediaPlayerListener. The listener fills the parallels list and
 * gives the page to start from. Playback then moves forward on SkyPlayer callbacks: onOneCompleted
 * in clip mode, or onTimeChanged in continuous mode. parallels, parallelIndex, currentParallel and
 * isStarted are shared by all of these paths. Most control methods return quietly when no listener
 * is set, so setMediaPlayerListener must come before play.
 */
package com.syrevan.epub;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

class MediaOverlay implements SkyPlayerListener{

	Context context;
	SkyPlayer player = null;
	
	ArrayList<Parallel> parallels;
	Parallel currentParallel;
	
	int parallelIndex;
	
	boolean isStarted = false;
	boolean isSequenceBased = false;

	public Parallel lastParallelForCurrentAudio;

	/**
	 * When not sequence-based, the player runs continuously and reports positions through
	 * onTimeChanged instead of pausing at each clip's end.
	 */
	public void setSequenceBased(boolean isSequenceBased){
		this.isSequenceBased = isSequenceBased;
		player.isContinuous = !isSequenceBased;
	}
	
	public MediaOverlay(Context context){

		this.context = context;
		player = new SkyPlayer(this.context);
		player.setSkyPlayerListener(this);
		
		parallels = new ArrayList<Parallel>();


	}
	
	MediaPlayerListener mediaPlayerListener;
	public void setMediaPlayerListener(MediaPlayerListener mediaPlayerListener){
		this.mediaPlayerListener = mediaPlayerListener;
	}
	
	//////////////////////////////////////////////////////////
	// audio source selection
	//////////////////////////////////////////////////////////
	public Parallel getLastParallelForAudioSource(String audioPath){

		// The list is scanned from the end, so the result is the last parallel whose audio path
		// matches, ignoring case, or null if none does.
		Parallel target = null;
		for(int i=parallels.size()-1;i>=0;i--){
			Parallel par = parallels.get(i);
			if( par.audio.fullPath.equalsIgnoreCase(audioPath)){
				target = par;
				break;
			}
		}
		return target;
	}
	

	
	
	//////////////////////////////////////////////////////////
	// parallel play 
	//////////////////////////////////////////////////////////
	public void playParallel(Parallel par){
		if(player == null) return;
		
		currentParallel = par;
		Uri uri = Uri.parse(par.audio.fullPath);
		
		// Remembered so that onTimeChanged can tell, through exceedLastParallel, when playback has
		// gone past the last clip of this audio file.
		lastParallelForCurrentAudio = getLastParallelForAudioSource(par.audio.fullPath);

		
		try{
			player.play(uri, par.audio.msBegin, par.audio.msEnd);
		}
		catch(Exception ex){
			Log.w("EPub", "cannot play " + par.audio.fullPath, ex);
			// On a playback failure the listener is not told that the parallel started, although
			// currentParallel has already been replaced.
			return;
		}
		

		mediaPlayerListener.onParallelStart(par);


	}
	
	private int getParallelIndexByPageIndex(int pageIndex){

		// Walks pages downward from pageIndex and returns the first parallel on the nearest page
		// that has one. For example, with pageIndex 5 and parallels only on pages 2 and 3, the
		// result is the first parallel of page 3. It returns 0 when no page matches.
		for(int pi=pageIndex;pi >=0 ;pi--){
			for(int i=0;i<parallels.size();i++){
				Parallel par = parallels.get(i);
				if(par.pageIndex == pi) return i;

			}
		}
		
		return 0;
		
	}

	public Parallel getParallel(int index){
		return parallels.get(index);
	}

	public Parallel getParallel(String uri, int currentTime){
		
		for(int i=0;i<parallels.size();i++){
			Parallel par = parallels.get(i);
			// Both bounds are exclusive. For a clip from 1000 to 2000 ms, a time of 1500 matches,
			// but 1000 and 2000 do not.
			if( par.audio.fullPath.equals(uri) && currentTime > par.audio.msBegin && par.audio.msEnd > currentTime){
				return par;
			}
		}
		
		return null;
	}
	
	/**
	 * False for an empty list; otherwise true only when every parallel has the same audio source
	 * as the first one.
	 */
	public boolean hasParallelsSameSource(){
		if(parallels.size() == 0) return false;

		Parallel par = parallels.get(0);
		String source = par.audio.source;
		
		boolean ret = true;
		
		for(int i=0;i<parallels.size();i++){
			par = parallels.get(i);
			if( par.audio.source.equals(source) == false){
				ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * Rebuilds the list from the listener on every start, so parallels from an earlier chapter are
	 * not carried over.
	 */
	public void playParallels(){
	
		if(checkListener()==false) return;

		isStarted = true;
		parallels.clear();
		mediaPlayerListener.makeParallels(parallels);//create parallels
		int pageIndex = mediaPlayerListener.getPageIndexForMediaOverlay();
		parallelIndex = getParallelIndexByPageIndex(pageIndex);
		playParallel(parallelIndex);
	}

	public void playParallel(int pi){
		if(player!= null){
			player.pause();
		}
		if(checkListener()==false) return;
		Parallel par = null;
		// The list is rebuilt when it is empty or pi points past its end.
		if(parallels.size() == 0 || pi > parallels.size()-1){
			parallels.clear();
			mediaPlayerListener.makeParallels(parallels);//create parallels
		}
		parallelIndex = pi;
		par = parallels.get(pi);
	
		playParallel(par);
	}
	
	public void playNext(){
		if(player!= null){
			player.pause();
		}
		if(checkListener()==false) return;
		
	
		
		// At the last parallel, only onParallelsCompleted is sent, with no onParallelCompleted for
		// the final clip.
		if(parallelIndex < parallels.size()-1){
			mediaPlayerListener.onParallelCompleted(this.currentParallel);
			parallelIndex++;
			playParallel(parallelIndex);
		}
		else{
			mediaPlayerListener.onParallelsCompleted();

		}
	
	}
	
	public void playPrev(){
		if(player!= null){
			player.pause();
		}
		if(checkListener()==false) return;
	
		
		// At index 0 the player stays paused and nothing else happens.
		if(parallelIndex != 0){
			mediaPlayerListener.onParallelCompleted(this.currentParallel);
			parallelIndex--;
			playParallel(parallelIndex);
		}
	}
	
	public int getParallelCount(){
		return parallels.size();
	}
	
	@Override
	public void onOneCompleted() {
		if(checkListener()==false) return;
		playNext();
	}
	
	@Override
	public void onAllCompleted() {
		if(checkListener()==false) return;
		mediaPlayerListener.onParallelsCompleted();
		pause();  
	}
	
	public boolean exceedLastParallel(int time){
		
		if(parallels == null || parallels.size() == 0) return true;
		
		// True for an empty list, or when time has passed the end of the last clip that uses the
		// current audio file.
		if (lastParallelForCurrentAudio != null && lastParallelForCurrentAudio.audio.msEnd < time) return true;
		
		return false;
	
	}
	
	@Override
	public void onTimeChanged(int time) {

		if (isStarted() == false) return;
		if (isPaused()) return;
		// Moves on to the next parallel, which can use a different audio file, once the current
		// file's clips are used up.
		if (exceedLastParallel(time)) {
			Log.w("EPub", "exceedLastParallel detected");
			currentParallel.print();
			playNext();
			return;
		}

		Parallel par = getParallel(currentParallel.audio.fullPath, time);

		if (par == null) return;

		// In continuous mode, clip boundaries are found here from the reported time, and
		// parallelIndex is kept in line with the clip that is playing.
		if (par.isEqual(currentParallel) == false) {
			if (currentParallel != null) {
				mediaPlayerListener.onParallelCompleted(currentParallel);
			}
			currentParallel = par;
			parallelIndex = par.parallelIndex;
			if (par != null) {
				mediaPlayerListener.onParallelStart(par);
			}
		}
	
	}
	
	
	
	
	
	//////////////////////////////////////////////////////////
	// Basic Control
	//////////////////////////////////////////////////////////
	public boolean isStarted(){
		return isStarted;
	}
	
	public void resume(){
		player.resume();
	}
	/**
	 * Unlike stop, reset keeps the SkyPlayer and its timer alive.
	 */
	public void reset(){
		pause();
		clear();
	}
	
	public void pause(){
		player.isPaused = true;
		player.pause();
	}
	
	public void clear(){
		isStarted = false;
		parallels.clear();
	}
	
	/**
	 * The first call builds the parallels and starts from the listener's current page; later calls
	 * only resume a paused player.
	 */
	public void play(){
		if(isStarted() == false){
			playParallels();
	
		}
		else{
			if(isPaused()){
				resume();
			}
		}
	}

	/**
	 * Releases the player and clears the list, so the next play starts over through playParallels.
	 */
	public void stop(){
		player.stop();
		clear();
	}
	
	public boolean isPaused(){
		return player.isPaused();
	}

	
	//////////////////////////////////////////////////////////
	// private functions
	//////////////////////////////////////////////////////////

	boolean checkListener(){
		if(mediaPlayerListener == null){
			return false;
		}
	
		return true;
	}
	
}
