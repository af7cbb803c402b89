/*
 * Assigns a numeric value to an existing variable in the assembly's target name space, taking the
 * value and the name from the stack.
 */
package elbedex;

public class VarSetProcesser extends Processer{

	public boolean process(TokenAssembly in)
	{

		// The value was pushed after the name, so it comes off first. The target must be a
		// NameSpace.
		Token initVal = (Token)in.pop();
		Token valName = (Token)in.pop();

		NameSpace ns = (NameSpace)in.getTarget();
		Variable v = ns.getVariable( valName.str );
		// An unknown name is recorded as an error in the work space, and returning false makes the
		// calling parser fail.
		if( v == null ){
			if( workSpace != null ){
				workSpace.lastError.setError( new ParserError( in, this, "undefined symbol(" + valName.str + ")" ) );
			}
			return false;
		}
		v.setValue( initVal.dVal );
		return true;
	}

}
