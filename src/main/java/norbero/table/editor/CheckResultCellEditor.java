/*
 * Edits a CheckResult cell with a non-editable combo box of three fixed labels. Starting an edit
 * keeps the cell's own CheckResult as value and selects its label. Picking an entry sets that
 * object's state from the chosen label and stops editing, and getCellEditorValue hands the same
 * object back to the table.
 */
package norbero.table.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import norbero.client.CheckResult;
import norbero.grid.FontUtil;

public class CheckResultCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private JComboBox combo;
    public CheckResultCellEditor(){
        combo = new JComboBox();
        combo.setFont(FontUtil.DEFAULT_FONT);
        combo.addItem("检查失败");
        combo.addItem("缺省");
        combo.addItem("检查通过");
        
        combo.setEditable(false);
        combo.addActionListener(this);
    }

    /**
     * Placeholder until the first edit; getTableCellEditorComponent then swaps in the cell's own
     * object, which actionPerformed changes in place.
     */
    private CheckResult value = new CheckResult(0);

    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == combo){
            value.setStateFromLabel((String) combo.getSelectedItem());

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
                                                    
        // Keeps a reference rather than a copy, so later selections modify the object held by the
        // table model directly.
        this.value = (CheckResult) value;

        combo.setSelectedItem(((CheckResult) value).getLabel());
                                                    
        return combo;
    }
}
