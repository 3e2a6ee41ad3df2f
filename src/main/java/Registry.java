//*******************************************************************************************
public class Registry  {
	/**
	 * Static, so it is set once when the class loads and shared by every instance.
	 */
	static boolean dllFound=false;
	String errorMessage;

	static
	{
	try
		{
		// If the library cannot be linked, the error is caught, so the class still loads and
		// fetchRegistry returns null instead of failing.
		System.loadLibrary("Registry");
		dllFound=true;
		}
	catch (UnsatisfiedLinkError e)
		{
		if (Dispatcher.log)
			Dispatcher.logPrintln(
				"Could not link to native code library for reading the registry\r\n"+e);
		dllFound=false;
		}
	}

	//**************************************************************************************
	public boolean dllFound() {
		return dllFound;
	}

	//**************************************************************************************
	public synchronized String fetchRegistry(String key, String keyID) {
		String result;
		// fetchRegistry and getRegValue both lock the instance, so calls through one Registry
		// object never overlap.
		if (dllFound) {
			result=getRegValue(key, keyID);
			if (Dispatcher.log)
				Dispatcher.logPrintln("Registry:fetchRegistry: key=" + key + " keyID=" + keyID + " result=" + result );
		}
		else {
			if (Dispatcher.log)
				Dispatcher.logPrintln("Registry:fetchRegistry: dll not found so returning null");
			return null;
		}
		return result;
	}

    //**************************************************************************************
	public String getErrorMessage() {
		return errorMessage;
	}

    //**************************************************************************************
	public synchronized native String getRegValue(String key, String ID);

}
//*******************************************************************************************
