/*
 * Edits a Boolean table cell with a check box centred in a highlight-coloured panel. The cell's
 * value seeds the box when editing starts, and every toggle stores the new state and ends the edit
 * at once, so getCellEditorValue hands the table the toggled value.
 */
package norbero.table.editor;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class BooleanCellEditor extends AbstractCellEditor implements TableCellEditor, ItemListener {

	private JPanel panel;
	private JCheckBox checkBox;
	private Boolean value;

	public BooleanCellEditor() {
		panel = new JPanel();
		checkBox = new JCheckBox();
		checkBox.addItemListener(this);
	}

	public void itemStateChanged(ItemEvent e) {
		value = new Boolean(e.getStateChange() == ItemEvent.SELECTED);
		fireEditingStopped();
	}

	public Object getCellEditorValue() {
		return value;
	}

	public Component getTableCellEditorComponent(JTable table, Object obj, boolean isSelected, int row, int column) {
		// Casting and then unboxing means the cell must hold a non-null Boolean, or this throws.
		value = (Boolean) obj;
		checkBox.setSelected(value.booleanValue());
		checkBox.setBackground(SystemColor.textHighlight);
		checkBox.setBorder(null);
		
		panel.setBackground(SystemColor.textHighlight);
		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 2));
		panel.add(checkBox);

		return panel;
	}

}
