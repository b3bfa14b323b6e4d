/*
 * Holds an error's code, level, message and detail, zero or empty by default; describe formats
 * code, level and message as a separated block without detail.
 */
package com.syrevan.epub;

public class SkyError {
	public int code = 0;
	public int level = 0;
	public String message = "";
	public String detail = "";

	SkyError() {
	}

	SkyError(int code, int level, String message) {
		this.code = code;
		this.level = level;
		this.message = message;
	}

	String describe() {
		return "SKYERROR : Code " + String.valueOf(this.code) + "  Level "
				+ String.valueOf(this.level) + "\n" + this.message
				+ "\n-------------------------------------------------\n";
	}
}
