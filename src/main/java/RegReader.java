//*******************************************************************************************
abstract public class RegReader {

	Runtime runtime;
	Registry registry;

	/**
	 * The value keeps its surrounding double quotes as part of the string.
	 */
	String defaultBrowser=new String("\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\http\\shell\\open\\ddeexec\\Application\"");
	String proxyInformationKey;
	String defaultID=new String("(Default)");
	String noProxyID;

	String proxyNameID;
	String proxyPortID;
	String proxyTypeID;

	/**
	 * Change flags. They are set by a subclass's refresh, read through newProxy, newNoProxy and
	 * newProxyType, and cleared together by resetNew.
	 */
	boolean newProxy=false;
	boolean newNoProxy=false;
	boolean newProxyType=false;

	//fetch from registry
	String proxyName;
	String proxyPort;
	DomainList noProxyList;
	String proxyType;


    //**************************************************************************************
	public RegReader() {
		// Every registry read made through fetchRegistry goes through this Registry object.
		registry=new Registry();
	}


    //**************************************************************************************
	public void resetNew() {
		newProxyType=false;
		newNoProxy=false;
		newProxy=false;

	}


    //**************************************************************************************
	abstract public boolean refresh();

    //**************************************************************************************
	public boolean newProxy() {
		return newProxy;
	}
    //**************************************************************************************
	public boolean newNoProxy() {
		return newNoProxy;
	}
    //**************************************************************************************
	public boolean newProxyType() {
		return newProxyType;
	}

    //**************************************************************************************
	public String getProxyName() {
		if (proxyName==null) return "";
		if (proxyName.toLowerCase().startsWith("http://"))
			return proxyName.substring(7);
		else
			return proxyName;
	}
    //**************************************************************************************
	public String getProxyPort() {
		return proxyPort;
	}
    //**************************************************************************************
	public DomainList getNoProxyListDomain() {
		return noProxyList;
	}
    //**************************************************************************************
	public String getProxyType() {
		return proxyType;
	}
    //**************************************************************************************
	protected String fetchRegistry(String key, String keyID) {
		// Returns null when the native library failed to load, so callers must handle null.
		if (registry.dllFound()) {
			return registry.fetchRegistry(key, keyID);
		}
		else {
			return null;
		}
	}

}
