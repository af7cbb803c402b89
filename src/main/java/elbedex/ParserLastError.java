/*
 * Holds one error for a whole parse run. setError may be called for every failure, and
 * getLastError gives null until the first call.
 */
package elbedex;

// 解析中に発生したエラーのうち、一番index番号の大きい部分まで到達できたエラーを解析エラーとして保持する
// すでにエラーが設定されている時は、比較して大きい方のエラーを保持とする
public class ParserLastError {

	protected ParserError crtErr = null;
	public ParserLastError(){
	
	}
	public void setError(final ParserError e){
		if(crtErr == null){
			crtErr = e;					
		}else if(crtErr.index <= e.index){
			crtErr = e;
		}
	}
	public ParserError getLastError(){
		return crtErr;
	}	
}
