/*
 * Speaks a small HTTP/1.0 over the content server's socket. run accepts connections and gives each
 * its own daemon thread that calls serve once. serve parses the request line, query string and
 * headers, asks ContentServer.handleRequest for an EpubResource, writes the status line and
 * headers, then streams the body and always closes the socket.
 */
package com.syrevan.epub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The accept loop of a ContentServer: each connection gets one request, answered by
 * handleRequest and then closed. The loop ends when the server socket is closed.
 */
class ServerRunnable implements Runnable {
	final ContentServer server;

	ServerRunnable(ContentServer server) {
		this.server = server;
	}

	public void run() {
		ServerSocket serverSocket = server.serverSocket;
		while (true) {
			final Socket socket;
			try {
				// accept throws once serverSocket is closed (or fails otherwise), and that is the
				// loop's only exit.
				socket = serverSocket.accept();
			} catch (Exception e) {
				return;
			}
			Thread thread = new Thread(new Runnable() {
				public void run() {
					serve(socket);
				}
			});
			// Daemon threads do not hold the process open while a request is still being served.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Reads "METHOD uri?query HTTP/1.x" and the headers (names lower-cased), then writes the
	 * status, MIME type, headers and, except for HEAD, at most Content-Length bytes of the body.
	 */
	void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String line = in.readLine();
			if (line == null) return;
			String[] parts = line.split(" ");
			// A request line without a URI is dropped; the finally block still closes the socket.
			if (parts.length < 2) return;
			String method = parts[0];
			String uri = parts[1];
			Properties parms = new Properties();
			int q = uri.indexOf('?');
			if (q >= 0) {
				for (String pair : uri.substring(q + 1).split("&")) {
					int eq = pair.indexOf('=');
					// Pairs with no '=' or an empty name (eq of -1 or 0) are skipped; a repeated
					// name keeps its last value, e.g. a=1&a=2 gives a=2.
					if (eq > 0) parms.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
				uri = uri.substring(0, q);
			}
			// '+' is escaped first so the path decode keeps it literal instead of turning it into
			// a space; query values decoded above do turn '+' into a space.
			uri = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
			Properties header = new Properties();
			while ((line = in.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				// Names are lower-cased so handleRequest can look them up in one case; lines
				// without a colon are ignored.
				if (colon > 0) header.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}

			EpubResource res = server.handleRequest(uri, method, header, parms, new Properties());

			StringBuilder sb = new StringBuilder();
			sb.append("HTTP/1.0 ").append(res.status).append("\r\n");
			if (res.mimeType != null) sb.append("Content-Type: ").append(res.mimeType).append("\r\n");
			// The dateFormat is shared by every request thread, so formatting is done under its
			// lock.
			synchronized (ContentServer.dateFormat) {
				sb.append("Date: ").append(ContentServer.dateFormat.format(new Date())).append("\r\n");
			}
			Enumeration e = res.header.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				sb.append(key).append(": ").append(res.header.getProperty(key)).append("\r\n");
			}
			sb.append("Connection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));

			InputStream body = res.stream;
			if (body != null) {
				if (!method.equalsIgnoreCase("HEAD")) {
					String length = res.header.getProperty("Content-Length");
					// Without Content-Length the body is copied until the stream ends; with one,
					// at most that many bytes, e.g. 10000 with an 8192-byte buffer reads 8192 then
					// 1808. A non-numeric length throws and is logged below.
					long left = length != null ? Long.parseLong(length) : Long.MAX_VALUE;
					byte[] buffer = new byte[ContentServer.bufferSize];
					int read;
					while (left > 0 && (read = body.read(buffer, 0, (int)Math.min(buffer.length, left))) > 0) {
						out.write(buffer, 0, read);
						left -= read;
					}
				}
				body.close();
			}
			out.flush();
		} catch (Exception e) {
			// Any failure, including a client that hangs up mid-body, is only logged.
			server.logMessage("request failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	private static String decode(String s) throws Exception {
		return URLDecoder.decode(s, "UTF-8");
	}
}
