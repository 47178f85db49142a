/*
 * Edits a SwitchDef cell through a flat button that shows the value's text. Clicking the button
 * opens a KeySequenceDialog near it, preloaded with the current value. The dialog is handed this
 * editor, and an action with command swok replaces value with the dialog's entry. Once setVisible
 * returns, editing is stopped, so the table stores whatever value then holds.
 */
package norbero.table.editor;

import norbero.client.SwitchDef;
import norbero.casedit.TestCaseEditor;
import norbero.a.attr.KeySequenceDialog;
import norbero.grid.FontUtil;
import norbero.keys.KeySequence;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

public class DialogCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private Dialog owner;

	private JButton button;

	private KeySequenceDialog dialog;

	private SwitchDef value;

	private KeySequence extraData;

	public DialogCellEditor(Dialog own, TestCaseEditor editor) {
		super();
		owner = own;

		button = new JButton();
		button.setActionCommand("edit");
		button.addActionListener(this);
		button.setBorderPainted(false);
		button.setBackground(SystemColor.textHighlight);
		button.setForeground(Color.WHITE);
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.setMargin(new Insets(0, 0, 0, 0));

		button.setFocusPainted(false);
		// One dialog is built per editor and reused for every cell this editor edits.
		dialog = new KeySequenceDialog(owner, this, editor);
	}

	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		// Only the button sends the edit command. It sizes the dialog to 300 by 180 and places it
		// 15 pixels right of and below the button's top-left corner on screen.
		if (s == "edit") {
			dialog.setSize(300, 180);
			Point loc = button.getLocationOnScreen();
			dialog.setLocation(loc.x + 15, loc.y + 15);

			dialog.setEntry(value);
			dialog.setVisible(true);

			// Make the renderer reappear.
			fireEditingStopped();

		} else if (s == "swok") { // Send it to the data model
			value = dialog.getEntry();
		}
	}

	public Object getCellEditorValue() {
		return value;
	}

	public Component getTableCellEditorComponent(JTable table, Object obj, boolean isSelected, int row, int column) {
		// The value is kept from the cell, so if the dialog closes without sending swok, stopping
		// the edit writes back the unchanged SwitchDef.
		value = (SwitchDef) obj;
		button.setText(value.toString());
		button.setFont(FontUtil.DEFAULT_FONT);

		return button;
	}
}
