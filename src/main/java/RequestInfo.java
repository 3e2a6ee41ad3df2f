/*
 * Parses a request line into a target URL and a list of search words. setInfo clears all state and
 * hands u= values to setTarget and w= values to setWords. The request is valid only when both a
 * target and at least one word were found; until then the getters return empty, null or -1.
 */
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class RequestInfo {
	URL target;
	Vector keyWords;
	URLDecoder decoder = new URLDecoder();
	boolean validRequest;

	public String getURLString() {
		if (validRequest)
			return target.toString();
		return "";
	}

	/**
	 * returns true if valid URL specified with valid search options
	 */
	public boolean valid() {
		return validRequest;
	}

	public String getHost() {
		if (validRequest)
			return target.getHost();
		return "";
	}

	public int getPort() {
		if (!validRequest)
			return -1;

		int port = target.getPort();

		if (port < 1)
			port = 80;

		return port;
	}

	public String getFilePath() {
		if (!validRequest)
			return null;

		return (target.getFile());
	}
    public String getFile() {
        if (!validRequest)
            return null;
        return(target.getFile());
    }

	public Vector getWords() {
		if (!validRequest)
			return null;

		return keyWords;
	}

	public void setInfo(String infoLine) {

		System.out.println("requested info line=" + infoLine);

		keyWords = new Vector(10);
		target = null;
		validRequest = false;

		// Splitting on '?', '&' and space turns a target URL's own query parts into separate
		// tokens, and only tokens starting with u= or w= are used.
		StringTokenizer tokens = new StringTokenizer(infoLine, "?& ");
		String currentToken;

		while (tokens.hasMoreTokens()) {
			currentToken = tokens.nextToken();

			// Drops tokens too short to hold a value, such as a bare "w=".
			if (currentToken.length() < 3)
				continue;

			if (currentToken.startsWith("u=")) {
				// A later u= token that parses replaces the target, while the words from every w=
				// token add to one list.
				setTarget(currentToken.substring(2));
				continue;
			}
			if (currentToken.startsWith("w=")) {
				setWords(currentToken.substring(2));
				continue;
			}
		}

		if ((keyWords.size() > 0) && (target != null))
			validRequest = true;
		
		System.out.println("keyWords=" + keyWords.size() + " target=" + target);

	}

	/**
	 * takes the url as sent, as Local opens it: the result links don't url encode it
	 */
	protected void setTarget(String t) {

		try {
			target = new URL(t);
		} catch (MalformedURLException e) {
			System.out.println("didn't create url " + e);
		}
		;

	}

	/**
	 * assumes url is url encoded
	 */
	protected void setWords(String w) {
		StringTokenizer newTokens = new StringTokenizer(decoder
						.decode(w));

				while (newTokens.hasMoreElements()) {
					String nextWord = (String) newTokens.nextElement();
					String goodWord;

					// Strips one quote mark per token, so the decoded phrase "red car" with its
					// quotes yields the words red and car.
					if (nextWord.startsWith("\""))
						goodWord = nextWord.substring(1);
					else if (nextWord.endsWith("\""))
						goodWord = nextWord
								.substring(0, nextWord.length() - 1);
					else
						goodWord = nextWord;

					keyWords.addElement(goodWord);
				}			
	}
}
