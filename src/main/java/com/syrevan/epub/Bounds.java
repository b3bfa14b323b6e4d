/*
 * Plain holder of four edge values, an origin point and the owning ReaderHost.
 */
package com.syrevan.epub;

class Bounds {
	public double left;
	public double top;
	public double right;
	public double bottom;
	public double originX;
	public double originY;
    final ReaderHost owner;
	
	Bounds(ReaderHost owner) {
		this.owner = owner;
	}
}
