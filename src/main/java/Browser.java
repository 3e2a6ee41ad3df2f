import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
* handles the I/O to the browser, keeps track of the browser type, 
  gets the rest of the query line that comes with 'GET'
*/

public class Browser {

	public static final int Netscape=0;
	public static final int MSIE=1;
	public static final int Netscape4=2;
	public static final int Unknown=-1;
	static final int largestKnownBrowser=2;
	int browserType=Unknown;
	//browserType will be -1 if not known browser

	//keeps track of whether then browser type has changed  since last use
	// and whether this is the first use
	static  boolean browserHasChanged=true;

	Socket mySocket;
	InputStream in;
	DataInputStream lineIn;
	BufferedOutputStream out;
	PrintStream lineOut;
	boolean http1_0;
	boolean streamsOpen=false;
	String queryLine;
	StringBuffer httpHeader;
	String userAgent;
	boolean sendOK=true;
	String version="";

	public Browser(String version){
		this.version=version;
		 userAgent=new String("");
	}

	public InputStream getInputStream(){
		return in;
	}

	public BufferedOutputStream getOutputStream(){
		return out;
	}

	/** creates the link to the browser, returns the userAgent*/
	public String createNewConnection(Socket mySocket,String userAgent)
		throws BrowserDoneException{
		boolean log=Dispatcher.log;
		this.userAgent=userAgent.toLowerCase();
		this.mySocket=mySocket;
		httpHeader=new StringBuffer(300);
		try{
			in=mySocket.getInputStream();
			if(log)
				Dispatcher.inStreams.put(in,new String("Browser:createNewConnection:in"));
			lineIn=new DataInputStream(in);
			if(log)
				Dispatcher.inStreams.put(lineIn,new String("Browser:createNewConnection:lineIn"));
			// If this object is reused for a new socket, the previous writers are closed before
			// being replaced.
			if(out !=null)
				out.close();
			out=new BufferedOutputStream(mySocket.getOutputStream());
			if(log)
				Dispatcher.outStreams.put(out,new String("Browser:createNewConnection:out"));
			if(lineOut !=null)
				lineOut.close();
			lineOut=new PrintStream(out,true);
			if(log)
				Dispatcher.outStreams.put(lineOut,new String("Browser:createNewConnection:lineOut"));
		}catch(IOException e){
			if(log)
				Dispatcher.logPrintln("Browser:createNewConnection:Error while creating connection to the browser:\r\n"+e);
			streamsOpen=false;
			// If the streams cannot be opened, readInfo is skipped and the caller's userAgent is
			// returned as given, not lowercased.
			return userAgent;
		}
		streamsOpen=true;
		readInfo();
		return this.userAgent;
	}

	/** Read all info from the browser into internal variables, sets the browser type*/
	protected void readInfo()throws BrowserDoneException{
		boolean log=Dispatcher.log;
		String line;
		StringBuffer queryString=new StringBuffer(300);
		try{
			//read the query line
			queryLine=lineIn.readLine();
			// A missing or non-GET first line gets an error page with the line escaped. A null
			// line is shown as the text "null".
			if(queryLine==null || !queryLine.startsWith("GET")){
				sendLine("<center><h2>"+Dispatcher.messages.getMessage("67")+"<br> ");
				sendLineFormattedForBrowser(String.valueOf(queryLine));
				endBrowserConnection();
			}

			line=lineIn.readLine();
			// browserHasChanged is static, so it is shared by every Browser. It is cleared here
			// and set again only when a User-agent line differs from the stored userAgent.
			browserHasChanged=false;
			// Headers end at the first blank line or at end of stream.
			while(line!=null && (!line.equals(""))){
				if(line.toLowerCase().indexOf("user-agent:")!=-1){  //do we have the userAgent?
					//we found line of the form "User-agent: Mozilla/4.5 bla bla bla"
					String lowerLine=line.toLowerCase();
					if(log)
						Dispatcher.logPrintln("Browser:readInfo:>>>>if the following are different "+
							"set browser type tempAgent(the new userAgent)="+
							lowerLine+" userAgent="+userAgent);
					// The whole lowercased header line, including its "user-agent:" prefix, is
					// compared with the stored userAgent. That is also the text setBrowserType
					// then inspects.
					if(!lowerLine.equals(this.userAgent) ){
						//browser type (userAgent) has changed
						userAgent=lowerLine;
						browserHasChanged=true;
					}
					setBrowserType();

					// The forwarded User-agent header gets a via tag carrying this version. Every
					// other header is copied unchanged, and each line is re-ended with CRLF.
					httpHeader.append(line+" via AltaVistaSearchMyComputerPxB/")
						.append(version+"\r\n");
				}else{
					httpHeader.append(line+"\r\n");
				}
				line=lineIn.readLine();
			}//while line!=null

			if(!log)
				return;
			Dispatcher.logPrintln("BROWSER:Browser type="+browserType+
					" changed="+browserHasChanged+
					" UserAgent="+this.userAgent+" httpHeader \r\n"+httpHeader);
		}catch(IOException e){
			if(log)
			Dispatcher.logPrintln("A problem was found while reading from the browser\r\n"+e);
			sendOK=false;
			endBrowserConnection();
			throw new BrowserDoneException();
		}
	}//end of readInfo


