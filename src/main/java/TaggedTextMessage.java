/**
 * A text message keyed by a string code, where equals and hashCode use the code alone, so a
 * message built from just a code finds the stored message with that code.
 */
public class TaggedTextMessage extends TextMessage {
    public String code;

    public TaggedTextMessage() {
	code = new String("");
    };

    public TaggedTextMessage( String code )
    {
	// A null code becomes empty so that equals and hashCode can call methods on it.
	if( code == null ) {
	    this.code = new String("");
	} else {
	    this.code = code;
	}
    }
	
    public TaggedTextMessage( String code, String text )
    {
        super( text );
	if( code == null ) {
	    this.code = new String("");
	} else {
	    this.code = code;
	}
    }
		
    public boolean equals ( Object obj )
    {
        if (!(obj instanceof TaggedTextMessage))
            return false;
        TaggedTextMessage data = (TaggedTextMessage) obj;
        return code.equals( data.code );
    }

    public int hashCode()
    {
        return code.hashCode();
    }
	
}
