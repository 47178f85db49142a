/*
 * Edits a CompareOperator cell with a non-editable combo box of six fixed operator labels.
 * Starting an edit keeps the cell's own CompareOperator and selects the entry equal to its text.
 * Choosing an entry writes that label into the same object with setText and stops editing, and
 * getCellEditorValue returns the object.
 */
package norbero.table.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import norbero.client.CompareOperator;
import norbero.grid.FontUtil;

public class OperatorCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private JComboBox combo;
    public OperatorCellEditor(){
        combo = new JComboBox();
        combo.setFont(FontUtil.DEFAULT_FONT);
        combo.addItem("match/等于");
        combo.addItem("小于");
        combo.addItem("小于或等于");
        combo.addItem("大于");
        combo.addItem("大于或等于");
        combo.addItem("不等于");
        combo.setEditable(false);
        
        combo.addActionListener(this);
    }

    /**
     * Placeholder until the first edit; afterwards it is the cell's own object, changed in place
     * by actionPerformed.
     */
    private CompareOperator value = new CompareOperator();

    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == combo){
            value.setText((String) combo.getSelectedItem());

            fireEditingStopped();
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
        this.value = (CompareOperator) value;
        // If getText matches no label, the uneditable combo keeps whichever entry was selected
        // before.
        combo.setSelectedItem(this.value.getText());
        return combo;
    }
}
