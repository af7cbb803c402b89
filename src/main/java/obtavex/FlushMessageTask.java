/*
 * A Runnable that shows the label's reserved message, then sets the reservation to null so the
 * message is not shown again.
 */
package obtavex;

/**
 * @brief 予約されたメッセージをメッセージラベルに表示し、予約を解除するタスク
 */
class FlushMessageTask	implements Runnable
{
	final XEMainForm.MessageLabel label;

	FlushMessageTask( XEMainForm.MessageLabel label )
	{
		this.label = label;
	}

	/**
	 * 実行メソッド
	 */
	public void run()
	{
		label.setText( label.reserved_str );
		label.reserved_str = null;
	}
}
