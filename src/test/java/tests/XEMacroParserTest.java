/*
 * Tests the macro expression language end to end. Each test builds a parser from XEMacro's
 * factory, matches a source string into a TokenAssembly, pops the function object left on top, and
 * executes it against a namespace. Entries stored with set() are what param("name") reads by name
 * and what current() returns under the key "current"; inside foreach, current() is each element in
 * turn. Valueset instances supply multi-value inputs for foreach, sum, count and el. Later tests
 * use the eval helper, which also requires the whole string to be matched, and a few drive the
 * tokenizer classes directly.
 */
package tests;

import java.io.File;
import java.io.StringReader;

import junit.framework.TestCase;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import elbedex.CharactorRangeChecker;
import elbedex.Parser;
import elbedex.QuotedState;
import elbedex.StatementSeparator;
import elbedex.TokenAssembly;
import elbedex.Tokenizer;
import elbedex.TokenizerState;

import tools.XmlDocument;

import brilavia.XEMacro;

import obtavex.XEDocumentTemplate;
import obtavex.XENodeData;
import obtavex.XENodeTemplate;
import obtavex.XETreeNode;

/**
 * 数式パースに関するテスト
 */
public class XEMacroParserTest extends TestCase {
  /**
   * Uses createFunctionsParser rather than createCalcParser. A bare decimal literal is expected to
   * evaluate to a Double, so the expected value must be a Double too; a Float or String with the
   * same digits would not be equal.
   */
  public void testStaticNumber(){
    Parser p = XEMacro.createFunctionsParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("10.5"));
    // The parsed expression must be taken from the returned assembly, not from asm. The cast below
    // throws ClassCastException if the top of that assembly is not an XEMacroFunction.
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      // The expression reads no names, so an empty namespace built with a null argument is enough.
      // Parsing and popping happen outside the try, so only failures raised by execute reach the
      // catch.
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Double(10.5), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * The surrounding double quotes delimit the literal and are not part of the value: the source
   * "abc" with its quotes evaluates to the three-letter string abc.
   */
  public void testStaticString(){
    Parser p = XEMacro.createFunctionsParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("\"abc\""));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals("abc", obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * The expected value shows that division binds tighter than addition: 20/5 is 4, then 10+4 is
   * 14.0. Left-to-right evaluation would give (10+20)/5, which is 6.
   */
  public void testCalc001(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("10+20/5"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Double(14.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * Parentheses override precedence: 10+20 is 30, and 30/5 is 6.0, unlike the 14.0 of testCalc001.
   */
  public void testCalc002(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("(10+20)/5"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Double(6.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * A leading minus on a literal is unary negation, and the result is still a Double (-5.0), not
   * an Integer.
   */
  public void testCalc003(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("-5"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Double(-5.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  public void testCalc004(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("10-5"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Double(5.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * The first minus is binary and the second, separated by a space, is unary: 10 - (-5) is 15.0.
   * If both were read as one operator or the second were dropped, the result would be 5.0.
   */
  public void testCalc005(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("10- -5"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Double(15.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * contains is true when the second string occurs inside the first; bc appears at positions 1 to
   * 2 of abcde.
   */
  public void testStrContains(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("contains(\"abcde\", \"bc\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Boolean(true), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * Both letters of dc occur in abcde, but not next to each other in that order, so contains gives
   * false. The match is on a contiguous substring, not on a set of characters.
   */
  public void testStrContains2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("contains(\"abcde\", \"dc\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Boolean(false), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * concat joins its arguments in argument order with no separator: abcde followed by dc gives
   * abcdedc.
   */
  public void testStrConcat(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("concat(\"abcde\", \"dc\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals("abcdedc", obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * to_number turns a numeric string into a Double; 12.3 is compared by Double.equals, which
   * requires the exact same double value.
   */
  public void testToNumber(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_number(\"12.3\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Double(12.3), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * A string that is not a number must make execute throw XEMacroException. Because the try covers
   * only execute, the failure has to come from evaluation, not from parsing; reaching fail() means
   * no exception was raised.
   */
  public void testToNumber_err(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_number(\"abc\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      fnc.execute(new XEMacro.XEMacroNamespace(null));
      fail();
    }catch(XEMacro.XEMacroException e){
      // 例外がでれば OK
    }
  }  

  /**
   * to_int on an integral numeric string returns an Integer, not a Double, so new Integer(10) is
   * the expected value.
   */
  public void testToInt1(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_int(\"10\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(10), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * A fractional part below one half is dropped: 10.2 becomes Integer 10.
   */
  public void testToInt2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_int(\"10.2\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(10), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * Together with testToInt2, this shows that to_int truncates rather than rounds: 10.8 also
   * becomes 10, while round would give 11.
   */
  public void testToInt3(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_int(\"10.8\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(10), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * ceil takes the Double 10.8 from to_number and returns the next whole number as an Integer, 11,
   * not as a Double 11.0.
   */
  public void testCeil(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("ceil(to_number(\"10.8\"))"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(11), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * Worked case: 5/2 is 2.5 here, so the sum is 1.5+2.5+0.1 = 4.1, and ceil gives Integer 5. With
   * integer division 5/2 would be 2, the sum 3.6, and ceil would give 4, so this test also pins
   * floating-point division.
   */
  public void testCeil2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("ceil(1.5+5/2+0.1)"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(5), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * floor drops the fraction of a positive value: 1.5 becomes Integer 1.
   */
  public void testFloor(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("floor(1.5)"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(1), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }  

  /**
   * A value exactly halfway rounds up: 1.5 becomes Integer 2.
   */
  public void testRound1(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("round(1.5)"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(2), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }  

  /**
   * Below the halfway point the value rounds down: 1.4 becomes Integer 1.
   */
  public void testRound2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("round(1.4)"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(1), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }  

  /**
   * Two identical string literals are equal, so the result is Boolean true.
   */
  public void testEquals1(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("equals(\"abc\",\"abc\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Boolean(true), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }  

  /**
   * abc is a prefix of abcd, but equality needs the whole string to match, so the result is false.
   */
  public void testEquals2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("equals(\"abcd\",\"abc\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Boolean(false), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }  

  /**
   * Arguments are evaluated before comparison: 9+1 gives 10, which equals the literal 10.
   */
  public void testEquals3(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("equals(10,9+1)"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Boolean(true), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }  

  /**
   * 9+2 evaluates to 11, which differs from 10, so equals yields false.
   */
  public void testEquals4(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("equals(10,9+2)"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Boolean(false), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * param looks up the namespace entry with the given name; the value stored under param is
   * returned as it was stored.
   */
  public void testGetParam(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("param(\"param\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      // The int 10 is autoboxed on set and comes back as an Integer, so the expected value is new
      // Integer(10), not a Double.
      ns.set("param", 10);
      Object obj = fnc.execute(ns);
      assertEquals(new Integer(10), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }  

  /**
   * foreach evaluates its second argument once per element of the set given as the first, with
   * current() bound to that element. A body of current() alone therefore yields a set with the
   * same four values in the same order.
   */
  public void testForeach(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("foreach(param(\"vset\"),current())"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      XEMacro.Valueset vs = new XEMacro.Valueset();
      vs.addValue("aaa");
      vs.addValue("bbb");
      vs.addValue("ccc");
      vs.addValue("ddd");
      ns.set("vset", vs);
      // The result of foreach is a value set, so it is cast to IValueset rather than compared
      // directly.
      XEMacro.IValueset r = (XEMacro.IValueset)fnc.execute(ns);
      // reset moves the set to its first value before reading, so the next() calls below start
      // from the beginning.
      r.reset();
      assertEquals("aaa",r.next());
      assertEquals("bbb",r.next());
      assertEquals("ccc",r.next());
      assertEquals("ddd",r.next());
    }catch(XEMacro.XEMacroException e){
      // 例外がでているのでテストは失敗
      fail();
    }
  }  

  /**
   * if_else returns its second argument when the condition is true; the literal 1 evaluates to
   * Double 1.0.
   */
  public void testIfElse1(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(equals(1,1),1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(1.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * equals(2,1) is false, so if_else returns its third argument, Double 0.0.
   */
  public void testIfElse2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(equals(2,1),1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(0.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * Filtering with foreach: for each element, if_else yields the element when it contains the
   * search word, or null() otherwise. The expected result has the first, second and fifth inputs
   * as its first three values, so the two null results in between are not kept in the returned
   * set.
   */
  public void testIfElse3(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("foreach(param(\"vset\"),if_else(contains(current(),\"suzuki\"),current(),null()))"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      XEMacro.Valueset vs = new XEMacro.Valueset();
      vs.addValue("suzuki taro");
      vs.addValue("suzuki hanako");
      vs.addValue("yumi");
      vs.addValue("keiko");
      vs.addValue("keiko suzuki");
      ns.set("vset", vs);
      // As in testForeach, the foreach result is an IValueset that must be reset before values are
      // read from the start.
      XEMacro.IValueset r = (XEMacro.IValueset)fnc.execute(ns);
      r.reset();
      assertEquals("suzuki taro",r.next());
      assertEquals("suzuki hanako",r.next());
      assertEquals("keiko suzuki",r.next());
    }catch(XEMacro.XEMacroException e){
      // 例外がでているのでテストは失敗
      fail();
    }
  }  

  /**
   * or with one true operand (equals(1,1)) is true, so if_else returns 1.0.
   */
  public void testOr(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(or(equals(1,1),equals(2,1)),1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(1.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * or with both operands false is false, so the else branch gives 0.0.
   */
  public void testOr2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(or(equals(1,2),equals(2,1)),1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(0.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * or with both operands true is still true, giving 1.0.
   */
  public void testOr3(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(or(equals(1,1),equals(2,2)),1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(1.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * and with both operands true is true, so if_else gives 1.0.
   */
  public void testAnd1(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(and(equals(1,1),equals(2,2)),1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(1.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * and with a false first operand is false, giving 0.0 even though the second operand is true.
   */
  public void testAnd2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(and(equals(1,2),equals(2,2)),1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(0.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * and with both operands false is false, giving 0.0.
   */
  public void testAnd3(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(and(equals(1,2),equals(3,2)),1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(0.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * not inverts a true condition to false, so if_else takes the else branch and returns 0.0.
   */
  public void testNot1(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(not(equals(1,1)),1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(0.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }
  
  /**
   * equals(0,1) is false, not makes it true, and if_else returns 1.0.
   */
  public void testNot2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(not(equals(0,1)),1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(1.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * The bare word true parses as a boolean literal that if_else accepts directly as its condition.
   */
  public void testStaticBool1(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(true,1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(1.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * The bare word false is the matching literal and selects the else branch, 0.0.
   */
  public void testStaticBool2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("if_else(false,1,0)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals(new Double(0.0), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * to_upper converts every letter to upper case; letters that are already upper case stay the
   * same.
   */
  public void testStrToUpper(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_upper(\"aBcdE\")"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals("ABCDE", obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * to_lower converts every letter to lower case, so aBcdE becomes abcde.
   */
  public void testStrToLower(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_lower(\"aBcdE\")"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Object obj = fnc.execute(ns);
      assertEquals("abcde", obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * compare returns an Integer whose sign orders the two arguments. abc sorts before bcd, so the
   * result is negative; only the sign is checked, not the magnitude.
   */
  public void testCompare1(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("compare(\"abc\", \"bcd\")"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Integer r = (Integer)fnc.execute(ns);
      assertEquals(true, r.intValue() < 0);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * Equal strings compare as exactly 0.
   */
  public void testCompare2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("compare(\"bcd\", \"bcd\")"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Integer r = (Integer)fnc.execute(ns);
      assertEquals(true, r.intValue() == 0);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * efg sorts after bcd, so the result is positive.
   */
  public void testCompare3(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("compare(\"efg\", \"bcd\")"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Integer r = (Integer)fnc.execute(ns);
      assertEquals(true, r.intValue() > 0);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * Numbers compare by value: 20 is greater than 10, so the result is positive.
   */
  public void testCompare4(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("compare(20, 10)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Integer r = (Integer)fnc.execute(ns);
      assertEquals(true, r.intValue() > 0);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * Equal numbers give 0.
   */
  public void testCompare5(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("compare(20, 20)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Integer r = (Integer)fnc.execute(ns);
      assertEquals(true, r.intValue() == 0);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * 20 is less than 30, so the result is negative.
   */
  public void testCompare6(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("compare(20, 30)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Integer r = (Integer)fnc.execute(ns);
      assertEquals(true, r.intValue() < 0);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * A number compared with a boolean must fail when executed. The catch takes any Exception, so
   * any exception type from execute passes; only a normal return reaches fail().
   */
  public void testCompare7(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("compare(20, true)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      fnc.execute(ns);
      // 実行時に例外が出るはずなのでだめ
      fail();
    }catch(Exception e){
      // 例外がでたのでOK
    }
  }

  /**
   * bellow is true only when the first argument is strictly less than the second. The three blocks
   * cover 20<30 (true), 20=20 (false) and 30>20 (false).
   */
  public void testCompare8(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("bellow(20, 30)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(true, fnc.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }

    // 条件が一致しないケース
    Parser p1 = XEMacro.createCalcParser();
    // Each case builds a fresh parser and assembly; the two cases below repeat the pattern with
    // equal operands and with reversed order.
    TokenAssembly asm1 = new TokenAssembly(new StringReader("bellow(20, 20)"));
    TokenAssembly rslt1 = p1.match(asm1);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc1 = (XEMacro.XEMacroFunction)rslt1.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(false, fnc1.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }

    // 条件が一致しないケース
    Parser p2 = XEMacro.createCalcParser();
    TokenAssembly asm2 = new TokenAssembly(new StringReader("bellow(30, 20)"));
    TokenAssembly rslt2 = p2.match(asm2);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc2 = (XEMacro.XEMacroFunction)rslt2.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(false, fnc2.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }
  }

  /**
   * boe is true when the first argument is less than or equal to the second: 20,30 and 20,20 are
   * true, and 30,20 is false.
   */
  public void testCompare9(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("boe(20, 30)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(true, fnc.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }

    Parser p1 = XEMacro.createCalcParser();
    TokenAssembly asm1 = new TokenAssembly(new StringReader("boe(20, 20)"));
    TokenAssembly rslt1 = p1.match(asm1);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc1 = (XEMacro.XEMacroFunction)rslt1.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(true, fnc1.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }

    // 条件が一致しないケース
    Parser p2 = XEMacro.createCalcParser();
    TokenAssembly asm2 = new TokenAssembly(new StringReader("boe(30, 20)"));
    TokenAssembly rslt2 = p2.match(asm2);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc2 = (XEMacro.XEMacroFunction)rslt2.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(false, fnc2.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }
  }

  /**
   * aoe is true when the first argument is greater than or equal to the second: 20,30 is false,
   * and 20,20 and 30,20 are true.
   */
  public void testCompare10(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("aoe(20, 30)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(false, fnc.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }

    Parser p1 = XEMacro.createCalcParser();
    TokenAssembly asm1 = new TokenAssembly(new StringReader("aoe(20, 20)"));
    TokenAssembly rslt1 = p1.match(asm1);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc1 = (XEMacro.XEMacroFunction)rslt1.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(true, fnc1.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }

    Parser p2 = XEMacro.createCalcParser();
    TokenAssembly asm2 = new TokenAssembly(new StringReader("aoe(30, 20)"));
    TokenAssembly rslt2 = p2.match(asm2);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc2 = (XEMacro.XEMacroFunction)rslt2.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(true, fnc2.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }
  }

  /**
   * above is true only when the first argument is strictly greater than the second: 20,30 and
   * 20,20 are false, and 30,20 is true.
   */
  public void testCompare11(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("above(20, 30)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(false, fnc.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }

    // 条件が一致しないケース
    Parser p1 = XEMacro.createCalcParser();
    TokenAssembly asm1 = new TokenAssembly(new StringReader("above(20, 20)"));
    TokenAssembly rslt1 = p1.match(asm1);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc1 = (XEMacro.XEMacroFunction)rslt1.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(false, fnc1.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }

    Parser p2 = XEMacro.createCalcParser();
    TokenAssembly asm2 = new TokenAssembly(new StringReader("above(30, 20)"));
    TokenAssembly rslt2 = p2.match(asm2);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc2 = (XEMacro.XEMacroFunction)rslt2.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      assertEquals(true, fnc2.execute(ns));
    }catch(Exception e){
      // 例外がでたのでだめ
      fail(e.toString());
    }
  }

  /**
   * datetime parses a year/month/day hour:minute:second string into a value compare can order. The
   * first value is a year earlier than the second, so the result is negative.
   */
  public void testCompare12(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("compare(datetime(\"2000/1/1 10:10:10\"),datetime(\"2001/1/1 10:10:10\"))"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Integer r = (Integer)fnc.execute(ns);
      assertEquals(true, r.intValue() < 0);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * The first value is two days later than the second at the same time of day, so compare returns
   * a positive number.
   */
  public void testCompare13(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("compare(datetime(\"2001/1/3 10:10:10\"),datetime(\"2001/1/1 10:10:10\"))"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Integer r = (Integer)fnc.execute(ns);
      assertEquals(true, r.intValue() > 0);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * Two datetime values built from the same string compare as exactly 0.
   */
  public void testCompare14(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("compare(datetime(\"2001/1/3 10:10:10\"),datetime(\"2001/1/3 10:10:10\"))"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      Integer r = (Integer)fnc.execute(ns);
      assertEquals(true, r.intValue() == 0);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * current() reads the entry stored under the key current, here a set of three Integers. sum
   * gives 10+13+2 = 25, count gives 3, and the quotient is compared with 25.0/3.0, so the division
   * must produce a Double even though every element is an Integer.
   */
  public void testSumValuesAndCalcAve(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("sum(current())/count(current())"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      XEMacro.Valueset ds = new XEMacro.Valueset();
      ds.addValue(new Integer(10));
      ds.addValue(new Integer(13));
      ds.addValue(new Integer(2));
      ns.set("current", ds);
      // Double.equals compares the exact bits, so the macro's division must round to the same
      // double as 25.0/3.0.
      assertEquals(new Double(25.0/3.0), fnc.execute(ns));
    }catch(Exception e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * el picks an element by index starting at 0: index 1 of 10, 20, 30 is 20, returned as the
   * stored Integer.
   */
  public void testElementAt(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("el(current(),1)"));
    TokenAssembly rslt = p.match(asm);
    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      XEMacro.Valueset ds = new XEMacro.Valueset();
      ds.addValue(new Integer(10));
      ds.addValue(new Integer(20));
      ds.addValue(new Integer(30));
      ns.set("current", ds);
      assertEquals(new Integer(20), fnc.execute(ns));
    }catch(Exception e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }
  
  /**
   * Loads the node templates from the test resource file and takes the one at index 1. The field
   * tests below rely on its field order: title first, then note, then _timestamp. Any exception in
   * the block, template loading included, ends in fail() with no message.
   */
  public void testGetXENodeField1(){
    try{
      XEDocumentTemplate doc_temp = new XEDocumentTemplate(new File("src/test/resources/outline.template"));
      XENodeTemplate node_temp = (XENodeTemplate)doc_temp.getNodeTemplates().elementAt(1);
      XENodeData nd = node_temp.createNewData();
      nd.set("title", "title_data");
      nd.set("note", "note_data");
      // The macro functions receive the tree node that wraps the data, not the data object itself;
      // get_field reads the field named note from it.
      XETreeNode node = new XETreeNode(nd);
      Parser p = XEMacro.createCalcParser();
      TokenAssembly asm = new TokenAssembly(new StringReader("get_field(current(),\"note\")"));
      TokenAssembly rslt = p.match(asm);
      // パース結果をあらわすクラス instance を取り出す
      XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      ns.set("current", node);
      assertEquals("note_data", fnc.execute(ns));
    }catch(Exception e){
      fail();
    }
  }

  /**
   * get_field also accepts a numeric index: 1 selects note, the second field, which matches the
   * zero-based order that field_names reports.
   */
  public void testGetXENodeField2(){
    try{
      XEDocumentTemplate doc_temp = new XEDocumentTemplate(new File("src/test/resources/outline.template"));
      XENodeTemplate node_temp = (XENodeTemplate)doc_temp.getNodeTemplates().elementAt(1);
      XENodeData nd = node_temp.createNewData();
      nd.set("title", "title_data");
      nd.set("note", "note_data");
      XETreeNode node = new XETreeNode(nd);
      Parser p = XEMacro.createCalcParser();
      TokenAssembly asm = new TokenAssembly(new StringReader("get_field(current(),1)"));
      TokenAssembly rslt = p.match(asm);
      // パース結果をあらわすクラス instance を取り出す
      XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      ns.set("current", node);
      assertEquals("note_data", fnc.execute(ns));
    }catch(Exception e){
      fail();
    }
  }

  /**
   * set_field writes by index and returns the value it wrote. The second assertion shows that the
   * write reaches the same XENodeData instance that the tree node was built from.
   */
  public void testSetXENodeField1(){
    try{
      XEDocumentTemplate doc_temp = new XEDocumentTemplate(new File("src/test/resources/outline.template"));
      XENodeTemplate node_temp = (XENodeTemplate)doc_temp.getNodeTemplates().elementAt(1);
      XENodeData nd = node_temp.createNewData();
      nd.set("title", "title_data");
      nd.set("note", "note_data");
      XETreeNode node = new XETreeNode(nd);
      Parser p = XEMacro.createCalcParser();
      TokenAssembly asm = new TokenAssembly(new StringReader("set_field(current(),1,\"new_data\")"));
      TokenAssembly rslt = p.match(asm);
      // パース結果をあらわすクラス instance を取り出す
      XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      ns.set("current", node);
      assertEquals("new_data", fnc.execute(ns));
      assertEquals("new_data", nd.get("note"));      
    }catch(Exception e){
      fail();
    }
  }

  /**
   * field_count is expected to report 4 fields for this template's data.
   */
  public void testGetXENodeFieldCount(){
    try{
      XEDocumentTemplate doc_temp = new XEDocumentTemplate(new File("src/test/resources/outline.template"));
      XENodeTemplate node_temp = (XENodeTemplate)doc_temp.getNodeTemplates().elementAt(1);
      XENodeData nd = node_temp.createNewData();
      nd.set("title", "title_data");
      nd.set("note", "note_data");

      XETreeNode node = new XETreeNode(nd);
      Parser p = XEMacro.createCalcParser();
      TokenAssembly asm = new TokenAssembly(new StringReader("field_count(current())"));
      TokenAssembly rslt = p.match(asm);
      // パース結果をあらわすクラス instance を取り出す
      XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      ns.set("current", node);
      assertEquals(new Integer(4), fnc.execute(ns));
    }catch(Exception e){
      fail();
    }
  }
  
  /**
   * field_names returns the names as a value set in template order; only the first three are
   * checked.
   */
  public void testGetXENodeFieldNames(){
    try{
      XEDocumentTemplate doc_temp = new XEDocumentTemplate(new File("src/test/resources/outline.template"));
      XENodeTemplate node_temp = (XENodeTemplate)doc_temp.getNodeTemplates().elementAt(1);
      XENodeData nd = node_temp.createNewData();
      nd.set("title", "title_data");
      nd.set("note", "note_data");

      XETreeNode node = new XETreeNode(nd);
      Parser p = XEMacro.createCalcParser();
      TokenAssembly asm = new TokenAssembly(new StringReader("field_names(current())"));
      TokenAssembly rslt = p.match(asm);
      // パース結果をあらわすクラス instance を取り出す
      XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      ns.set("current", node);
      // 複数行の結果を受け取るセットを持っているものとする
      XEMacro.IValueset rvs = (XEMacro.IValueset)fnc.execute(ns);
      // 返り値セットを最初に戻す
      rvs.reset();
      // 最初の値を取得
      assertEquals("title", rvs.next());
      // ２番目の値を取得
      assertEquals("note", rvs.next());
      // ３番目の値を取得
      assertEquals("_timestamp", rvs.next());

    }catch(Exception e){
      fail();
    }

  }
  
  /**
   * field_values returns the values in the same order as field_names, so title_data comes before
   * note_data.
   */
  public void testGetXENodeFieldValues(){
    try{
      XEDocumentTemplate doc_temp = new XEDocumentTemplate(new File("src/test/resources/outline.template"));
      XENodeTemplate node_temp = (XENodeTemplate)doc_temp.getNodeTemplates().elementAt(1);
      XENodeData nd = node_temp.createNewData();
      nd.set("title", "title_data");
      nd.set("note", "note_data");

      XETreeNode node = new XETreeNode(nd);
      Parser p = XEMacro.createCalcParser();
      TokenAssembly asm = new TokenAssembly(new StringReader("field_values(current())"));
      TokenAssembly rslt = p.match(asm);
      // パース結果をあらわすクラス instance を取り出す
      XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      ns.set("current", node);
      // 複数行の結果を受け取るセットを持っているものとする
      XEMacro.IValueset rvs = (XEMacro.IValueset)fnc.execute(ns);
      // 返り値セットを最初に戻す
      rvs.reset();
      // 最初の値を取得
      assertEquals("title_data", rvs.next());
      // ２番目の値を取得
      assertEquals("note_data", rvs.next());
    }catch(Exception e){
      fail();
    }
  }

  public void testXPathExecute(){
    try{
      XmlDocument doc = new XmlDocument(new File("src/test/resources/outline.template"));
      Element node = doc.getTopNode();

      Parser p = XEMacro.createCalcParser();
      TokenAssembly asm = new TokenAssembly(new StringReader("xpath(current(),\"/template/node_templates/node_template[2]/@match\")"));
      TokenAssembly rslt = p.match(asm);
      // パース結果をあらわすクラス instance を取り出す
      XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
      XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
      ns.set("current", node);
      // 結果は複数ノードのセットか単一ノードのどちらか
      Object mrslt = fnc.execute(ns);
      // xpath can return either a value set of nodes or a single node, so both shapes are handled
      // and each node's text is read.
      if (mrslt instanceof XEMacro.IValueset){        
        XEMacro.IValueset rvs = (XEMacro.IValueset)mrslt;
        // 返り値セットを最初に戻す
        rvs.reset();
        while(rvs.hasMore()){
          Node n = (Node)rvs.next();
          String str = n.getTextContent();
        }
      } else {
        Node n = (Node)mrslt;
        String str = n.getTextContent();
      }
    }catch(Exception e){
      fail();
    }
  }

  /**
   * datetime is given null() instead of a string, and the result is formatted with a single-quoted
   * pattern. The test requires only that this runs without XEMacroException; the text is printed,
   * not compared.
   */
  public void testDateTime1(){
    Parser p = XEMacro.createCalcParser();
    // Single quotes are accepted as string delimiters as well as double quotes.
    TokenAssembly asm = new TokenAssembly(new StringReader("to_date_str(datetime(null()),'yyyy/MM/dd HH:mm:ss')"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      String str = obj.toString();
      System.out.println(str);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * A date-time string whose fields are all zero is parsed and formatted; only the absence of
   * XEMacroException is required, and the output is printed.
   */
  public void testDateTime2(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_date_str(datetime('0000/00/00 00:00:00'),'yyyy/MM/dd HH:mm:ss')"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      String str = obj.toString();
      System.out.println(str);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * With a start of 2 and a length of 3, this expression evaluates to 234 according to
   * testIntegerArgumentsAreNumbers; here the result is only printed.
   */
  public void testSubString(){
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("substring('0123456789',2,3)"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      String str = obj.toString();
      System.out.println(str);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
  }

  /**
   * get_date_field returns the named part of a datetime as an Integer. The month check expects 1
   * for the first month, so months are one-based rather than zero-based. Hour and minute come back
   * as 3 and 4, without the leading zeros of the input.
   */
  public void testGetDateField(){
    {
    // Each block uses its own parser, assembly and function, so a failure in one field case does
    // not feed into the next.
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("get_date_field(datetime(\"2001/1/2 03:04:05\"),\"year\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(2001), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
    }

    {
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("get_date_field(datetime(\"2001/1/2 03:04:05\"),\"month\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(1), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
    }

    {
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("get_date_field(datetime(\"2001/1/2 03:04:05\"),\"day\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(2), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
    }

    {
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("get_date_field(datetime(\"2001/1/2 03:04:05\"),\"hour\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(3), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
    }

    {
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("get_date_field(datetime(\"2001/1/2 03:04:05\"),\"minute\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      Object obj = fnc.execute(new XEMacro.XEMacroNamespace(null));
      assertEquals(new Integer(4), obj);
    }catch(XEMacro.XEMacroException e){
      // 例外がでなければ OK
      fail(e.toString());
    }
    }
  }
  /**
   * set_date_field returns a datetime with one field replaced, and to_date_str formats it so the
   * result can be compared as a string. Each block starts from the same base value and changes a
   * single field.
   */
  public void testSetDateField(){
    {
    Parser p = XEMacro.createCalcParser();
    // DateTime を操作する関数呼び出しの式をパースする
    TokenAssembly asm = new TokenAssembly(new StringReader("to_date_str(set_date_field(datetime(\"2000/1/1 00:00:00\"),\"year\", 2010),\"yyyy/MM/dd HH:mm:ss\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      // to_date_str returns a String; the cast would throw ClassCastException if another type came
      // back.
      String obj = (String)fnc.execute(new XEMacro.XEMacroNamespace(null));
      System.out.println(obj);
      assertEquals("2010/01/01 00:00:00",obj);
    }catch(XEMacro.XEMacroException e){
      fail();
    }
    }
    
    {
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_date_str(set_date_field(datetime(\"2000/1/1 00:00:00\"),\"month\", 3),\"yyyy/MM/dd HH:mm:ss\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      String obj = (String)fnc.execute(new XEMacro.XEMacroNamespace(null));
      System.out.println(obj);
      assertEquals("2000/03/01 00:00:00",obj);
    }catch(XEMacro.XEMacroException e){
      fail();
    }
    }

    {
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_date_str(set_date_field(datetime(\"2000/1/1 00:00:00\"),\"day\", 10),\"yyyy/MM/dd HH:mm:ss\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      String obj = (String)fnc.execute(new XEMacro.XEMacroNamespace(null));
      System.out.println(obj);
      assertEquals("2000/01/10 00:00:00",obj);
    }catch(XEMacro.XEMacroException e){
      fail();
    }
    }

    {
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_date_str(set_date_field(datetime(\"2000/1/1 00:00:00\"),\"hour\", 10),\"yyyy/MM/dd HH:mm:ss\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      String obj = (String)fnc.execute(new XEMacro.XEMacroNamespace(null));
      System.out.println(obj);
      assertEquals("2000/01/01 10:00:00",obj);
    }catch(XEMacro.XEMacroException e){
      fail();
    }
    }

    {
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_date_str(set_date_field(datetime(\"2000/1/1 00:00:00\"),\"minute\", 10),\"yyyy/MM/dd HH:mm:ss\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      String obj = (String)fnc.execute(new XEMacro.XEMacroNamespace(null));
      System.out.println(obj);
      assertEquals("2000/01/01 00:10:00",obj);
    }catch(XEMacro.XEMacroException e){
      fail();
    }
    }

    {
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_date_str(set_date_field(datetime(\"2000/1/1 00:00:00\"),\"second\", 10),\"yyyy/MM/dd HH:mm:ss\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      String obj = (String)fnc.execute(new XEMacro.XEMacroNamespace(null));
      System.out.println(obj);
      assertEquals("2000/01/01 00:00:10",obj);
    }catch(XEMacro.XEMacroException e){
      fail();
    }
    }

    {
    // A second value past 59 carries into the minute instead of failing: 70 seconds is 1 minute
    // and 10 seconds, so the time reads 00:01:10.
    Parser p = XEMacro.createCalcParser();
    TokenAssembly asm = new TokenAssembly(new StringReader("to_date_str(set_date_field(datetime(\"2000/1/1 00:00:00\"),\"second\", 70),\"yyyy/MM/dd HH:mm:ss\")"));
    TokenAssembly rslt = p.match(asm);

    // パース結果をあらわすクラス instance を取り出す
    XEMacro.XEMacroFunction fnc = (XEMacro.XEMacroFunction)rslt.pop();
    try{
      String obj = (String)fnc.execute(new XEMacro.XEMacroNamespace(null));
      System.out.println(obj);
      assertEquals("2000/01/01 00:01:10",obj);
    }catch(XEMacro.XEMacroException e){
      fail();
    }
    }
  }

  // 不具合修正の確認: 式全体を解析して、"vs" と current を設定して評価する
  static Object eval(String macro, Object vs, Object current) throws Exception {
    // Parses the whole macro with a new calc parser on each call, so no parser state carries over
    // between evaluations.
    TokenAssembly rslt = XEMacro.createCalcParser().match(new TokenAssembly(new StringReader(macro)));
    // Fails the calling test if the matched assembly still reports elements, so input that is only
    // partly matched is caught here instead of being silently ignored.
    assertFalse(rslt.hasMoreElements());
    XEMacro.XEMacroNamespace ns = new XEMacro.XEMacroNamespace(null);
    // Both entries are set even when the arguments are null, so param("vs") and current() always
    // find a key in the namespace.
    ns.set("vs", vs);
    ns.set("current", current);
    // The function is popped from the same assembly that was checked above and executed against
    // the namespace built here.
    return ((XEMacro.XEMacroFunction)rslt.pop()).execute(ns);
  }

  /**
   * A single quote inside a double-quoted literal does not end the literal, so the value is it's
   * with its apostrophe.
   */
  public void testQuoteEndsOnTheQuoteThatOpenedIt() throws Exception {
    assertEquals("it's", eval("\"it's\"", null, null));
    XmlDocument doc = new XmlDocument(new StringReader("<r><item name='a'/><item name='b'/></r>"));
    // Here the double-quoted XPath contains single-quoted text. The relative path is evaluated
    // from the top r element, matches only the item whose name is a, and count gives 1.
    assertEquals(new Integer(1), eval("count(xpath(current(),\"item[@name='a']\"))", null, doc.getTopNode()));
    // An escape character keeps the next character, even the closing quote.
    Tokenizer t = new Tokenizer();
    // QuotedState is built with a backslash as its escape character.
    QuotedState q = new QuotedState('\\');
    // A range from the double quote to itself makes that character the only one this state accepts
    // as a quote.
    q.addChecker(new CharactorRangeChecker('"', '"'));
    t.addState(q);
    // The source read by the tokenizer is a quoted a, an escaped quote and b, then a closing
    // quote. The escaped quote is kept as text and the closing one ends the token, so the token is
    // a"b and the trailing c is left for the next token.
    assertEquals("a\"b", t.nextToken(new StringReader("\"a\\\"b\" c")).str);
  }

  /**
   * The body of foreach reads the same set that foreach is iterating. With values 1.0 and 3.0, sum
   * is 4.0, so the results are 1.0/4.0 = 0.25 and 3.0/4.0 = 0.75. The expected values show that
   * reading the set inside the body does not disturb the outer iteration.
   */
  public void testForeachBodyMayReadTheSameSet() throws Exception {
    XEMacro.Valueset vs = new XEMacro.Valueset();
    vs.addValue(1.0);
    vs.addValue(3.0);
    XEMacro.IValueset r = (XEMacro.IValueset)eval("foreach(param(\"vs\"),current()/sum(param(\"vs\")))", vs, null);
    // first() returns the first value of the result set, so no reset is needed before the
    // following next().
    assertEquals(0.25, r.first());
    assertEquals(0.75, r.next());
    // For each element, concat joins its text with that of element 0. For the second element this
    // gives 3.0 followed by 1.0, so Doubles are turned into text in their 3.0 form.
    r = (XEMacro.IValueset)eval("foreach(param(\"vs\"),concat(current(),el(param(\"vs\"),0)))", vs, null);
    // The result keeps one value per element of the input set, 2 here.
    assertEquals(2, r.count());
    assertEquals("3.01.0", el(r, 1));
  }

  static Object el(XEMacro.IValueset r, int i) {
    // Resets the set, skips i values, and returns the next one, so the index is zero-based: i=1
    // skips the first value and returns the second.
    r.reset();
    for (int j = 0; j < i; j++) r.next();
    return r.next();
  }

  /**
   * to_int produces an Integer, and ceil, floor and round must accept an Integer argument as well
   * as a Double; each returns Integer 3 for the whole number 3.
   */
  public void testIntegerArgumentsAreNumbers() throws Exception {
    assertEquals(new Integer(3), eval("ceil(to_int(3))", null, null));
    assertEquals(new Integer(3), eval("floor(to_int(3))", null, null));
    assertEquals(new Integer(3), eval("round(to_int(3))", null, null));
    // An Integer start of 2 with length 3 selects the characters at positions 2, 3 and 4, giving
    // 234. If the third argument were an end index, the result would be just 2.
    assertEquals("234", eval("substring(\"0123456789\",to_int(2),3)", null, null));
  }

  /**
   * Unary minus applies to a parenthesized group, and it may follow a binary operator: 2+3 negated
   * is -5.0, and 2 times -(3) is -6.0.
   */
  public void testUnaryMinusTakesAnyUnit() throws Exception {
    assertEquals(-5.0, eval("-(2+3)", null, null));
    assertEquals(-6.0, eval("2*-(3)", null, null));
    assertEquals(-3.0, eval("-(3)", null, null));
    // A minus directly after a plus is read as unary: 2 + (-3) is -1.0.
    assertEquals(-1.0, eval("2+-3", null, null));
  }

  /**
   * A tokenizer state that accepts lower-case letters must end its token at the first character
   * outside that range without consuming it.
   */
  public void testTokenizerStateStopsBeforeTheEndCharacter() throws Exception {
    TokenizerState st = new TokenizerState("W");
    st.addChecker(new CharactorRangeChecker('a', 'z'));
    StringReader r = new StringReader("abc def");
    // The caller has already read the first character, a, and passes it in together with the
    // reader; the token includes it, giving abc.
    assertEquals("abc", st.getToken(r.read(), r).str);
    // The next read returns the space that ended the token, so that character stays in the reader
    // for whatever reads next.
    assertEquals(' ', r.read());
  }

  public void testStatementSeparatorCountsNewlines() throws Exception {
    StatementSeparator sep = new StatementSeparator(new StringReader("a\n;b\r\n\n;c;"));
    sep.nextStatement();
    assertEquals(0, sep.getLineNo());
    sep.nextStatement();
    assertEquals(1, sep.getLineNo());
    sep.nextStatement();
    assertEquals(3, sep.getLineNo());
  }
}
