/*
 * Edits a ConfirmStep cell in one of two ways, chosen by the step's type. Type 0 gets a combo box
 * of two connection labels; a pick writes the parsed choice into the step through setConnecting
 * and ends the edit. Any other type gets a flat button showing the step's value text, which opens
 * a shared ParamEditDialog loaded with the step. An action with command cpwok from that dialog
 * replaces the step with the dialog's result. In both cases getCellEditorValue returns the step
 * held in value.
 */
package norbero.table.editor;

import norbero.casedit.TestCaseEditor;
import norbero.a.table.ParamEditDialog;
import norbero.grid.FontUtil;
import norbero.m.worker.ConfirmStep;
import norbero.window.WindowUtils;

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
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

public class OnlineStatusCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private JComboBox combo = new JComboBox();

	private JButton button;

	private ParamEditDialog dialog;

	private ConfirmStep value;

	public OnlineStatusCellEditor(Dialog dialog, TestCaseEditor editor) {

		combo.setFont(FontUtil.DEFAULT_FONT);
		combo.addItem("在线");
		combo.addItem("离线");
		combo.setEditable(false);
		combo.addActionListener(this);

		button = new JButton();
		button.setActionCommand("edit");
		button.addActionListener(this);
		button.setBorderPainted(false);
		button.setBackground(SystemColor.textHighlight);
		button.setForeground(Color.WHITE);
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.setMargin(new Insets(0, 0, 0, 0));

		button.setFocusPainted(false);
		this.dialog = new ParamEditDialog(dialog, this, editor);
	}

	public void actionPerformed(ActionEvent evt) {

		String s = evt.getActionCommand();
		if (evt.getSource() == combo) {
			// The step object passed in by the table is changed in place, so it already carries
			// the new state before editing stops.
			value.setConnecting(ConfirmStep.parseConnecting((String) combo.getSelectedItem()));
			fireEditingStopped();
		} else if (evt.getSource() == button) {

			dialog.setParam(value);

			Point loc = button.getLocationOnScreen();
			// The dialog's target position is 15 pixels right of the button's left edge and level
			// with its bottom edge; only after that is it sized to 360 by 145 and shown.
			WindowUtils.moveIntoScreen(dialog, loc.x + 15, loc.y + button.getHeight());
			dialog.setSize(360, 145);
			dialog.setVisible(true);

			// Make the renderer reappear.
			fireEditingStopped();

		} else if (s == "cpwok") {
			value = dialog.getParam();
		}
	}

	public Object getCellEditorValue() {
		return value;
	}

	public Component getTableCellEditorComponent(JTable table, Object obj, boolean isSelected, int row, int column) {
		value = (ConfirmStep) obj;
		if (value.getType() == 0) {
			combo.setSelectedItem(value.getConnectingText());
			return combo;
		} else {
			button.setText(value.getValueText());
			return button;
		}
	}
}
