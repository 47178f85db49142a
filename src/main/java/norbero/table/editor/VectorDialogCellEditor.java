/*
 * Edits a cell holding a Vector of items through a flat button showing the item count, which opens
 * an ItemListDialog. Starting an edit stores the cell's Vector and labels the button with its
 * size, e.g. three items show "3". Pressing the button sizes the dialog, positions it with
 * WindowUtils.moveIntoScreen, loads the items and shows it, then stops editing. A "clwok" command
 * copies the dialog's items back, and getCellEditorValue returns them.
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
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import norbero.casedit.TestCaseEditor;
import norbero.a.table.ItemListDialog;
import norbero.grid.FontUtil;
import norbero.window.WindowUtils;

public class VectorDialogCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private Dialog owner;

    private JButton button;
    private ItemListDialog dialog;

    private Vector items;

    public VectorDialogCellEditor(Dialog owner, TestCaseEditor filter) {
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

        // Built once with the TestCaseEditor passed in and reused for every edit.
        dialog = new ItemListDialog(owner, "确认条目列表", this, filter);
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if (command == "edit") {

            dialog.setSize(320, 200);
            Point p = button.getLocationOnScreen();
            // Target point is 2 pixels right of and 5 below the button's screen corner, e.g. (100,
            // 50) gives (102, 55).
            WindowUtils.moveIntoScreen(dialog, p.x + 2, p.y + 5);

            // The dialog receives the current Vector each time it opens, before it becomes
            // visible.
            dialog.setItems(items);

            dialog.setVisible(true);

            fireEditingStopped();
        }
        else if (command == "clwok") {
            items = dialog.getItems();
        }
    }

    public Object getCellEditorValue() {
        return items;
    }

    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column) {

        // Requires a non-null Vector, since the button label comes from size().
        items = (Vector) value;

        button.setText(items.size() + "");
        button.setFont(FontUtil.DEFAULT_FONT);

        return button;
    }
}
