/*
 * Keeps every reported SkyError in memory, announces each one as a system broadcast carrying its
 * code, level and message, and writes it to the warning log.
 */
package com.syrevan.epub;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class ErrorReporter {
	Context context;
	ArrayList errors = new ArrayList();

	ErrorReporter(Context context) {
		this.context = context;
	}

	public void report(SkyError error) {
		this.errors.add(error);
		broadcastError(error);
		logWarning("SKYERROR : " + error.message);
	}

	/**
	 * Returns the newest entry; with nothing reported the index is -1 and ArrayList.get throws.
	 */
	public SkyError lastError() {
		return (SkyError) this.errors.get(0 -1 + errorCount());
	}

	public int errorCount() {
		return this.errors.size();
	}

	public void logWarning(String msg) {
			Log.w("SKYEPUB",msg);
	}

	public String versionInfo() {
		return Setting.getVersion() + "\n";
	}

	public void broadcastError(SkyError error) {
		// The detail field is not sent.
		Intent intent = new Intent("com.syrevan.epub.SKYERROR");
		intent.putExtra("code", error.code);
		intent.putExtra("level", error.level);
		intent.putExtra("message", error.message);
		this.context.sendBroadcast(intent);
	}
}
