import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class FileSelector implements Observer {
  String fileName;
  String fileExtension;
  String targetFile;
  ServicesFile servicesFile;
  
  /**
   * Registers with Language.current so every language change calls update. ("initPage", "html")
   * makes targetFile "initPage.html".
   */
  public FileSelector(String fileName, String fileExtension, ServicesFile servicesFile) {
    // no matter who is observed it will be sent to the right observer.
    // (no point in having two different fileSelectors)
    Language.current.addObserver(this);
    this.fileName = fileName;
    this.fileExtension = fileExtension;
    this.servicesFile = servicesFile;
    if (fileExtension.equals(""))
      targetFile = fileName;
    else
      targetFile = fileName + "." + fileExtension;
  }

  // the observer is the obseved (talker), the data is what the observed talks
  // (message)
  public void update(Observable o, Object arg) {
    // arg must be a CodeReporter. The code goes before the extension: code "de" copies
    // "initPagede.html" over "initPage.html". An empty code or a missing localized file leaves the
    // target unchanged.
    String code = ((CodeReporter) arg).getCode();
    // code == "" if the initPage has no language preference.
    if (code.equals(""))
      return;
    String newFileName;
    if (!fileExtension.equals("")) {
      newFileName = fileName + code + "." + fileExtension;
    } else
      newFileName = fileName + code;
    File f = new File(newFileName);
    if (!f.exists()) {
      return;
    }

    FileInputStream fis;
    try {
      fis = new FileInputStream(f);
      // Copies in 1000-byte chunks until read returns -1.
      byte[] buff = new byte[1000];
      int readBytes = 0;
      FileOutputStream fos = new FileOutputStream(this.targetFile);
      while (readBytes != -1) {
	readBytes = fis.read(buff);
	if (readBytes != -1) {
          fos.write(buff, 0, readBytes);
	}
      }
      fis.close();
      fos.close();
    } catch (IOException ioe) {
      if (Dispatcher.log)
        Dispatcher.logPrintln("FileSelector:update: ERROR IOException :" + ioe);
      return; // the target may be cut short, so the services don't read it
    }

    // Only observer notifications refresh servicesFile; a direct call with a null o just copies
    // the file.
    if (o != null)
      this.servicesFile.updateOneInitPage(new File(targetFile));
  }
}
