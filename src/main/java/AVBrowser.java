/*
 * Writes HTTP/1.0 response headers for a browser connection it inherits from Browser: plain HTML
 * headers, a 204 answer, Basic-authorization challenges, and headers whose Content-Type comes from
 * a file extension. Each header writer checks sendOK first, sets httpHeaderSent, prints CRLF-ended
 * lines to lineOut and flushes. On a write error it ends the connection and throws
 * BrowserDoneException. sendLine and sendBytes send the plain HTML header on first use when no
 * header went out yet, so a different status or type must be written before any body output.
 * Closing goes through endBrowserConnection, which flushes once through sendHtmlFooter before the
 * base class closes.
 */
import java.util.Date;
import java.util.StringTokenizer;

public final class AVBrowser extends Browser{

    boolean htmlHeaderSent = false;
    /**
     * Set by every header writer before it prints, so sendLine and sendBytes add no second header;
     * it stays set even when the write then fails.
     */
    boolean httpHeaderSent = false;
    /**
     * Becomes true only after a successful flush in sendHtmlFooter, so repeat calls and
     * endBrowserConnection skip the flush.
     */
    boolean sentHtmlFooter = false;

    public AVBrowser(String name) {
	super(name);
    }

    // sends the HTTP header -- this needs to be sent before other things.
    public void sendHttpHeader() throws BrowserDoneException {

        // Once stopSending has cleared sendOK, writers refuse here before touching the stream.
        if (!sendOK)
            throw new BrowserDoneException();

        //Send out basic HTTP 1.0 header
        httpHeaderSent = true;
        lineOut.print("HTTP/1.0 200 OK" + "\r\n");
	lineOut.print("Server: AVPrivateExtension" + "\r\n");

        lineOut.print("MIME-Version:1.0" + "\r\n");
        lineOut.print("Content-Type: text/html" + "\r\n");
        lineOut.print("\r\n");
        lineOut.flush();

        // A failed write shows up only through checkError; the connection is then closed and
        // callers stop on BrowserDoneException.
        if (lineOut.checkError()) {
            endBrowserConnection();
            throw new BrowserDoneException();
        }

    }
    
    // sends the HTTP header -- this needs to be sent before other things. with cache OK
    public void sendHttpHeaderCacheOK() throws BrowserDoneException {
	
        if (!sendOK)
            throw new BrowserDoneException();
	
        //Send out basic HTTP 1.0 header
        httpHeaderSent = true;
        // Writes the same header lines as sendHttpHeader.
        lineOut.print("HTTP/1.0 200 OK" + "\r\n");
	lineOut.print("Server: AVPrivateExtension" + "\r\n");
	
        lineOut.print("MIME-Version:1.0" + "\r\n");
        lineOut.print("Content-Type: text/html" + "\r\n");
        lineOut.print("\r\n");
        lineOut.flush();
	
        if (lineOut.checkError()) {
            endBrowserConnection();
            throw new BrowserDoneException();
        }
	
    }
	

    // sends a 204 No Content header
    public void sendHttpHeaderNoContent() throws BrowserDoneException {

        if (!sendOK)
            throw new BrowserDoneException();

        //Send out basic HTTP 1.0 header
        httpHeaderSent = true;
        lineOut.print("HTTP/1.0 204 No Content" + "\r\n");
	lineOut.print("Server: AVSearchCDROM" + "\r\n");

        lineOut.print("MIME-Version:1.0" + "\r\n");

	// set the expiration date to a date in the past
	lineOut.print("Expires: " + (new Date(80, 1, 1, 1, 1, 1) + "\r\n"));
	// The Expires value above lies before this Date value, so the answer counts as already stale.
	lineOut.print("Date: " + new Date() + "\r\n");

        lineOut.print("Content-Type: text/html" + "\r\n");

        lineOut.print("\r\n");
        lineOut.flush();

        if (lineOut.checkError()) {
            endBrowserConnection();
            throw new BrowserDoneException();
        }

    }

    public String getAuthenticateField() {
	// The search runs on a lower-cased copy so the field name matches in any case, while the value
	// is cut from the original text to keep the Base64 letters' case; 21 is the length of
	// "authorization: basic ". With "Authorization: Basic dXNlcg==\r\n" the result is "dXNlcg==".
	String lowerVersionOfHeader = httpHeader.toString().toLowerCase();
	int start = lowerVersionOfHeader.indexOf("authorization: basic ");
	int end = lowerVersionOfHeader.indexOf("\r", start + 1);
	String fieldWithBase64Encoding;
	
	// A missing field gives start -1 and fails this check; a field with no CR after it also yields
	// null.
	if ((start >= 0) && (end > 0) && (start < end))
	    fieldWithBase64Encoding = httpHeader.toString().substring(start + 21, end);
	else
	    fieldWithBase64Encoding = null;
	return fieldWithBase64Encoding;
    }

