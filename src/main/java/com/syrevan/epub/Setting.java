package com.syrevan.epub;

import android.util.Log;

import java.net.ServerSocket;

/**
 * Library-wide settings: debug logging, the version, and the two loopback ports that the views'
 * content servers use. A port is chosen free on first use and kept until resetPorts.
 */
final class Setting {
	static boolean debug = false;
	private static final int VERSION = 840;
	private static int port0 = 0;
	private static int port1 = 0;

	static boolean isDebug() {
		return debug;
	}

	static String getTag() {
		return "EPub";
	}

	static void debug(String message) {
		if (debug) Log.d(getTag(), message);
	}

	static void dump(String message) {
		debug(message);
	}

	static int getVersion() {
		return VERSION;
	}

	static int getVersionNumber() {
		return VERSION;
	}

	static synchronized int getPort0() {
		// 0 means not chosen yet; a failed freePort also returns 0, so the next call tries again.
		if (port0 == 0) port0 = freePort();
		return port0;
	}

	static synchronized int getPort1() {
		if (port1 == 0) port1 = freePort();
		return port1;
	}

	static synchronized void resetPorts() {
		port0 = 0;
		port1 = 0;
	}

	private static int freePort() {
		// Binding port 0 lets the system pick a free port, read before the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			return 0;
		}
	}
}
