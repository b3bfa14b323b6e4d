/*
 * Declares callbacks for one item finishing, all items finishing, and a time change.
 */
package com.syrevan.epub;

interface SkyPlayerListener {
	public void onOneCompleted();
	public void onAllCompleted();
    public void onTimeChanged(int time);
}
