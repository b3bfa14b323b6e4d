/*
 * Single callback that receives a string result.
 */
package com.syrevan.epub;

interface SkyCallback {
	void onResult(String string);
}
