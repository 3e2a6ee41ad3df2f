import java.io.FileInputStream;
import java.io.IOException;

/** Specialized class to read Netscape registry, expecting version 4. Which is
    kept as an ASCII configuration file.
  */
public class RegNetscapeFour extends RegReader
{

  String lastReadProxy = new String("");
  String lastReadProxyPort = new String("");
  String lastNoProxyRead = new String("");
  String lastProxyTypeRead = new String("");
  Netscape4Properties netscape4Props;

  String filePath;
  /**
    Constructor connects this reader to the Netscape 4 prefs.js file of the current user,
    found in the DirRoot value under HKEY_LOCAL_MACHINE\\SOFTWARE\\Netscape\\Netscape Navigator\\Users\\
    </CODE> user name <CODE>. */
  public RegNetscapeFour()
  {
    if (!Registry.dllFound)
    {
      // dll was not found
      
      newNoProxy = false;
      newProxyType = false;
      newProxy = false;
      if (Dispatcher.log)
        Dispatcher.logPrintln("RegNetscape4:<init>:ERROR no dll found Registry.dllFound=" + Registry.dllFound);
      return;
    }

    String userName = fetchRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Netscape\\Netscape Navigator\\Users",
	      "CurrentUser");
    if (userName == null || userName.equals(""))
    {
      newNoProxy = false;
      newProxyType = false;
      newProxy = false;
      if (Dispatcher.log)
        Dispatcher.logPrintln("RegNetscape4:<init>:ERROR user name=" + userName);
      return;
    }
    filePath = fetchRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Netscape\\Netscape Navigator\\Users\\" +
    userName,
	      "DirRoot");
    if (filePath == null || filePath.equals(""))
    {
      newNoProxy = false;
      newProxyType = false;
      newProxy = false;
      if (Dispatcher.log)
        Dispatcher.logPrintln("RegNetscape4:<init>:ERROR file path=" + filePath);
      return;
    }
    filePath += "\\prefs.js";


    netscape4Props = new Netscape4Properties();

  }

  /**
    @return Return true if all proxy values have been read; the change flags are set
    for values that differ from the last read. */
  public boolean refresh()
  {
    boolean log = Dispatcher.log;

    String newProxyData; // may be name of proxy server
    String newNoProxy;
    String newProxyType;
    String newProxyPort; // may be null

    FileInputStream fis;
    if (netscape4Props == null)
      return (false); // the constructor found no prefs.js to read
    try {

      fis = new FileInputStream( filePath );
    }
    	catch(IOException e)
	{
      if (Dispatcher.log)
        Dispatcher.logPrintln( "RegNetscape4:ERROR failed to create properties \r\n" + e);
      return (false);
    }
    	
    
    try {
      netscape4Props.load( fis );
    } catch (IOException e) {
		if (Dispatcher.log)
          Dispatcher.logPrintln("RegNetscape4:IOException, probably end of file " + e);
	} finally {
      try { fis.close(); } catch (IOException e) { }
    }

    String prefName = "network.proxy.http";
    newProxyData = (String) netscape4Props.get( prefName );
    prefName = "network.proxy.http_port";
    newProxyPort = (String) netscape4Props.get( prefName );
    prefName = "network.proxy.no_proxies_on";
    newNoProxy = (String) netscape4Props.get( prefName );
    prefName = "network.proxy.type";
    newProxyType = (String) netscape4Props.get( prefName );

    if (newProxyType == null)
      newProxyType = "0";

    if (log)
      Dispatcher.logPrintln("RegNetscape4:refresh:" +
        "if one of following null return null" +
        ", newProxyData=" + newProxyData +
        " newProxyPort=" + newProxyPort +
        " newNoProxyData=" + newNoProxy +
        " newProxyTypeData=" + newProxyType);

    if (newProxyData == null || newProxyPort == null || newNoProxy == null || newProxyType == null)
    {
      return (false);
    }
      
    if (newProxyData != null && !newProxyData.equals(lastReadProxy))
    {
      newProxy = true;
      lastReadProxy = newProxyData;
      this.proxyName = lastReadProxy;
    }

    if (newProxyPort != null && !newProxyPort.equals(lastReadProxyPort))
    {
      newProxy = true;
      lastReadProxyPort = newProxyPort;
      proxyPort = lastReadProxyPort;
    }

    if (newNoProxy != null && !newNoProxy.equals(lastNoProxyRead))
    {
      this.newNoProxy = true;
      lastNoProxyRead = newNoProxy;
      noProxyList = new DomainList(newNoProxy);
    }
    
    if (newNoProxy != null && !newProxyType.equals(lastProxyTypeRead))
    {			     
      this.newProxyType = true;
      lastProxyTypeRead = newProxyType;
      proxyType = lastProxyTypeRead;
    }
    return (true);
  }
};
