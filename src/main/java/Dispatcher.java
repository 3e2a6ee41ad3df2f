import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This is the JServer entry point, it creates AVBrowser sub classes when an http connection is made.
 *
 */

public class Dispatcher extends Thread {


  /**
   * Not read by the dispatcher.
   */
  public static final boolean evalKit = false;

  protected int MAX_CONNECTIONS = 100;

  public static final boolean wg = false;

  private static final boolean activateNews=false;

  public static TaggedTextMessages messages;
  public static LangManager langManager;
  public static FileSelector fileLangSelector;

  // a native (C) dll
  public static Gui icon = null;

  /**
   * Used when the constructor gets port 0, and when the configured port string is not a number in
   * main or killJS.
   */
  public final static int MY_DEFAULT_PORT = 8866;

  public static Date timeBombDate = null;

  protected int port;
  protected ServerSocket listen_socket;
  static ConfigFile configFile;
  public static boolean useOzy = true;
  public static String defaultServer;
  public static String searchType;
  public static Hashtable urlPath;
  public static boolean jclientInitialized;
  static ServicesFile servicesFile;
  public static AutoProxyConfigurator autoProxyConfig;

  /**
   * Set once at class initialization; logPrintln subtracts it, so every log line carries the
   * milliseconds since then.
   */
  static long startServer = (new Date()).getTime();

  static long logTime;
  static long startConnection;
  static long contactServer;
  static long socketCreated;
  static long gotStreams;
  static long sendQueryToServer;
  static long responseFromServer;

  static PrintStream logStream;
  static boolean log;
  /**
   * In all three tables the key is the stream or socket itself and the value is a label used only
   * in log lines.
   */
  static Hashtable inStreams = new Hashtable(20);
  static Hashtable outStreams = new Hashtable(20);
  static Hashtable sockets = new Hashtable(20);
  /**
   * Captured at class initialization, before startLog can redirect System.err, so stopLog can
   * restore the original.
   */
  static PrintStream oldSystemErr = System.err;

  /**
   * The most recently accepted socket, shared between listenLoop and processConnection.
   */
  Socket client_socket;

  /**
   * Passed into createNewConnection and replaced by its return value, so each connection receives
   * the value left by the previous one.
   */
  String lastUserAgent = "";
  static boolean commandLineLog;

  /**
   * Static and never reset, so killJS recurses at most ten times over the life of the process.
   */
  static int killerCount;

  NewsPuller newsPuller;

  public Dispatcher(int port) {
    super("Dispatcher");
    if (port == 0)
      port = MY_DEFAULT_PORT;

    this.port = port;
    // Starting here means constructing a Dispatcher is enough to launch run(); the caller keeps no
    // reference to it.
    start();
  }

  /** Creates the server socket listening on the given port.
    * @param portNumber the port to listen on
    */
  protected boolean listenPort(int portNumber) {
    if (log)
      logPrintln("Dispatcher:listenPort: creating server socket on port " + portNumber);
    try {
      // A bind failure returns false instead of throwing, and every caller loops on false with a
      // one-second sleep.
      listen_socket = new ServerSocket(portNumber);
    } catch (IOException e) {
      if (log)
        logPrintln("Dispatcher:listenPort:ERROR Problem creating server socket (Dispatcher):" + e);
      return false;
    }
    if (log)
      logPrintln("Dispatcher:listenPort: Server socket created on port " + portNumber);
    return true;
  }

  // does a graceful shutdown
  public static void die() {
    if (log) {
      logPrintln("Dispatcher:die: got DIE command, dying " + new Date());
    }
    if (logStream != null)
      logStream.close();
    if (jclientInitialized) {
      Local local = new Local(null, null, null, null, null);
    }
    // Exits with status -1 whether or not the log or Local steps ran.
    System.exit(-1);
  }

