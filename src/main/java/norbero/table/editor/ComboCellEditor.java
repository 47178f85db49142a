/*
 * Edits a KeyStroke cell with a non-editable combo box listing a name for each key index in
 * KeyCodes. Starting an edit stores the cell's KeyStroke and selects its formatted name. Choosing
 * an entry parses that name back into a KeyStroke and stops editing; getCellEditorValue returns
 * the parsed key, or the starting key when parsing gives null.
 */
package norbero.table.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import norbero.grid.FontUtil;
import norbero.keys.KeyCodes;
import norbero.keys.KeyStroke;

public class ComboCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener{
    private JComboBox combo;
    public ComboCellEditor(){
        combo = new JComboBox();
        combo.setFont(FontUtil.DEFAULT_FONT);
        // One entry per key index from 0 to KeyCodes.count() - 1, in index order.
        for(int i=0; i<KeyCodes.count(); i++){
            combo.addItem(KeyCodes.nameOf(i));

        }
        combo.setEditable(false);
        combo.addActionListener(this);
    }


    private KeyStroke value;


    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == combo){
            KeyStroke key = KeyCodes.parseKey((String) combo.getSelectedItem());
            
            
            // A null parse keeps the previous key instead of clearing the cell, yet editing still
            // stops.
            if(key != null){
                this.value = key;   
            }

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
        this.value = (KeyStroke) value;
        // Selects the entry whose text equals the formatted key; if no entry matches, the
        // uneditable combo keeps its current selection.
        combo.setSelectedItem(KeyCodes.formatKey(this.value));
                                                    
        return combo;
    }
}
