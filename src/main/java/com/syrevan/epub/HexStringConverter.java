package com.syrevan.epub;

import java.nio.charset.StandardCharsets;

/**
 * Turns a string into the hex digits of its UTF-8 bytes, two lowercase digits a byte.
 */
class HexStringConverter {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	private static HexStringConverter instance;

	private HexStringConverter() {
	}

	/**
	 * Synchronized so two threads never create two instances.
	 */
	static synchronized HexStringConverter getHexStringConverterInstance() {
		if (instance == null) instance = new HexStringConverter();
		return instance;
	}

	String stringToHex(String input) {
		byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops sign extension: byte 0xc3 shifted gives a negative int, and masking
			// leaves 0xc. So "é", UTF-8 c3 a9, gives "c3a9".
			out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(out);
	}
}