  /**
   * Each registered input stream, output stream and socket is probed, and any that throws during
   * its probe is removed from its table; the counts before and after are logged.
   */
  public static void removeClosedStreams(boolean removeClosed) {

    if (log)
      logPrintln("BEFORE REMOVEING CLOSED STREAMS:\r\n" + "open in streams=" + inStreams.size() + " open out streams=" + outStreams.size());
    String s;
    int removed = 0;
    InputStream inputStream;
    OutputStream outputStream;
    Enumeration enumeration = inStreams.keys();
    int num = 0;
    while (enumeration.hasMoreElements()) {
      inputStream = (InputStream) enumeration.nextElement();
      s = (String) inStreams.get(inputStream);
      try {
        // A successful read consumes one byte of the stream, and end of stream returns -1 without
        // an exception, so such a stream stays registered.
        inputStream.read();
        if (log)
          logPrintln("Dispatcher:removeClosedStreams: OPEN INPUT " + s + "," + inputStream);
      } catch (IOException e) {
        inStreams.remove(inputStream);
        if (log)
          logPrintln("Dispatcher:removeClosedStreams: CLOSED SO REMOVED INPUT " + s + "," + inputStream);
        ++num;
      }
    }
    if (log)
      logPrintln("Dispatcher:removeClosedStreams:Done input streams, removed " + num + " going to clear output streams");
    enumeration = outStreams.keys();
    // The probe is ten bytes, "stream" followed by four zero bytes, and it is written to every
    // registered output stream, including the log stream that startLog registers.
    byte[] ba = new byte[10];
    ba[0] = 's';
    ba[1] = 't';
    ba[2] = 'r';
    ba[3] = 'e';
    ba[4] = 'a';
    ba[5] = 'm';

    while (enumeration.hasMoreElements()) {
      outputStream = (OutputStream) enumeration.nextElement();
      s = (String) outStreams.get(outputStream);
      try {
	outputStream.write(ba);
	// PrintStream does not throw on write errors, so its error flag is turned into an IOException
	// to share the removal path.
	if (outputStream instanceof PrintStream) {
	  if (((PrintStream) outputStream).checkError()) {
	    throw new IOException();
	  }
	}
	if (log)
	  logPrintln("Dispatcher:removeClosedStreams: OPEN OUTPUT " + s + "," + outputStream);
      } catch (IOException e) {
        outStreams.remove(outputStream);
        if (log)
          logPrintln("Dispatcher:removeClosedStreams: CLOSED SO REMOVED OUTPUT " + s + "," + outputStream);
	removed++;
      }
    }
    if (log)
      logPrintln("AFTER REMOVING CLOSED STREAMS removed " + removed + "\r\n" + "Open input streams=" + inStreams.size() + " Open output streams=" + outStreams.size());

    // SOCKETS
    Socket socket;
    enumeration = sockets.keys();
    removed = 0;
    DataInputStream resultIn = null;
    while (enumeration.hasMoreElements()) {
      socket = (Socket) enumeration.nextElement();
      s = (String) sockets.get(socket);
      resultIn = null; // a stream of an earlier socket is not this one's to close
      try {
	resultIn = new DataInputStream(socket.getInputStream());
	// logPrintln does nothing while logging is off, so these unguarded calls stay silent then.
	logPrintln("InetAddress=" + socket.getInetAddress() + "open Socket " + s + " is " + socket);
	logPrintln("checking socket, available=" + resultIn.available());
      } catch (Exception ioe) {
        // Any Exception, not only an IOException, from getInputStream or available counts the
        // socket as closed.
        sockets.remove(socket);
	removed++;
	if (resultIn != null) {
	  try {
	    resultIn.close();
	  } catch (IOException ioe2) {
	  }
	}
	logPrintln("found closed socket" + socket);
      }
    }
    num = sockets.size();
    if (log)
      logPrintln("NUM OF OPEN SOCKETS " + num + " , removed " + removed + " this time");
  }

