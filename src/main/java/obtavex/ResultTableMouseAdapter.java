/*
 * A mouse listener for the search result table. A double click shows the node of the row under the
 * pointer. A single left click near the cell's left edge toggles that row's check state.
 */
package obtavex;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * @brief 検索結果一覧テーブルのマウスイベントリスナ
 * @detail
 * ダブルクリックで、対象ノードを表示。
 * 左クリックで、チェックボックスがクリックされていたら、チェック状態の変更を行う。
 */
class ResultTableMouseAdapter	extends MouseAdapter
{
	final XEMainForm.SearchPanel panel;

	ResultTableMouseAdapter( XEMainForm.SearchPanel panel )
	{
		super();
		this.panel = panel;
	}

	/**
	 * マウスクリック時のイベントリスナ
	 * ダブルクリックで、対象ノードを表示。
	 * 左クリックで、チェックボックスがクリックされていたら、チェック状態の変更を行う。
	 */
	public void mouseClicked( MouseEvent evt )
	{
		if( evt.getClickCount()==2 )
		{
			int row	 = panel.rslt_tbl.rowAtPoint(evt.getPoint());
			panel.showSelNode(row, true);
		}
		else if( evt.getButton()==MouseEvent.BUTTON1 && evt.getClickCount()==1 )
		{
			// チェックボックスかな？
			int row = panel.rslt_tbl.rowAtPoint(evt.getPoint());
			int col = panel.rslt_tbl.columnAtPoint(evt.getPoint());
			Rectangle rect = panel.rslt_tbl.getCellRect(row, col, true);
		
			// The check area is a square at the cell's left edge, as wide as the cell is high;
			// e.g. a cell at x=40 with height 16 toggles only for clicks with x below 56.
			if( evt.getPoint().x < rect.x+rect.height )
			{
				panel.changeCheckState(row);
			}
		}
	}
}
