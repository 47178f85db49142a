/*
 * Lets a table cell holding a KeySequence be edited through a flat, highlighted button that opens
 * a KeySequenceDialog. getTableCellEditorComponent stores the cell's sequence and labels the
 * button with its formatted text. Pressing the button ("edit") places the dialog, seeds it with
 * that sequence, shows it and ends editing. The dialog is handed this editor, and a "kswok" action
 * copies its selected key into value, which getCellEditorValue returns to the table.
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

import norbero.ui.keyseq.KeySequenceDialog;
import norbero.grid.FontUtil;
import norbero.keys.KeyCodes;
import norbero.keys.KeySequence;

public class ButtonDialogCellEditor
        extends AbstractCellEditor
        implements TableCellEditor, ActionListener {
    private Dialog owner;
    private JButton button;
    private KeySequenceDialog dialog;

    /**
     * Sequence being edited: set from the cell at each edit start, and replaced when the dialog
     * reports "kswok".
     */
    private KeySequence value;

    public ButtonDialogCellEditor(Dialog owner) {
        this.owner = owner;

        button = new JButton();
        button.setActionCommand("edit");
        button.addActionListener(this);

        // Makes the button look like a selected cell rather than a raised button: no border or
        // focus ring, highlight colours, left-aligned text, no margin.
        button.setBorderPainted(false);
        button.setBackground(SystemColor.textHighlight);
        button.setForeground(Color.WHITE);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setFocusPainted(false);

        // One dialog per editor, reused for every edit; passing this lets the dialog send "kswok"
        // back to actionPerformed.
        dialog = new KeySequenceDialog(owner, this);
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if (command == "edit") {

            dialog.setSize(300, 160);
            Point p = button.getLocationOnScreen();
            // Opens 15 pixels right of and below the button's screen corner, e.g. a button at
            // (400, 300) puts the dialog at (415, 315).
            dialog.setLocation(p.x + 15, p.y + 15);

            dialog.setSelectedKey(value);

            dialog.setVisible(true);

            // The table reads value as it stands when setVisible returns, which is the previous
            // sequence unless "kswok" has already arrived.
            fireEditingStopped();
        }
        else if (command == "kswok") {
            value = dialog.getSelectedKey();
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

        this.value = (KeySequence) value;

        button.setText(KeyCodes.formatSequence(this.value));
        button.setFont(FontUtil.DEFAULT_FONT);


        return button;
    }
}
