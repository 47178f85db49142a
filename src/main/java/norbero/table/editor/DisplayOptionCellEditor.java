/*
 * Edits a text cell by picking one of three fixed labels from a non-editable combo box. Opening
 * the editor selects the cell's current text, and choosing an item stores its label and ends the
 * edit straight away.
 */
package norbero.table.editor;

import norbero.grid.FontUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class DisplayOptionCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private JComboBox combo = new JComboBox();

	private String value;

	public DisplayOptionCellEditor() {

		combo.setFont(FontUtil.DEFAULT_FONT);
		combo.addItem("连接状态");
		combo.addItem("光标位置");
		combo.addItem("屏幕显示");
		combo.setEditable(false);
		combo.addActionListener(this);

	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == combo) {
			value = (String) combo.getSelectedItem();
			fireEditingStopped();
		}
	}

	public Object getCellEditorValue() {
		return value;
	}

	public Component getTableCellEditorComponent(JTable table, Object obj, boolean isSelected, int row, int column) {
		// value keeps the passed text, so getCellEditorValue returns it unchanged if no item is
		// picked.
		value = (String) obj;
		combo.setSelectedItem(value);
		return combo;
	}
}