    /**
     * Compares the received Base64 credentials with the expected string exactly and returns true
     * only on a match. Otherwise it writes a 401 answer itself and returns false, so the caller
     * must not send another header.
     */
    public boolean authenticate(String inBase64) throws BrowserDoneException {
	String fromUserBase64 = getAuthenticateField();
	
	if ((fromUserBase64 != null) && (fromUserBase64.equals(inBase64)))  {
	    return true; 
	}
	
	// No credentials came: challenge with message 84 and leave the connection open so the browser
	// can retry with a password.
	if ((fromUserBase64 == null) || (fromUserBase64.equals(""))) {
	    if (!sendOK)
		throw new BrowserDoneException();
	    
	    // send requests
	    httpHeaderSent = true;
	    lineOut.print("HTTP/1.0 401 Unauthorized" + "\r\n");
	    lineOut.print("Server: AVPrivateExtension" + "\r\n");
	    lineOut.print("WWW-Authenticate: basic realm=\"AltaVista Workgroup\"" + "\r\n" );  
	    lineOut.print("Content-Type: text/html" + "\r\n");
	    lineOut.print("\r\n");
	    lineOut.print(("<Center><strong>") + Dispatcher.messages.getMessage("84") + ("</center></strong>"));     

	    lineOut.flush();
	    
	    if (lineOut.checkError()) {
		endBrowserConnection();
		throw new BrowserDoneException();
	    }
	    return false;
	}
	else {
	    // Wrong credentials: refuse with message 83 and close at once through this class's
	    // endBrowserConnection, which flushes first.
	    httpHeaderSent = true;
	    lineOut.print("HTTP/1.0 401 Authorization Refused" + "\r\n");
	    lineOut.print("Server: AVPrivateExtension" + "\r\n");
	    lineOut.print("WWW-Authenticate: basic realm=\"AltaVista Workgroup\"" + "\r\n" );  
	    lineOut.print("Content-Type: text/html" + "\r\n" );
	    lineOut.print("\r\n");
	    lineOut.print(("<Center><Strong>") + Dispatcher.messages.getMessage("83") + ("</center></strong>"));     
	    lineOut.flush();
 	    endBrowserConnection();
 	    return false;
	}
    }



    /**
     * Sends the same challenge that authenticate sends when no credentials came, for callers that
     * demand a password without checking one.
     */
    public void askForPassword() throws BrowserDoneException {
    
	if (!sendOK)
	    throw new BrowserDoneException();
	
	// send requests
	httpHeaderSent = true;
	lineOut.print("HTTP/1.0 401 Unauthorized" + "\r\n");
	lineOut.print("Server: AVPrivateExtension" + "\r\n");
	lineOut.print("WWW-Authenticate: basic realm=\"AltaVista Workgroup\"" + "\r\n" );  
	lineOut.print("Content-Type: text/html" + "\r\n");
	lineOut.print("\r\n");
	lineOut.print(("<Center><strong>") + Dispatcher.messages.getMessage("84") + ("</center></strong>"));     

	lineOut.flush();
	
	if (lineOut.checkError()) {
	    endBrowserConnection();
	    throw new BrowserDoneException();
	}
    }
    


    /**
     * Picks a Content-Type from a short extension list and sends a 200 with the given count as
     * Content-length. Unknown extensions stay text/html.
     */
    public void sendHttpHeaderApplication(String inFile, int length) throws BrowserDoneException {
        StringTokenizer stk = new StringTokenizer(inFile, ".");

	String type = "";

	if (stk != null && stk.countTokens() >= 2) {
	    // Empty tokens are skipped, so "report.doc" and "a.b.doc" give "doc", and ".doc"
	    // or "file" leave the type empty, which maps to text/html.
	    stk.nextToken(); // skip the base name
	    while (stk.hasMoreTokens()) type = stk.nextToken(); // the extension, after the last dot
	}
	String fileType = "text/html";

	if (type.equals("doc"))
	    fileType = "application/doc";
	else if (type.equals("txt"))
	    fileType = "text/plain";
	else if (type.equals("gif"))
	    fileType = "image/gif";

        if (!sendOK)
            throw new BrowserDoneException();

	httpHeaderSent = true;
	lineOut.print("HTTP/1.0 200 Document follows" + "\r\n");
	lineOut.print("Date: " + new Date() + "\r\n");
	lineOut.print("Server: AVPrivateExtension" + "\r\n");
	lineOut.print("Content-length: " + length + "\r\n");
	lineOut.print("Content-Type: " + fileType + "\r\n");

        lineOut.print("\r\n");
        lineOut.flush();

        if (lineOut.checkError()) {
            endBrowserConnection();
            throw new BrowserDoneException();
        }

    }
    
