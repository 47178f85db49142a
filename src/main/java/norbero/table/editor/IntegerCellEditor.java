/*
 * Edits an Integer cell in a borderless text field, optionally right-aligned. Starting an edit
 * shows the cell's number. Enter parses the text with Integer.valueOf and stops editing only when
 * parsing succeeds, so non-numeric text keeps the editor open. getCellEditorValue returns the last
 * parsed number, or the starting value if none was parsed. The two focus methods print messages to
 * standard output.
 */
package norbero.table.editor;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import norbero.grid.FontUtil;

public class IntegerCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener, FocusListener {
    private JTextField textField;

    /**
     * Set only by the second constructor and applied each time getTableCellEditorComponent runs.
     */
    private boolean rightAligned = false;
    
    private Integer value;

    public IntegerCellEditor() {
        textField = new JTextField();
        textField.setFont(FontUtil.DEFAULT_FONT);
        textField.setActionCommand("edit");
        textField.addActionListener(this);
        
    }

    public IntegerCellEditor(boolean rightAligned) {
        this();
        this.rightAligned = rightAligned;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equalsIgnoreCase("edit")) {
            try {
                // Text such as "12a", "" or "2147483648" (beyond the int range) throws; returning
                // here skips fireEditingStopped and keeps the old value.
                value = Integer.valueOf(textField.getText());
            } catch (Exception ex) {
                return;
            }

            fireEditingStopped();
        }
    }

    public Object getCellEditorValue() {
        return value;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = (Integer) value;
        textField.setText(((Integer) value).toString());

        textField.setBorder(BorderFactory.createEmptyBorder());
        textField.setFont(FontUtil.DEFAULT_FONT);


        if (rightAligned) {
            textField.setMargin(new Insets(0, 0, 0, 50));
            textField.setHorizontalAlignment(SwingConstants.RIGHT);
        }


        return textField;
    }

    public void focusLost(FocusEvent e) {
        System.out.println("myTextField: Focus lost");

        System.out.println("The opposite component in this focus traversal is " + e.getOppositeComponent() + ".");


    }

    public void focusGained(FocusEvent e) {
        System.out.println("myTextField: Focus gained");
    }


}
