/*
 * Holds a text fragment's identifier, source, content and offset range, plus a label string.
 */
package com.syrevan.epub;

class Text {
	String identifier;
	String source;
	String content;
	int startOffset;
	int endOffset;
	
	
	Text() {
		identifier = new String();
		source = new String();
		content = "";
		// Both offsets start at -1 until assigned.
		startOffset = -1;
		endOffset = -1;
	}
	
	public String getCheck() {
		return "Text id:"+identifier + "   source:" +  source;
	}
}
