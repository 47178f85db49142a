/*
 * A modal dialog for editing a field's properties, shown as key/value rows. The caller sets a
 * target object, a title and rows through setFieldData, where each row is a key, a value and a
 * Boolean edit flag. Each cell's renderer is chosen from the type of its value, but its editor is
 * chosen from its row index, so the caller must pass rows in a fixed order. When the type editor
 * reports a type change through onPage, the model resets the default-value row and the
 * input-validation flag. On OK, the changed rows plus one entry for the selected row are passed to
 * a FieldDef or EntryZone target. On delete, the dialog asks for confirmation and records the
 * answer in the public deleted flag.
 */
package norbero.a.attr;

import norbero.casedit.TestCaseEditor;
import norbero.client.CheckResult;
import norbero.client.DataType;
import norbero.client.EncodedString;
import norbero.client.ExpressionTemplate;
import norbero.client.FieldDef;
import norbero.client.Token;
import norbero.event.BaseEvent;
import norbero.event.PageListener;
import norbero.event.PointEvent;
import norbero.l.b.a.EntryZone;
import norbero.ui.AppContext;
import norbero.table.editor.BooleanCellEditor;
import norbero.table.editor.ComboCellEditor;
import norbero.table.editor.DialogCellEditor2;
import norbero.table.editor.TypeCellEditor;
import norbero.table.editor.ValidatedTextCellEditor;
import norbero.ui.render.CheckBoxCellRenderer;
import norbero.ui.render.DescriptionCellRenderer;
import norbero.ui.render.IntegerCellRenderer;
import norbero.ui.render.KeyCellRenderer;
import norbero.ui.render.LabelCellRenderer;
import norbero.ui.render.NameCellRenderer;
import norbero.ui.render.ToStringCellRenderer;
import norbero.ui.render.ValueCellRenderer;
import norbero.grid.FontUtil;
import norbero.keys.KeyStroke;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 *  字段属性界面
 *
 * 处理对象通过setTarget/getTarget指定，一般是FieldDef或EntryZone。
 * 用户点击确认后，修改过的属性以[字段名称][字段值]的形式提交给处理对象。
 *
  */

public class FieldPropertiesDialog extends JDialog implements PageListener, ActionListener {
    //字段名称或名区顶部展示区
    private JLabel title;
    //删除字段按钮
    private JButton deleteButton;
    //属性值表格
    private JTable fieldTable;
    /**
     * Holds the rows, the edit flags and the changed flags. The table renderers, the editors and
     * commitChanges all read through it.
     */
    private PropertyTableModel model;
    //滚动面板
    private JScrollPane scrollPane;
    //属性值渲染器
    private CheckBoxCellRenderer   booleanRenderer;
    private IntegerCellRenderer    integerRenderer;
    private KeyCellRenderer        typeRenderer;
    private LabelCellRenderer      checkResultRenderer;
    private ValueCellRenderer     floatRenderer;
    private DescriptionCellRenderer  keyRenderer;
    private NameCellRenderer          nameRenderer;
    private ToStringCellRenderer         sequenceRenderer;
    //属性值编辑器
    private BooleanCellEditor     booleanEditor;
    private TypeCellEditor         typeEditor;
    private ComboCellEditor       comboEditor;
    private ValidatedTextCellEditor   defaultValueEditor;
    /**
     * Created only when a TestCaseEditor instance exists, so it can be null.
     */
    private DialogCellEditor2      fieldEditor;
    /**
     * Its text is seeded by setRows or setFieldName. commitChanges reads it back when the selected
     * row's key is "名称".
     */
    private  ValidatedTextCellEditor	nameEditor;//名称编辑
    /**
     * Passed to typeEditor.setMode each time row 1 starts an edit. setTypeIndex updates it and
     * also the default-value editor's mode.
     */
    private int typeIndex=0;//当前修改类型
    //处理对象
    private Object target;
    //标记当前操作是否为删除行为
    public boolean deleted = false;

