/*
 * Supplies the processer for each rule CalcParserCreator attaches one to: unary minus,
 * multiplication, division, remainder, addition and subtraction.
 */
package elbedex;

public interface ICalcProcesserFactory {
	public Processer getMinusValueProcesser();
	public Processer getMulProcesser();
	public Processer getDivProcesser();
	public Processer getSurplusProcesser();
	public Processer getPlusProcesser();
	public Processer getMinusProcesser();
}
