/** Gui using native (c) methods */
public class Gui {
  /**
   * The library is loaded once when the class initializes; a failure is kept and rethrown by every
   * constructor call, which Dispatcher.run catches.
   */
  static UnsatisfiedLinkError dllFoundError = null;

  static {
    try {
      System.loadLibrary("Gui");
    } catch (UnsatisfiedLinkError ule) {
      dllFoundError = ule;
      }
  }

  public Gui() throws UnsatisfiedLinkError {
    if (dllFoundError != null) {
      throw dllFoundError;
    }
    init();
  }

  /** Change the icon to it's "opened connections icon" */
  public synchronized native void openConnection();
  
  /** Change the icon to it's "no connections icon" */
  public synchronized native void closeConnection();

  /** load the BMPs names open,close */
  public synchronized native void init();
}
