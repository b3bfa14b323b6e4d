package com.syrevan.epub;

import java.util.ArrayList;

class DisplayOptions
{
	/**
	 * This holds the platforms to display, and it starts empty.
	 */
	ArrayList<Platform> platforms = new ArrayList<Platform>();  //this is the final platform array
	public DisplayOptions(){
	}

}
