/*
 * Unit tests for the XEMacro function classes. Each test builds a small expression tree by hand
 * and executes it against a namespace constructed with null. Most tests put a function around
 * FncCurrent inside FncForeach over a Valueset of strings. They cast the result to IValueset,
 * reset it and read one result per input, in input order. The FncCalc tests instead execute one
 * calculation over two static numbers. Assertions compare boxed objects, so both the value and the
 * wrapper type must match.
 */
package tests;

import junit.framework.TestCase;

import brilavia.XEMacro;

public class XEMacroTest extends TestCase {
	
	/**
	 * With FncCurrent as the body, foreach yields each input string unchanged, so the results
	 * mirror the input order.
	 */
	public void testFncForeach() {
		XEMacro.Valueset vs = new XEMacro.Valueset();
		vs.addValue("aaa");vs.addValue("bbb");vs.addValue("ccc");
		vs.addValue("ddd");vs.addValue("eee");
		// The argument array is the source valueset followed by the per-element body; the other
		// foreach tests use the same layout.
		XEMacro.FncForeach fe= new XEMacro.FncForeach(new Object[]{vs,new XEMacro.FncCurrent()});
		try {
			XEMacro.IValueset rslt = (XEMacro.IValueset) fe.execute(new XEMacro.XEMacroNamespace(null));
			// Every test calls reset() on the returned valueset before its first next().
			rslt.reset();
			assertEquals("aaa", rslt.next());
			assertEquals("bbb", rslt.next());
			assertEquals("ccc", rslt.next());
			assertEquals("ddd", rslt.next());
			assertEquals("eee", rslt.next());
		} catch (Exception e) {
			fail();
		}
	}
	public void testFncToNumber1() {
		XEMacro.Valueset vs = new XEMacro.Valueset();
		vs.addValue("100");vs.addValue("200");vs.addValue("300");
		vs.addValue("12.4");vs.addValue("-22.3");
		XEMacro.FncForeach fe= new XEMacro.FncForeach(new Object[]{vs,new XEMacro.FncToNumber(new Object[]{new XEMacro.FncCurrent()})});
		try {
			XEMacro.IValueset rslt;
			rslt = (XEMacro.IValueset) fe.execute(new XEMacro.XEMacroNamespace(null));
			rslt.reset();
			// assertEquals(Object,Object) boxes 100.0 to a Double, so FncToNumber must return
			// Double values; an Integer 100 would not be equal. The "-22.3" case shows that a
			// leading minus sign is accepted.
			assertEquals(100.0, rslt.next());
			assertEquals(200.0, rslt.next());
			assertEquals(300.0, rslt.next());
			assertEquals(12.4, rslt.next());
			assertEquals(-22.3, rslt.next());
		} catch (Exception e) {
			fail();
		}
	}
	public void testFncToInt1() {
		XEMacro.Valueset vs = new XEMacro.Valueset();
		vs.addValue("100");vs.addValue("200");vs.addValue("300");
		vs.addValue("12.4");vs.addValue("12.8");
		XEMacro.FncForeach fe= new XEMacro.FncForeach(new Object[]{vs,new XEMacro.FncToInt(new Object[]{new XEMacro.FncCurrent()})});
		try {
			XEMacro.IValueset rslt;
			rslt = (XEMacro.IValueset) fe.execute(new XEMacro.XEMacroNamespace(null));
			rslt.reset();
			assertEquals(100, rslt.next());
			assertEquals(200, rslt.next());
			assertEquals(300, rslt.next());
			// Both 12.4 and 12.8 give Integer 12, so the conversion truncates rather than rounds.
			assertEquals(12, rslt.next());
			assertEquals(12, rslt.next());
		} catch (Exception e) {
			fail();
		}
	}
	public void testFncCeil() {
		XEMacro.Valueset vs = new XEMacro.Valueset();
		vs.addValue("10.1");vs.addValue("10.2");vs.addValue("10.3");
		vs.addValue("10.4");vs.addValue("10.5");vs.addValue("10.6");
		vs.addValue("10.7");vs.addValue("10.8");vs.addValue("10.9");
		// FncToNumber turns the string element into a number before ceil is applied; floor and
		// round use the same chain.
		XEMacro.FncForeach fe= new XEMacro.FncForeach(new Object[]{
				vs,new XEMacro.FncCeil(new Object[]{
						new XEMacro.FncToNumber(new Object[]{
								new XEMacro.FncCurrent()
						})
				})
		});
		try {
			XEMacro.IValueset rslt;
			rslt = (XEMacro.IValueset) fe.execute(new XEMacro.XEMacroNamespace(null));
			rslt.reset();
			// Every input from 10.1 to 10.9 ceils to 11. The expected value is an Integer, so
			// FncCeil must return Integer rather than Double.
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
		} catch (Exception e) {
			fail();
		}
	}
	public void testFncFloor() {
		XEMacro.Valueset vs = new XEMacro.Valueset();
		vs.addValue("10.1");vs.addValue("10.2");vs.addValue("10.3");
		vs.addValue("10.4");vs.addValue("10.5");vs.addValue("10.6");
		vs.addValue("10.7");vs.addValue("10.8");vs.addValue("10.9");
		XEMacro.FncForeach fe= new XEMacro.FncForeach(new Object[]{
				vs,new XEMacro.FncFloor(new Object[]{
						new XEMacro.FncToNumber(new Object[]{
								new XEMacro.FncCurrent()
						})
				})
		});
		try {
			XEMacro.IValueset rslt;
			rslt = (XEMacro.IValueset) fe.execute(new XEMacro.XEMacroNamespace(null));
			rslt.reset();
			// 10.1 through 10.9 all floor to 10, again compared as an Integer.
			assertEquals(10, rslt.next());
			assertEquals(10, rslt.next());
			assertEquals(10, rslt.next());
			assertEquals(10, rslt.next());
			assertEquals(10, rslt.next());
			assertEquals(10, rslt.next());
			assertEquals(10, rslt.next());
			assertEquals(10, rslt.next());
			assertEquals(10, rslt.next());
		} catch (Exception e) {
			fail();
		}
	}
	public void testFncRound() {
		XEMacro.Valueset vs = new XEMacro.Valueset();
		vs.addValue("10.1");vs.addValue("10.2");vs.addValue("10.3");
		vs.addValue("10.4");vs.addValue("10.5");vs.addValue("10.6");
		vs.addValue("10.7");vs.addValue("10.8");vs.addValue("10.9");
		XEMacro.FncForeach fe= new XEMacro.FncForeach(new Object[]{
				vs,new XEMacro.FncRound(new Object[]{
						new XEMacro.FncToNumber(new Object[]{
								new XEMacro.FncCurrent()
						})
				})
		});
		try {
			XEMacro.IValueset rslt;
			rslt = (XEMacro.IValueset) fe.execute(new XEMacro.XEMacroNamespace(null));
			rslt.reset();
			assertEquals(10, rslt.next());
			assertEquals(10, rslt.next());
			assertEquals(10, rslt.next());
			assertEquals(10, rslt.next());
			// 10.5 gives 11, so halves round upward; 10.1 to 10.4 give 10, and 10.6 to 10.9 give
			// 11.
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
			assertEquals(11, rslt.next());
		} catch (Exception e) {
			fail();
		}
	}
	
