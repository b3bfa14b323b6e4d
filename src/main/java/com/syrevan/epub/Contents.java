/*
 * Flags and chapter index ranges that choose which chapters are shown and watermarked; the index
 * fields stay -1 until assigned.
 */
package com.syrevan.epub;

class Contents
{
	public boolean displayAllChapters = true;
	public boolean watermarkAllChapters = false;
	public boolean isWatermarked = false;
	public int startChapterIndex = -1;
	public int endChapterIndex = -1;
	public int startChapterIndexForWatermark = -1;
	public int endChapterIndexForWatermark = -1;
	public String watermarkText;
	

}
