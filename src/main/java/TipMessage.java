/**
 * A text message keyed by an integer code, where equals and hashCode use the code alone, so a bare
 * code finds the stored tip.
 */
public class TipMessage extends TextMessage {
    public int code;

    public TipMessage() {
	code = 0;
    };

    public TipMessage( int code )
    {
	this.code = code;
    }
	
    public TipMessage( int code, String text )
    {
        super( text );
	this.code = code;
    }

    public boolean equals ( Object obj )
    {
	TipMessage data = (TipMessage) obj;
        if ( code != data.code ) {
	    return false;
	}
	return true;
    }

    public int hashCode()
    {
        return code;
    }
}
