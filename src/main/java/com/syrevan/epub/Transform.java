/*
 * Mutable placement state holding position, pivot, three offsets, scale and alpha. The constructor
 * zeroes the offsets and the position and sets scale to 1.
 */
package com.syrevan.epub;

class Transform {
	public double positionX;
	public double positionY;

	public double pivotX = 0;
	public double pivotY = 0;
	
	public double offsetX = 0;
	public double offsetY = 0;
	public double offsetZ = 0;
	public float scale;
	
	public int alpha;
    final ReaderHost owner;
	
	public Transform(ReaderHost owner) {
		this.owner = owner;
		this.offsetX = 0;
		this.offsetY = 0;
		this.offsetZ = 0;
		
		this.positionX = 0;
		this.positionY = 0;
		this.scale = 1.0f;		
	}
	
	
	/**
	 * Rotates position and pivot about the origin by angle in radians, leaving offsets untouched.
	 * For example, with angle π/2, position (1,0) becomes (0,-1).
	 */
	public void rotate(double angle) {
		double cosA = Math.cos(angle);
	    double sinA = Math.sin(angle);
	    double x = positionX * cosA + positionY * sinA;
	    double y = -positionX * sinA + positionY * cosA;
	    positionX = x;
	    positionY = y;

	    x = pivotX * cosA + pivotY * sinA;
	    y = -pivotX * sinA + pivotY * cosA;	  
	    pivotX = x;
	    pivotY = y;
	}	
	
	/**
	 * Copies every field except owner.
	 */
	public void copyFrom( Transform trans ) {
		positionX = trans.positionX;
		positionY = trans.positionY;
		
		offsetX = trans.offsetX;
		offsetY = trans.offsetY;
		offsetZ = trans.offsetZ;
		pivotX = trans.pivotX;
		pivotY = trans.pivotY;
		alpha = trans.alpha;
		scale = trans.scale;
	}
	
	/**
	 * Only the position moves; pivot and offsets stay put.
	 */
	public void translate(double x, double y ) {
		positionX += x;
		positionY += y;
	}
	
	
}
