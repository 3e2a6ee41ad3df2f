/*
 * Holds the words to highlight and turns each finished word into output text, wrapping matches in
 * the start and end tags; subclasses decide per character when a word ends. setWords must run
 * first, as it creates the word buffer and the length bounds.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class WordHighLighter {
	Vector wordsToHighLight;
	int maxLength;
	int minLength;
	String addBefore;
	String addAfter;
	Hashtable stateTableCollumnFinder;
	int stateTable[][];
	int currentState;
	StringBuffer currentWord;

	public WordHighLighter(String startTag, String endTag) {
		addBefore = startTag;
		addAfter = endTag;
	}

	public void setWords(Vector theWords) {
		wordsToHighLight = theWords;
		currentWord = new StringBuffer(20);
		currentState = 0;
		maxLength = -1;
		minLength = Integer.MAX_VALUE;
    
		Enumeration en = theWords.elements();
		while(en.hasMoreElements()) {
			String word = (String) en.nextElement();
			if( word.length() > maxLength )
				maxLength = word.length();
			if( word.length() < minLength )
				minLength = word.length();
		}

	}

	protected abstract String addChar(char nextChar);


	protected String returnCurrentWord() {
		String stringWord;
		String workStringWord;
		
		if( currentWord == null || currentWord.length()==0) {
			currentWord = new StringBuffer(30);
			return "";
		}
		
		stringWord = currentWord.toString();
		workStringWord = stringWord.toLowerCase();

		
		currentWord = new StringBuffer(30);//reset word

		
		// A word shorter or longer than every listed word cannot match; with an empty list the
		// bounds are -1 and Integer.MAX_VALUE, so every word is returned unchanged.
		if(stringWord.length() < minLength || stringWord.length() > maxLength) {
			return(stringWord);
		} else {

			Enumeration en = wordsToHighLight.elements();
			while(en.hasMoreElements()) {
				String word = (String) en.nextElement();
				// The word is lowercased before comparing, so with "car" listed, "Car" becomes
				// startTag + " Car " + endTag.
				if( word.equals(workStringWord) ) {
					return( addBefore + " " + stringWord + " " + addAfter);
				}
			}
		}
		return( stringWord );
	}
}
