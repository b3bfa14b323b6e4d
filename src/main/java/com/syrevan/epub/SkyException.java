/*
 * Exception carrying an error text; getError returns "unknown" when it is built with no argument.
 */
package com.syrevan.epub;

class SkyException extends Exception{
	private static final long serialVersionUID = 1L;
	
	String message;
	public SkyException(){
		message = "unknown";
	}
	
	public SkyException(String err){
		super(err);
		message = err;
	}
	
	public String getError(){
		return message;
	}
}
