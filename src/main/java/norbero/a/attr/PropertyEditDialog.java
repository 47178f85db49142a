/*
 * Modal dialog that shows one field's properties as an eight-row table of label and value, edits
 * the value column with a fixed editor per row, and writes changed properties back to the field it
 * was given. The caller fills the table through setRows, which keeps some input rows by position
 * and relabels one of them. The type editor reports type changes through onPage, which resets the
 * default-value row and the input-check row. On confirm, submitRows collects each edited row plus
 * the selected row's editor text and passes them to the original field's applyProperties; the
 * delete button sets the public deleted flag and closes.
 */
package norbero.a.attr;

import norbero.client.CheckResult;
import norbero.client.DataType;
import norbero.client.EncodedString;
import norbero.client.ExpressionTemplate;
import norbero.client.FieldDef;
import norbero.client.Token;
import norbero.event.BaseEvent;
import norbero.event.PageListener;
import norbero.event.PointEvent;
import norbero.grid.FontUtil;
import norbero.keys.KeyStroke;
import norbero.table.editor.BooleanCellEditor;
import norbero.table.editor.CheckResultCellEditor;
import norbero.table.editor.ComboCellEditor;
import norbero.table.editor.FieldTextCellEditor;
import norbero.table.editor.IntegerCellEditor;
import norbero.table.editor.TypeCellEditor;
import norbero.table.editor.ValidatedTextCellEditor;
import norbero.table.editor.ValueTextCellEditor;
import norbero.ui.render.CheckBoxCellRenderer;
import norbero.ui.render.DescriptionCellRenderer;
import norbero.ui.render.IntegerCellRenderer;
import norbero.ui.render.KeyCellRenderer;
import norbero.ui.render.LabelCellRenderer;
import norbero.ui.render.NameCellRenderer;
import norbero.ui.render.ToStringCellRenderer;
import norbero.ui.render.ValueCellRenderer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/*
 * 字段属性编辑窗口
 */
public class PropertyEditDialog  extends JDialog implements PageListener,ActionListener{
	private JLabel title;
	private JButton deleteButton;
	
	private JTable propertyTable;
	private PropertyTableModel propertyModel;
	private JScrollPane tableScroll;

	//单元格渲染器
	public CheckBoxCellRenderer booleanRenderer;
	public IntegerCellRenderer integerRenderer;
	public  KeyCellRenderer typeRenderer;
	public  LabelCellRenderer checkResultRenderer;
	public  ValueCellRenderer floatRenderer;
	/**
	 * keyRenderer draws KeyStroke values, while typeRenderer (a KeyCellRenderer) draws DataType
	 * values; see getCellRenderer.
	 */
	public  DescriptionCellRenderer keyRenderer;
	public  NameCellRenderer nameRenderer;
	public  ToStringCellRenderer sequenceRenderer;

	//单元格编辑器
	public BooleanCellEditor booleanEditor;
	public IntegerCellEditor integerEditor;
	public TypeCellEditor typeEditor;
	public CheckResultCellEditor checkResultEditor;
	public FieldTextCellEditor fieldTextEditor;
	public ComboCellEditor keyEditor;
	/**
	 * Editor for row 2; its mode follows the current type, and its maximum length is re-read from
	 * the length editor each time editing starts.
	 */
	public ValidatedTextCellEditor defaultValueEditor;

	//字串编辑器
	private ValidatedTextCellEditor nameEditor;
	/**
	 * setRows seeds this with the length, submitRows reads it back when the length row is
	 * selected, and its text also caps the default value's length.
	 */
	private ValidatedTextCellEditor lengthTextEditor;
	/**
	 * Holds the sequence number text, shown in the row that setRows relabels 列号.
	 */
	private ValidatedTextCellEditor serialEditor;

	//值编辑器
	public ValueTextCellEditor valueTextEditor;

	/**
	 * Mode handed to the type editor each time row 1 starts editing; changed through setTypeIndex.
	 */
	private int typeIndex=0;
	private int maxLength=0;
	/**
	 * Caller-owned value that the dialog only stores and returns.
	 */
	private Object tag;
	/**
	 * Set to true only by the delete button; callers read it after the modal dialog closes to tell
	 * deletion apart from confirm or cancel.
	 */
	public boolean deleted = false;

	FieldDef workingCopy;
	/**
	 * The caller's field; submitRows writes the edited properties into it through applyProperties.
	 */
	FieldDef source;

