package com.syrevan.epub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The core script of the reflowable views, the resource core.js next to this class. ReflowableView
 * installs it as a javascript: URL into each chapter view and into its paging and search views.
 */
final class Script {
	private static String coreScript;

	private Script() {
	}

	static synchronized String coreScript() {
		// Read lazily once; later calls return the cached text.
		if(coreScript == null) {
			coreScript = read("core.js");
		}
		return coreScript;
	}

	// The script carries the library's version number.
	static int getVersion() {
		return Setting.getVersion();
	}

	/** The resource name next to this class (a script of this package), read as UTF-8. */
	static String read(String name) {
		// A name without a leading slash resolves in this class's package.
		InputStream in = Script.class.getResourceAsStream(name);
		if(in == null) {
			throw new IllegalStateException(name + " is missing from the classpath");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Decoded as UTF-8 whatever the platform default charset is.
			return new String(out.toByteArray(), "UTF-8");
		}
		catch(IOException e) {
			throw new IllegalStateException(name + " cannot be read", e);
		}
		finally {
			// Runs on every path, so the stream is closed even when a read fails.
			try {
				in.close();
			}
			catch(IOException ignored) {
			}
		}
	}
}
