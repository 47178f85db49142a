/*
 * Edits an ExpressionTemplate cell as plain text. The template's toString text fills a borderless
 * field, and pressing Enter parses the text back with ExpressionTemplate.parse, stores the result
 * and ends the edit.
 */
package norbero.table.editor;

import norbero.client.ExpressionTemplate;
import norbero.grid.FontUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class ValueTextCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private JTextField input;

	private ExpressionTemplate value;

	public ValueTextCellEditor() {
		super();
		input = new JTextField();
		input.setFont(FontUtil.DEFAULT_FONT);
		input.setActionCommand("edit");
		input.addActionListener(this);
	}
	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		// The constructor sets the field's action command to edit, so this branch runs on each
		// Enter press in the field.
		if (s.equalsIgnoreCase("edit")) {
			value = ExpressionTemplate.parse(input.getText());
			fireEditingStopped();
		}
	}

	public Object getCellEditorValue() {
		return value;
	}

	public Component getTableCellEditorComponent(
		JTable table, Object obj,
		boolean isSelected, int row, int column) {

		input.setText(((ExpressionTemplate) obj).toString());
		input.setBorder(BorderFactory.createEmptyBorder());
		input.setFont(FontUtil.DEFAULT_FONT);
		return input;
	}

}
