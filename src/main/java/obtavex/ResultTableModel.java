/*
 * A table model for the search result list that keeps a reference to its search panel and makes
 * every cell read-only, so no cell can be edited.
 */
package obtavex;

import javax.swing.table.DefaultTableModel;

class ResultTableModel	extends DefaultTableModel
{
	final XEMainForm.SearchPanel panel;

	/**
	 * DefaultTableModelを継承して、検索結果一覧テーブル用のモデルを定義
	 */
	ResultTableModel( XEMainForm.SearchPanel panel, Object[] columnNames, int numRows )
	{
		super(columnNames, numRows);
		this.panel	= panel;
	}

	/** セルを編集可能にするかの設定. すべてのセルが編集不可 */
	public boolean isCellEditable(int row, int col)
	{
		return false;
	}
}
