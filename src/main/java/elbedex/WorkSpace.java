/*
 * Holds a parser's last error and a table of reserved words.
 */
package elbedex;

import java.util.Hashtable;

public class WorkSpace {
	public ParserLastError lastError;
	public Hashtable reservedWords;
	
	public WorkSpace(){
		lastError = new ParserLastError();
		reservedWords = new Hashtable();
	}
}
