/*
 * When the user picks a macro, a macro with exactly one parameter disables the search text and
 * searches at once; any other macro re-enables the text.
 */
package obtavex;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MacroSelectListener	implements ActionListener
{
	final XEMainForm.SearchPanel panel;

	MacroSelectListener( XEMainForm.SearchPanel panel )
	{
		this.panel=panel;
	}

	public void actionPerformed( ActionEvent e )
	{
		// Events fired while the source component does not hold focus are ignored.
		if ( ((Component)e.getSource()).isFocusOwner() )
		{
			// マクロが切り替わったとき、引数をとるかどうかで検索窓の状態を変更する
			MacroCommand cmd	= (MacroCommand)panel.cmbMacroSelect.getSelectedItem();
			// コマンド一覧の入れ替え中は選択がない
			if ( cmd == null ) return;
			if ( cmd.getParamCount() == 1 )
			{
				panel.txSearchString.setEnabled(false);
				panel.search();
			}
			else
			{
				panel.txSearchString.setEnabled(true);
			}
		}
	}
}
