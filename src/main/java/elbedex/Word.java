/*
 * Terminal that accepts any word token except those in the work space's reserved-word table, which
 * is where ReservedLiteral registers its words.
 */
package elbedex;

public class Word extends Terminal {

	public Word() {
		this(null);
	}

	public Word(Processer t) {
		setProcesser(t);
	}

	protected boolean qualifies(Token t) {
		if (t.type == Token.T_WORD) {
			if ((workSpace != null)
				&& (workSpace.reservedWords.get(t.str) != null))
				return false;
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		return "Word";
	}

}
