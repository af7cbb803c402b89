/*
 * Builds the grammar for arithmetic expressions with remainder and returns its top rule, siki. A
 * unit is a unary minus, a parenthesised expression or the caller's minUnit. Units joined by *, /
 * or % form divMulUnit, and a divMulUnit followed by any number of + or - tails forms siki.
 * Multiplicative operators sit inside divMulUnit and additive ones only join divMulUnits, so * / %
 * bind tighter than + -. The factory supplies the processer for each of the six operator rules, so
 * what a match computes is decided by the caller.
 */
package elbedex;

// 四則演算（と余り算）の式を解析するパーサーを組み立てる
public class CalcParserCreator {
	public static Parser getCalcParser(Parser minUnit,ICalcProcesserFactory factory){
		Sequence kakko = new Sequence("kakko");
	
		// 式として扱う値ユニット
		// ユニット
		//  マイナス符号　
		//  かっこ
		//  数値単体（Literalも可)
		Selection unit = new Selection("unit");
		//  マイナス符号　＜マイナス単位＞
		Sequence minusValue =  new Sequence("minusValue");	
		// Unary minus applies to any unit: a value, a parenthesised group or another minus.
		minusValue.add(new Symbol("-"));
		minusValue.add(unit);			
		minusValue.setProcesser(factory.getMinusValueProcesser());
		unit.add(minusValue);
		
		// 単体の数値、あるいはかっこ
		unit.add(kakko);
		unit.add(minUnit);		
	
		// 掛け算
		Sequence mul = new Sequence("mul");
		// <掛け算>={＜単位＞}＞＊＜掛け算＞
		mul.add(new Symbol("*"));
		mul.add(unit);
		mul.setProcesser(factory.getMulProcesser());	
		
		// 割り算
		Sequence div = new Sequence("div");
		// <割り算>={＜単位＞}＞/＜割り算＞
		div.add(new Symbol("/"));
		div.add(unit);
		div.setProcesser(factory.getDivProcesser());
			
		// 余り計算
		Sequence surplus = new Sequence("surplus");
		// <余り算>={＜単位＞}＞%＜余り算＞
		surplus.add(new Symbol("%"));
		surplus.add(unit);
		surplus.setProcesser(factory.getSurplusProcesser());
		
		// 掛け算、割り算、あるいは余り算のいずれか一つ
		Selection MulOrDiv = new Selection(mul,div);
		MulOrDiv.add(surplus);
		
		// {＜単位＞}＞{＜割り算(掛け算／余り算)＞}の連続
		Sequence divMulUnit = new Sequence("divMulUnit");
		divMulUnit.add(unit);
		// Each tail is an operator and one unit. For example, 2*3%4 is unit 2 followed by the
		// tails *3 and %4, with the mul and surplus processers attached to those tails.
		divMulUnit.add(new Repetition("mulOrDiv",MulOrDiv));	
				
		// 足し算
		Sequence plus = new Sequence("plus");
		// {＜＜単位＞＞＜割り算＞＞}＞＋＜足し算＞
		plus.add(new Symbol("+"));
		plus.add(divMulUnit);	
		plus.setProcesser(factory.getPlusProcesser());		
				
		// 引き算
		Sequence minus = new Sequence("minus");
		// {＜＜単位＞＞＜割り算＞＞}＞－＜引き算＞
		minus.add(new Symbol("-"));
		minus.add(divMulUnit);	
		minus.setProcesser(factory.getMinusProcesser());	
		
		// 足し算、あるいは引き算のいずれか一方
		Selection plusOrMinus = new Selection("plusOrMinus",plus,minus);	
		
		// {＜足し算＞}の連続
		Parser siki = new Sequence("siki");
		siki.add(divMulUnit);
		// siki is a first term plus repeated +/- tails. For example, 1-2*3 is the term 1 followed
		// by a minus tail whose term is 2*3.
		siki.add(new Repetition(plusOrMinus));
		
		// <かっこ>＝{＜<式>＞}
		kakko.add(new Symbol("("));
		// kakko is created first because unit must refer to it, and it is filled only here because
		// it has to contain siki. This closes the recursion ( siki ) → unit → siki.
		kakko.add(siki);
		kakko.add(new Symbol(")"));
		
		// Returning siki rather than kakko means input at the top level needs no surrounding
		// parentheses.
		return siki;
		
	}
	
}
