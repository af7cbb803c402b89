/*
 * A Runnable that takes the pending tree path from the shared detail-display state and shows its
 * detail, skipping a path equal to the one shown last.
 */
package obtavex;

import javax.swing.tree.TreePath;

/**
 * @brief 詳細表示を更新する
 * @detail
 * スレッドとして実行、最新にリクエストされたものを処理する
 * 前回表示したものと同じ場合は何もしない
 */
class DispDetailTask	implements Runnable
{
	final XEMainForm.AsyncDispDetailProc proc;

	DispDetailTask( XEMainForm.AsyncDispDetailProc proc )
	{
		this.proc = proc;
	}

	/**
	 * 実行メソッド
	 */
	public void run()
	{
		if( proc.target== null ) return;
		TreePath t = proc.target;

		// The request is cleared before the detail is shown, so a request made during display is
		// kept for the next run.
		proc.target = null;
		if( t.equals(proc.latest_target) ) return;

		System.out.println( "AsyncDispDetail" );
		proc.parent.dispDetail(t, true);
		proc.latest_target = t;
	}
}
