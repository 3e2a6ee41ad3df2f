/*
 * Listens on an input stream, normally the console, on its own minimum-priority thread that starts
 * as soon as it is constructed. It reads chunks of up to 100 bytes and matches their start against
 * the commands die, log and stop log, calling the matching Dispatcher operation. End of stream
 * shuts the server down. Read errors are only logged, and listening continues.
 */
import java.io.IOException;
import java.io.InputStream;

public class InStreamListener extends Thread {

    InputStream in;

    public InStreamListener(InputStream theNewIn) {
        super("InStreamListener");
        in = theNewIn;
        setPriority(Thread.MIN_PRIORITY);
        start();
    }

    public void run() {
        byte data[] = new byte[100];
        String line=null;
        for (;;) {
            try {
                if (-1 == in.read(data)) {
                    System.out.flush();
                    if (Dispatcher.log)
                        Dispatcher.logPrintln("Stopping the server due to DIE command in console");
                    Dispatcher.die();
                    return; // the console is gone, nothing more to read
                }
                // This constructor turns all 100 bytes into chars, stale bytes from longer earlier
                // reads included, which is harmless because only prefixes are tested.
                line = new String(data, 0);
                if (line.toLowerCase().startsWith("die")) {
                    Dispatcher.die();
                    // if we get here, server did not exit, ignore die command
                } else if (line.toLowerCase().startsWith("log")) {
                    Dispatcher.startLog();
                } else if (line.toLowerCase().startsWith("stop log")) {
                    Dispatcher.stopLog();
                } else if (line.toLowerCase().startsWith("help")) {
                }
            }
            catch (IOException e) {
                if (Dispatcher.log)
                    Dispatcher.logPrintln("Exception in instream listener: "+e);
            }
        }
    }
}