    /**
     * While a log is already active, this only writes a hint and returns, so the open file is not
     * replaced.
     */
    public static synchronized void startLog() {
      if (log) {
        logPrintln("The log file is active, please stop it using the command \"stop log\"");
        return;
      }
      try {
        String logFilePath = System.getProperty("user.log");
        // A missing or empty user.log value falls back to C:\, and a missing trailing separator is appended.
        if (logFilePath == null || logFilePath.length() == 0) {
	  logFilePath = new String("C:\\");
	} else if (!logFilePath.endsWith(File.separator)) {
	  logFilePath = new String(logFilePath + File.separator);
	}
	String logName = new String(logFilePath + "jserver.log");
	// The file is jserver.log only when the first argument started with "log" and jboot.log
	// otherwise. For example, user.log "D:\logs" on Windows gives "D:\logs\jboot.log".
	if (!commandLineLog) {
	  logName = new String(logFilePath + "jboot.log");
	}
        logStream = new PrintStream(new FileOutputStream(logName));
        // The log stream is registered so that removeClosedStreams probes it and drops it once it
        // is closed.
        outStreams.put(logStream, new String("Dispatcher:startLog:logStream"));
        // log must be true before the following lines, because logPrintln ignores calls while it
        // is false.
        log = true;
        logPrintln("log file started " + new Date() + " name is " + logName + ", first number in each line is time in millisec since server started");
        String key;
	Properties properties = System.getProperties();
	if (properties != null) {
          Enumeration propertyNames = properties.propertyNames();
          while (propertyNames.hasMoreElements()) {
            key = (String) propertyNames.nextElement();
            logPrintln(key + " = " + properties.getProperty(key));
          }
	}

	Runtime r = Runtime.getRuntime();
	logPrintln(" Total memory for java= " + r.totalMemory() + " ,free memory=" + r.freeMemory());
	logPrintln(" THIS EVALUATION PRODUCT WILL EXPIRE " + Dispatcher.timeBombDate);
	
      } catch (IOException ioe) {
        // If the file cannot be opened, logging stays off and System.err is left unchanged.
        log = false;
      }
      if (log)
        System.setErr(logStream);
    }

    /**
     * This is a synchronized static method, so log lines and startLog and stopLog share one lock
     * and lines from different threads do not interleave.
     */
    public static synchronized void logPrintln(String logString) {
      if (!log || logStream == null)
        return;
      // Example: startServer 1000 and a current time of 3500 give the line "2500  text".
      logTime = System.currentTimeMillis() - startServer;
      logStream.println(logTime + "  " + logString);
      logStream.flush();
    }

    public static synchronized void stopLog() {
      if (logStream != null) {
        // This line is written while log is still true, just before the stream closes.
        logPrintln("log file stopped normally " + new Date());
        logStream.close();
      }
      else {
        // With logStream null, logPrintln returns at once, so this message never reaches any
        // output.
        logPrintln("Log file is inactive, can't stop it.");
      }
      // logStream keeps its closed stream after this, but logPrintln stops writing because log is
      // now false.
      log = false;
      System.setErr(oldSystemErr);
    }

    public void run() {
      ThreadGroup threadGroup = null;

      // The thread blocks here until the port is bound, trying once per second.
      while (!listenPort(this.port)) {
	logPrintln("Dispatcher:<init>:failed to create server socket");
	try {
	  Thread.sleep(1000);
        } catch (InterruptedException e) {}	
      }
      setPriority(Thread.MAX_PRIORITY);
      if (log) {
	logPrintln("AltaVista Search My Computer Private Extension is ready (listening to port " + this.configFile.getServerPort() + ")" );
      }

      try {
	// The Gui constructor rethrows the error from loading its native library; when that happens,
	// icon stays null.
	icon = new Gui();
      } catch (UnsatisfiedLinkError ule) {
	if (log)
	  logPrintln("Dispatcher:run:Could not find gui dll:" + ule);
      }
      
    
      // Unless the first argument started with "log", logging stops once the listener is up, so
      // only startup is recorded.
      if (!commandLineLog)
	stopLog();

      // Any Throwable from listenLoop closes the listener, rebinds this.port, which portChanged
      // may have updated, and re-enters the loop, so this thread never ends on its own.
      for (;;) {
	try {
	  listenLoop(threadGroup);
	} catch (Throwable t) {
	  if (log) {
	    logPrintln("Dispatcher:run:exception happened: in the server listen loop, going to create new listener socket " + t.toString());
	  }
	  try {
	    listen_socket.close(); // frees the port for the new listener
	  } catch (IOException ioe) {}
	  while (!listenPort(this.port)) {
	    logPrintln("Dispatcher:<init>:failed to create server socket");
	    try {
	      Thread.sleep(1000);
	    } catch (InterruptedException ie) {}	
	  }
	}
      }
  }


