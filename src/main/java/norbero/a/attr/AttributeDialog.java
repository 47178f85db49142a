/*
 * A modal dialog that shows attribute rows as an editable two-column name/value table and records
 * which rows the user edits. The caller loads rows with setData, where each row is a name, a value
 * and a Boolean edit flag. Cells holding a SwitchDef open the shared DialogCellEditor, and any
 * other cell uses the table's default editor. The OK and Cancel buttons only forward their
 * commands to the caller's listener. That listener closes the dialog and reads the results through
 * getAttributeName and getCheckedValues.
 */
package norbero.a.attr;

import norbero.casedit.TestCaseEditor;
import norbero.client.SwitchDef;
import norbero.table.editor.DialogCellEditor;
import norbero.grid.FontUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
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

/**
 *  属性复选窗口
 */

public class AttributeDialog extends JDialog {
    //表格
    private JTable table;
    /**
     * Holds the rows and the per-row changed flags, and the table reads and writes every cell
     * through it.
     */
    private AttributeTableModel model;
    private JScrollPane scrollPane;
    private DialogCellEditor cellEditor;

    public AttributeDialog( Frame parent, String title, ActionListener listener, TestCaseEditor editor ) {
        super( parent, title, true );
        // Built with this dialog and the test case editor. The table override below returns this
        // one instance for every SwitchDef cell.
        cellEditor = new DialogCellEditor( this, editor );
        model = new AttributeTableModel();
        table = new JTable( model ){
            public TableCellEditor getCellEditor( int row, int col ) {
                // The editor is chosen from the cell's runtime value, not from its column. For
                // example, a value-column cell holding a SwitchDef gets the dialog editor, while a
                // String next to it gets the default editor for Object.
                if( getValueAt( row, col ) instanceof SwitchDef ) {
                    return AttributeDialog.this.cellEditor;
                }else {
                    return super.getCellEditor( row, col );
                }
            }
        };

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setFont( FontUtil.DEFAULT_FONT );
        // The model always reports its two column names, so this branch runs. The widths are
        // preferred widths, and the user can still resize the columns.
        if( table.getColumnModel().getColumnCount() == 2 ) {
            table.getColumnModel().getColumn( 0 ).setPreferredWidth( 40 );
            table.getColumnModel().getColumn( 1 ).setPreferredWidth( 160 );
        }
        table.setFont( FontUtil.DEFAULT_FONT );
        table.setShowGrid( true );
        scrollPane = new JScrollPane();
        scrollPane.setViewportView( table );

        JPanel buttonPanel = new JPanel();
        JButton ok = new JButton( "确认" );
        ok.setActionCommand( "tsfpwok" );
        // The dialog registers no handler of its own for these buttons. The caller's listener must
        // tell the two commands apart and dispose the dialog itself.
        ok.addActionListener( listener );
        JButton cancel = new JButton( "取消" );
        cancel.setActionCommand( "tsfpwcancel" );
        cancel.addActionListener( listener );
        buttonPanel.add( ok );
        buttonPanel.add( cancel );

        getContentPane().setLayout( new BorderLayout( 0, 1 ) );
        getContentPane().add( scrollPane, BorderLayout.CENTER );
        getContentPane().add( buttonPanel, BorderLayout.SOUTH );
        FontUtil.applyDefaultFont( this );
    }

    /**
     * Replaces every row and clears all changed flags. Each input row must have at least three
     * elements, and the third must be a Boolean.
     */
    public void setData( Object data[][] ) {
        model.setData( data );
    }

    /**
     * Reads the value column of row 0, so callers must put the attribute name there. Call it only
     * after setData has loaded at least one row.
     */
    public String getAttributeName() {
        return model.getName();
    }

    /**
     * Returns null rather than an empty Vector when no row was edited, so callers must check for
     * null.
     */
    public Vector getCheckedValues() {
        return model.getChangedValues();
    }

    //简易表格模式
    /**
     *  简易模式, 输入每行三列，依次是属性名、属性值和是否可编辑标记.
     *
     */
    class AttributeTableModel extends AbstractTableModel {
        /**
         * Only these two columns are shown. getValueAt bounds the column by this array, so a third
         * slot in a data row is never displayed.
         */
        private String[]     columnNames = { "属性", "属性值"};
        private Object[][]   data        = null;
        /**
         * Per-row flags copied from the third input column. Each flag must be non-null, because
         * isCellEditable unboxes it.
         */
        private Boolean []   editable = null;
        private boolean[]    changed = null;

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            if( data==null ) return 0;
            else return data.length;
        }

        public String getColumnName( int col ) {
            if( col>=0 && col<columnNames.length ) {
                return columnNames[ col ];
            }else return null;
        }

        public Object getValueAt( int row, int col ) {
            if( data==null ) return null;
            if( row>=0 && row < data.length ) {
                if( col >= 0 && col < columnNames.length ) {
                    return data[ row ][ col ];
                }else return null;
            }else return null;
        }

        public Class getColumnClass( int col ) {
            return super.getColumnClass( col );
        }

        /**
         * Only the value column of rows flagged true can be edited. Before setData runs, no cell
         * is editable.
         */
        public boolean isCellEditable( int row, int col ) {
            if( editable==null ) return false;
            if( col > 0 && editable[ row ] ) return true;
            else return false;
        }

        /**
         * JTable calls this when an edit is committed. The row is marked changed even if the new
         * value equals the old one.
         */
        public void setValueAt( Object value, int row, int col ) {
            data[ row ][ col ] = value;
            changed[ row ] = true;
            fireTableCellUpdated( row, col );
        }
        //设置数据内容，第三列为可编辑标记.
        public void setData( Object tempData[][] ) {
            // Copies the rows into fresh arrays, so later changes to the caller's array do not
            // reach the model. For example, the input {{"a","x",TRUE}} becomes data
            // {{"a","x",null}}, editable {TRUE} and changed {false}.
            data = new Object[ tempData.length ][ 3 ];
            editable = new Boolean[ tempData.length ];
            changed = new boolean[ tempData.length ];
            for( int i = 0 ; i < tempData.length ; i ++ ) {
                data[ i ][ 0 ] = tempData[ i ][ 0 ];
                data[ i ][ 1 ] = tempData[ i ][ 1 ];
                editable[ i ] = (Boolean )tempData[ i ][ 2 ];
                changed[ i ] = false;
            }
            fireTableDataChanged();
        }

        /**
         * Returns zero before setData has run. getChangedValues uses the result both to return
         * null early and to size its Vector.
         */
        private int countChanged() {
            if( changed == null ) return 0;
            int count = 0;
            for( int i = 0 ; i < changed.length ; i ++ )
                if( changed[ i ] ) count ++;
            return count;
        }
        //返回属性名称
        public String getName() {
            return (String )data[ 0 ][ 1 ];
        }
        //获得修改的属性值列表
        public Vector getChangedValues() {
            // Collects edited values in row order. For example, if rows 0 and 2 were edited, the
            // result is [data[0][1], data[2][1]] in a Vector with capacity 2.
            if( countChanged() == 0 ) return null;
            Vector result = new Vector( countChanged() );
            for( int i = 0 ; i < data.length ; i ++ ) {
                if( changed[ i ] ) result.add( data[ i ][ 1 ] );
            }
            return result;
        }
    } //end-of-model
}
