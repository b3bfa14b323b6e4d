/*
 * Integer codes for where to go after navigating; every value except GOTO_FIRST is a distinct
 * power of two.
 */
package com.syrevan.epub;

class MoveType {
	public static final int GOTO_FIRST = 0;
	public static final int GOTO_POSITION = 1;
	public static final int GOTO_LAST = 2;
	public static final int GOTO_NONE = 4;
	public static final int GOTO_HASH = 8;
	public static final int GOTO_SEARCH = 16;
	public static final int GOTO_HIGHLIGHT = 32;
	public static final int GOTO_ANCHOR = 64;
}
