public class TextHighLighter extends WordHighLighter {

	public TextHighLighter(String startTag, String endTag) {
		super(startTag, endTag);
	};


	/**
	 * Returns null while a word is still being collected. Any other character flushes the word,
	 * highlighted if it matches, followed by that character.
	 */
	public String addChar(char nextChar )  {

		//if alphanumeric places char in current word buffer
		if( Character.isLetterOrDigit(nextChar))	{
			currentWord.append(nextChar);
			return null;
		}
	    //else returns current word then char			
		return(returnCurrentWord()+nextChar);
	}
			

}
