/*
 * Loads tips one per line, keys each by its line number, and returns the text of a randomly chosen
 * tip.
 */
import java.io.EOFException;

public class TipMessages extends TextMessages {
	public static TipMessages tipMessages = new TipMessages("Tips", "txt");

	protected void processLine( int currentLineNumber, String line)
           throws Throwable {
		if( line == null)
		   throw new EOFException();

		try {
			addMessage( new TipMessage( currentLineNumber, line));
			}
			catch(Throwable e ) {
				if( Dispatcher.log ) {
					Dispatcher.logPrintln("    Error processing line "+currentLineNumber+" of file "+fileName());
					Dispatcher.logPrintln(e.toString());
				}
				throw e;
			}
    }

    public String getMessage()
    {
		int tipNumber = (int) Math.round(Math.random()*(numMessages()-1))+1;
        TextMessage message = (TipMessage) super.getMessage(new TipMessage(tipNumber));
		if (message == null)
			return new String("");
		else
			return(message.text);			
    }
	
    public TipMessages( String pathlessFileName, String suffix )
    {
        super(pathlessFileName, suffix);
    }
		
	

}
