/*
 * Builds the tokenizer for calculator-style expressions. It creates six states, gives each the
 * character checkers that decide what input it accepts, and registers them with a new Tokenizer.
 * Several checkers overlap between states, so the registration order is part of the setup.
 */
package elbedex;

public class main {
	public static Tokenizer getCalcTokenizer(){
		Tokenizer tokenizer = new Tokenizer();
		TokenizerState quote = new QuotedState();
		TokenizerState white = new WhiteSpaceState();
		TokenizerState number = new NumberState();
		TokenizerState word = new WordState();
		TokenizerState symb = new SymbolState();
		TokenizerState multisymb = new MultiCharSymbolState();
		// Each MultiCharChecker names a two-character operator: !=, ==, <<, >>, <=, >=, += and -=.
		multisymb.addChecker(new MultiCharChecker('!','='));
		multisymb.addChecker(new MultiCharChecker('=','='));
		multisymb.addChecker(new MultiCharChecker('<','<'));
		multisymb.addChecker(new MultiCharChecker('>','>'));
		multisymb.addChecker(new MultiCharChecker('<','='));
		multisymb.addChecker(new MultiCharChecker('>','='));
		multisymb.addChecker(new MultiCharChecker('+','='));
		multisymb.addChecker(new MultiCharChecker('-','='));
		// Single-character symbols are given as ranges whose low and high bounds are the same
		// character.
		symb.addChecker(new CharactorRangeChecker('(','('));
		symb.addChecker(new CharactorRangeChecker(')',')'));
		symb.addChecker(new CharactorRangeChecker('{','{'));
		symb.addChecker(new CharactorRangeChecker('}','}'));
		symb.addChecker(new CharactorRangeChecker(';',';'));
		symb.addChecker(new CharactorRangeChecker('.','.'));
		symb.addChecker(new CharactorRangeChecker(',',','));
		symb.addChecker(new CharactorRangeChecker('/','/'));
		symb.addChecker(new CharactorRangeChecker('%','%'));
		symb.addChecker(new CharactorRangeChecker('*','*'));
		symb.addChecker(new CharactorRangeChecker('+','+'));
		symb.addChecker(new CharactorRangeChecker('-','-'));
		symb.addChecker(new CharactorRangeChecker('=','='));
		symb.addChecker(new CharactorRangeChecker('<','<'));
		symb.addChecker(new CharactorRangeChecker('>','>'));
		symb.addChecker(new CharactorRangeChecker('!','!'));
		// Codes 0 to 32 cover the control characters and the space, so tabs and line breaks count
		// as white space too.
		white.addChecker(new CharactorRangeChecker(0,32));
		quote.addChecker(new CharactorRangeChecker('"','"'));
		quote.addChecker(new CharactorRangeChecker('\'','\''));
		number.addChecker(new CharactorRangeChecker('0','9'));
		// '.' is accepted by both number and symb, and digits by both number and word.
		number.addChecker(new CharactorRangeChecker('.','.'));
		word.addChecker(new CharactorRangeChecker('a','z'));
		word.addChecker(new CharactorRangeChecker('A','Z'));
		word.addChecker(new CharactorRangeChecker('0','9'));
		word.addChecker(new CharactorRangeChecker('_','_'));
		// U+00C0 to U+00FF adds the upper Latin-1 range to word characters.
		word.addChecker(new CharactorRangeChecker('\u00C0','\u00FF'));
		// multisymb is added before symb, and symb before number and word, the states that share
		// characters.
		tokenizer.addState(multisymb);
		tokenizer.addState(symb);
		tokenizer.addState(white);
		tokenizer.addState(quote);
		tokenizer.addState(number);
		tokenizer.addState(word);
		return tokenizer;
	}
}
