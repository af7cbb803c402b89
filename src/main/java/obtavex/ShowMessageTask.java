/*
 * A Runnable that puts the label's reserved message on screen but keeps the reservation, unlike
 * the flushing task.
 */
package obtavex;

/**
 * @brief メッセージラベルに予約されたメッセージを表示するためのタスク
 * @details
 * このタスクは表示のみを行い、予約は解除しない。
 * FlushMessageTaskとの同期は行わない。
 */
class ShowMessageTask	implements Runnable
{
	final XEMainForm.MessageLabel label;

	ShowMessageTask( XEMainForm.MessageLabel label )
	{
		this.label = label;
	}

	/**
	 * 実行メソッド
	 */
	public void run()
	{
		label.setText( label.reserved_str );
	}
}
