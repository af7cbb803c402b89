/*
 * Receives two kinds of text from callers: a status message and a progress message.
 */
package obtavex;

public interface IStatusReceiver {
	public void setMessage(String s);
	public void setProgressMsg(String s);
}
