package com.syrevan.epub;

/**
 * Extra script and style that the app adds to each chapter (null for none).
 */
public interface ScriptListener
{
	/**
	 * Return null when the chapter needs no extra script; the same holds for style.
	 */
	String getScriptForChapter(int chapterIndex);
	String getStyleForChapter(int chapterIndex);
}
