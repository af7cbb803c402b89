/*
 * A Runnable that blanks the message label when it runs; it leaves any reserved message in place
 * and takes no lock.
 */
package obtavex;

/**
 * @brief メッセージラベルのメッセージを消去するタスク
 * @details
 * FlushMessageTaskやShowMessageTaskとの同期は行なわれない。
 */
class ClearLabelTask	implements Runnable
{
	final XEMainForm.MessageLabel label;

	ClearLabelTask( XEMainForm.MessageLabel label )
	{
		this.label = label;
	}

	/**
	 * 実行メソッド
	 */
	public void run()
	{
		label.setText( "" );
	}
}
