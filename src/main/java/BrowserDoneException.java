/***
* exception thrown by objects running that find that the browser has gone away
***/
public class BrowserDoneException extends Exception{

	
}