    /**
     * Constructor FieldPropertiesDialog
     * ＠param parent Frame
     * ＠param title
     */
    public FieldPropertiesDialog(Frame parent, String title) {
        // The dialog is modal, so setVisible on it blocks until one of the action handlers calls
        // dispose.
        super(parent, title, true);

        getContentPane().setLayout(new BorderLayout(0, 1));

        // the top area
        this.title = new JLabel("属性:");
        this.title.setBackground(SystemColor.control);
        this.title.setBorder(BorderFactory.createEmptyBorder());
        this.title.setFont(FontUtil.DEFAULT_FONT);
        deleteButton = new JButton("删除字段");
        deleteButton.setActionCommand("fpwdelete");
        deleteButton.addActionListener(this);
        deleteButton.setFont(FontUtil.DEFAULT_FONT);
        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.add(this.title, BorderLayout.WEST);
        titlePanel.add(deleteButton, BorderLayout.EAST);

        getContentPane().add(titlePanel, BorderLayout.NORTH);

        //table renderers and editors
        model = new PropertyTableModel();
        booleanRenderer  = new CheckBoxCellRenderer();
        integerRenderer = new IntegerCellRenderer();
        typeRenderer = new KeyCellRenderer();
        checkResultRenderer   = new LabelCellRenderer();
        floatRenderer    = new ValueCellRenderer( 0x15, 0x02, 0x03 );
        keyRenderer = new DescriptionCellRenderer();
        nameRenderer      = new NameCellRenderer();
        sequenceRenderer  = new ToStringCellRenderer();
	    booleanEditor       = new BooleanCellEditor();
	    typeEditor	     = new TypeCellEditor();
	    comboEditor      = new ComboCellEditor();
        
        // Its mode follows the field type, set through setTypeIndex and updateRow, so the default
        // value is checked against the current type.
        defaultValueEditor = new ValidatedTextCellEditor();
        if (TestCaseEditor.getInstance()!=null)
        {
        	fieldEditor      = new DialogCellEditor2( this, TestCaseEditor.getInstance().getTestCase() );
        }
        nameEditor = new ValidatedTextCellEditor();
        nameEditor.setMode(1);
        nameEditor.setMaxLength(20);//最大长度20
        // Registers this dialog so that a type change made in row 1 reaches onPage as a
        // PointEvent.
        typeEditor.addListener(this);
        
        fieldTable = new JTable( model ) {
            //获取渲染器的方式
            public TableCellRenderer getCellRenderer( int row, int column ) {
                // Checks the cell value's runtime type in this fixed order, and the first match
                // wins. A value such as a String matches none of them and falls through to the
                // table's default renderer.
                if( getValueAt( row, column ) instanceof Boolean ) {
                    return booleanRenderer;
                }else if( getValueAt( row, column ) instanceof Integer ) {
                    return integerRenderer;
                }else if( getValueAt( row, column ) instanceof DataType ) {
                    return typeRenderer;
                }else if( getValueAt( row, column ) instanceof CheckResult ) {
                    return checkResultRenderer;
                }else if( getValueAt( row, column ) instanceof Token ) {
                    return floatRenderer;
                }else if( getValueAt( row, column ) instanceof KeyStroke ) {
                    return keyRenderer;
                }else if( getValueAt( row, column ) instanceof ExpressionTemplate ) {
                    return sequenceRenderer;
                }else {
                    return super.getCellRenderer( row, column );
                }
            }
            
            public TableCellEditor getCellEditor( int row, int col ) {
            	// Chooses the editor by row number alone. This assumes the layout from
            	// setFieldData: row 0 is the name, row 1 the type, row 2 the default value, rows
            	// 4, 6, 12 and 13 are Booleans and row 5 is a choice list. The column is not
            	// checked here, but the model allows edits only in column 1.
            	switch(row){
            	case 0: {            		            		            		
            		return nameEditor;
            		
            	}
            	case 1: {
            		// The mode is refreshed at the start of every edit, so a setTypeIndex call
            		// made after construction still takes effect.
            		typeEditor.setMode(typeIndex); //根据类型设置编辑状态
                    return typeEditor;
            	}
            	case 2:{//缺省值
            		return defaultValueEditor;
            	}
            	case 4:
            	case 6:
            	case 12:
            	case 13:{
            		return booleanEditor;
            	}
            	case 5:{
            		return comboEditor;
            	}
            	default:             
            	return super.getCellEditor( row, col );
            }
            }
        };
        fieldTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With cell selection enabled, getSelectedRow in commitChanges gives the row of the last
        // clicked cell.
        fieldTable.setCellSelectionEnabled(true);
        fieldTable.setColumnSelectionAllowed(true);
        fieldTable.getTableHeader().setFont( FontUtil.DEFAULT_FONT );
        if( fieldTable.getColumnModel().getColumnCount() == 2 ) {
            fieldTable.getColumnModel().getColumn( 0 ).setPreferredWidth( 50 );
            fieldTable.getColumnModel().getColumn( 1 ).setPreferredWidth( 100 );
        }
        fieldTable.setFont( FontUtil.DEFAULT_FONT );
        fieldTable.setShowGrid( true );

        //scoll pane setup
        scrollPane = new JScrollPane();
        scrollPane.setViewportView( fieldTable );
        getContentPane().add( scrollPane, BorderLayout.CENTER );

        // bottom area
        JButton ok = new JButton("确认");
        ok.setActionCommand( "fpwok" );
        ok.addActionListener( this );
        ok.setFont( FontUtil.DEFAULT_FONT );
        JButton cancel = new JButton("取消");
        cancel.setActionCommand( "fpwcancel" );
        cancel.addActionListener( this );
        cancel.setFont( FontUtil.DEFAULT_FONT );
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add( buttons, BorderLayout.SOUTH );
    }

