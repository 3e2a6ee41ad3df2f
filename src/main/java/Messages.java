import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

abstract public class Messages implements Observer {
    /** This variable is the file name for this Message category (Error, Status) */
    private String msgFileName;
    private String msgFileExt;

    /** This variable is the Message table for this message category */
    private Hashtable msgTable;

    /** This variable is the Language in effect at the time the file is loaded */
    private Language languageInEffect;

    /** This virtual method is the one to implement to load the messages
        from the file to the hash table
    */
    abstract protected void loadMessageFile(String TheFileName)
        throws Throwable;

    /** This method returns the message file name, it should be seldom
        overriden.
    	The name is msgFileName + languageCode + "." + msgFileExt
    */
    protected String fileName() {
        return new String(
           msgFileName + languageInEffect.getCode() +  "." + msgFileExt
        );
    }

    /**
     * This method returns the number of messages known
     */
    protected int numMessages() {
        return msgTable.size();
    }

    /**
     * This method reads the message file corresponding to the
     * language in effect
     */
    private void loadMessages()
    {
        // try the default language if current language hasn't a messages file
        Language myLanguage = null;
        Language currentLanguage = Language.current;

        while ( myLanguage != currentLanguage ) {

            Hashtable tmpTable =
                       msgTable;
            myLanguage = currentLanguage;
            languageInEffect = myLanguage;
            try {
                msgTable = new Hashtable();

                if (Dispatcher.log)
                   Dispatcher.logPrintln("Loading file "+ fileName() +" ...");
                loadMessageFile(fileName());
                if (Dispatcher.log)
                   Dispatcher.logPrintln("Loading file "+ fileName() +" done");
            } catch (Throwable e) {
                if (Dispatcher.log) {
                   Dispatcher.logPrintln("Loading file "+ fileName() +" FAILED");
                }
                msgTable = tmpTable;
                // if no message file was ever loaded, try the default language
                if (msgTable == null) {
                    currentLanguage = myLanguage.defaultLanguage();
                }
            }
        }
    }

    /**
     * This method adds a message where a message is an association
     * easier to manage concatenation and test of failures
     */
    protected void addMessage(Message message) {
        if (!msgTable.contains(message) ) {
           msgTable.put(message, message);
        }
    }

    /**
     * This method returns the stored message equal to the given one
     */
    protected Message getMessage(Message message) {
       return (Message) msgTable.get(message);
    }

    /**
     * This method will be called everytime the language is changed
     */
    public void update(java.util.Observable observed, Object arg) {
        // we only depend on Language here, the observable is not taken into account
        loadMessages();
    }

    /**
     * Loads the messages and observes the language changes
     */
    public Messages( String newMsgFileName, String newMsgFileExt)
    {
        msgFileName = newMsgFileName;
        msgFileExt = newMsgFileExt;
        msgTable = null;
        loadMessages();

        // Add an observer on language in effect
        Language.userDefault.addObserver(this);
        Language.current.addObserver(this);
    }

    protected void finalize() throws Throwable {
        Language.current.deleteObserver(this);
        super.finalize();
    }
}
