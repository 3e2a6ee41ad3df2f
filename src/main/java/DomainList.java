import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class DomainList {
  Vector domains;

  public DomainList(String newDomains) {
    domains = new Vector(20);
    if (newDomains == null)
      return;
    StringTokenizer st = new StringTokenizer(newDomains,"\r\n;, ");
    String newDomain;
    while(st.hasMoreTokens()) {
      newDomain = st.nextToken().toLowerCase(); // get rid of the case problem...
      if (newDomain.equals("127.0.0.1")) {
        // won't add localhost stuff
        continue;
      }
      if (newDomain.equals("localhost")) {
	// skip
	continue;
      }
      if (newDomain.equals("<local>")) {
	continue;
      }
      if (newDomain.startsWith("*")) {
        newDomain = newDomain.substring(1);
      }
      domains.addElement(newDomain);
    }
  }

  public boolean hostInDomain(String hostField) throws MalformedURLException {
    URL url;
    try {
      // A field with a port works, since only the host part is compared: "Foo.com:8080" gives
      // "foo.com".
      url = new URL("http://" + hostField);
    } catch (MalformedURLException murle) {
      if (Dispatcher.log)
	Dispatcher.logPrintln("DomainList:hostInDomain: could not find host field in '" + hostField + "' " + murle);
      throw murle;
    }

    String host = url.getHost().toLowerCase();

    Enumeration enumeration = domains.elements();
    String domain;
    while (enumeration.hasMoreElements()) {
      domain = ((String) enumeration.nextElement());
      // This is a plain suffix test with no check on label boundaries.
      if (host.endsWith(domain) || host.equals(domain)) {
	return true;
      }
    }
    return false;
  }

  /**
   * Every entry is followed by ";", including the last one.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(200);
    Enumeration enumeration = domains.elements();
    while (enumeration.hasMoreElements()) {
      sb.append(((String) enumeration.nextElement()) + ";");
    }
    return sb.toString();
  }
}
