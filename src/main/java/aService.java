/*
 * Describes one search service by its id, URL, query field, menu and proxy flags, name and
 * language. It renders the service as an HTML option, a config table row, or a tab-separated line
 * for saving. Ids "-1", "0", "1" and "2" are special: their names come from Dispatcher.messages,
 * setUseProxy leaves their proxy flag alone, and their config row has an empty proxy cell. The
 * constructor and setLanguage both refresh the language display name used in the config row.
 */
import java.net.MalformedURLException;
import java.util.Hashtable;

public final class aService
{
	String id;
	String url;
	String whatField;
	boolean inMenu;
	String logicalName;
	boolean useProxy;
	String lang;
	String cleanLang = "";
	/**
	 * Shared by all services, this table maps lowercase language codes to display names for the
	 * config table.
	 */
	static Hashtable cleanLangHashtable = new Hashtable( 20 );
	
	static {
		cleanLangHashtable.put("fr","French");
		cleanLangHashtable.put("de","German");
		cleanLangHashtable.put("default","Default");
		cleanLangHashtable.put("sp","Spanish");
		cleanLangHashtable.put("it","Italian");
	}

	public aService(String id, String url, String whatField, 
					String inMenuString, String logicalName, 
					String useProxyString, String lang)
	{
		this.id = id;
		this.url = url;
		this.whatField = whatField;
		// Any value other than "yes", in any letter case, leaves the flag false.
		if (inMenuString.toLowerCase().equals("yes"))
			inMenu = true;
		else
			inMenu = false;
		if( Dispatcher.log )
			Dispatcher.logPrintln("CREATED NEW SERVICE menu="+inMenuString+" name="+logicalName);
	
		this.logicalName = logicalName;
		if (useProxyString.toLowerCase().equals("yes"))
			useProxy = true;
		else
			useProxy = false;
		this.lang = lang;
		createCleanLang();
	}
	
	public boolean inMenu()
	{
		return inMenu;
	}
	
	public void clearInMenu()
	{
		inMenu = false;
	}

	public void setInMenu()
	{
		inMenu = true;
	}
	
	public boolean getUseProxy()
	{
		return useProxy;
	}
	
	public void clearUseProxy()
	{
		useProxy = false;
	}	
	
	public String getLanguage() {
		return lang;
	}
	
	public boolean setLanguage(String lang) {
		// Returns false and keeps the display name when the code is unchanged; this comparison is
		// case-sensitive, while the table lookup is not.
		if( lang.equals( this.lang )) {
			return false;
		} else {
			this.lang = lang;
			createCleanLang();
			return true;
		}
	}
	
	protected void createCleanLang() {
		// "FR" maps to French, while a code not in the table, such as "pt", is shown as it is.
		String langName = (String) cleanLangHashtable.get(lang.toLowerCase());
		if( langName != null ) {
			cleanLang = langName;
		} else {
			cleanLang = lang;
		}
	}
	

	public void setUseProxy(boolean proxyBool)
	{
		// the special services keep their proxy setting
		if (!id.equals("0") && !id.equals("1") && !id.equals("2") && !id.equals("-1"))
			this.useProxy = proxyBool;
	}

	public boolean inDomain( DomainList domains ) {
		if (domains == null) {
			return false;
		}		
		int slashLoc = url.indexOf("/");
		String host; 
		if (slashLoc != -1) {
					host = url.substring(0,slashLoc).toLowerCase();
		} else {
					host = url.toLowerCase();
		} 
 
		try {
			return (domains.hostInDomain(host.toLowerCase()));
		} catch ( MalformedURLException e) {
			if( Dispatcher.log ) 
				Dispatcher.logPrintln("aService:inDomain: could not detirmin if "+host+" uses proxy, reverting to use proxy");
			// When the host cannot be checked, the service is treated as inside the domain.
			return true;			
		}
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public String getWhatField()
	{
		return whatField;
	}
	
	public String getLogicalName()
	{
		return translateName();
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getHtml(String sel)
	{
		if (id.equals(sel))
			return new String("<OPTION value="+id+" SELECTED>"+translateName());
		return new String("<OPTION value="+id+" >"+translateName());
	}
	
	public String translateName()
	{
		// Ids -1, 0, 1 and 2 take their names from message codes -1, 7, 5 and 6; every other
		// service uses its own logical name.
		if( id.equals("-1") )
			return Dispatcher.messages.getMessage("-1");
		if( id.equals("0") )
			return Dispatcher.messages.getMessage("7");
		if( id.equals("1") )
			return Dispatcher.messages.getMessage("5");
		if( id.equals("2") )
			return Dispatcher.messages.getMessage("6");
		return logicalName;
	}
	
	/**
	 * used to generate a row of the service table for the config page:
	 * name, url, proxy setting (empty for special services), language
	 * and an inMenu_SERVICEID checkbox.
	 * does not include the boundry <tr> tags.
	 */
	public String getHtmlConfig()
	{
		StringBuffer toReturn = new StringBuffer(300);
		toReturn.append("<td width=45%>");
		toReturn.append(translateName());
		toReturn.append("</td><td width=40%>");
		toReturn.append(url);
		toReturn.append("</td>");
		if (id.equals("0") || id.equals("1") || id.equals("2") || id.equals("-1") )
			toReturn.append("<td></td>");
		else
		{
			toReturn.append("<td> ");
			if (useProxy) {
				toReturn.append(Dispatcher.messages.getMessage("53"));
			} else {
				toReturn.append(Dispatcher.messages.getMessage("54"));
			}
			toReturn.append(" </td>");					 
		}
		
		toReturn.append("<td>");
		// cleanLang is empty only when lang is empty, and the Default entry is replaced by the
		// text of message 80.
		if( cleanLang.equals("") ) {
			toReturn.append( lang);
		} else if( cleanLang.equals("Default")) {
			toReturn.append( Dispatcher.messages.getMessage("80"));
		}  else {
			toReturn.append( cleanLang );
		}
		toReturn.append("</td>");		
		toReturn.append("<td><input type=checkbox");
		if (inMenu)
			toReturn.append(" checked ");
		toReturn.append(" name=inMenu_");
		toReturn.append(id);
		toReturn.append(" value=yes></td>");
		
		return toReturn.toString();
	}
	
	public String getReadyForFile()
	{
		String upString;
		String maString;
		if (useProxy)
			upString = new String("yes");
		else
			upString = new String("no");
		if (inMenu)
			maString = new String("yes");
		else
			maString = new String("no");
			
		// Writes tab-separated fields: id, url, what field, menu yes/no, displayed name, proxy
		// yes/no and language, ending with CRLF. Special services therefore store their translated
		// name.
		return id + "\t" + url + "\t" + whatField + "\t" + maString + "\t" + translateName() + "\t" +
			upString + "\t" + lang + "\r\n";
	}
}