    /**
     * Must be a FieldDef or an EntryZone for commitChanges to apply the edits. Any other object,
     * or null, receives nothing.
     */
    public void setTarget( Object target ) {
        this.target = target;
    }

    public Object getTarget() { return target; }

    /**
     * Method setTitle
     *
     * @param    title               a  String
     *
     */
    public void setTitle( String title ) {
        // Overrides JDialog.setTitle to change the text of the top label. The window's own title
        // stays the one passed to the constructor.
        this.title.setText( title );
    }

    /**
     * Method setFieldData
     *
     * @param    data                a  Object[][]
     *
     */
    public void setFieldData( Object data[][] ) {
        // Replaces all rows, clears the changed flags, seeds the name editor and finds the
        // default-value row again.
        model.setRows( data );
    }

    public void setDeleteVisible( boolean deleteVisible ) {
        deleteButton.setVisible( deleteVisible );
    }

    /**
     * Delegates to the model, which returns null for a row out of range.
     */
    public Object getKeyAt( int row ) {
        return model.getValueAt( row, 0 );
    }

    public Object getValueAtRow( int row ) {
        return model.getValueAt( row, 1 );
    }

    public boolean isRowChanged( int row ) {
        return model.isChanged( row );
    }

    public int getChangedCount() {
        return model.countChanged();
    }

    public int getPropertyCount() {
        return model.getRowCount();
    }
    
    /**
     * 监听更新类型信息
     * 更新缺省约束条件
	 */
	public void updateRow(int oldType, int newType) {
		// For example, updateRow(0, 3) sets the default-value row to "0" and leaves input
		// validation alone. updateRow(2, 1) clears the default value and sets input validation to
		// false.
		model.updateRowType( oldType, newType );//更新数据
		defaultValueEditor.setMode(newType);
	}