	public PropertyEditDialog(Frame parent,String title,FieldDef originate){
		// modal
		super(parent,title,true);
		
		// 传出的参数,原始字段
		this.source = originate;
		this.workingCopy = (FieldDef)originate.clone();

		getContentPane().setLayout(new BorderLayout(0,1));
		this.title = new JLabel();
		this.title.setText("属性:");
		this.title.setBackground(SystemColor.control);
		this.title.setBorder(BorderFactory.createEmptyBorder());
		this.title.setFont(FontUtil.DEFAULT_FONT);
		this.deleteButton = new JButton();
		this.deleteButton.setText("删除字段");
		// Matched in actionPerformed, which sets deleted and then closes.
		this.deleteButton.setActionCommand("fpwdelete");
		this.deleteButton.addActionListener(this);
		this.deleteButton.setFont(FontUtil.DEFAULT_FONT);
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(this.title,BorderLayout.WEST);
		topPanel.add(this.deleteButton,BorderLayout.EAST);
		getContentPane().add(topPanel,BorderLayout.NORTH);

		// The model reports zero rows until setRows is called.
		propertyModel = new PropertyTableModel();

		booleanRenderer = new CheckBoxCellRenderer();
		integerRenderer = new IntegerCellRenderer();
		typeRenderer = new KeyCellRenderer();
		checkResultRenderer = new LabelCellRenderer();
		floatRenderer = new ValueCellRenderer(21,2,3);
		keyRenderer = new DescriptionCellRenderer();
		nameRenderer = new NameCellRenderer();
		sequenceRenderer = new ToStringCellRenderer();

		booleanEditor = new BooleanCellEditor();
		integerEditor = new IntegerCellEditor();
		typeEditor = new TypeCellEditor();
		checkResultEditor = new CheckResultCellEditor();
		keyEditor = new ComboCellEditor();
		defaultValueEditor = new ValidatedTextCellEditor();

		this.nameEditor = new ValidatedTextCellEditor();
		// The name is limited to 20 characters; the length and sequence editors below allow 2.
		this.nameEditor.setMode(1);
		this.nameEditor.setMaxLength(20);
		this.lengthTextEditor=new ValidatedTextCellEditor();
		this.lengthTextEditor.setMode(0);
		this.lengthTextEditor.setMaxLength(2);
		this.serialEditor=new ValidatedTextCellEditor();
		this.serialEditor.setMode(0);
		this.serialEditor.setMaxLength(2);

		// 侦听器
		this.typeEditor.addListener(this);

		// One column holds values of many types, so renderers are chosen by the class of each
		// cell's value and editors by row position.
		this.propertyTable = new JTable(propertyModel){
			public TableCellRenderer getCellRenderer(int row,int column){
				// Checks run in order and the first matching class wins; a value of no listed
				// class, including null, falls through to JTable's default renderer.
				if (getValueAt(row,column) instanceof Boolean){
					return booleanRenderer;
				}else if (getValueAt(row,column) instanceof Integer){
					return integerRenderer;
				}else if (getValueAt(row,column) instanceof DataType){
					return typeRenderer;
				}else if (getValueAt(row,column) instanceof CheckResult){
					return checkResultRenderer;
				}else if (getValueAt(row,column) instanceof Token){
					return floatRenderer;
				}else if (getValueAt(row,column) instanceof KeyStroke){
					return keyRenderer;
				}else if (getValueAt(row,column) instanceof NameCellRenderer){
					return nameRenderer;
				}else if (getValueAt(row,column) instanceof ExpressionTemplate){
					return sequenceRenderer;
				}
				return super.getCellRenderer(row,column);
			}

			// Rows 0 to 7 get fixed editors that match the row order setRows produces; any other
			// row falls back to JTable's default editor.
			public TableCellEditor getCellEditor(int row,int columnIndex){
				switch (row){
					case 0: 
						return nameEditor;
					case 1: 
						// Set just before returning, so the editor uses the latest typeIndex.
						typeEditor.setMode(typeIndex);
						return typeEditor;
					case 2: 
                        // Caps the default value at the length typed in the length editor, e.g.
                        // text "10" allows 10 characters; if that text is not an integer, the
                        // previous limit stays.
                        try{
						   defaultValueEditor.setMaxLength(Integer.parseInt(lengthTextEditor.getText()));
					    }catch (NumberFormatException e){}
						return defaultValueEditor;
					// Rows 3 and 5 share the same boolean editor instance.
					case 3: 
						return booleanEditor;
					case 4:
						return keyEditor;
					case 5: 
						return booleanEditor;
					case 6: 
						return serialEditor;
					case 7: 
						return lengthTextEditor;
				}
				return super.getCellEditor(row,columnIndex);
			}
		};
		// Single selection, so getSelectedRow in submitRows refers to one row.
		this.propertyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.propertyTable.setCellSelectionEnabled(true);
		this.propertyTable.setColumnSelectionAllowed(true);
		this.propertyTable.getTableHeader().setFont(FontUtil.DEFAULT_FONT);

		// Widths are applied only when the column model holds exactly two columns.
		if(2 == this.propertyTable.getColumnModel().getColumnCount()){
			this.propertyTable.getColumnModel().getColumn(0).setPreferredWidth(50);
			this.propertyTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		}

		this.propertyTable.setFont(FontUtil.DEFAULT_FONT);
		this.propertyTable.setShowGrid(true);
		this.tableScroll = new JScrollPane();
		this.tableScroll.setViewportView(this.propertyTable);
		getContentPane().add(this.tableScroll,BorderLayout.CENTER);
		// The OK and Cancel command strings are matched exactly in actionPerformed.
		JButton ok = new JButton("确认");
		ok.setActionCommand("grid_fpwok");
		ok.addActionListener(this);
		ok.setFont(FontUtil.DEFAULT_FONT);
		JButton cancel = new JButton("取消");
		cancel.setActionCommand("grid_fpwcancel");
		cancel.addActionListener(this);
		cancel.setFont(FontUtil.DEFAULT_FONT);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(ok);
		buttonPanel.add(cancel);
		getContentPane().add(buttonPanel,BorderLayout.SOUTH);
	}

