/* ===================================================================
Description: Performs the proxy autoConfig process
     Reads the proxy settings of the current browser from the registry
     and sets up the registry proxy and the no-proxy list of the services

EXPORTED FUNCTIONS
	public AutoProxyConfigurator(int maxKeys,ConfigFile config_file, ServicesFile services_file)
	public void addRegReader(RegReader regReader,int i) throws
	public static synchronized void autoConfig(int currBrowID)  throws
	protected static void updateAllServicesProxy(RegReader regReader)

===================================================================== */


public class AutoProxyConfigurator {

	/**
	 * These fields are static, so every instance shares them, and each constructor call replaces
	 * them for all callers of autoConfig.
	 */
	static RegReader[] regReaders;
	static int maxRegReaders;
	static ConfigFile configFile; // reference to configFile pseudoFile
	static ServicesFile servicesFile;
	static RegReader currReader;
	static boolean newBrowser;
	static boolean log;

	/**
	 * Every reader slot stays null until addRegReader fills it. Valid indexes run from 0 to
	 * maxKeys-1.
	 */
	public AutoProxyConfigurator(int maxKeys,ConfigFile config_file, ServicesFile services_file) {
		maxRegReaders = maxKeys;
		regReaders = new RegReader[maxRegReaders];
		configFile = config_file;
		servicesFile = services_file;

	}

	public void addRegReader(RegReader regReader,int i) throws ArrayIndexOutOfBoundsException {
		regReaders[i] = regReader;

	}

	/**
	 * With Browser.Unknown (-1) the registry is not reread. The reader and the newBrowser flag left
	 * by the previous call are reused.
	 */
	public static synchronized void autoConfig(int currBrowID) throws ArrayIndexOutOfBoundsException {
		log = Dispatcher.log;
		long stime;

		if(log)Dispatcher.logPrintln("AutoProxyConfigurator: Started");
		stime = System.currentTimeMillis();

		if(!Registry.dllFound){
		     if(log)Dispatcher.logPrintln("AutoProxyConfig:autoConfig: no dll found Registry.dllFound="+Registry.dllFound +" id="+currBrowID);
		     return;
		     }

		if(currBrowID != Browser.Unknown) { // if the scheduler  was called to read the registry
		    // This compares references. Switching to a different reader object counts as a new
		    // browser and forces both proxy updates below.
		    if(currReader != regReaders[currBrowID]) {
			currReader = regReaders[currBrowID];
			newBrowser = true;
			}
		    else newBrowser = false;

		    if(log)Dispatcher.logPrintln("AutoProxyConfig:autoConfig:new browser?"+newBrowser);
		    // On failure this returns before resetNew, so the reader's change flags stay set for
		    // the next call.
		    if(!currReader.refresh()) { // read registry
		    	if(Dispatcher.log)Dispatcher.logPrintln("AUTOPROXY CONFIG FAILED TO READ THE REGISTRY....setting no proxy for all services");
		    	servicesFile.setAllServicesUseProxy(false);
		    	return;
		    }
		}
		else configFile.useConfigPageProxy(true);

		if(newBrowser || currReader.newProxy() || currReader.newProxyType())
		    configFile.setRegistryProxy(currReader.getProxyName(),currReader.getProxyPort(),currReader.getProxyType());
		String pType = currReader.getProxyType();
		if(newBrowser || currReader.newNoProxy() || currReader.newProxyType()) {
			// Any type string that contains the character 1 counts as using a proxy.
			if(pType.indexOf("1") != -1) { // if proxy type is 1 = use proxy
			    updateAllServicesProxy(currReader);
			} else { // else if proxy type is not  1, no proxy
			    servicesFile.setAllServicesUseProxy(false);
			}
		}
		// Flags are cleared only after both checks above have read them.
		currReader.resetNew();
		// The no-proxy list is written on every call, whatever the flags say.
		configFile.setRegistryNoProxyList(currReader.getNoProxyListDomain());

		long etime = System.currentTimeMillis()-stime;

		// the following is for performance testing
		if (Dispatcher.log) Dispatcher.logPrintln("Time to AUTOCONFIG="+etime);
	}

	/**
	 * Only the no-proxy domain list is pushed to the services here.
	 */
	protected static void updateAllServicesProxy(RegReader regReader) {

		servicesFile.setServicesNoProxy(regReader.getNoProxyListDomain());
		if(Dispatcher.log)Dispatcher.logPrintln("Auto Config: SETTING NO PROXY, DomainList="+regReader.getNoProxyListDomain()+"|||");

	}
}