    public void onPage( BaseEvent evt ) {
        // Other event types are ignored. The event's X carries the old type and its Y the new
        // type.
        if( evt instanceof PointEvent ) {
            PointEvent e = ( PointEvent )evt;
            updateRow( e.getX(), e.getY() ); //更新信息
        }
    }
    
    /**
	 * 设置输入类型
	 * @param typeIndex 输入的类型
	 */
	public void setTypeIndex(int typeIndex){
		this.typeIndex = typeIndex;
		defaultValueEditor.setMode(typeIndex);
	}
	
	public void setMaxLength(int maxLength ){
		defaultValueEditor.setMaxLength(maxLength);
	}
	public void setDefaultValue(String value){
		defaultValueEditor.setText(value);
	}
	public void setFieldName(String name){
		nameEditor.setText(name);
	}

    /**
     * Method actionPerformed
     *
     * @param    evt                 a  ActionEvent
     *
     */
    public void actionPerformed( ActionEvent evt ) {
        // Commands are matched exactly with compareTo. The dialog is disposed whatever
        // commitChanges returns.
        if( evt.getActionCommand().compareTo( "fpwok" ) == 0 ) {
        	//提交修改到处理对象
        	if(this.commitChanges()){
        		dispose();
        	}else{
        		dispose();
        	}
        }else if( evt.getActionCommand().compareTo( "fpwcancel" ) == 0 ) {
            dispose();
        }else if( evt.getActionCommand().compareTo( "fpwdelete" ) == 0 ) {
            // Reset before asking, so a refused or dismissed confirmation leaves the flag false.
            deleted = false;
            //确认对话框处理
			JOptionPane optionPane = new JOptionPane("是否确认删除 ?", JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION); 
			// The confirmation box is placed over the application's main frame. It is modal, so
			// setVisible blocks until the user answers.
			JDialog dialog = optionPane.createDialog(AppContext.getMainFrame(), "TAR");
			//调整字体
			FontUtil.applyDefaultFont(dialog);
			dialog.setVisible(true);
            Object result = optionPane.getValue();
            // A result that is not an Integer leaves deleted false. JOptionPane.OK_OPTION and
            // YES_OPTION share the value 0, so a click on Yes passes this check.
            if (result != null &&  result instanceof Integer ){
        		int click = ((Integer) result).intValue();
        		if (click == JOptionPane.OK_OPTION){ //确认
        			deleted = true;
        		}
            }
            // When deletion is refused, the properties dialog stays open.
            if( deleted )
                dispose();
        }
    }
    /**修改提交
     **/
	private boolean commitChanges() {
		// 1.获取相应修改的记录数，构造一个数组

		int totalcount = this.getChangedCount();
		// Reserves one slot beyond the changed rows for the selected row's entry. For example, if
		// rows 1 and 4 changed, totalcount is 2 and data holds [key1, val1], [key4, val4],
		// [selectedKey, value].
		Object[][] data = new Object[totalcount + 1][2];// 这里只修改了两列，第三列是不需要的。
		int count = 0;
		// 判断当前修改元组是不是一个特殊选项.
		int rowIndex = fieldTable.getSelectedRow();
		// Read from the table view, so the key belongs to the row holding the last selected cell.
		String keyName = (String) fieldTable.getValueAt(rowIndex, 0);

		// 2.把模型中的记录拷贝到数组中
		for (int i = 0; i < this.getPropertyCount() && count < totalcount; i++) {
			// Scans every row in order and stops once totalcount entries have been copied, so the
			// changed entries keep their row order.
			if (this.isRowChanged(i)) {
				data[count][0] = getKeyAt(i);
				data[count][1] = getValueAtRow(i);
				count++;
			}
		}

		// The last slot always takes the selected row's key. Its value comes from the name editor
		// for "名称" and from the default-value editor for "缺省值". For any other key the value stays
		// null.
		data[count][0] = keyName;
		if(keyName != null && keyName.compareTo("名称")==0)
			data[count][1] = nameEditor.getText();
		else if(keyName != null && keyName.compareTo("缺省值")==0)
			data[count][1] = defaultValueEditor.getCellEditorValue();

		// The loop copies exactly the rows that getChangedCount counted, so the target gets every
		// changed row plus the selected-row entry as one array.
		if (count == totalcount) {
			// 3、获取关联的对象
			Object target = getTarget();// 一般是FieldDef or EntryZone
			// 4、把数据应用到对象上
			if (target instanceof FieldDef)
				((FieldDef) target).applyProperties(data);
			else if (target instanceof EntryZone)
				((EntryZone) target).fromRows(data);
			return true;
		} else {
			return false;
		}
	}