    /**
     * Uses a longer type list than sendHttpHeaderApplication and sends no Content-length, so the
     * body's end is marked only by closing the connection.
     */
    public void sendHttpHeaderApplicationCachOK(String inFile) throws BrowserDoneException {
        StringTokenizer stk = new StringTokenizer(inFile, ".");

	String type = "";
	
	if (stk != null && stk.countTokens() >= 2) {
	    stk.nextToken(); // skip the base name
	    while (stk.hasMoreTokens()) type = stk.nextToken(); // the extension, after the last dot
	}
	String fileType = "text/html";

	if (type.equals("doc"))
	    fileType = "application/msword";
	else if (type.equals("txt"))
	    fileType = "text/plain";
	else if (type.equals("gif"))
	    fileType = "image/gif";
	else if (type.equals("bmp"))
	    fileType = "image/bmp";
	else if (type.equals("jpg"))
	    fileType = "image/jpeg";
	else if (type.equals("tif"))
	    fileType = "image/tiff";
	else if (type.equals("pdf"))
	    fileType = "application/pdf";
	else if (type.equals("xls"))
	    fileType = "application/vnd.ms-excel";
	else if (type.equals("js"))
	    fileType = "application/x-javascript";
	else if (type.indexOf('\r') < 0 && type.indexOf('\n') < 0)
	    fileType = "application/" + type;

        if (!sendOK)
            throw new BrowserDoneException();

        //Send out basic HTTP 1.0 header
        httpHeaderSent = true;
        lineOut.print("HTTP/1.0 200 OK" + "\r\n");
	lineOut.print("Server: AVPrivateExtension" + "\r\n");

        lineOut.print("MIME-Version:1.0" + "\r\n");
        lineOut.print("Content-Type: " + fileType + "\r\n");
        lineOut.print("\r\n");
        lineOut.flush();

        if (lineOut.checkError()) {
            endBrowserConnection();
            throw new BrowserDoneException();
        }

    }

    // an answer that sent no status line of its own starts with the plain HTML one
    public void sendLine(String line) throws BrowserDoneException {
	if (!httpHeaderSent)
	    sendHttpHeader();
	super.sendLine(line);
    }

    /**
     * Follows the same header-first rule as sendLine; it is synchronized on this object.
     */
    public synchronized void sendBytes(byte b[], int length) throws BrowserDoneException {
	if (!httpHeaderSent)
	    sendHttpHeader();
	super.sendBytes(b, length);
    }

    // flushes the output and marks the footer as sent

    public void sendHtmlFooter() throws BrowserDoneException {

        if (!sendOK)
            throw new BrowserDoneException();

	// This comes after the sendOK test, so a stopped connection still throws even when the footer
	// was already sent.
	if (sentHtmlFooter) return;

        lineOut.flush();

        if (lineOut.checkError()) {
            // Calls the base close directly, because this class's endBrowserConnection would call
            // sendHtmlFooter again.
            super.endBrowserConnection();
            throw new BrowserDoneException();
        }
	
	sentHtmlFooter = true;
    }

    // sends the footer if it wasn't sent yet, then ends the connection

    public void endBrowserConnection()  {

	if (!sentHtmlFooter) {
	    // A failure here is dropped so the base close below still runs.
	    try { sendHtmlFooter(); } 
	    catch (BrowserDoneException e) { } 
	}
        super.endBrowserConnection();

    }

    // same as above but this one doesn't send an html footer

    public void endBrowserNoFooter()  {

        // Skips the flush that endBrowserConnection does first.
        super.endBrowserConnection();

    }

    // ends the connection without sending a footer

    public void quit() {

	// Behaves the same as endBrowserNoFooter.
	super.endBrowserConnection();

    }

    public void stopSending() {

	// Cleared before closing so later send calls fail at their sendOK check; the base close is
	// called directly, skipping the footer flush.
	sendOK = false;
	super.endBrowserConnection();

    }

}