  protected void listenLoop(ThreadGroup threadGroup) throws IOException {
    for (;;) {
      int curPort = this.port;
      if (log) {
        logPrintln("Dispatcher: listenLoop: server going to accept");
      }
      // This is cleared before each accept so that a failed accept cannot close a socket already
      // given to a connection.
      this.client_socket = null; // the last one belongs to its connection now
      try {
        this.client_socket = this.listen_socket.accept();
        if (log) {
          logPrintln("Dispatcher:listenLoop: accepted connection " + this.client_socket);
        }
      }
      catch (IOException ioe) {
	if (log) {
          logPrintln("Dispatcher:listenLoop: ERROR while accepting new connection " + ioe);
	}
	if (this.client_socket != null) {
	  try {
	    this.client_socket.close();
	  }
	  catch (IOException ioe1) {
	    // ups, we could not even close it
	    if (log) {
	      logPrintln("Dispatcher:listenLoop: ERROR could not close client_socket after bad accept " + ioe1);
	    }
	  }
	}
	// Rethrowing makes run() close the listener and bind a fresh one.
	throw ioe;
      }

      // checkSecurity closes the rejected socket itself, so the loop only moves on.
      if (!checkSecurity(client_socket)) {
	// cannot connect offending host
	continue;
      }

      // check if new port was set from the configuration
      if (portChanged(curPort)) {
	// if the port was changed and we created a new ServerSocket listen_socket,
	// then we should not create a connection.
	try {
	  // The connection arrived on the old listener, so it is closed; the client has to reconnect
	  // on the new port.
	  client_socket.close();
	} catch (IOException ioe) {}
	continue;
      }

      processConnection(threadGroup);
      
    } // end for()
  }

    protected void processConnection(ThreadGroup threadGroup) {
        // The accept time, kept in a shared static field.
        startConnection = System.currentTimeMillis();

        if (log) {
          logPrintln("-------------------------------------------------");
        }
        if (log) {
          logPrintln(">>>>>>>>>>>>>Dispatcher: Creating connection for " + client_socket + " on " + new Date());
        }
	// before the new connection's streams are registered, so none of its live streams is probed
	removeClosedStreams(true);
	// Each connection gets a fresh AVBrowser, built with the config file's version.
	AVBrowser browser = new AVBrowser(this.configFile.getVersion());
	try {
          lastUserAgent = browser.createNewConnection(client_socket,
				 lastUserAgent);
	} catch (BrowserDoneException bde) {
	  if (log)
	    logPrintln("Dispatcher:ProcessConnection: ERROR Connection to browser ended while creating the Browser class. Aborting connection.");
	  return;
	}

	// each connection has a thread
        Connection connection = new Connection(browser, configFile,
					       servicesFile,
        				       autoProxyConfig,
        				       newsPuller);
    } 
    

  /* This will stop the thread (hopefully) and close the last client_socket
     * @param retrieveThread thread that will be stoped if alive.
     */
  protected void endLastConnection(Connection retrieveThread, Socket oldSocket) {
    // The browser is stopped first. If the thread is still alive afterwards, its priority is only
    // lowered below normal, not forced to end.
    if (retrieveThread != null) {
      retrieveThread.browserStop();
      if (retrieveThread.isAlive())
        retrieveThread.setPriority(Thread.NORM_PRIORITY -1);
    }
    if (oldSocket != null) {
      try {
        oldSocket.close();
      }
      catch (IOException ioe) {
        if (log) {
          logPrintln("Dispatcher:endLastConenction: ERROR while closing the old socket " + ioe);
        }
      }
    }
  }

