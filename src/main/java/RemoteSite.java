import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class RemoteSite {
  
  static final int NO_PROXY=-1;
  static final int UNINITIALIZED=-2;
  final public static String UNREACHABLE = "unreachble";
  final public static String FILE_NOT_FOUND = "filenotfound";

  String host;
  int hostPort;
  
  Vector proxy;
  Vector proxyPort;
  Hashtable proxyTable;
  
  //index of curent proxy. If -1, no proxy
  int currentProxyIndex=UNINITIALIZED;
  boolean useProxy;
  
  public RemoteSite(String host,int hostPort){
    this.host=host;
    this.hostPort=hostPort;
    proxyTable = new Hashtable(4);
    proxy = new Vector(4);
    proxyPort = new Vector(4);      
    try {
      addProxy(new RegNetscape());
      addProxy(new RegNetscapeFour());
      addProxy(new RegIE());
    } catch (Throwable e){
    }
    
  }

  
  public String readFile(String fileName){
    String dataReturned=null;
    int nbProxy=proxy.size();
    
    // Zero situation
    // already know that we can use a proxy -> currentProxyIndex != UNINITIALIZED
    // the proxy is not direct access -> currentProxyIndex != NO_PROXY
    if (currentProxyIndex !=UNINITIALIZED){
      if(currentProxyIndex == NO_PROXY)
	// If direct access is on
	dataReturned=getData(fileName,null, null);
      else {
	// go to the indexed proxy in the Vector;
	try {
	  	dataReturned=getData(fileName,(String)proxy.elementAt(currentProxyIndex),
								(Integer)proxyPort.elementAt(currentProxyIndex));
	} catch (ArrayIndexOutOfBoundsException aioob){
		//shouldn't happen
	}
      }
      //if doesn't work, don't assume it works next time ie reset 
      //currentProxyIndex(=-2)
      if (dataReturned==null)
	currentProxyIndex=UNINITIALIZED;
    }
    
    // First (normal) situation
     if(currentProxyIndex==UNINITIALIZED){
       // if there is a proxy list
      for(int i=0;i<proxy.size(); i++){
	dataReturned=getData(fileName,(String)proxy.elementAt(i),
                    	(Integer)proxyPort.elementAt(i));
	// remember the first proxy that answers
	if (dataReturned!=null){ 
	  currentProxyIndex=i;
	  break;
	}                    	          
      }
      //if not found and if you don't know, try direct access:
      if(currentProxyIndex==UNINITIALIZED) {
	dataReturned=getData(fileName,null, null);
	if (dataReturned!=null){
		currentProxyIndex=NO_PROXY;
	}	
      }
    }

    if (dataReturned==null)
      return UNREACHABLE;
    if (dataReturned.equals(""))
     return FILE_NOT_FOUND;
    
    return dataReturned;  
      
  }// end readFile
  
  /*
  
   Fetches fileName from the host over HTTP, directly or through the
   given proxy. Returns null if it cannot be reached and "" if the
   response status is not 200.

   */  
  public String getData(String fileName, String proxyString, Integer proxyPort){
    
    DataInputStream fromServer = null;
    PrintStream toServer = null;
    String request;
    Socket s=null;
    
    if(!fileName.startsWith("/"))
      fileName = "/" + fileName;
    
    try{
    	//direct access
		if (proxyString==null){
	  		request = "GET " + fileName + " HTTP/1.0";
	  		s = new Socket(host, hostPort);
		// proxied access
		}else {
	  		request = "GET http://" + host + ":" + hostPort + fileName + " HTTP/1.0";
	  	s = new Socket(proxyString, proxyPort.intValue());
		}
		toServer = new PrintStream(new BufferedOutputStream(s.getOutputStream()));
		fromServer = new DataInputStream(new BufferedInputStream(s.getInputStream()));
	
		toServer.print(request + "\r\nUser-Agent:AVSMCPX\r\nPragma: no-cache\r\n\r\n");
		toServer.flush();
	
		String responseLine;
	
		responseLine=fromServer.readLine();
	
		if (responseLine == null)
	    return responseLine;
		// if not OK, return "" for file not found
		if (responseLine.indexOf("200") == -1)
	    	return "";
    
		// skip the response headers
		while (responseLine != null && !responseLine.equals("")&&!responseLine.equals("\r")){
	    	responseLine=fromServer.readLine();
		}
		
		//read the body
		StringBuffer stringFromServer=new StringBuffer(1000);
		String line;
		
		do {
		  line = fromServer.readLine(); 
		  if(line != null)
		    stringFromServer.append(line + "\n");
		  
		} while(line != null	);

		return stringFromServer.toString();
    }catch (IOException e) {
	
    } finally {
		try{
			if(fromServer != null)
			fromServer.close();
		}catch(IOException e){}
	
		if(toServer != null)
		toServer.close();
		
		try{
			if(s != null)
			s.close();
		}catch(IOException e){}
		
    }

    return null;
  } //end getData
  

  public void setManualProxy(String proxyName, int proxyPort){

    if(proxyTable.get(proxyName)==null){
      proxy.insertElementAt(proxyName,0);
      proxyTable.put(proxyName,proxyName);
      this.proxyPort.insertElementAt(new Integer(proxyPort),0);
    }

    useProxy=true;
          
  }
  
  
  protected void addProxy(RegReader registry){
    
    registry.refresh();
    if(registry.getProxyType().indexOf("1")==-1)
      return; 

    String proxyNameString=registry.getProxyName();
    int proxyPortInt=-1;
    String proxyPortString=registry.getProxyPort();

    try{
      if(proxyPortString.equals(""))
	proxyPortInt=80;
      else
	proxyPortInt=Integer.parseInt(proxyPortString);
    }catch (Throwable e){}
    
    if(proxyNameString==null||proxyNameString.equals("")||proxyPortInt<=0)
      return;

    if(proxyTable.get(proxyNameString)==null){
      proxyTable.put(proxyNameString,proxyNameString);
      proxy.addElement(proxyNameString);
      proxyPort.addElement(new Integer(proxyPortInt));
    } 
    
  }

}
