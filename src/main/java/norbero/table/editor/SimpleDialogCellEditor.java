/*
 * Edits a DottedName cell through a flat button that opens an OperandPickDialog built for a
 * TestBatch. Starting an edit stores the cell's name and shows its display text on the button.
 * Pressing the button ("edit", matched case-insensitively) sizes and places the dialog, shows it,
 * then stops editing. An "owok" command from the dialog copies its operand into value, which
 * getCellEditorValue returns.
 */
package norbero.table.editor;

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

import norbero.client.DottedName;
import norbero.operand.dialog.OperandPickDialog;
import norbero.project2.batch.TestBatch;
import norbero.grid.FontUtil;

public class SimpleDialogCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private Dialog owner;
    private DottedName value;
    private JButton button;
    private OperandPickDialog dialog;

    public SimpleDialogCellEditor(Dialog owner, TestBatch testBatch) {
        this.owner = owner;

        button = new JButton();
        button.setActionCommand("edit");
        button.addActionListener(this);
        
        button.setBorderPainted(false);
        button.setBackground(SystemColor.textHighlight);
        button.setForeground(Color.WHITE);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setFocusPainted(false);
        // One dialog per editor, reused across edits, so setWide affects every later opening.
        dialog = new OperandPickDialog(owner, this, testBatch);
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if (command.equalsIgnoreCase("edit")) {

            dialog.setSize(360, 200);
            Point p = button.getLocationOnScreen();
            // Targets 15 pixels right of and below the button's screen corner, e.g. (300, 80)
            // gives (315, 95).
            dialog.setLocation(p.x + 15, p.y + 15);
            dialog.setVisible(true);

            // The table reads value when setVisible returns, so it holds the dialog's operand only
            // if "owok" was handled before then.
            fireEditingStopped();
        }
        else if (command.equalsIgnoreCase("owok")) {
            value = dialog.getOperand();
        }
    }

    public Object getCellEditorValue() {
        return value;
    }

    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column) {

        // Requires a non-null DottedName; unlike text-accepting editors, a String cell value is
        // not converted here.
        this.value = (DottedName) value;

        button.setText(this.value.getDisplayText());
        button.setFont(FontUtil.DEFAULT_FONT);

        return button;
    }

    public void setWide(boolean wide) {
        dialog.setWide(wide);
    }
}
