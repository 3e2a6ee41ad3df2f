/*
 * Loads Properties from lines of the form key_word(name, value). The text between the first '('
 * and the first ',' becomes the key. The text up to the first ')' becomes the value. Both are
 * trimmed and lose one enclosing double quote at each end. Empty lines are skipped, and malformed
 * lines are logged and ignored.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * NetscapeProperties reads in Netscape's .adm files
 * The supported format in the .adm files is very simple:
   key_word(parameter_name, parameter_value)
 *
 */
public class Netscape4Properties extends Properties {
    public void load(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        String nLine;
        do {
            nLine = dis.readLine();
            if (nLine != null && !nLine.equals("")) {
                int openIndex = nLine.indexOf("(");
                int sepIndex = nLine.indexOf(",");
                int closeIndex = nLine.indexOf(")");
                // The three separators must exist and appear in order, so a line like "a,b(c)" is
                // rejected.
                if (openIndex != -1 && sepIndex != -1 && closeIndex != -1 &&
                    openIndex <= sepIndex && sepIndex <= closeIndex) {
                    String key = nLine.substring(openIndex + 1, sepIndex);
                    String value = nLine.substring(sepIndex + 1, closeIndex);
                    key = key.trim();
                    value = value.trim();
                    // Tracing VALUE("proxy", "host"): the key is "\"proxy\"" and the value "
                    // \"host\"" trims to "\"host\"", and stripping quotes stores proxy=host.
                    if (key.startsWith("\"")) key = key.substring(1);
                    if (key.endsWith("\"")) key = key.substring(0, key.length()-1);
                    if (value.startsWith("\"")) value = value.substring(1);
                    else if (value.startsWith(" \"")) value = value.substring(2);
                    if (value.endsWith("\"")) value = value.substring(0, value.length()-1);
                    this.put(key, value);
                } else {
                    if (Dispatcher.log)
                        Dispatcher.logPrintln("Netscape4Properties:load:bad line format " + nLine + " IGNORED");
                }
            }
        } while (nLine != null);
    }
}
