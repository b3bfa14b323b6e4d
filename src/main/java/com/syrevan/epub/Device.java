/*
 * An integer id, matching the Phone, Tablet, Desktop and Console constants, and an availability
 * flag that starts true.
 */
package com.syrevan.epub;

class Device
{
	public static final int Phone = 0;
	public static final int Tablet = 1;
	public static final int Desktop = 2;
	public static final int Console = 3;
	
	public int id;
	public boolean isAvailable = true;
	
	public Device()
	{
		
	}
	public Device(int id)
	{
		this.id = id;
	}	

}
