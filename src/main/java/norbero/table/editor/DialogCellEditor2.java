/*
 * Edits a DottedName cell through a flat button that opens an OperandEditDialog built for a given
 * TestCase2. Starting an edit turns the cell value into a DottedName and shows its display text on
 * the button. Pressing the button ("edit", matched case-insensitively) reloads the dialog's
 * screens, seeds it with the current name, places it beside the button, shows it and stops
 * editing. An "owok" command from the dialog copies its operand into value. setFilterFields and
 * setRequireField pass their options straight to the dialog.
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
import norbero.operand.dialog.OperandEditDialog;
import norbero.testcase.TestCase2;
import norbero.grid.FontUtil;

public class DialogCellEditor2
        extends AbstractCellEditor
        implements TableCellEditor, ActionListener {
    private Dialog owner;
    private DottedName value;
    private JButton button;
    /**
     * Created once in the constructor and reused for every edit, so options set through
     * setFilterFields and setRequireField carry over to later edits.
     */
    private OperandEditDialog dialog;

    public DialogCellEditor2(Dialog owner, TestCase2 testCase) {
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

        dialog = new OperandEditDialog(owner, this, testCase);
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if (command.equalsIgnoreCase("edit")) {

            // Screens are reloaded on each opening, before setOperand receives the current name.
            dialog.reloadScreens();

            dialog.setOperand(value);



            dialog.setSize(360, 200);
            Point p = button.getLocationOnScreen();
            // Targets 15 pixels right of and below the button's screen corner, e.g. (200, 120)
            // gives (215, 135).
            dialog.setLocation(p.x + 15, p.y + 15);
            dialog.setVisible(true);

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

        // Accepts a DottedName or a String; a value of any other type leaves value from the
        // previous edit unchanged, and the button shows that.
        if(value instanceof DottedName){
            this.value = (DottedName) value;

        }
        else if(value instanceof String){
            String s = (String) value;
            // Blank or whitespace-only text becomes an empty DottedName; other text is passed
            // untrimmed, so " a.b" keeps its leading space.
            if(s.trim().length() == 0){
                this.value = new DottedName("");

            }
            else{
                this.value = new DottedName(s);

            }
        }

        button.setText(this.value.getDisplayText());
        button.setFont(FontUtil.DEFAULT_FONT);

        return button;
    }

    public void setFilterFields(boolean filterFields) {
        dialog.setFilterFields(filterFields);
    }

    public void setRequireField(boolean requireField) {
        dialog.setRequireField(requireField);
    }
}
