/**interface declaring methods to get and set the latest error code*/
public interface CodeReporter{

	
	
	/**reports the latest error code*/
	public String getCode();
	
	/** sets the latest error code*/
	public void setCode(String code);
	
}//end of interface CodeReporter
