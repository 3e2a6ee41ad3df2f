import java.io.EOFException;

public class TaggedTextMessages extends TextMessages {
	private  static String separator = new String(" ");
	

	
	/**
	 * splits one line of the message file into a code and a message text
	 * and adds it with addMessage.  A null line signals the end of the file.
	 */
	protected void processLine( int currentLineNumber, String line)
           throws Throwable {

		TaggedTextMessage message;//temp storage for messages
		String tempMessageString;//stores a new message string
		int tab;

		// loadMessageFile passes null at end of file; the EOFException ends its read loop.
		if( line == null)
		   throw new EOFException();

			try {
			separator = new String(" ");

			tempMessageString=line;
			// "12 Hello world" gives code "12" and text "Hello world".
			tab =tempMessageString.indexOf(separator);
			// Lines with no space, or with a space in front, have no code and are skipped.
			if(tab<=0) return;

			//create message and add to the list
			message = new TaggedTextMessage();
			message.code = tempMessageString.substring(0,tab);
			message.text = tempMessageString.substring(tab+1).trim();
			addMessage(message);
			}
			catch(Throwable e ) {
				if( Dispatcher.log ) {
					Dispatcher.logPrintln("    Error processing line "+currentLineNumber+" of file "+fileName());
					Dispatcher.logPrintln(e.toString());
				}
				throw e;
			}
    }

    public String getMessage(String type)
    {
        // Looks up by a key message holding only the code. An unknown code gives an empty string,
        // never null.
        TextMessage message = (TaggedTextMessage) super.getMessage(new TaggedTextMessage(type));
		if (message == null)
			return new String();
		else
			return(message.text);
    }
	
    public TaggedTextMessages( String pathlessFileName, String suffix )
    {
        super(pathlessFileName, suffix);
    }
		
			
							
	
}
