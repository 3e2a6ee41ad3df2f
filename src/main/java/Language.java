import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Observable;

/**
 * This class is the implementation of the language code.
 */
public class Language extends java.util.Observable
    implements CodeReporter
{
    /** This constant defines the Java vm's default language */
    static private final Language systemDefault = new Language("en", "SystemDefault");

    /** This constant defines the Installation's default language */
    static private final Language installationDefault =
        new Language(systemDefault, "InstallationDefault");

    /** This constant defines the User's default language */
    static public final Language userDefault =
        new Language(installationDefault, "UserDefault");

    /** This constant defines the Current language in effect
        by default, it is set to the userDefault language
    */
    static public final Language current =
        new Language(userDefault, "Current");

    /** This constant defines the file where the languages are stored */
    static private final String initLangFileName = "initLang.txt";

    /** This tag defines where the User Default language is stored in an
        English string */
    static private final String userDefaultTag = "userDefault language = ";

    /** This tag defines where the current language is stored in an
        English string */
    static private final String currentTag = "current language = ";

    /** This storage is where the language is stored */
    private String languageCode;

    /**
     * This flag indicate when it is acceptable to update language
     * through setCode
     */
    private boolean updatable;

    /** identify the type, also used mostly for debug purposes */
    private String instanceId;

    private Language defaultLanguage;

    /** This constant table is used to translate Indexer
        codes e.g. ENU to our own internal code e.g. en
    */
    static private final Hashtable fromIndexerTable = new Hashtable();
    /**
     * The static constructor loads automatically as soon as this Language
     * class is referenced for the first time. It reads the current language
     * in the initLang file.
     */
    static {
        String userDefaultLang = null;
        String currentLang = null;
        try {
            FileInputStream fis = new FileInputStream(initLangFileName);
            DataInputStream dis = new DataInputStream(fis);
            String nextLine = null;
            try {
               nextLine = dis.readLine();
               while (nextLine != null) {
                  if (nextLine.startsWith(userDefaultTag)) {
                     userDefaultLang =
                        nextLine.substring(userDefaultTag.length());
                  } else if (nextLine.startsWith(currentTag)) {
                     currentLang =
                        nextLine.substring(currentTag.length());
                  }
                  nextLine = dis.readLine();
               }
            } catch (Throwable t) {
               // just stop there
            }
            dis.close();
        } catch (IOException e) {
            // do nothing, will use default instead
        }

        String installLang =
           (new Registry())
            .fetchRegistry("\\HKEY_CURRENT_USER\\SOFTWARE\\DigitalEquipmentCorporation\\AltaVista Search\\My CD-ROM\\1.0",
                           "Language"
           );

        loadFromIndexerTable();

        if (userDefaultLang == null) { userDefaultLang = installLang; }
        if (currentLang == null) { currentLang = userDefaultLang; }
        if (installLang != null) { installationDefault.setCode(installLang); }
        if (userDefaultLang != null) { userDefault.setCode(userDefaultLang); }
        if (currentLang != null) { current.setCode(currentLang); }
    }

    private static void loadFromIndexerTable() {
        fromIndexerTable.put("ENU", "en");
        fromIndexerTable.put("DEU", "de");
        fromIndexerTable.put("FRA", "fr");
        fromIndexerTable.put("ESN", "sp");
    }

    public static String xlateFromIndexerCode(String inCode) {
        String outCode;
        if (fromIndexerTable == null)
            loadFromIndexerTable();
        outCode = (String) fromIndexerTable.get(inCode.toUpperCase());
        if (outCode == null)
            outCode = inCode.toLowerCase();
        return outCode;
    }

    /**
     * Sets the language code, notifies the observers and saves the
     * user default and current languages in the initLang file.
     */
    public void setCode(String newLanguageCode)
    {
        if (!updatable) { return; }
        String oldLanguageCode = languageCode;

        if ((newLanguageCode == null) ||
            (newLanguageCode.equals("")) ||
            (newLanguageCode.equals("default"))
           ) {
            languageCode = defaultLanguage.getCode();
        } else { languageCode = newLanguageCode; }

        if ((languageCode.equals(oldLanguageCode))) {
            if (Dispatcher.log)
                Dispatcher.logPrintln(toString()+" language skipping update");
            return;
        }

        if (Dispatcher.log  ) {
            if ((languageCode.equals(newLanguageCode))) {
                Dispatcher.logPrintln(toString()+" language goes from "+oldLanguageCode+
                                  " to "+languageCode
                ); }
            else
                Dispatcher.logPrintln(toString()+" language goes from "+oldLanguageCode+
                                  " to " +languageCode+" (in lieu of "+ newLanguageCode+")"
                                 );
        }
        setChanged();
        notifyObservers(this);

       if (this == userDefault || this == current) {
            try {
                FileOutputStream fos = new FileOutputStream(initLangFileName);
                DataOutputStream dos = new DataOutputStream(fos);
                dos.writeBytes(userDefaultTag + userDefault.languageCode +"\r\n");
                dos.writeBytes(currentTag + current.languageCode +"\r\n");
                dos.close(); 
           } catch (IOException e) {
           
           }
        }
    }

    /**
     * This is a private constructor, it is only for the definition of default
     * constants. Its language cannot be updated.
     */
    private Language(String newLanguageCode, String newInstanceId)
    {
        // constant declaration, nobody should be able to modify this
        instanceId = newInstanceId;
        languageCode = newLanguageCode;
        updatable = false;
        defaultLanguage = this;
    }


    public Language(Language newDefault, String newInstanceId)
    {
        instanceId = newInstanceId;
        updatable = true;
        if (newDefault != null) {
            defaultLanguage = newDefault;
        } else {
            defaultLanguage = systemDefault;
        }

        languageCode = defaultLanguage.languageCode;
    }

    public String getCode() {
        if (Dispatcher.log)
            Dispatcher.logPrintln(toString()+" language = "+languageCode);
        return languageCode;
    }

    public boolean equals(Object lang) {
      Language l=(Language)lang;
      if( languageCode == null ? l.languageCode != null : !languageCode.equals(l.languageCode) )
        return false;
      return true;

    }

    /** This method is to identify the type of this instance of language */
    public String toString() {
        return instanceId;
    }

    public Language defaultLanguage() {
        return defaultLanguage;
    }
}
