/*
 * Text record with id, source, content and start/end offsets that both default to -1.
 */
package com.syrevan.epub;

class TextSegment {
	public String textId = new String();
	public String source = new String();
	public String text = "";	
	
	public int startOffset = -1;
	public int endOffset = -1;
	
	public String describe() {
		return "Text id:" + textId + "   source:" + source;
	}
}