	protected void setBrowserType(){
		boolean log=Dispatcher.log;
			if(log)
				Dispatcher.logPrintln("Browser:setBrowserType: setting the browser type");

		if(userAgent == null){
			browserType=Browser.Unknown;
			return;
		}

		// A "compatible" token rules Mozilla out, so "mozilla/4.0 (compatible; msie 5.0)" falls
		// through to MSIE. "mozilla/4.5 [en]" gives Netscape4, and "mozilla/3.0" gives Netscape.
		if( userAgent.indexOf("mozilla")!=-1 &&(userAgent.indexOf("compatible")==-1)){
			if(userAgent.indexOf("mozilla/4")!=-1)
				browserType= Browser.Netscape4;
			else
				browserType=Browser.Netscape;
		}else if(userAgent.indexOf("msie")!=-1 ||
			userAgent.indexOf("internet explorer")!=-1){
				browserType=Browser.MSIE;
			}else{
				browserType=Browser.Unknown;
			}
	}

	public boolean newBrowserType(){
		return browserHasChanged;
	}

	public void setNewBrowser(boolean newBrowser){
		browserHasChanged=newBrowser;
	}

	public String getUserAgent(){
		return userAgent;
	}

	public int getBrowserType(){
		// -1 and 0..2 pass through. Any larger value is reported as Unknown.
		if(browserType>  Browser.largestKnownBrowser){
			return Browser.Unknown;
		}
		return browserType;
	}

	public void endBrowserConnection(){
		boolean log=Dispatcher.log;
		if(log)
			Dispatcher.logPrintln("closing browser connection (in,lineIn,out,lineOut,mySocket)");

		try{
			if(in!=null)
			in.close();
		}catch (IOException e){
			if(log)
				Dispatcher.logPrintln("Browser:endBrowserConnection: ERROR Exception while closing 'in' stream to browser"+e);
		}
		try{
			if(lineIn!=null)
			lineIn.close();
		}catch (IOException e){
			if(log)
				Dispatcher.logPrintln("Browser:endBrowserConnection: ERROR Exception while closing 'lineIn' stream to browser"+e);
		}
		try{
			if(out!=null)
			out.close();
		}catch (IOException e){
			if(log)
				Dispatcher.logPrintln("Browser:endBrowserConnection: ERROR Exception while closing 'out' stream to browser"+e);
		}
		if(lineOut!=null)
			lineOut.close();
		// PrintStream.close never throws, so a failure shows up only through checkError.
		if(lineOut!=null && lineOut.checkError())
		if(log)
				Dispatcher.logPrintln("Browser:endBrowserConnection: ERROR Exception while closing 'lineOut' treams to browser");
		try{
		if(mySocket!=null)
			mySocket.close();
			if(log)
				Dispatcher.logPrintln("Browser:endBrowserConnection:closed mySocket");
		}catch (IOException e){
		if(log)
			Dispatcher.logPrintln("Browser:endBrowserConnection:ERROR while closing socket "+e);
		}
		streamsOpen=false;
	}


	public java.net.InetAddress getInetAddress() {
		return mySocket.getInetAddress();
	}


	/**Returns a string with the lines separated, the string is formatted for the broswer, will include
	 * './n' or '.r' or './n, ...
	*/
	public String getHttpHeader(){
		if(httpHeader!=null)
			return httpHeader.toString();
		return "";
	}


	/**Returns the query line, or an empty string if none was read*/
	public String getQueryLine(){
		if(queryLine!=null)
			return queryLine;
		return "";
	}



