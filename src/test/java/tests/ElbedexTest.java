/*
 * Checks pieces of the elbedex parser toolkit one by one: the calculator tokenizer,
 * case-insensitive and reserved literals, error recording in a WorkSpace, Empty and Repetition,
 * variable lookup and assignment through NameSpace, and statement splitting. Each test builds its
 * input with asm, runs a parser's match on it, and reads the result's index, popped token or
 * target, or the WorkSpace's last error.
 */
package tests;

import java.io.Reader;
import java.io.StringReader;

import junit.framework.TestCase;

import elbedex.CaselessLiteral;
import elbedex.CharactorRangeChecker;
import elbedex.Empty;
import elbedex.Literal;
import elbedex.MultiCharChecker;
import elbedex.MultiCharSymbolState;
import elbedex.NameSpace;
import elbedex.Num;
import elbedex.ParserError;
import elbedex.ParserLastError;
import elbedex.Repetition;
import elbedex.ReservedLiteral;
import elbedex.Sequence;
import elbedex.StatementSeparator;
import elbedex.Symbol;
import elbedex.Terminal;
import elbedex.Token;
import elbedex.TokenAssembly;
import elbedex.TokenList;
import elbedex.Variable;
import elbedex.VariableTerm;
import elbedex.VarSetProcesser;
import elbedex.Word;
import elbedex.WorkSpace;
import elbedex.main;

/**
 * The parser toolkit parts that XEMacro does not use.
 */
public class ElbedexTest extends TestCase {

	/**
	 * Each call wraps the text in a new assembly, so a test that needs a second input calls this
	 * again.
	 */
	static TokenAssembly asm(String text) {
		return new TokenAssembly(new StringReader(text));
	}

	public void testCalcTokenizer() {
		TokenList tl = new TokenList(main.getCalcTokenizer());
		tl.tokenize(new StringReader("a_1>=2.5 'q' (x)"));
		// Each token prints as text(type): ">=" stays one symbol, "a_1" is one word, and the quote
		// token holds q without its quote marks.
		String[] expected = {"a_1(T_WORD)", ">=(T_SYMBOL)", "2.5(T_NUMBER)", "q(T_QUOTE)", "((T_SYMBOL)", "x(T_WORD)", ")(T_SYMBOL)"};
		assertEquals(expected.length, tl.size());
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], tl.tokenAt(i).toString());
		// A checker that is not a pair is passed over.
		MultiCharSymbolState multi = new MultiCharSymbolState();
		multi.addChecker(new CharactorRangeChecker('<', '<'));
		multi.addChecker(new MultiCharChecker('<', '='));
		// getToken is given the leading '<' and reads the "=" from the reader to build the
		// two-character symbol.
		assertEquals("<=", multi.getToken('<', new StringReader("=")).str);
	}

	public void testCaselessLiteralIgnoresCase() {
		assertNotNull(new CaselessLiteral("and").match(asm("AND")));
		// Literal compares case-sensitively and returns null on a mismatch, where CaselessLiteral
		// accepts "AND".
		assertNull(new Literal("and").match(asm("AND")));
	}

	public void testReservedWordsAndErrorsInWorkSpace() {
		WorkSpace ws = new WorkSpace();
		Word w = new Word();
		Sequence s = new Sequence("if_word");
		s.add(new ReservedLiteral("if"));
		s.add(w);
		s.setWorkSpace(ws);
		// Once the sequence holding ReservedLiteral("if") is attached to ws, the plain Word parser
		// w refuses "if".
		assertNull(w.match(asm("if")));
		assertNotNull(s.match(asm("if x")));
		assertNull(s.match(asm("if if")));
		// "if if" fails at token 1, where w was required, and ws.lastError holds that failure.
		ParserError err = ws.lastError.getLastError();
		assertEquals(1, err.index);
		assertSame(w, err.required);
		ParserLastError last = new ParserLastError();
		last.setError(err);
		last.setError(new ParserError(asm("if"), this, "earlier"));
		// The new error is built on an assembly still at index 0, so it does not replace err at
		// index 1.
		assertSame(err, last.getLastError());
	}

	public void testEmptyAndRepetitionWithStopper() {
		TokenAssembly in = asm("a b ; c");
		assertEquals(0, new Empty().match(in).getIndex());
		// "a b ; c" has four tokens; the stopper ends the repetition before ";" at index 2, and
		// without one every token is consumed.
		assertEquals(2, new Repetition(new Terminal(), new Symbol(";")).match(in).getIndex());
		assertEquals(4, new Repetition(new Terminal()).match(in).getIndex());
	}

	public void testVariablesInNameSpace() {
		NameSpace ns = new NameSpace();
		ns.registVariable(new Variable("x", 1));
		TokenAssembly in = asm("x");
		in.setTarget(ns);
		// VariableTerm finds "x" in the target namespace and pushes a token whose dVal is its
		// value 1.
		assertEquals(1.0, ((Token)new VariableTerm().match(in).pop()).dVal);
		WorkSpace ws = new WorkSpace();
		Sequence set = new Sequence("set");
		set.add(new Word());
		set.add(new Symbol("="));
		set.add(new Num());
		set.setProcesser(new VarSetProcesser());
		set.setWorkSpace(ws);
		in = asm("x = 5");
		in.setTarget(new NameSpace(ns));
		TokenAssembly out = set.match(in);
		// The assignment lands in the child NameSpace built on ns, and ns itself keeps x = 1.
		assertEquals(5.0, ((NameSpace)out.getTarget()).getVariable("x").getValue());
		assertEquals(1.0, ns.getVariable("x").getValue());
		in = asm("y = 5");
		in.setTarget(ns);
		// y is not defined in ns, so the match fails and records an "undefined symbol(y)" error.
		assertNull(set.match(in));
		assertTrue(ws.lastError.getLastError().msg.contains("undefined symbol(y)"));
	}

	public void testStatementSeparatorSplitsOutsideQuotes() throws Exception {
		StatementSeparator sep = new StatementSeparator(new StringReader("a;\"b;c\";d"));
		// Each statement keeps its ";", the ";" inside double quotes does not split, and the last
		// piece "d" has none.
		String[] expected = {"a;", "\"b;c\";", "d"};
		for (String e : expected) {
			Reader r = sep.nextStatement();
			StringBuilder b = new StringBuilder();
			for (int ch; (ch = r.read()) != -1;) b.append((char)ch);
			assertEquals(e, b.toString());
		}
		assertNull(sep.nextStatement());
	}
}
