/*
 * Edits a flow-action cell with a two-entry combo box, converting between the label the table
 * stores and an int code through FlowAction. The cell's text is parsed to a code when editing
 * starts, a selection parses the chosen label, and getCellEditorValue turns the code back into a
 * label.
 */
package norbero.table.editor;

import norbero.project2.batch.FlowAction;
import norbero.grid.FontUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Exception handling method cell editor.
 *
 */
public class ErrorActionCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private JComboBox combo = new JComboBox();

	private int value;

	public ErrorActionCellEditor() {

		combo.setFont(FontUtil.DEFAULT_FONT);
		combo.addItem("中止");
		combo.addItem("继续");
		combo.setEditable(false);
		combo.addActionListener(this);
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == combo) {
			value = FlowAction.parseAction((String)combo.getSelectedItem());
			fireEditingStopped();
		}
	}

	public Object getCellEditorValue() {
		return FlowAction.actionName(value);
	}

	public Component getTableCellEditorComponent(JTable table, Object obj, boolean isSelected, int row, int column) {
		// Because of the round trip through parseAction and actionName, the combo shows the name
		// actionName gives for the parsed code, not the raw cell text.
		value = FlowAction.parseAction((String)obj);
		combo.setSelectedItem(FlowAction.actionName(value));
		return combo;
	}
}