	public void setTag(Object tag){
	   this.tag=tag;	
	}
	
	public Object getTag(){
	   return this.tag;	
	}
	/**
	 * Changes the label at the top of the dialog; the window title stays the one passed to the
	 * constructor.
	 */
	public void setTitle(String title){
		this.title.setText(title);
	}

	/**
	 * Replaces all rows; PropertyTableModel.setRows decides which input rows are kept.
	 */
	public void setRows(Object[][] values){
		this.propertyModel.setRows(values);
	}

	public void setDeleteButtonVisible(boolean value){
		this.deleteButton.setVisible(value);
	}
    
    /**
     * Column 0 of the model holds the property label and column 1 its value; out-of-range rows
     * give null.
     */
    public Object getNameAt(int row){
       return this.propertyModel.getValueAt(row,0);	
    }
    
    public Object getValueAtRow(int row){
       return this.propertyModel.getValueAt(row,1);	
    }
	private void onRowSelected(int row){}

	public boolean isRowEdited(int row){
		return this.propertyModel.isRowEdited(row);
	}

	/**
	 * Counts the edited flags across the whole row array; submitRows uses the count to size the
	 * array it builds.
	 */
	public int getEditedRowCount(){
		return this.propertyModel.countEditedRows();
	}

	/**
	 * Fixed at 8, the number of rows setRows keeps; once rows are set, the model reports this as
	 * its row count.
	 */
	public int getVisibleRowCount(){
		return 8;
	}

	/**
	 * Resets the dependent rows for the type change, then switches the default-value editor to the
	 * new type's mode.
	 */
	public void setRowValue(int lastType,int newType){
		this.propertyModel.applyTypeChange(lastType,newType);
		this.defaultValueEditor.setMode(newType);
	}
 
    /*
     * 由于TypeCellEditor类型选择编辑器的选择值改变,该方法被调用以便更改相应的
     * 属性.
     */
	public void onPage(BaseEvent e){
		// Only a PointEvent carries a change: its x is the previous type and its y the new one.
		// Other events are ignored.
		if (e instanceof PointEvent){
			PointEvent pe = (PointEvent)e;
			setRowValue(pe.getX(),pe.getY());
		}
	}

	/**
	 * Also sets the default-value editor's mode, so both editors agree on the current type.
	 */
	public void setTypeIndex(int typeIndex){
		this.typeIndex=typeIndex;
		this.defaultValueEditor.setMode(typeIndex);
	}

	/**
	 * When row 2 starts editing, an integer in the length editor replaces this limit.
	 */
	public void setMaxLength(int maxLength){
		this.maxLength=maxLength;
		this.defaultValueEditor.setMaxLength(maxLength);
	}

	public void setDefaultValue(String text){
		this.defaultValueEditor.setText(text);
	}

	/**
	 * Skips events while the selection is still adjusting, and reads the lowest selected index
	 * once the selection settles and is non-empty.
	 */
	class SelectionListener
		implements ListSelectionListener {
		public SelectionListener(){}

		public void valueChanged(ListSelectionEvent e){
			if (e.getValueIsAdjusting())
				return;

			ListSelectionModel lsm = (ListSelectionModel)e.getSource();
			if (!lsm.isSelectionEmpty()){
				lsm.getMinSelectionIndex();
			}
		}
	}

