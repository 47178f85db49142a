/*
 * Edits a text-like cell in a borderless field and checks or trims the text when the table asks
 * for the value. Starting an edit turns an Integer, Token, ExpressionTemplate, EncodedString or
 * String into display text. Enter stops editing, while getCellEditorValue rebuilds result from the
 * field text on every call according to mode and maxLength; getText returns that rebuilt text.
 * setMode and setMaxLength ignore out-of-range arguments.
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

import norbero.client.EncodedString;
import norbero.client.ExpressionTemplate;
import norbero.client.Token;
import norbero.grid.FontUtil;
import norbero.keys.KeyCodes;

public class ValidatedTextCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener{
    private JTextField textField = new JTextField();

    // 0: integer, 3: decimal number, 4: key definition, 1 and 2: free text
    private int mode = 1;

    private EncodedString result;

    /**
     * Stays 0 until setMaxLength is called; with 0, every mode except key definitions and dotted
     * decimals cuts the text to empty.
     */
    private int maxLength;

    public ValidatedTextCellEditor(){
        textField.setFont(FontUtil.DEFAULT_FONT);
        textField.setActionCommand("edit");
        textField.addActionListener(this);

    }

    public void setMaxLength(int maxLength){
        if(maxLength >= 0){
            this.maxLength = maxLength;
        }
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equalsIgnoreCase("edit")) {
            result = new EncodedString(textField.getText());

            fireEditingStopped();
        }
    }

    public void setMode(int mode) {
        if (mode >= 0 && mode <= 4) {
            this.mode = mode;
        }
    }

    public Object getCellEditorValue() {
        String input = textField.getText();
        try {


            switch (mode) {
                case 0:
                    // Empty text counts as zero and other non-integer text ends in the catch as
                    // "0"; parsing only checks, so "007" stays "007".
                    if (input.length() == 0) {
                        input = "0";
                    }

                    Integer.parseInt(input);
                    break;
                case 1:
                case 2:
                case 4:

                    break;
                case 3:

                    if (input.length() == 0) {
                        input = "0";
                    }

                    int dotAt = input.indexOf(".");
                    // Text with two or more dots, such as "1.2.3", becomes "0" before parsing.
                    if (input.substring(dotAt + 1).indexOf(".") != -1 && dotAt != -1) {
                        input = "0";
                    }

                    Double.parseDouble(input);
                    break;
                default:
                    input = "";
                    break;
            }

        } catch (NumberFormatException nfe) {
            input = "0";
        }
        finally {

            // A dotted decimal gets one extra character for the dot: with maxLength 5, "123.4567"
            // is cut to "123.45".
            if(mode == 3 && input.indexOf(".") != -1){

                if(input.length() > maxLength + 1){
                    input = input.substring(0, maxLength + 1);
                }

            }
            else if(mode == 4){
                // Key definitions are not cut to maxLength; text that KeyCodes.parse rejects
                // becomes empty.
                if(KeyCodes.parse(input) == null){
                    input = "";
                }
            }
            else if(input.length() > maxLength){
                input = input.substring(0, maxLength);
            }

            result = new EncodedString(input);
        }


        return result;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        String actualValue;
        if (value instanceof Integer) {
            actualValue = value.toString();
        }
        else if (value instanceof Token) {
            actualValue = value.toString();
        }
        else if (value instanceof ExpressionTemplate) {
            actualValue = value.toString();
        }
        else if (value instanceof EncodedString) {
            actualValue = ((EncodedString) value).getRaw();
        }
        else if (value instanceof String) {
            actualValue = (String) value;
        }
        else {
            actualValue = "";
        }


        textField.setText(actualValue);

        textField.setBorder(BorderFactory.createEmptyBorder());
        textField.setFont(FontUtil.DEFAULT_FONT);
        return textField;
    }

    public String getText() {
        // Runs the full check each call, so it can differ from the field: in mode 0 with maxLength
        // 3, "abc" gives "0".
        return ((EncodedString) getCellEditorValue()).getRaw();
    }
}
