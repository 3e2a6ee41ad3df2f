/**
 * This class is a wrapper for text strings.  Better than an array because it
 * can be stored in hashtables easily.
 */
public class TextMessage extends Message {

    public String text;

    public TextMessage() {
		text = null;
    };

    public TextMessage( String text ) {
		this.text = text;
    }

    /**
     * Compares message text. The hash below gives 0 for null text, so such messages can still be
     * stored in hashtables.
     */
    public boolean equals ( Object o ) {
        if (!(o instanceof TextMessage))
            return false;
        TextMessage data = (TextMessage) o;
		if( this == o )
			return true;
		if( text == null )
			return false;
	
		return text.equals( data.text );
    }

    public int hashCode() {
		if( text == null )
			return 0;
		else
			return text.hashCode();
    }
	
}