	/**
	 * Backing model: a two-column table of property label and value, with per-row flags for
	 * editability and for whether the value changed since setRows.
	 */
	class PropertyTableModel
		extends AbstractTableModel {
		private String[] columnNames = {
			"属性",
			"属性值"};

		/**
		 * Sized to the input length in setRows, so only the first kept-row count of entries is
		 * filled; getRowCount still reports getVisibleRowCount().
		 */
		private Object[][] rowData = null;
		/**
		 * Set by setValueAt, setInputCheck and applyTypeChange; cleared for each kept row in
		 * setRows.
		 */
		private boolean[] editedFlags = null;
		private Boolean[] editableFlags = null;
		
		// 类型改变时其值被重置的行
		private int pendingRow = -1;

		public PropertyTableModel(){
			super();
		}

		public int getColumnCount(){
			return this.columnNames.length;
		}

		/**
		 * Zero before setRows, and after that the fixed visible count rather than the array
		 * length.
		 */
		public int getRowCount(){
			if (this.rowData == null)
				return 0;

			return getVisibleRowCount();
		}

		public String getColumnName(int column){
			if (column >= 0 && column < this.columnNames.length)
				return this.columnNames[column];

			return null;
		}

		/**
		 * Checked against the array bounds, so an out-of-range row or column returns null instead
		 * of throwing.
		 */
		public Object getValueAt(int row,int column){
			if (this.rowData == null)
				return null;

			if (row >= 0 && row < this.rowData.length){
				if (column >= 0 && column < this.columnNames.length)
					return this.rowData[row][column];

				return null;
			}
			return null;
		}

		public Class getColumnClass(int columnIndex){
			return super.getColumnClass(columnIndex);
		}

		public int countEditedRows(){
			if (this.editedFlags == null)
				return 0;
			int count = 0;
			for (int i = 0;i < this.editedFlags.length;i++)
				if (this.editedFlags[i])
					count++;
			return count;
		}

		/**
		 * Only the value column can be edited, and only in rows whose flag setRows set; before
		 * setRows nothing is editable.
		 */
		public boolean isCellEditable(int row,int columnIndex){
			if (this.editableFlags == null)
				return false;

			if (columnIndex == 1 && this.editableFlags[row])
				return true;
			else
				return false;
		}

		/**
		 * Each user edit marks its row as edited, which is what puts the row into submitRows'
		 * output.
		 */
		public void setValueAt(Object aValue,int row,int columnIndex){
			this.rowData[row][columnIndex] = aValue;
			this.editedFlags[row] = true;
			this.fireTableCellUpdated(row,columnIndex);
		}

		/**
		 * Finds the row labelled 输入校验 by its text, wherever setRows placed it; if no row has that
		 * label, nothing changes.
		 */
		public void setInputCheck(boolean value){
			int row=findRowIndex("输入校验");
			if( row==-1 )
				return;
			this.rowData[row][1] = new Boolean(value);
			this.editedFlags[row] = true;
			this.fireTableCellUpdated(row,1);
		}

		/**
		 * Does nothing before setRows (pendingRow is -1) or when the type did not change.
		 */
		public void applyTypeChange(int lastType,int newType){
			if (this.pendingRow == -1)
				return;
			if (lastType == newType)
				return;

			String text = "";
			// Types 0 and 3 get the default text "0" and any other type an empty string; e.g.
			// switching from 1 to 3 stores EncodedString("0") in row 2 and marks that row edited.
			if( newType==3||newType==0 )
				text="0";
			this.rowData[pendingRow][1] = new EncodedString(text);
			this.editedFlags[pendingRow] = true;
			this.fireTableCellUpdated(pendingRow,1);

			// 字段类型改变影响到输入校验属性
			if (lastType == 2){
				setInputCheck(false);
			} else if (newType == 2){
				setInputCheck(true);
			}
		}
	


		private int findDefaultRowIndex(){
			String text = "";
			for (int r = 0;r < getRowCount();r++){
					if( ( (String) getValueAt(r,0)).equalsIgnoreCase("缺省值")){
					  return r;
				   }
			}
			return -1;
		}

       /**
        * Scans column 0 of the visible rows and compares labels without regard to case; returns -1
        * when no label matches.
        */
       private int findRowIndex(String action){
			String text = "";
			for (int r = 0;r < getRowCount();r++){
					if( ( (String) getValueAt(r,0)).equalsIgnoreCase(action)){
					  return r;
				   }
			}
			return -1;
        }
		
		/**
		 * Copies the input rows, dropping some by position, marks each kept row editable and
		 * unedited, and seeds the text editors from the rows whose labels match.
		 */
		public void setRows(Object[][] values){
			  this.rowData = new Object[values.length][2];
			  this.editableFlags = new Boolean[values.length];
			  this.editedFlags = new boolean[values.length];
			  for (int row = 0,rowIndex=0;row<values.length;row++){
					// Skips input rows 3, 8 to 10 and those above 11 (&& binds tighter than ||).
					// With twelve input rows, rows 0, 1, 2, 4, 5, 6, 7 and 11 are kept, giving
					// eight model rows.
					if( row==3||row>=8 && row<=10 || row>11 ){
					  continue;
					}
					this.rowData[rowIndex][0] = values[row][0];
					this.rowData[rowIndex][1] = values[row][1]; 
					this.editableFlags[rowIndex] =true; 
					this.editedFlags[rowIndex] = false;

					// Labels must match exactly; the name value must be a String and the length
					// and sequence values Integers, or the casts fail.
					if ( ((String) values[row][0]).compareTo("名称") == 0)
						nameEditor.setText( (String) values[row][1]);
					else if ( ( (String) values[row][0]).compareTo("长度") == 0)
						lengthTextEditor.setText(((Integer)values[row][1]).toString());
					else if ( ( (String) values[row][0]).compareTo("顺序号") == 0){
						serialEditor.setText(((Integer)values[row][1]).toString());
						// The sequence row is shown as 列号; submitRows maps that label back to 顺序号.
						this.rowData[rowIndex][0] = "列号";
					 }
					rowIndex++;
				}
				this.fireTableDataChanged();
				// Marks row 2 as the default-value row that applyTypeChange resets, which turns on
				// type-change handling from here on.
				this.pendingRow=2;
		}

		public boolean isRowEdited(int row){
			if (this.editedFlags == null)
				return false;
			if (row >= 0 && row < this.editedFlags.length)
				return this.editedFlags[row];
			return false;
		}
	}

