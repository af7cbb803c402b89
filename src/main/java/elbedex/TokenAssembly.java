/*
 * Parse state made of a cursor into a token list, a stack of values pushed by parsers and
 * processers, and an optional target object. Parsers clone the assembly before consuming, so the
 * token list is shared by all copies while the index, stack and target belong to each copy.
 */
package elbedex;

import java.io.Reader;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;


public class TokenAssembly implements Enumeration{

	/**
	 * Global debug switch: when on, every push and every successful pop prints the whole stack.
	 */
	public static boolean showStackWhenChange = false;


	protected PubliclyClonable target = null;

	protected Stack stack = new Stack();

	protected TokenList tokens = null;

	protected int index = 0;



	public TokenAssembly( TokenList tokenList ){
		tokens = tokenList;
		index = 0;
	}

	public TokenAssembly( Reader reader ){
		tokens = new TokenList();
		tokens.tokenize( reader );
		index = 0;
	}

	/**
	 * Tokenizing into the given list clears its old contents, and that also affects any other
	 * assembly sharing the list.
	 */
	public TokenAssembly( TokenList tokenList, Reader reader ){
		tokens = tokenList;
		tokens.tokenize( reader );
		index = 0;
	}

	/**
	 * Shares the token list, copies the index, clones the target, and copies stack references in
	 * the same order. The stack is drained into tmp and then rebuilt in both assemblies. Because
	 * pop returns null for an empty stack, a null pushed on the stack would end the copy early.
	 */
	public Object clone(){
		TokenAssembly ret = new TokenAssembly( getTokens() );
		ret.setIndex( getIndex() );
		if( getTarget() != null ){
			ret.setTarget( (PubliclyClonable)getTarget().clone() );
		}
		Stack tmp = new Stack();
		Object obj = null;
		while( ( obj = pop() ) != null ){
			tmp.push( obj );
		}
		try{
			if( tmp.isEmpty() ) return ret;
			// tmp.pop throws EmptyStackException once tmp is empty, and that ends this loop.
			while( ( obj = tmp.pop() ) != null ){
				push( obj );
				ret.push( obj );
			}
		}catch( Exception e ){
		}
		return ret;
	}

	public int getIndex(){
		return index;
	}
	public void setIndex( int newIndex ){
		index = newIndex;
	}
	public void setTarget( PubliclyClonable newTarget ){
		target = newTarget;
	}
	
	public PubliclyClonable getTarget(){
		return target;
	}
	public TokenList getTokens(){
		return tokens;
	}

	/**
	 * Rewinds to the first token and empties the stack; the target is kept.
	 */
	public void reset(){
		index = 0;
		try{
			while( true ){
				stack.pop();
			}
		}catch( EmptyStackException e ){
		}
	}

	public boolean hasMoreElements(){
		if( tokens.size() > index )
			return true;
		else
			return false;
	}

	public Object nextElement(){
		if( tokens.size() > index )
			return tokens.tokenAt( index++ );
		else
			return null;
	}

	public Object peek(){
		if( tokens.size() > index )
			return tokens.tokenAt( index );
		else
			return null;
	}
	public void push( Object obj ){
		stack.push( obj );
		if( showStackWhenChange ) System.out.println( stack );
	}
	public Object pop(){
		Object obj = null;
		try{
			obj = stack.pop();
			if( showStackWhenChange ) System.out.println( stack );
		}catch( EmptyStackException e ){
			return null;
		}
		return obj;
	}
	public boolean isStackEmpty(){
		return stack.empty();
	}

	/**
	 * With tokens a, b, c and index 1, this returns a(T_WORD)^b(T_WORD)/c(T_WORD); the caret marks
	 * the cursor.
	 */
	public String toString(){
		StringBuffer sbuf = new StringBuffer( "" );
		int i = 0;
		for( i=0; i < this.index; i++ ){
			if( i > 0 )
				sbuf.append( "/" );
			sbuf.append( this.tokens.tokenAt( i ) );
		}
		sbuf.append( "^" );
		for( i = this.index; i < this.tokens.size(); i++ ){
			if( i > this.index )
				sbuf.append( "/" );
			sbuf.append( this.tokens.tokenAt( i ) );
		}
		return sbuf.toString();
	}

}
