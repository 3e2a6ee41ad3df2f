import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public abstract class TextMessages extends Messages {
	protected String	text;

	/**
	 * handles one line of the message file.  A null line signals the end
	 * of the file and is answered with an EOFException.
	 */
	protected abstract void processLine( int lineNumber, String line)
           throws Throwable;

	/**
	 * opens the message file and passes each line to processLine.
	 */
	protected void loadMessageFile(String fileName)
           throws Throwable {
		// Line numbers start at 1. DataInputStream.readLine returns null at end of stream, and
		// processLine must answer that with EOFException.
		FileInputStream fileStream;
		DataInputStream theStream;//datastream
		int lineNumber=0;
		boolean finished=false;

		try
		{
			fileStream = new FileInputStream(fileName);
			theStream = new DataInputStream(fileStream);
			
			//loop throug all the messages
			while(!finished)
			{
				lineNumber++;
				try {
					//get the next line form the file
					processLine( lineNumber, theStream.readLine() );
				} catch( EOFException eof ) {
					// EOFException is the normal end. The stream is closed here and the loop
					// stops.
					finished = true;
					theStream.close();
				}	catch(Throwable e ) {
					if( Dispatcher.log ) {
						Dispatcher.logPrintln(e.toString());
					}
					// Any other failure closes the stream, then goes to the caller, so a partly
					// loaded file is not used silently.
					theStream.close();
					throw e;
				}
			}
		}
		catch(FileNotFoundException e )	{
			if( Dispatcher.log ) {
				Dispatcher.logPrintln(e.toString());
			}
			throw e;
		}
    }
	
    public TextMessages( String pathlessFileName, String suffix )
    {
        super(pathlessFileName, suffix);
    }

}