	//按确定按钮
	public void actionPerformed(ActionEvent e){
		 // Commands are compared by content. Confirm closes after submitRows, cancel closes
		 // without writing anything, and delete sets deleted before closing.
		 if( e.getActionCommand().compareTo("grid_fpwok")==0 ){
		 	 if( submitRows() ){
		 	 	  dispose();
		 	 }else{
		 	 	  dispose();
		 	 }
		 }else if( e.getActionCommand().compareTo("grid_fpwcancel")==0 ){
		 	 dispose();
		 }else if( e.getActionCommand().compareTo("fpwdelete")==0 ){
		 	 deleted = true;
		 	 dispose();
		 }
	}
	
	/**
	 * Builds the list passed to source.applyProperties: each edited row in display order, then one
	 * entry for the selected row whose value comes from that row's editor rather than the model,
	 * so text typed but not yet stored is included.
	 */
	private boolean submitRows(){
		int row_count = getEditedRowCount();
		// One extra slot for the selected row; e.g. with rows 0 and 4 edited and row 7 (长度)
		// selected, the array has three entries: rows 0 and 4 from the model, then 长度 with the
		// length editor's text.
		Object[][] property = new Object[row_count+1][2];
		int elem_count=0;
		int cur_row =propertyTable.getSelectedRow();
		String prop =(String)propertyTable.getValueAt(cur_row,0);
		Object data = propertyTable.getValueAt(cur_row,1);
		
		// Stops early once all edited rows are collected.
		for (int row = 0;row < getVisibleRowCount() && elem_count < row_count;row++){
			  if( isRowEdited(row) ){
			  	 property[elem_count][0] = getNameAt(row);
				 property[elem_count][1] = getValueAtRow(row);
				 elem_count++;
			  }
		}
        // 当前选中行的值取自其编辑器
        property[elem_count][0] = prop;
		// Only the name, default value, length and 列号 rows take their value from an editor; any
		// other selected row gets its label with a null value.
		if( prop!=null && prop.compareTo("名称")==0){
		   property[elem_count][1] = this.nameEditor.getText();
		}else if( prop!=null && prop.compareTo("缺省值")==0){
		   property[elem_count][1] = this.defaultValueEditor.getCellEditorValue();
		}else if( prop!=null && prop.compareTo("长度")==0){
		   property[elem_count][1] = this.lengthTextEditor.getText();
		}else if(prop!=null &&  prop.compareTo("列号")==0){
		   property[elem_count][0] = "顺序号";
		   property[elem_count][1] = this.serialEditor.getText();
	    }
		source.applyProperties(property);
		return true;
	}
}
