/*
 * Inverts another CharactorChecker: it accepts exactly the characters target rejects, and prints
 * each character it accepts to standard output.
 */
package elbedex;

public class NotInfo extends CharactorChecker {
	protected CharactorChecker target;

	public NotInfo(CharactorChecker checker){
		this.target = checker;
	}
	public boolean check(final int ch){
		if(target.check(ch)){
			return false;
		}
		System.out.println("NotInfo("+(char)ch+") true");
		return true;//not matched
		
	}
}