	public void testFncEquals() {
		XEMacro.Valueset vs = new XEMacro.Valueset();
		vs.addValue("aaa");vs.addValue("bbb");vs.addValue("aaa");
		vs.addValue("ccc");
		XEMacro.FncForeach fe= new XEMacro.FncForeach(new Object[]{
				vs,new XEMacro.FncEquals(new Object[]{
						new XEMacro.FncCurrent(),
						new XEMacro.FncStaticString("aaa")
				})
		});
		try {
			XEMacro.IValueset rslt;
			rslt = (XEMacro.IValueset) fe.execute(new XEMacro.XEMacroNamespace(null));
			rslt.reset();
			// Results are Booleans. The first and third entries, both "aaa", match the static
			// string.
			assertEquals(true, rslt.next());
			assertEquals(false, rslt.next());
			assertEquals(true, rslt.next());
			assertEquals(false, rslt.next());
		} catch (Exception xe) {
			fail();
		}
	}
	
	public void testFncStrContains() {
		XEMacro.Valueset vs = new XEMacro.Valueset();
		vs.addValue("yamada taro");vs.addValue("yamada hanako");vs.addValue("yamada yumi");
		vs.addValue("yamada keiko");vs.addValue("sato jiro");
		XEMacro.FncForeach fe= new XEMacro.FncForeach(new Object[]{
				vs,new XEMacro.FncStrContains(new Object[]{
						new XEMacro.FncCurrent(),
						new XEMacro.FncStaticString("yamada")
				})
		});
		try {
			XEMacro.IValueset rslt;
			rslt = (XEMacro.IValueset) fe.execute(new XEMacro.XEMacroNamespace(null));
			rslt.reset();
			// This is a substring match: the four names containing "yamada" give true and "sato
			// jiro" gives false.
			assertEquals(true, rslt.next());
			assertEquals(true, rslt.next());
			assertEquals(true, rslt.next());
			assertEquals(true, rslt.next());
			assertEquals(false, rslt.next());
		} catch (Exception xe) {
			fail();
		}
	}
	
