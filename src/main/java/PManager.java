/*
 * Keeps one password in memory and persists it as the raw bytes of a file, with no framing. The
 * path-only constructor loads the file when it exists. The path-and-password constructor never
 * reads it. save overwrites the file with the current value.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Read the password file and write it back. Used to handle one
    simple password.
 */
public class PManager {
    String password = "";
    String filePath;

    public PManager(String fPath) {
        File fi = new File(fPath);
        filePath = fPath;

        // A missing file leaves the password as the empty string.
        if (fi.exists()) load();
    }

    public PManager(String fPath, String passw) {
        password = passw;
        filePath = fPath;
    }

    public void load() {
        File fi = new File( filePath );
        if (!fi.exists()) {
            password = "";
            return;
        }
        DataInputStream dis = null;
        byte[] aByte = new byte[100];
        int t = 0;
        try {
            dis = new DataInputStream(new FileInputStream(fi));
            for (;;) {
                // The read happens before the array bound is checked, so a 100-byte file still
                // ends with EOFException at t=101 and loads all 100 bytes; a 101-byte file hits
                // the bound and yields "".
                aByte[t++] = dis.readByte();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            password = "";
        } catch (EOFException e) {
            // t was counted up before the read that met the end of the file
            password = new String(aByte, 0, 0, t - 1);
        } catch (IOException e) {
            password = "";
        } finally {
            try {
                if (dis != null)
                    dis.close();
            } catch (IOException e) {
            }
        }
    }

    public void save()
    throws IOException
    {
        DataOutputStream ds = null;
        try {
            ds = new DataOutputStream(new FileOutputStream(filePath));
            ds.writeBytes(this.password);
        } catch (IOException e) {
            // The caller sees the failure, and the finally block still closes any opened stream
            // first.
            throw e;
        } finally {
            try {
                if (ds != null)
                    ds.close();
            } catch (IOException e) {
            }
        }
    }
    public void set(String passw) {
        password = passw ;
    }
    public String get() { return password; }
}
