/** Specialized class to read Netscape registry */
public class RegNetscape extends RegReader
{
  
  /**
   * Sets the registry key and value names that refresh reads through fetchRegistry; unlike
   * Internet Explorer settings, the port is held in its own value.
   */
  public RegNetscape()
  {
    proxyInformationKey = "HKEY_CURRENT_USER\\Software\\Netscape\\Netscape Navigator\\Proxy Information";
    noProxyID = "No_Proxy";
    proxyNameID = "HTTP_Proxy";
    proxyPortID = "Http_ProxyPort";
    proxyTypeID = "Proxy Type";
  }
  
  /**
   * Values from the previous refresh; each new read is compared with these so a change flag is set
   * only when a value differs, and since they start empty the first non-empty read counts as a
   * change.
   */
  String lastReadProxy = new String("");
  String lastReadProxyPort = new String("");
  String lastNoProxyRead = new String("");
  String lastProxyTypeRead = new String("");
  String filePath;
  
  // return true if all registry values have been read; the change flags are set
  // for values that differ from the last read
  public boolean refresh()
  {
    boolean log = Dispatcher.log;
    
    // Without the registry dll, all three change flags are cleared and refresh reports failure
    // before any value is read.
    if (!Registry.dllFound)
    {
      // dll was not found
      
      newNoProxy = false;
      newProxyType = false;
      newProxy = false;
      if (log)
        Dispatcher.logPrintln("RegNetscape:refresh:ERROR no dll found Registry.dllFound=" + Registry.dllFound);
      return (false);
    }

    String newProxyData; // may be name of proxy server
    String newNoProxy;
    String newProxyType;
    String newProxyPort; // may be null
 
    newProxyData = fetchRegistry(proxyInformationKey, proxyNameID);
    newProxyPort = fetchRegistry(proxyInformationKey, proxyPortID);
    newNoProxy = fetchRegistry(proxyInformationKey, noProxyID);
    newProxyType = fetchRegistry(proxyInformationKey, proxyTypeID);
    
    if (log)
      Dispatcher.logPrintln("RegNetscape:refresh:" +
        "if one of following null return null" +
        ", newProxyData=" + newProxyData +
        " newProxyPort=" + newProxyPort +
        " newNoProxyData=" + newNoProxy +
        " newProxyTypeData=" + newProxyType);

    // If any of the four values is missing, no field or flag is touched and false is returned, so
    // the previous proxy settings stay in place.
    if (newProxyData == null || newProxyPort == null || newNoProxy == null || newProxyType == null)
    {
      return (false);
    }
      
    if (newProxyData != null && !newProxyData.equals(lastReadProxy))
    {
      newProxy = true;
      lastReadProxy = newProxyData;
      proxyName = lastReadProxy;
    }

    // A changed port also sets newProxy, so that one flag covers a change to either the name or
    // the port.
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
    
    // The proxy type is stored exactly as read from the registry, with no mapping to 0, 1 or 2.
    if (newNoProxy != null && !newProxyType.equals(lastProxyTypeRead))
    {			     
      this.newProxyType = true;
      lastProxyTypeRead = newProxyType;
      proxyType = lastProxyTypeRead;
    }
    return (true);
  }
};
