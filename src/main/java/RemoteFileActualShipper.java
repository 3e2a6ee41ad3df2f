/*
 * Sends a local file to an HTTP client, but only when the index query confirms it. The constructor
 * decodes the path, keeps the output stream and calls sendFile at once. sendFile guesses a content
 * type from the extension and calls the inherited locationQuery. It then checks the first line of
 * the reply: only "docs=1 1 1" (after trimming) gets a 200 header followed by the raw file bytes.
 * A reply with no newline, or any other first line, gets a 403 page with message 99 and the
 * escaped path. Write errors are swallowed, and clientOut is flushed but never closed here.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

//*******************************************************************************************
public class RemoteFileActualShipper extends Local {
	DataOutputStream clientOut;

	String filePath;
	TaggedTextMessages messagesManager;

	public RemoteFileActualShipper(String filePath, DataOutputStream clientOut, TaggedTextMessages messagesManager) throws BrowserDoneException {
		this.messagesManager=messagesManager;
		this.clientOut=clientOut;
		// The decoded path is used both as the query argument and as the file that gets opened.
		this.filePath=new URLDecoder().decode(filePath);
		sendFile();
	}
	//************************************************************************************
	private static String encodeHtml(String text) {
		if (text == null) return "";
		StringBuffer out = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	//************************************************************************************
	protected void sendFile() throws BrowserDoneException {
		//punt this to the 'local' AV server


		String contentType=new String("text/html");//default

		//what's the content type?
		if (filePath.endsWith(".txt"))
			contentType=new String("text/plain");
		else if (filePath.endsWith(".html") || filePath.endsWith(".htm"))
			contentType=new String("text/html");
		else {
			//try something more exotic
			int i=filePath.lastIndexOf(".");
			// Any other extension becomes application/<ext>, so "report.pdf" gives
			// application/pdf. A path without a dot keeps the text/html default.
			if (i!=-1 && i<filePath.length())
				contentType=new String("application/"+filePath.substring(i+1));
		}


		String reply;

		// This object's lock is held for the duration of the query.
		synchronized(this) {
			reply=locationQuery(filePath);
		}
		//checks for dummy result
		int pos=reply.indexOf("\n");
		// A reply with no newline has no status line to check, so the request is refused.
		if (pos==-1) {
			//no alta vista reply, forbidden then
			try {
				clientOut.writeBytes("HTTP/1.0 403 Forbidden\r\n" +
									"Date: " + (new Date() ) +
									"\r\nServer: AVPrivateExtension\r\nContent-Type: " +
									"text/html\r\n" +
									"\r\n");
				//need to send the dummy file
				clientOut.writeBytes("<Center><strong>"
									+ messagesManager.getMessage("99")
									+ encodeHtml(filePath) + "</strong></center>"
									);
				clientOut.flush();
			}
			catch (IOException e) {
				return;//quietly
			}
			return;
		}
		String line= reply.substring(0, pos);
		//the file is only shipped when it is indexed
		boolean found=line.trim().equals("docs=1 1 1");
		DataInputStream fileIn=null;
		if (found) {
			try {
				//open the file
				fileIn=new DataInputStream(new FileInputStream(filePath));



				//ship the content itself
				clientOut.writeBytes("HTTP/1.0 200 Document follows\r\n" +
									"Date: " + (new Date() ) +
									"\r\nServer: AVPrivateExtension\r\nContent-Type: " +
									contentType + "\r\n" +
									"\r\n");
				// The loop ends only through an exception. readByte throws EOFException at the end
				// of the file, which is the normal way out.
				for ( ; ; ) {
					 byte tmp =  fileIn.readByte();
					clientOut.writeByte(tmp);
				}
			}
			catch (IOException e) {
				// Any other read error may come after the 200 header and part of the body were
				// already sent, so the error text is appended to that body.
				if (!(e instanceof EOFException)) {
					try {
						clientOut.writeBytes("ERROR WHILE READING FILE" + filePath);
						clientOut.flush();
					}
					catch (IOException ee) { }
				}
				else {
					try { clientOut.flush(); }
					catch (IOException ee) { }
				}

			}
			finally {
				// Only the file is closed here. The client stream stays open for the caller.
				try { if (fileIn != null) fileIn.close(); }
				catch (IOException e) { }
			}


		}

		else {
			try {
				//not indexed, forbidden then
				clientOut.writeBytes("HTTP/1.0 403 Forbidden\r\nServer: AVPrivateExtension\r\nContent-Type: text/html\r\n\r\n");
				//need to send the dummy file
				clientOut.writeBytes("<Center><strong>"
									+ messagesManager.getMessage("99")
									+ encodeHtml(filePath) + "</strong></center>" );
				clientOut.flush();
			}
			catch (IOException e) {
				return;//quietly
			}
			return;
		}
	}

}
//*******************************************************************************************
