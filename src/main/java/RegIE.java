public class RegIE extends RegReader
{
  
  public RegIE()
  {
    proxyInformationKey = "HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    proxyTypeID = "ProxyEnable";
    noProxyID = "ProxyOverride";
    proxyNameID = "ProxyServer";
  }
  
  String lastReadProxy = new String("");
  String lastNoProxyRead = new String("");
  String lastProxyTypeRead = new String("");

  // return true if all registry values have been read; the change flags are set
  // for values that differ from the last read
  public boolean refresh()
  {
    if (!Registry.dllFound)
    {
      // dll was not found
      newNoProxy = false;
      newProxyType = false;
      newProxy = false;
      return (false);
    }

    String newProxyData; // may be name of proxy server
    String newNoProxy;
    String newProxyType;
 
    newProxyData = fetchRegistry(proxyInformationKey, proxyNameID);
    newNoProxy = fetchRegistry(proxyInformationKey, noProxyID);
    newProxyType = fetchRegistry(proxyInformationKey, proxyTypeID);

    if (newProxyData != null && newProxyData.indexOf("=") != -1)
    {
      // how to find http only:   at beginning at of string look for http=,
      //   before that ;,  after that ;
      int foundHttp = newProxyData.indexOf("http=");
      if (foundHttp == -1)
      {
	// if there is more than one entry but no http
	// assume that no proxy is used
	newProxyData = "";
	newProxyType = "0";
      }
      else
      {
	int foundSemiColon = newProxyData.indexOf(";", foundHttp + 1);
	if (foundSemiColon == -1)
	  newProxyData = newProxyData.substring( foundHttp + 5);
	else
	  newProxyData = newProxyData.substring( foundHttp + 5, foundSemiColon);
      }
    }
    
    if (Dispatcher.log)
      Dispatcher.logPrintln("RegIE:refresh: newproxy=" + newProxyData +
	" newNoProxyData=" + newNoProxy + " newProxyTypeData=" + newProxyType);
      // check if is same
    if (	newProxyData != null && newNoProxy != null && newProxyType != null)
    {
      if (!newProxyData.toLowerCase().startsWith("http://"))
        newProxyData = "http://" + newProxyData;
      if (!newProxyData.equals(lastReadProxy))
      {
        // string from registry is in format 'server:port', port optional
	newProxy = true;
	lastReadProxy = newProxyData;
	int foundColon = lastReadProxy.indexOf(":",7);
	if (foundColon == -1)
	{
	  proxyName = lastReadProxy;
	  proxyPort = "8080";
	}
        else
	{
	  if (foundColon < lastReadProxy.length() -1)
	  {
	    // something after the colon
	    proxyName = lastReadProxy.substring( 0, foundColon);
	    proxyPort = lastReadProxy.substring( foundColon + 1);
	  }
          else
	  {
	    // nothing found after colon
	    proxyName = lastReadProxy.substring(0,foundColon);
	    proxyPort = "8080";  // use default port
	  }
        }
      }
      if (!newNoProxy.equals(lastNoProxyRead))
      {
	// construct new domain list
	this.newNoProxy = true;
	lastNoProxyRead = newNoProxy;
	noProxyList = new DomainList(newNoProxy);
      }
      if (!newProxyType.equals(lastProxyTypeRead))
      {			     
	this.newProxyType = true;
	lastProxyTypeRead = newProxyType;
        // 1 or 2 if present in the registry value, otherwise 0
	if (lastProxyTypeRead.indexOf("1") != -1)
	  proxyType = new String("1");
        else if (lastProxyTypeRead.indexOf("2") != -1)
	  proxyType = new String("2");
	else
	  proxyType = new String("0");
        }
      return( true);
    }
    else
      return (false);
  }
};
