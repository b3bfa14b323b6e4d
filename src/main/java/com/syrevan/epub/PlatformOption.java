/*
 * Name/value pair; the no-argument constructor leaves both null.
 */
package com.syrevan.epub;

class PlatformOption {
    public String name;
    public String value;

    public PlatformOption(String name, String value){
        this.name = name;
        this.value = value;
    }

    public PlatformOption(){
    	
    }
	
}
