package com.syrevan.epub;

/**
 * What the view is doing, as reported to a StateListener.
 */
public enum State
{
	NORMAL, BUSY, ROTATING, LOADING
}