	public void testFncStrConcat() {
		XEMacro.Valueset vs = new XEMacro.Valueset();
		vs.addValue("taro");vs.addValue("yumi");
		vs.addValue("keiko");
		XEMacro.FncForeach fe= new XEMacro.FncForeach(new Object[]{
				vs,new XEMacro.FncStrConcat(new Object[]{
						new XEMacro.FncStaticString("yamada "),
						new XEMacro.FncCurrent()
				})
		});
		try {
			XEMacro.IValueset rslt;
			rslt = (XEMacro.IValueset) fe.execute(new XEMacro.XEMacroNamespace(null));
			rslt.reset();
			// Arguments are joined in order with the static prefix first, so "yamada " plus "taro"
			// gives "yamada taro".
			assertEquals("yamada taro", rslt.next());
			assertEquals("yamada yumi", rslt.next());
			assertEquals("yamada keiko", rslt.next());
		} catch (Exception xe) {
			fail();
		}
	}
	
	public void testCalcAdd() {
		// The first FncCalc argument selects the operation: in these tests 0 adds, 1 subtracts, 2
		// multiplies, 3 divides and 4 gives the remainder.
		XEMacro.FncCalc add = new XEMacro.FncCalc(0,new Object[]{
				new XEMacro.FncStaticNumber(10.5),
				new XEMacro.FncStaticNumber(12.5)
		});
		try {
			Object ret = add.execute(new XEMacro.XEMacroNamespace(null));
			// Double operands give a Double: 10.5 + 12.5 = 23.0.
			assertEquals(23d, ret);
		} catch (Exception e) {
			fail();
		}
	}
	
	public void testCalcSub() {
		XEMacro.FncCalc add = new XEMacro.FncCalc(1,new Object[]{
				new XEMacro.FncStaticNumber(10.5),
				new XEMacro.FncStaticNumber(12.5)
		});
		try {
			Object ret = add.execute(new XEMacro.XEMacroNamespace(null));
			// 10.5 - 12.5 = -2.0, which shows that the first operand is the left-hand side.
			assertEquals(-2d, ret);
		} catch (Exception e) {
			fail();
		}
	}
	
	public void testCalcMul() {
		XEMacro.FncCalc add = new XEMacro.FncCalc(2,new Object[]{
				new XEMacro.FncStaticNumber(10),
				new XEMacro.FncStaticNumber(12)
		});
		try {
			Object ret = add.execute(new XEMacro.XEMacroNamespace(null));
			// Integer operands 10 and 12 must give Integer 120, so the result type follows the
			// operands.
			assertEquals(120, ret);
		} catch (Exception e) {
			fail();
		}
	}
	
	public void testCalcDiv() {
		XEMacro.FncCalc add = new XEMacro.FncCalc(3,new Object[]{
				new XEMacro.FncStaticNumber(10),
				new XEMacro.FncStaticNumber(5)
		});
		try {
			Object ret = add.execute(new XEMacro.XEMacroNamespace(null));
			// 10 / 5 = 2, expected as an Integer.
			assertEquals(2, ret);
		} catch (Exception e) {
			fail();
		}
	}
	
	public void testCalcSup() {
		XEMacro.FncCalc add = new XEMacro.FncCalc(4,new Object[]{
				new XEMacro.FncStaticNumber(10),
				new XEMacro.FncStaticNumber(7)
		});
		try {
			Object ret = add.execute(new XEMacro.XEMacroNamespace(null));
			// 10 % 7 = 3, so operation 4 yields the remainder as an Integer.
			assertEquals(3, ret);
		} catch (Exception e) {
			fail();
		}
	}
	
}
