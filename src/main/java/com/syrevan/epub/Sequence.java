/*
 * Media overlay node that holds an ordered list of child nodes, which can be nested sequences or
 * parallels. print and getParallels both recurse through nested sequences.
 */
package com.syrevan.epub;

import android.util.Log;

import java.util.ArrayList;

class Sequence extends MediaOverlayObject {
	ArrayList<MediaOverlayObject> mos = new ArrayList<MediaOverlayObject>();
	String identifier = new String();
	String textReference = new String();
	String type = new String();

    public boolean isSequence(){
        return true;
    }
	
	public void print(){
		Log.w("EPub", "Sequence id:" + this.identifier + "   type:" + this.type + "    textRef:" + this.textReference);
		for(int i=0;i<size();i++){
			MediaOverlayObject mo = get(i);
			mo.print();
		}
	}
	
	public void add(MediaOverlayObject mo){
		mos.add(mo);
	}
	
	public int size(){
		return mos.size();
	}
	
	public MediaOverlayObject get(int index){
		return mos.get(index);
	}
	
	/**
	 * Flattens the tree depth-first into document order: a nested sequence contributes all its
	 * parallels in place, and any other child is cast to Parallel.
	 */
	public ArrayList<Parallel> getParallels(){
		ArrayList<Parallel> ps = new ArrayList<Parallel>();
				
		for(int i=0;i<size();i++){
			MediaOverlayObject mo = get(i);
			if(mo.isSequence()){
				Sequence so = (Sequence)get(i);
				ArrayList<Parallel> ts = so.getParallels();
				for(int j=0;j<ts.size();j++){
					Parallel po  = ts.get(j);
					ps.add(po);
				}
			}
			else{
				ps.add((Parallel)mo);
			}
		}	
		return ps;
	}	
}
