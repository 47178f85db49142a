/*
 * Modal dialog that shows a value list in a two-column table above OK and Cancel buttons, both of
 * which close it. Its model builds column 0 from the row position and returns null for column 1.
 * The row count comes from a Vector that setRows creates and getRows exposes.
 */
package norbero.a.attr;

import norbero.grid.FontUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/*
 * 取值列表窗口
 */
public class ValueListDialog
    extends JDialog implements ActionListener{
    private JTable valueTable;
    private ValueTableModel tableModel;


    public ValueListDialog(Frame parent,String title){
        // modal
        super(parent,title,true);

        // Builds the table, scroll pane and button panel once, when the dialog is constructed.
        initComponents();
    }

    private void initComponents(){
        getContentPane().setLayout(new BorderLayout(0,1));

        this.tableModel = new ValueTableModel();
        // Both overrides read the cell value and then defer to JTable's default choice of renderer
        // and editor.
        this.valueTable = new JTable(tableModel){
            public TableCellRenderer getCellRenderer(int row,int column){
                Object value = getValueAt(row,column);
                boolean booleanTag = (value instanceof Integer);
                return super.getCellRenderer(row,column);
            }

            public TableCellEditor getCellEditor(int row,int columnIndex){
                Object value = getValueAt(row,columnIndex);
                boolean booleanTag = (value instanceof Integer);
                return super.getCellEditor(row,columnIndex);
            }
        };
        this.valueTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.valueTable.getTableHeader().setFont(FontUtil.DEFAULT_FONT);

        // Widths are applied only when the column model has exactly four columns.
        if (this.valueTable.getColumnModel().getColumnCount() == 4){
            this.valueTable.getColumnModel().getColumn(0).setPreferredWidth(40);
            this.valueTable.getColumnModel().getColumn(1).setPreferredWidth(160);
            this.valueTable.getColumnModel().getColumn(2).setPreferredWidth(80);
            this.valueTable.getColumnModel().getColumn(3).setPreferredWidth(160);
        }

        this.valueTable.setFont(FontUtil.DEFAULT_FONT);
        this.valueTable.setShowGrid(true);

        JScrollPane tableScroll = new JScrollPane();
        tableScroll.setViewportView(this.valueTable);

        JPanel panel = new JPanel();
        getContentPane().add(tableScroll,BorderLayout.CENTER);
        getContentPane().add(panel,BorderLayout.SOUTH);

        JButton okButton = new JButton("确认");
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        JButton cancelButton = new JButton("取消");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        panel.add(okButton);
        panel.add(cancelButton);

        norbero.grid.FontUtil.applyDefaultFont(this);
    }

    /**
     * Handles the ok and cancel commands set below, and each of them disposes the dialog; other
     * commands do nothing.
     */
    public void actionPerformed(ActionEvent e){
        String command = e.getActionCommand();
        if (command==( "ok"))
            dispose();
        else if (command==( "cancel"))
            dispose();
    }

    /**
     * The row count follows the size of the rows Vector, and column 0 shows the row index as an
     * Integer.
     */
    class ValueTableModel
        extends AbstractTableModel {
        private String[] columnNames = {
            "属性",
            "属性值"};

        /**
         * Null until setRows receives a non-null array; null means zero rows.
         */
        private java.util.Vector rows = null;

        public ValueTableModel(){
            super();
        }

        public int getColumnCount(){
            return this.columnNames.length;
        }

        public int getRowCount(){
            if (this.rows == null)
                return 0;

            return this.rows.size();
        }

        public String getColumnName(int column){
            if (column >= 0 && column < this.columnNames.length)
                return this.columnNames[column];

            return null;
        }

        /**
         * For a valid row, column 0 gives the row number, e.g. row 3 gives Integer 3; column 1 and
         * out-of-range cells give null.
         */
        public Object getValueAt(int row,int column){
            if (this.rows == null)
                return null;

            if (row >= 0 && row < this.rows.size()){
                if (column >= 0 && column < this.columnNames.length){
                    if (column == 0){
                        return new Integer(row);
                    } else{
                        return null;
                    }
                }

                return null;
            }
            return null;
        }

        public Class getColumnClass(int columnIndex){
            return super.getColumnClass(columnIndex);
        }

        /**
         * Same count as getRowCount: zero when rows is null.
         */
        public int getEntryCount(){
            if (this.rows == null)
                return 0;

            return this.rows.size();
        }

        /**
         * Column 0 (the row number) is read-only, and each later column is editable.
         */
        public boolean isCellEditable(int row,int columnIndex){
            if (columnIndex > 0){
                return true;
            } else{
                return false;
            }
        }

        /**
         * Fires a cell-update event for this cell so that listening views refresh it.
         */
        public void setValueAt(Object aValue,int row,int columnIndex){
            this.fireTableCellUpdated(row,columnIndex);
        }

        /**
         * Null clears the model without firing an event. Otherwise a new Vector with capacity
         * values.length replaces the old one and a data-changed event is fired; the row count
         * follows the Vector's size, not its capacity.
         */
        public void setRows(Object[][] values){
            if (values == null){
                this.rows = null;
                return;
            }

            this.rows = new Vector(values.length);
            for (int row = 0;row < values.length;row++){
            }
            this.fireTableDataChanged();
        }

        /**
         * Returns the model's own Vector, not a copy, or null when the model has been cleared.
         */
        public java.util.Vector getRows(){
            return this.rows;
        }
    }

}