    /**
     * Class RowSelectionListener
     *
     */
    class RowSelectionListener implements ListSelectionListener {
        public RowSelectionListener() {}

        public void valueChanged( ListSelectionEvent evt ) {
            // Skips intermediate events while a selection is still being adjusted.
            if( evt.getValueIsAdjusting() ) return;
            ListSelectionModel lsm = ( ListSelectionModel )evt.getSource();
            if( !lsm.isSelectionEmpty() ) {
                int row = lsm.getMinSelectionIndex();
            }
        }
    }

    /**
     * Class PropertyTableModel
     *
     */
    class PropertyTableModel extends AbstractTableModel {
        private String[] columnNames = { "属性", "属性值" };
        //数据内容，两列
        private Object[][] data = null;
        //单元修改标记
        private boolean[]  changed = null;
        //可编辑标记
        private Boolean[] editable = null;
        //缺省值所在的行
        private int defaultRow = -1;

        /**
         * Method getColumnCount
         *
         * @return  a int
         *
         */
        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Method getRowCount
         *
         * @return  a int
         *
         */
        public int getRowCount() {
            if( data == null ) return 0;
            else return data.length;
        }

        /**
         * Method getColumnName
         *
         * @param    col                 an int
         *
         * @return  a  String
         *
         */
        public String getColumnName( int col ) {
            if( col>=0 && col<columnNames.length ) {
                return columnNames[ col ];
            }else return null;
        }

        /**
         * Method getValueAt
         *
         * @param    row                 an int
         * @param    col                 an int
         *
         * @return  an Object
         *
         */
        public Object getValueAt( int row, int col ) {
            if( data == null ) return null;
            if( row>=0 && row < data.length ) {
                if( col >= 0 && col < columnNames.length ) {
                    return data[ row ][ col ];
                }else return null;
            }else return null;
        }

        /**
         * Method getColumnClass
         *
         * @param    col                 an int
         *
         * @return  a  Class
         *
         */
        public Class getColumnClass( int col ) {
            return super.getColumnClass( col );
        }

        /**
         * Returns zero before setRows has run. commitChanges sizes its array from this value.
         */
        public int countChanged() {
            if( changed == null ) return 0;
            int count = 0;
            for( int i = 0 ; i < changed.length ; i++ ) {
                if( changed[ i ] ) count ++;
            }
            return count;
        }

        /**
         * Method isCellEditable
         *
         * @param    row                 an int
         * @param    col                 an int
         *
         * @return  a boolean
         *
         */
        public boolean isCellEditable( int row, int col ) {
            if( editable == null ) return false;
            // Only column 1 of rows whose flag is true can be edited. Each flag must be non-null,
            // because it is unboxed here.
            if( col == 1 && editable[ row ] )
                return true;
            else return false;
        }

        /**
         * Method setValueAt
         *
         * @param    value               an Object
         * @param    row                 an int
         * @param    col                 an int
         *
         */
        public void setValueAt( Object value, int row, int col ) {
            // JTable calls this when an edit is committed. The row counts as changed even if the
            // value did not differ.
            data[ row ][ col ] = value;
            changed[ row ] = true;
            fireTableCellUpdated( row, col );
        }
        
