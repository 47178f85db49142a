/*
 * Edits a Token cell in a borderless text field. Starting an edit shows the cell's Token after
 * passing its text through Token.normalizeNumber. Pressing Enter (the field's "edit" action) wraps
 * the normalized text in a new Token and stops editing, and getCellEditorValue returns that Token.
 * The constructor stores integer, decimal and total length counts alongside the field.
 */
package norbero.table.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import norbero.client.Token;
import norbero.grid.FontUtil;

public class FieldTextCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private JTextField textField;


    private Token value;

    private int integerDigits;
    private int decimalDigits;
    private int maxLength;

    public FieldTextCellEditor(int integer, int decimals, int fullLength) {
        this.integerDigits = integer;
        this.decimalDigits = decimals;
        this.maxLength = fullLength;

        textField = new JTextField();
        textField.setFont(FontUtil.DEFAULT_FONT);
        textField.setActionCommand("edit");
        textField.addActionListener(this);

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equalsIgnoreCase("edit")) {

            // Typed text goes through the same normalizeNumber step as the text shown at edit
            // start, and a fresh Token replaces the cell's object rather than changing it.
            value = new Token(Token.normalizeNumber(textField.getText()));


            fireEditingStopped();
        }
    }

    @Override
    public Object getCellEditorValue() {
        return value;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = (Token) value;
        // Requires a non-null Token, since its toString supplies the text to normalize.
        textField.setText(Token.normalizeNumber(this.value.toString()));

        textField.setBorder(BorderFactory.createEmptyBorder());
        textField.setFont(FontUtil.DEFAULT_FONT);
        return textField;
    }
}
