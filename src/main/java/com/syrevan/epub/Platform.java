/*
 * A named platform with a list of name/value options that starts empty.
 */
package com.syrevan.epub;

import java.util.ArrayList;

class Platform {
    public String name;
    ArrayList<PlatformOption> platformOptions = new ArrayList<PlatformOption>();
	public Platform(){
		
	}
}