  private final boolean checkSecurity(Socket client_socket) {
    if (!client_socket.getInetAddress().getHostAddress().equals("127.0.0.1"))
      {
	// not from localhost
	if (log)
	  logPrintln("SECURITY WARNING: Host " + client_socket.getInetAddress() + " tried to connect. \n"
		     + "The only host allowed to connect is '127.0.0.1' with IP of 127.0.0.1");
	try {
          client_socket.close();
	}
	catch (IOException ioe) {
	  if (log) {
	    logPrintln("Dispatcher:checkSecurity:ERROR could not close the 'offending' socket " + ioe);
	  }
	}
	return false;
      }
    // connect it localhost
    return true;
  }

  /** checks for a new port, if a new port is detected then the old socket is closed and a new listen_socket is created
    * @return <code>true</code> if a new port has been detected <code>false</code> otherwise.
    */
  protected boolean portChanged(int oldPort) {
    int newPort;
    try {
      // A config port that is not a number leaves the current listener in place and reports no
      // change.
      newPort = Integer.parseInt(this.configFile.getServerPort());
    }
    catch (NumberFormatException nfe) {
      if (log) {
        logPrintln("Dispatcher:checkForNewPort: Bad port format, it must be a number: " + nfe);
      }
      return false;
    }

    if (newPort != this.port) {
      if (log) {
        logPrintln("Dispatcher:run: New server port detected");
      }
      try {
	// The old listener is closed before the new port is bound.
	this.listen_socket.close();
      }
      catch (IOException ioe) {
        if (log) {
          logPrintln("Dispatcher:portChanged: could not close old socket " + ioe);
        }
      }
      // this.port is updated before binding, so both the retries below and any later rebind in
      // run() use the new port.
      this.port = newPort;
      if (log) {
        logPrintln("Dispatcher:checkIfPortChanged:going to listen to  New port =" + this.port);
      }
      // For example, if port is 8866 and the config says "9000", this binds 9000, returns true,
      // and listenLoop then closes the pending client and accepts on 9000.
      while (!listenPort(this.port)) {
	logPrintln("Dispatcher:<init>:failed to create server socket");
	if (log)
	  logPrintln("Dispatcher: checkIfPortChanged: could not listen to new port " + this.port);
	try {
	  Thread.sleep(1000);
        } catch (InterruptedException e) {}	
      }
      if (log)
        logPrintln("Starting to listen to port " + this.port);
      return true;
      }
    return false;
  }



  static private int indexOfIgnoreCase(String text, String search) {
    // Both strings are lowercased and the result comes from indexOf, so a missing match gives -1.
    return text.toLowerCase().indexOf(search.toLowerCase());
  }
  
  
  protected void finalize() {
    if (log)
      logPrintln("finalize");
  }


  // sends the die command to a server already running on the configured port
  protected static void killJS() throws Exception {
    try {
        if (log)
          logPrintln("Dispatcher:killJS: Trying to connect to URL 127.0.0.1:" + configFile.getServerPort() + "/?pg=die&what=do");

	// A config port that is not a number falls back to the default port.
	int jsPort = MY_DEFAULT_PORT;
	try {
	  jsPort = Integer.parseInt(configFile.getServerPort());
	} catch (NumberFormatException nfe) {
	  jsPort = MY_DEFAULT_PORT;
	}

        Socket dieSocket = new Socket("127.0.0.1", jsPort);
        PrintStream dieOut = new PrintStream(dieSocket.getOutputStream());
        // println appends a line separator after the request's own blank line.
        dieOut.println("GET /?pg=die&what=do HTTP/1.0\r\n\r\n");
        dieOut.flush();
        InputStream dieIn = dieSocket.getInputStream();
        if (log)
          inStreams.put(dieIn, new String("Dispatcher:killJS:dieIn"));
        
        dieIn.close();
        dieOut.close();
        dieSocket.close();
          // JS should die now
        if (log)
          logPrintln("Dispatcher:killJS: Killed a JS :-) ");
        // The request is resent every two seconds, up to ten times per process. An IOException,
        // such as a refused connection once nothing listens, ends the chain with a log line.
        if (killerCount < 10) {
          ++killerCount;
	  try {
            Thread.sleep(2000);
          } catch (InterruptedException ie) {
	  }
	  killJS();
	}
    }
    catch(MalformedURLException murle) {
      if (log)
        logPrintln("DISPATCHER: killJS: Tried to kill old JS but the url format was bad " + murle);
    }
    catch(IOException ioe) {
      if (log)
        logPrintln("Dispatcher: killJS: " + ioe);
    }
  }