        /**
         * 更新输入校验值
         * @param newValue
         */
        public void setInputValidation(boolean newValue){
        	//1.根据名称定位元素
        	int row = findRowByName("输入校验");
        	// Returns without any change when no row has this key.
        	if( row == -1 ) return;
        	//2.直接设置
        	data[row][1] = new Boolean(newValue);
            changed[row] = true;
            fireTableCellUpdated( row, 1 );
        }
        
        /**
         * Method updateRowType
         * 更新缺省约束条件,更新缺省值的属性.
         * @param    oldType             an int
         * @param    newType             an int
         */
        public void updateRowType( int oldType, int newType ) {            
            // 更改缺省值，清空
            if( defaultRow == -1 )
                return;
            // When the type has not actually changed, the default value is kept.
            if (oldType == newType)
            	return;
            String value = "";
            // Types 3 and 0 reset the default to "0", and every other type resets it to an empty
            // string. For example, updateRowType(1, 3) stores EncodedString("0") and marks the row
            // changed.
            if(newType == 3 || newType == 0)
            	value = "0";
            data[ defaultRow ][ 1 ] = new EncodedString(value);
            changed[defaultRow] = true;
            fireTableCellUpdated( defaultRow, 1 );//告知表格可以重绘了
            // Because of the else, when the old type is 2 validation is cleared and the new type
            // is not checked. The new type cannot also be 2, since equal types returned earlier.
            if(oldType==2){
            	this.setInputValidation(false);
            }else
            if(newType==2){
            	this.setInputValidation(true);
            }
        }

        private int findDefaultRow() {
            String keyName = "";
            int i;
            for( i = 0 ; i < getRowCount() ; i++ ) {         
                // Keys are compared with equalsIgnoreCase, and the first match wins. Every key
                // must be a non-null String, because of the cast and the call on it.
                if( ( ( String ) getValueAt( i, 0 ) ).equalsIgnoreCase( "缺省值" ) ) {                	
                    return i;
                }
            }
            return -1;
        }
        //根据名称定位记录
        private int findRowByName(String name) {
            String keyName = "";
            int i;
            for( i = 0 ; i < getRowCount() ; i++ ) {         
                if( ( ( String ) getValueAt( i, 0 ) ).equalsIgnoreCase(name) ) {                	
                    return i;
                }
            }
            return -1;
        }

        /**
         * Method setRows
         *
         * @param    data                an Object[][]
         *
         */
        public void setRows( Object data[][] ) {
            // Copies the first two columns into a two-slot row. The third column becomes the edit
            // flag, and the "名称" row's value is also loaded into the name editor.
            this.data = new Object[ data.length ][ 2 ];
            this.editable = new Boolean[ data.length ];
            this.changed = new boolean[ data.length ];
            for( int i = 0 ; i < data.length ; i ++ ) {
                this.data[ i ][ 0 ] = data[ i ][ 0 ];
                this.data[ i ][ 1 ] = data[ i ][ 1 ];
                this.editable[ i ] = ( Boolean )data[ i ][ 2 ];
                this.changed[ i ] = false;
                //设置名称编辑器中的内容
                if(((String) data[ i ][ 0 ]).compareTo("名称")==0){
                	nameEditor.setText((String)data[ i ][ 1 ]);                	
                }
            }
            this.fireTableDataChanged();
            // Runs after the rows are replaced, so updateRowType finds the default-value row of
            // the new data.
            defaultRow = findDefaultRow();
        }

        /**
         * Method isChanged
         *
         * @param    row                 an int
         *
         * @return  a boolean
         *
         */
        public boolean isChanged( int row ) {
            // Returns false before setRows has run and for any row out of range.
            if( this.changed == null ) return false;
            if( row >= 0 && row < this.changed.length )
                return this.changed[ row ];
            else return false;
        }
    }//end-of-model
}
