/*
 * Presents a list of confirmation steps as a three-column table: sequence number, type name and
 * the step itself. It also lets the owning dialog reorder, insert and delete steps. The vector
 * passed to setRows is stored directly, so every edit made here also changes the caller's list.
 * Each change fires a table event so the view refreshes.
 */
package norbero.a.table;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import norbero.m.worker.ConfirmStep;

/**
 * 验证参数表格的数据和格式
 */
class ParamTableModel extends AbstractTableModel {
    
    //列的名称
    private String columnNames[] = {"顺序", "确认类型", "参数"};
    
    //存储所编辑的表格数据
    private Vector rows = null;
    
    private ItemListDialog owner;
    
    public ParamTableModel(ItemListDialog owner) {
        this.owner = owner;
    }
    
    //返回列数
    public int getColumnCount() {
        return columnNames.length;
    }
    
    //返回行数
    public int getRowCount() {
        if (rows == null)
            return 0;
        return rows.size();
    }
    
    //返回某列的名称
    public String getColumnName(int col) {
        if (col >= 0 && col < columnNames.length)
            return columnNames[col];
        else
            return null;
    }
    
    //返回指定位置的数据
    public Object getValueAt(int row, int col) {
        
        if (rows == null) return null;
        
        if (row < 0 || row >= rows.size())
            return null;
        
        if (col < 0 || col >= columnNames.length)
            return null;
            
        // Column 0 is a 1-based number computed from the row index, so it renumbers itself after
        // moves and deletions; row 0 shows 1.
        if (col == 0) {
            return new Integer(row + 1);
        }
        else {
            ConfirmStep param = (ConfirmStep)rows.get(row);
            
            // Column 1 gives the type's name, while column 2 returns the whole step object rather
            // than text.
            if (col == 1) //显示类型
                return param.getTypeName();
            else if (col == 2) //显示参数
                return param;
            else
                return null;
        }
            
    }
    
    //返回指定列的类
    public Class getColumnClass(int column) {
        // Delegates to the base class, so every column reports Object as its class.
        return super.getColumnClass(column);
    }
    
    //返回表格中的数据记录数
    public int size() {
        if (rows == null)
            return 0;
        else
            return rows.size();
    }
    
    public boolean isCellEditable(int row, int col) {
        if (col > 0) //允许编辑除了序号以外的别的单元格
            return true;
        else
            return false;
    }
    
    public void setValueAt(Object value, int row, int col) {
        ConfirmStep param = (ConfirmStep)rows.get(row);
        if (col == 1) { //设置类型
            // Changing the type also refreshes column 2, since the step shown there has just been
            // modified.
            param.setTypeByName((String)value);
            fireTableCellUpdated(row, 2);
        }
        else if (col == 2) { //设置参数显示
            // Copies position and text from the edited value into the existing step instead of
            // swapping it, so the caller's vector keeps the same object. For example, key 512
            // becomes row 5, column 12.
            ConfirmStep p = (ConfirmStep)value;
            param.setPosition(p.getPositionKey() / 100,
                        p.getPositionKey() % 100);
            param.setText(p.getText());
        }
        
        fireTableCellUpdated(row, col);
    }
    
    //由其他类调用，接受表格中的数据
    public void setRows(Vector rows) {
        this.rows = rows;
        //通知其他负责显示列表的组件
        fireTableDataChanged();
    }
    
    //由其他类调用，返回表格中的数据
    public Vector getRows() {
        return rows;
    }
    
    //为表格编辑添加一个确认项目参数行
    public int insertRow(int row) {
        if (rows == null)
            rows = new Vector();
        // Inserts after the given row. An out-of-range row, including -1 or any row on an empty
        // list, appends instead. With three rows, row 1 inserts at index 2 and row 7 at index 3.
        if (row >= 0 && row <= rows.size() - 1)
            row = row + 1;
        else
            row = rows.size();
        
        ConfirmStep param = new ConfirmStep(true); //创建空参数
        rows.add(row, param);
        
        fireTableDataChanged();
        // Returns the new row's index so the caller can select it.
        return row;
    }
    
    //在记录表格中删除一行
    public int removeRow(int row) {
        // Returns -1 when nothing was removed.
        if (rows == null)
            return -1;
        else if (row < 0 || row >= rows.size())
            return -1;
        
        //返回删除的行序号，以便于界面显示
        rows.remove(row);
        
        fireTableDataChanged();
        return row;
    }
    
    public int moveUp(int row) {
        if (rows == null)
            return -1;
        else if (row < 1 || row >= rows.size())
            return -1;
        
        // The first row cannot move up and gets -1. Otherwise the step is taken out and reinserted
        // one slot earlier, and its new index is returned.
        ConfirmStep param = (ConfirmStep)rows.get(row);
        rows.remove(row);
        rows.add(row - 1, param);
        
        fireTableDataChanged();
        return row - 1;
    }
    
    public int moveDown(int row) {
        if (rows == null)
            return -1;
        else if (row < 0 || row >= rows.size() - 1)
            return -1;
        
        // The last row cannot move down, because the range check above excludes index size-1.
        ConfirmStep param = (ConfirmStep)rows.get(row);
        rows.remove(row);
        rows.add(row + 1, param);
        
        fireTableDataChanged();
        return row + 1;
    }
    
    public void setParamValue(int row, int value) {
        if (rows == null)
            return;
        else if (row < 0 || row >= rows.size())
            return;
        
        ConfirmStep param = (ConfirmStep)rows.get(row);
        // Sets the type by its code and fires a full data change, which refreshes every column of
        // the table.
        param.setType(value);
        
        fireTableDataChanged();
    }
    
}
