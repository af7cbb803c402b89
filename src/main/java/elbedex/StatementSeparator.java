/*
 * Cuts a character stream into statements, each ending at the first ';' that is not inside double
 * quotes, and keeps a running line count.
 */
package elbedex;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;


public class StatementSeparator{

	protected int currentLineNo = 0;

	protected int currentStateLines = 0;

	protected char endChar = ';';
	
	protected char quoteChar = '"';
	
	protected Reader source=null;


	public StatementSeparator(){
	}

	public StatementSeparator( Reader reader ){
		setSource( reader );
	}

	public void setSource( Reader reader ){
		source = reader;
	}
	
	/**
	 * For a="x;y"; b; the first call returns a="x;y"; and the second " b;". The terminator is
	 * kept. Only quoteChar toggles quoting, so a ';' inside single quotes still ends a statement.
	 */
	public Reader nextStatement(){
		
		// The previous statement's newlines are added here, so after a call getLineNo gives the
		// count of newlines before the returned statement.
		currentLineNo += currentStateLines;
		currentStateLines = 0;

		boolean quoFlg = false;
		
		if( source == null ) return null;

		Writer w = new StringWriter();
		try{
			int ch;
			while( true ){
				ch = source.read();
				if( ch == -1 ) break;
				if( ch == '\n' ) currentStateLines++;
				w.write( ch );
			
				if( ch == quoteChar ){
					if( !quoFlg )
						quoFlg = true;
					else if( quoFlg) 
						quoFlg = false;
				}
				if( ch == endChar && !quoFlg) break;
			}
		}catch( IOException e ){
		}
		String state = w.toString();
		// Null once the input is exhausted. Text after the last ';' comes back as a final
		// statement.
		if( state.length() == 0 ) return null;
		return  new StringReader( state );
	}

	public int getLineNo(){
		return currentLineNo;
	}

}
