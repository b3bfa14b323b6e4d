/*
 * Pairs a font name with the path of its font file.
 */
package com.syrevan.epub;

class ExternalFont{
	public String fontName;
	public String fontPath;
	public ExternalFont(String fontName, String fontPath){
		this.fontName = fontName;
		this.fontPath = fontPath;
	}

}
