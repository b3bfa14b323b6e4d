package com.syrevan.epub;

/**
 * Changes of the view's State.
 */
public interface StateListener
{
	void onStateChanged(State state);
}