  //main is in the last line for easy reading
  public static void main(String[] args) {
    if (args.length >= 1) {
      if (args[0]!= null) {
	// The check ignores case and only needs the argument to start with "log". It selects
	// jserver.log in startLog and keeps logging after run() starts.
	if (args[0].toLowerCase().startsWith("log")) {
	  commandLineLog = true;
        }
      }
    }
    // startLog is always called, so startup is logged whenever the file opens.
    startLog();
    try {
      if (log)
        logPrintln("creating language manager....");
      langManager = new LangManager();
      if (log)
        logPrintln("done\r\nloading messages file...");
      messages = new TaggedTextMessages("messages", "txt");
      if (log)
        logPrintln("done messages");
      // servicesFile must exist before the selector and config are built, and the config is then
      // linked back to it.
      servicesFile = new ServicesFile("services.txt");

      fileLangSelector = new FileSelector("initPage","html", servicesFile);
      configFile = new ConfigFile("config.txt", servicesFile);
      servicesFile.setConfigFile(configFile);
      // FileSelector.update with a null Observable copies the language's init page, if present,
      // but skips servicesFile.updateOneInitPage.
      fileLangSelector.update(null, Language.current);

      if (log)
        logPrintln("NO LISTENING THREAD ");
      if (log)
        logPrintln("Init jclient....");

      // Only an exact "noOzy" first argument disables Ozy; since "log" is read from the same
      // argument, both cannot be given at once. Read before Local loads and starts the engine.
      if (args.length >= 1) {
        if (args[0].equals("noOzy"))
          useOzy = false;
        else
        useOzy = true;
      }
      Local local = new Local(null, null, null, null, null);

      if (log)
        logPrintln("done jclient Init");

      if (log)
        logPrintln("Loading the registry.dll");
      Registry reg = new Registry();
      // Without the registry library, the config is switched to the proxy set on the configuration
      // page.
      if (reg.dllFound()) {
	if (log)
	  logPrintln("registry.dll loaded");
      } else {
	if (log)
	  logPrintln("Could not find dll, auto proxy detection will be unavailable. \r\n\t Please set the proxy manually in the configuration page.");
	configFile.useConfigPageProxy(true);
      }
     
        
      if (log)
        logPrintln("NOT killing other JS servers");
    
	autoProxyConfig = new AutoProxyConfigurator(10, configFile, servicesFile);
	
	// add netscape before IE before Netscape
    	autoProxyConfig.addRegReader(new RegNetscape(), Browser.Netscape);
    	autoProxyConfig.addRegReader(new RegIE(), Browser.MSIE);
    	autoProxyConfig.addRegReader(new RegNetscapeFour(), Browser.Netscape4);
      
      int serverPort;
      try {
	// A config port that is not a number falls back to the default port.
	serverPort = Integer.parseInt(configFile.getServerPort());
      } catch (NumberFormatException nfe) {
	serverPort = MY_DEFAULT_PORT;
      }
      // The new thread keeps the process running after main returns.
      new Dispatcher(serverPort);
    } catch (Throwable t) {
      if (log)
        logPrintln(t.toString());
    }
  }
}