	/**
	 * This only reflects sendOK, which is cleared only when reading the request fails. Closing the
	 * connection does not clear it.
	 */
	public boolean stillConnected(){
		return sendOK;
	}

	/** Send one line to the browser*/
	public void sendLine(String line) throws BrowserDoneException{
		boolean log=Dispatcher.log;
		if(!sendOK){
			if(log)
				Dispatcher.logPrintln("Browser:sendLine:ERROR tried to send data after sendOK="+sendOK);
			throw  new BrowserDoneException();
		}
		lineOut.print(line);
		lineOut.flush();
		if(lineOut.checkError()){
			if(log)
				Dispatcher.logPrintln("Browser:sendLine: ERROR while writing a line to the browser (lineOut), throwsing "+
				"browser Done");
			endBrowserConnection();
			throw  new BrowserDoneException();
		}
	}//end of sendLine

	/** Send one line to the browser, formatted with HPMTL constants*/
	public void sendLineFormattedForBrowser(String line) throws BrowserDoneException{
		boolean log=Dispatcher.log;
		String tmp;
		if(!sendOK){
			if(log)
				Dispatcher.logPrintln("Browser:sendLine:ERROR tried to send data after sendOK="+sendOK);
				throw  new BrowserDoneException();
		}
		if(line==null || line.equals(""))
			return;
		// With the flag set to true, each delimiter comes back as its own token, so every special
		// character is escaped alone. Text like a<b is sent as a&lt;b. CR and LF only split the
		// text and are printed unchanged.
		StringTokenizer tparse=new StringTokenizer(line,"&\"<>\r\n",true);
		while(tparse.hasMoreTokens()){
			tmp=tparse.nextToken();
			if(tmp.equals("&")){
				lineOut.print("&amp;");
			}else if(tmp.equals("\"")){
				lineOut.print("&quot;");
			} else if(tmp.equals("<")){
				lineOut.print("&lt;");
			} else if(tmp.equals(">")){
				lineOut.print("&gt;");
			}else{
				lineOut.print(tmp);
			}//if
			// Each token is checked, so output stops as soon as the browser has gone.
			if(lineOut.checkError()){
				if(log)
					Dispatcher.logPrintln("Browser:sendLineFormattedForBrowser: ERROR while writing a line to the browser (lineOut), throwsing "+
					"browser Done");
				endBrowserConnection();
				throw  new BrowserDoneException();
			}
		}//while
	}//end of sendLineToBrowser






	/** Send a stream of data to the browser in blocks of up to 4000 bytes,
	closes the stream when done
	*/
	public synchronized void sendStream(InputStream dataToSend) throws BrowserDoneException{
		if(!sendOK)
			throw  new BrowserDoneException();
		int len=0;
		try{
				byte b[]=new byte[4000];
				while(true){
					if(!stillConnected())
						throw  new BrowserDoneException();
					// read returns -1 at end of data. Only the len bytes actually read are sent.
					len=dataToSend.read(b);
					if(len==-1)
						return;
					sendBytes(b,len);
				}
		}catch(IOException e){
		}finally{
			// The source stream is closed however the loop ends: at end of data, on a read error,
			// or when BrowserDoneException is thrown. A read error ends the send silently.
			if(dataToSend!=null){
				try{
					dataToSend.close();
				}catch(IOException e2){
				}
			}
		}
	}



	public synchronized void sendBytes(byte b[],int length) throws BrowserDoneException{
		boolean log=Dispatcher.log;
		if(!sendOK){
			if(log)
				Dispatcher.logPrintln("Browser:sendLine:ERROR tried to send data after sendOK="+sendOK);
				throw  new BrowserDoneException();
		}
		try{
			// Flushing after every block pushes each one to the browser at once.
			out.write(b,0,length);
			out.flush();
		} catch(IOException e){
			if(log)
				Dispatcher.logPrintln("Error while writing to browser\r\n"+e
				+" throwing browser done exception");
			endBrowserConnection();
			throw new BrowserDoneException();
		}
	}



	public boolean emptyRequest(){
		//sometimes the browsers requests the files requests the page  "GET / http" e.g. when the
		//dialog box comes to log in we get emptyRequest
		if(queryLine==null || queryLine.toLowerCase().startsWith("get / http"))
			return true;
		else
			return false;

	}


}//end of class Browser
