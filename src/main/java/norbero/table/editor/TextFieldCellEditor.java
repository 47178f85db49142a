/*
 * Wraps a caller-supplied JTextField as a DefaultCellEditor and reports the field's current text
 * as the edited value. actionPerformed stops editing only when the event's source is that same
 * returned object.
 */
package norbero.table.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class TextFieldCellEditor extends DefaultCellEditor implements ActionListener {

	private JTextField textField;

	private int state = 0;

	public TextFieldCellEditor(JTextField textField) {
		super(textField);
		this.textField = textField;
	}

	public void actionPerformed(ActionEvent e) {


		if (e.getSource() == this.getCellEditorValue()) {
			this.fireEditingStopped();
		}
	}

	public Object getCellEditorValue() {
		return textField.getText();
	}

}
