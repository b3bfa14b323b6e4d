/*
 * Serves book content over HTTP on the loopback interface. handleRequest logs the request and
 * tells the connection listener, then strips "-normal" and "-search" from the URI and passes it to
 * serveFile, which builds an EpubResource. Content comes from either a ContentListener or a
 * ContentProvider, chosen by the constructor, while built-in pages come from the connection
 * listener. serveFile picks a MIME type from one of two static extension tables and answers
 * conditional requests by ETag and single byte ranges with 206 or 416. start binds the socket and
 * launches the serving thread; stop closes the socket, joins the thread and drops all listeners.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

class ContentServer {
    /**
     * Size in bytes of the body most recently prepared by serveFile; for a range request it is the
     * range length, cast to int.
     */
    int responseSize = 0;
    private int port;
    ServerSocket serverSocket;
    private Thread serverThread;
    private File rootDir;
    String rootPath;
    /**
     * Each constructor sets only one of contentListener and contentProvider; serveFile asks the
     * listener first when it is set.
     */
    ContentListener contentListener = null;
    ContentProvider contentProvider = null;
    ConnectionListener connectionListener = null;
    boolean useAltMimeTable;

    Handler handler = null;

    /**
     * Extension-to-MIME table filled once in the static block, used unless useAltMimeTable is set.
     */
    private static Hashtable mimeTypes = new Hashtable();

    /**
     * Every occurrence of each suffix is removed before serving, so "/OEBPS/ch1-normal.xhtml" is
     * served as "/OEBPS/ch1.xhtml".
     */
    final EpubResource handleRequest(String uri, String method, Properties header, Properties parms, Properties files) {
        out.println( method + " '" + uri + "' " );
        Enumeration e = header.propertyNames();
        while ( e.hasMoreElements()) {
            String name = (String)e.nextElement();
            out.println( "  HDR: '" + name + "' = '" + header.getProperty (name) + "'" );
        }
        e = parms.propertyNames();
        while ( e.hasMoreElements() ) {
            String name = (String)e.nextElement();
            out.println( "  PRM: '" + name + "' = '" + parms.getProperty(name) + "'" );
        }
        e = files.propertyNames();

        while ( e.hasMoreElements() ) {
            String name = (String)e.nextElement();
            out.println( "  UPLOADED: '" + name + "' = '" + files.getProperty(name) + "'" );
        }

        // The listener gets the URI as received, before the suffixes are stripped.
        if (this.connectionListener != null)
        this.connectionListener.connectionRequested(uri);

        return serveFile( uri.replace("-normal", "").replace("-search", ""), header, rootDir, true);
    }

    /**
     * Same pairs as mimeTypes except that htm and html map to text/html instead of
     * application/xhtml+xml.
     */
    private static Hashtable mimeTypesAlt = new Hashtable();

    /**
     * Listener-backed server with the default MIME table; the port, root path and listeners are
     * only stored, and nothing binds until start.
     */
    ContentServer(int port, Handler handler, String contentDir, ContentListener cl, ConnectionListener lis) {
        this.port = port;

        rootPath = contentDir;
        rootDir = new File(rootPath);
        contentListener = cl;
        connectionListener = lis;
        this.handler = handler;
        useAltMimeTable = false;
    }
    ContentServer(int port, Handler handler, String contentDir, ContentListener cl, ConnectionListener lis, boolean useAlt) {
        this.port = port;

        rootPath = contentDir;
        rootDir = new File(rootPath);
        contentListener = cl;
        connectionListener = lis;
        this.handler = handler;
        this.useAltMimeTable = useAlt;
    }

    /**
     * Provider-backed variant; serveFile then reads through getContentData, and a null result
     * there yields 403.
     */
    ContentServer(int port, Handler handler, String contentDir, ContentProvider cp, ConnectionListener lis) {
        this.port = port;

        rootPath = contentDir;
        rootDir = new File(rootPath);
        contentProvider = cp;
        connectionListener = lis;
        this.handler = handler;
        useAltMimeTable = false;
    }
    ContentServer(int port, Handler handler, String contentDir, ContentProvider cp, ConnectionListener lis, boolean useAlt) {
        this.port = port;

        rootPath = contentDir;
        rootDir = new File(rootPath);
        contentProvider = cp;
        connectionListener = lis;
        this.handler = handler;
        this.useAltMimeTable = useAlt;
    }

    static {

        // Tokens split on whitespace and are read two at a time, extension then type, so the text
        // must hold whole pairs; an odd token count would make the second nextToken throw.
        StringTokenizer st = new StringTokenizer(
        "css		text/css "+
        "htm		application/xhtml+xml "+
        "html		application/xhtml+xml "+
        "xml		application/xhtml+xml "+
        "xhtml		application/xhtml+xml "+
        "txt		text/plain "+
        "asc		text/plain "+
        "gif		image/gif "+
        "jpg		image/jpeg "+
        "jpeg		image/jpeg "+
        "png		image/png "+
        "svg		image/svg+xml "+
        "mp3		audio/mpeg "+
        "m3u		audio/mpeg-url "+
        "mp4		video/mp4 "+
        "webm		video/webm "+
        "ogv		video/ogg "+
        "flv		video/x-flv "+
        "mov		video/quicktime "+
        "swf		application/x-shockwave-flash "+
        "js			application/javascript "+
        "pdf		application/pdf "+
        "doc		application/msword "+
        "ogg		application/x-ogg "+
        "zip		application/octet-stream "+
        "exe		application/octet-stream "+
        "class		application/octet-stream " );
        while ( st.hasMoreTokens())
        mimeTypes.put( st.nextToken(), st.nextToken());

        st = new StringTokenizer(
        "css		text/css "+
        "htm		text/html "+
        "html		text/html "+
        "xml		application/xhtml+xml "+
        "xhtml		application/xhtml+xml "+
        "txt		text/plain "+
        "asc		text/plain "+
        "gif		image/gif "+
        "jpg		image/jpeg "+
        "jpeg		image/jpeg "+
        "png		image/png "+
        "svg		image/svg+xml "+
        "mp3		audio/mpeg "+
        "m3u		audio/mpeg-url "+
        "mp4		video/mp4 "+
        "webm		video/webm "+
        "ogv		video/ogg "+
        "flv		video/x-flv "+
        "mov		video/quicktime "+
        "swf		application/x-shockwave-flash "+
        "js			application/javascript "+
        "pdf		application/pdf "+
        "doc		application/msword "+
        "ogg		application/x-ogg "+
        "zip		application/octet-stream "+
        "exe		application/octet-stream "+
        "class		application/octet-stream " );
        while ( st.hasMoreTokens())
        mimeTypesAlt.put( st.nextToken(), st.nextToken());
    }

    /**
     * Builds the response in stages, each skipped once res is set: no content source gives 404, a
     * ".." segment gives 403, a missing file gives 404 unless the URI names a built-in page, and
     * any IOException while reading gives 403.
     */
    private EpubResource serveFile( String uri, Properties header, File homeDir,
    boolean allowDirectoryListing )
    {
        EpubResource res = null;

        if (this.contentListener == null && this.contentProvider == null) {
            res = new EpubResource(this, "404 Not Found", "text/plain", "Error 404, ContentListener not found." );
        }

        if (res == null && !isWithinRoot(uri)) {
            res = new EpubResource(this, "403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed." );
        }

        boolean isExists = false;
        // The existence check runs only when no error response is set yet.
        if (res != null)
        isExists = false;
        else if (this.contentListener != null)
        isExists = contentListener.isExists(this.rootPath, uri);
        else if (this.contentProvider != null)
        isExists = contentProvider.isExists(this.rootPath, uri);

        // Built-in names such as blank.html are matched anywhere in the URI and skip the existence
        // check, because their text comes from connectionListener.getBuiltInContent.
        if (res == null && !isExists && !uri.contains("fixedScript.js") && !uri.contains("fixedPages.html") && !uri.contains("jumpPages.html") && !uri.contains("blank.html") && !uri.contains("skyepub.css")) {
            res = new EpubResource(this, "404 Not Found", "text/plain", "Error 404, file not found." );
        }

        try
        {
            if (res == null) {

                String mime = null;

                // The extension is taken after the last dot in the whole URI and lowercased, so
                // "ch1.XHTML" gives application/xhtml+xml, while "a.b/file" looks up "b/file" and
                // falls back to application/octet-stream.
                int dot = uri.lastIndexOf( '.' );
                if ( dot >= 0 ) {
                    if (!this.useAltMimeTable)
                    mime = (String)mimeTypes.get( uri.substring( dot + 1 ).toLowerCase());
                    else
                    mime = (String)mimeTypesAlt.get( uri.substring( dot + 1 ).toLowerCase());
                }

                if ( mime == null ) mime = "application/octet-stream";

                long startFrom = 0;
                long endAt = -1;
                String range = header.getProperty( "range" );

                // Only "bytes=start-end" is parsed. In "bytes=-500" the dash is at index 0, so
                // nothing is parsed and the whole file goes out as a 206. For "bytes=100-",
                // startFrom is set to 100 before the empty end throws, so endAt stays -1.
                if ( range != null ) {
                    if ( range.startsWith( "bytes=" ) ) {
                        range = range.substring( "bytes=".length());
                        int minus = range.indexOf( '-' );
                        try {
                            if ( minus > 0 ) {
                                startFrom = Long.parseLong( range.substring( 0, minus ));
                                endAt = Long.parseLong( range.substring( minus+1 ));
                            }
                        }
                        catch ( NumberFormatException nfe ) {}
                    }
                }

                ContentData cd = null;
                long fileLen = 0;
                InputStream fis = null;

                String s = "";

                // Content-Length counts UTF-8 bytes, not chars. With no connection listener s
                // stays empty, so the body is empty rather than the invalid-content marker.
                if ( uri.contains("fixedPages.html") || uri.contains("blank.html") || uri.contains("jumpPages.html") || uri.contains("fixedScript.js") || uri.contains("skyepub.css")) {
                    if (this.connectionListener != null)
                    s = connectionListener.getBuiltInContent(uri);

                    if (s == null)
                    s = " INVALID CONTENT ";

                    fileLen = s.getBytes("UTF-8").length;
                    fis = new ByteArrayInputStream( s.getBytes("UTF-8") );
                    this.responseSize = fis.available();
                }
                else if (this.connectionListener != null && this.connectionListener.isIgnored(uri)) {
                    s = "";
                    fileLen = s.length();
                    fis = new ByteArrayInputStream( s.getBytes("UTF-8") );
                    this.responseSize = fis.available();
                }
                else if (this.contentListener != null) {
                    fis = this.contentListener.getInputStream(this.rootPath, uri);
                    // A byte-array stream reports its full remaining size through available, so
                    // its length is read from the stream; other streams ask the listener for it.
                    if (fis instanceof ByteArrayInputStream) {
                        fileLen = fis.available();
                    }
                    else {
                        fileLen = this.contentListener.getLength(this.rootPath, uri);
                    }
                }
                else {
                    cd = this.contentProvider.getContentData(this.rootPath, uri);

                    if (cd != null) {
                        fis = cd.inputStream;
                        fileLen = cd.contentLength;
                    }
                    else {
                        // Thrown so that the catch below turns a failed provider read into 403.
                        throw new IOException("Password may be not matched"); //need to go into catch
                    }
                }

                // The etag covers the full path and the content length.
                String etag = Integer.toHexString( (rootPath + uri + fileLen).hashCode());

                // Full-response path: an If-None-Match equal to the computed ETag gets 304 with no
                // body and the stream closed; otherwise the stream becomes the 200 body.
                if ( range == null || startFrom < 0 ) {

                    String previousEtag = header.getProperty("if-none-match");
                    if (etag.equals(previousEtag)) {
                        if (fis != null) fis.close();
                        res = new EpubResource( this, "304 Not Modified", mime, "");
                    }
                    else {
                        if (uri.contains("1cove")) {}

                        this.responseSize = fis.available();
                        if (this.responseSize == 1) {
                            Log.w("SKYEPUB", "size 1 Found !!");
                        }

                        res = new EpubResource( this, "200 OK", mime, fis);
                        res.addHeader( "Content-Length", "" + fileLen);
                        res.addHeader( "ETag", etag);
                    }
                }
                else
                {

                    // A start at or past the end, such as 1000 on a 1000-byte file, gets 416, and
                    // the stream is closed.
                    if ( startFrom >= fileLen ) {
                        if (fis != null) fis.close();
                        res = new EpubResource(this, "416 Requested Range Not Satisfiable", "text/plain", "" );
                        res.addHeader( "Content-Range", "bytes 0-0/" + fileLen);
                        res.addHeader( "ETag", etag);
                    }
                    else
                    {
                        // Example: "bytes=100-199" on 1000 bytes sends 100 bytes with "bytes
                        // 100-199/1000"; an open end, or one past the end, becomes 999. An end
                        // before the start gives length 0.
                        if ( endAt < 0 || endAt >= fileLen )
                        endAt = fileLen-1;
                        long newLen = endAt - startFrom + 1;
                        if ( newLen < 0 ) newLen = 0;

                        this.responseSize = (int)newLen;
                        // skip may return fewer bytes than asked, so it loops until startFrom
                        // bytes are consumed; a non-positive skip ends the loop so it cannot spin
                        // at end of stream.
                        for (long left = startFrom; left > 0; ) {
                            long skipped = fis.skip( left );
                            if (skipped <= 0) break;
                            left -= skipped;
                        }

                        res = new EpubResource( this, "206 Partial Content", mime, fis);
                        res.addHeader( "Content-Length", "" + newLen);
                        res.addHeader( "Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                        res.addHeader( "ETag", etag);
                    }
                }
            }
        }
        catch(IOException ioe)
        {
            res = new EpubResource( this, "403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed." );
        }

        // Every response carries this header, errors included; res is set on every path above.
        res.addHeader( "Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
        return res;
    }

    /**
     * Rejects any URI with a path segment that is exactly "..", after backslashes become slashes:
     * "a/../b" and "a\..\b" fail, "a..b/c" passes. A null URI passes.
     */
    private static boolean isWithinRoot(String uri) {
        if (uri == null) return true;
        String[] segments = uri.replace('\\', '/').split("/");
        for (String segment : segments) {
            if (segment.equals("..")) return false;
        }
        return true;
    }

    /**
     * Binds to the loopback address only, with address reuse so a quick restart on the same port
     * can bind. The serving thread is a daemon, so it does not keep the process alive. Any failure
     * is logged and rethrown.
     */
    public void start() throws IOException
    {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), this.port));
            serverSocket.getLocalPort();
            serverThread = new Thread(new ServerRunnable(this));
            serverThread.setDaemon(true);
            serverThread.start();
        }
        catch (Exception ex) {
            logMessage("Exception detected in start Server ");
            ex.printStackTrace();
            throw ex;
        }
    }

    public void closeSocket() {
        if (serverSocket != null) {
            try {
                // The field is nulled only after a successful close, so a failed close leaves it
                // set.
                serverSocket.close();
                serverSocket = null;
            }catch(Exception e) {
                logMessage("failed to close socket");
            }
        }
    }

    public void waitForThread() {
        if (serverThread != null) {
            try {
                serverThread.join();
                serverThread = null;
            }catch(Exception e) {
                logMessage("failed to join Thread");
            }
        }
    }

    /**
     * The socket is closed before the join, which blocks until the serving thread ends. Dropping
     * the listeners afterwards makes any later serveFile call return 404.
     */
    public void stop() {
        try {
            logMessage("stop requested in server");
            closeSocket();
            waitForThread();
            if (this.contentListener != null)
            contentListener = null;
            if (this.connectionListener != null)
            connectionListener = null;
            if (this.contentProvider != null)
            contentProvider = null;
        } catch(Exception e){
            logMessage("To stop server is failed.");
            e.printStackTrace();
        }
    }

    protected static PrintStream out = System.out;
    protected static PrintStream err = System.err;
    static int bufferSize = 16384;

    /**
     * HTTP date pattern in GMT; Locale.US keeps day and month names in English whatever the device
     * locale.
     */
    static SimpleDateFormat dateFormat;

    static {
        dateFormat = new SimpleDateFormat( "E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US );
        dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ));
    }

    /**
     * Writes to the Android log only when Setting.isDebug() is true.
     */
    public void logMessage(String msg) {
        if (Setting.isDebug())
        Log.w("SKYEPUB",msg);
    }
}
