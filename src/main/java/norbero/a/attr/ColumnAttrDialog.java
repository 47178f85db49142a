/*
 * Lets the user edit a grid's column definitions and control-flow settings in a modal dialog,
 * working on a clone of the grid and writing the results back to the original grid on save. The
 * constructor clones the grid, builds the widgets, then fills three control-flow fields and three
 * column-position fields from the clone, using Config values where the clone returns null. The
 * table shows one column per FieldDef in the clone, and refreshTable rebuilds the JTable whenever
 * that list changes. Clicking a cell in row 0 opens a property dialog for that column, and the
 * add, move and delete buttons edit the clone's column list. Saving validates names and positions,
 * copies the settings to the original grid, removes spreadsheet columns keyed by its old column
 * names, then refills its columns from the clone.
 */
package norbero.a.attr;

import norbero.casedit.TestCaseEditor;
import norbero.client.Config;
import norbero.client.FieldDef;
import norbero.client.Grid;
import norbero.grid.FontUtil;
import norbero.project.MessageBox;
import norbero.testcase.TestCase2;
import norbero.ui.AppContext;
import norbero.window.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ColumnAttrDialog extends JDialog implements java.awt.event.ActionListener
{

	/**
	 * A new instance is created by every refreshTable call, so any reference held to an earlier
	 * table goes stale after a structural change.
	 */
	private JTable columnTable;

	/**
	 * Created only after the first refreshTable call, which is why refreshTable checks it for null
	 * before swapping in the rebuilt table.
	 */
	private JScrollPane scrollTable;

	/**
	 * One model is shared by every rebuilt table; its headers array supplies the column titles.
	 */
	private ColumnTableModel columnModel;

	/**
	 * 当前编辑的表格对象。
	 */
	private Grid outputGrid;

	/**
	 * 编辑中的表格快照。
	 */
	private Grid gridTemp;

	/**
	 * Entry, after-row and exit control-flow text; copied onto outputGrid only when save succeeds.
	 */
	private JTextField ctrlFlowTxt;

	private JTextField ctrlFlowRowText;

	private JTextField ctrlFlowExitText;

	/**
	 * Column-number start, end and row fields; each must parse as an int before save writes
	 * anything.
	 */
	private JTextField columnStartTxt;

	private JTextField columnEndTxt;

	private JTextField columnIndexTxt;

	/**
	 * Last column whose property dialog was opened from row 0, or -1 before any; the row listener
	 * compares against it so moving to another row of the same column does not reopen the dialog.
	 */
	private int selectedColumn =-1;
	/**
	 * Result flags for whoever opened the dialog: deleteRequested is set by the delete-grid
	 * button, and cancelled is reset to false on every button action and set true only by cancel.
	 */
	public boolean deleteRequested = false;
	public boolean cancelled = false;

	/**
	 * 当前选中列的索引值。
	 */
	private int currentColumn;

	/**
	 * 当前选中行的索引值。
	 */
	private int selectedGridRow;

	/**
	 * buildUi runs before the fields are filled because it is what creates the text fields; it
	 * also calls refreshTable, which reads column names from gridTemp, so the clone has to exist
	 * first.
	 */
	public ColumnAttrDialog(Frame owner, Grid grid)
	{
		super(owner, "表格属性定义", true);
		this.outputGrid = grid;
		this.gridTemp = (Grid) grid.clone();
		buildUi();
		// Each null value on the clone falls back to its Config default.
		if (gridTemp.getEnterGrid() != null)
			ctrlFlowTxt.setText(gridTemp.getEnterGrid());
		else
			ctrlFlowTxt.setText(Config.description);

		if (gridTemp.getLeaveGrid() != null)
			ctrlFlowExitText.setText(gridTemp.getLeaveGrid());
		else
			ctrlFlowExitText.setText(Config.leaveGridValue);

		if (gridTemp.getLeaveRow() != null)
			ctrlFlowRowText.setText(gridTemp.getLeaveRow());
		else
			ctrlFlowRowText.setText(Config.fallbackPath);

		columnStartTxt.setText(Integer.toString(gridTemp.colStart));
		columnEndTxt.setText(Integer.toString(gridTemp.colEnd));
		columnIndexTxt.setText(Integer.toString(gridTemp.colNumRow));

	}

	/**
	 * Returns the grid passed to the constructor; the save branch of actionPerformed is what
	 * updates it.
	 */
	public Grid getConfig()
	{
		return outputGrid;
	}

	/**
	 * Rebuilds the whole JTable from columnModel: grows the header array if needed, blanks it,
	 * fills one name per column, attaches both selection listeners, then puts the new table in the
	 * scroll pane. Every call resets currentColumn and selectedGridRow to -1, so callers that need
	 * a selection afterwards must set it again.
	 */
	private void refreshTable()
	{
		if (columnTable != null)
			columnTable.removeAll();
		// The array is sized to the larger of 30 and the column count, e.g. 5 columns give 30
		// entries and 35 columns give 35; an array already long enough is reused.
		if (columnModel.headers == null || columnModel.headers.length < columnModel.getColumnCount()) {
			columnModel.headers = new String[Math.max(30, columnModel.getColumnCount())];
		}
		// Blanking the whole array first clears names left past the current count, e.g. after a
		// column is deleted.
		for (int i = 0; i < columnModel.headers.length; i++) {
			columnModel.headers[i] = "";
		}
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			columnModel.headers[i] = ((FieldDef) gridTemp.getColumns().get(i)).getName();
		}
		columnTable = new JTable(columnModel) {
			boolean sortable = true;

			public TableCellRenderer getCellRenderer(int row, int column)
			{
				return super.getCellRenderer(row, column);
			}

			public TableCellEditor getCellEditor(int row, int column)
			{
				return super.getCellEditor(row, column);
			}

		};
		//重置当前行列索引
		currentColumn = -1;
		selectedGridRow = -1;

		columnTable.setCellSelectionEnabled(true);
		columnTable.setColumnSelectionAllowed(true);
		columnTable.setAutoscrolls(true);
		columnTable.setGridColor(Color.cyan);

		columnTable.setDragEnabled(true);
		// Column-selection listener: when the selected column changes while row 0 is selected, it
		// records the column and opens its property dialog.
		columnTable.getColumnModel().getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e)
					{
						// Ignores intermediate events from a drag so the dialog opens once per
						// finished selection.
						if (e.getValueIsAdjusting())
							return;

						ListSelectionModel lsm = (ListSelectionModel) e.getSource();
						if (lsm.isSelectionEmpty()) {
							System.out.println("No columns are selected.");
						}
						else {
							currentColumn = lsm.getMinSelectionIndex();
							// selectedGridRow keeps its old value when the table reports no
							// selected row.
							if (columnTable.getSelectedRow() != -1)
								selectedGridRow = columnTable.getSelectedRow();
							if (selectedGridRow == 0) {
								selectedColumn = currentColumn;
								selectCell(0, currentColumn);
							}
						}
					}
				});
		// Row-selection listener: opens the property dialog only when row 0 is selected and the
		// column differs from selectedColumn, so selecting row 0 again in the same column does
		// nothing.
		columnTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e)
					{
						if (e.getValueIsAdjusting())
							return;

						ListSelectionModel lsm = (ListSelectionModel) e.getSource();
						if (lsm.isSelectionEmpty()) {
							System.out.println("No rows are selected.");
						}
						else {
							selectedGridRow = lsm.getMinSelectionIndex();
							// Takes the table's column when one is selected, or when no dialog has
							// been opened yet; in the latter case it may become -1, which the
							// check below filters out.
							if (columnTable.getSelectedColumn() != -1 || selectedColumn == -1)
								currentColumn = columnTable.getSelectedColumn();
							if (selectedColumn != currentColumn && selectedGridRow == 0 && currentColumn != -1) {
								selectedColumn = currentColumn;
								selectCell(0, selectedColumn);
							}
						}
					}
				});

		columnTable.getTableHeader().setFont(FontUtil.DEFAULT_FONT);
		columnTable.setFont(FontUtil.DEFAULT_FONT);
		columnTable.setShowGrid(true);
		// Tells the fresh table to rebuild its columns from the model, picking up the new header
		// names.
		columnModel.fireTableStructureChanged();
		if (scrollTable != null)
			scrollTable.setViewportView(columnTable);
	}

	/**
	 * Lays out the control-flow fields on the west, the column table with its add, move and delete
	 * buttons and the position fields on the east, and the delete-grid, cancel and save buttons at
	 * the bottom; each button is handled in actionPerformed by its action command.
	 */
	private void buildUi()
	{
		// The model must exist before refreshTable, which fills its headers and wraps it in a
		// table.
		columnModel = new ColumnTableModel(this);
		refreshTable();
		scrollTable = new JScrollPane();
		scrollTable.setViewportView(columnTable);

		JPanel panel = new JPanel(new BorderLayout(2, 0));

		JButton addButton = new JButton("增加");
		JButton moveLeftButton = new JButton("左移");
		JButton moveRightButton = new JButton("右移");
		JButton deleteColumnButton = new JButton("删除");

		addButton.setActionCommand("addcol");
		moveLeftButton.setActionCommand("moveleft");
		moveRightButton.setActionCommand("moveright");
		deleteColumnButton.setActionCommand("deletecol");

		moveLeftButton.addActionListener(this);
		moveLeftButton.setSize(6, 1);

		moveRightButton.addActionListener(this);
		moveRightButton.setSize(6, 1);

		deleteColumnButton.addActionListener(this);
		deleteColumnButton.setSize(6, 1);

		addButton.addActionListener(this);
		addButton.setSize(6, 1);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		buttonPanel.add(new JPanel());
		buttonPanel.add(addButton);
		buttonPanel.add(moveLeftButton);
		buttonPanel.add(moveRightButton);
		buttonPanel.add(new JPanel());
		buttonPanel.add(deleteColumnButton);

		JPanel panelBorder = new JPanel(new BorderLayout());

		panelBorder.add(buttonPanel, BorderLayout.NORTH);
		panel.add(scrollTable, BorderLayout.WEST);
		panel.add(panelBorder, BorderLayout.EAST);
		JPanel positionPanel = new JPanel();
		// Axis 0 is BoxLayout.X_AXIS, so the labels and position fields run left to right.
		positionPanel.setLayout(new BoxLayout(positionPanel, 0));
		JLabel columnRowLabel = new JLabel("           列号所在行");
		columnIndexTxt = new JTextField(2);

		positionPanel.add(columnRowLabel);
		positionPanel.add(columnIndexTxt);

		JLabel columnStartLabel = new JLabel("       列号起始位置");
		columnStartTxt = new JTextField(2);
		columnStartTxt.setFont(FontUtil.DEFAULT_FONT);
		positionPanel.add(columnStartLabel);
		positionPanel.add(columnStartTxt);
		JLabel gapLabel = new JLabel("    ");

		positionPanel.add(gapLabel);
		positionPanel.add(new JLabel("   列号结束位置"));
		columnEndTxt = new JTextField(2);
		positionPanel.add(columnEndTxt);
		positionPanel.add(gapLabel);

		panel.add(positionPanel, BorderLayout.SOUTH);
		panel.setMinimumSize(new Dimension(300, 150));

		JButton btnSure = new JButton("保存表格");
		btnSure.setActionCommand("ok");
		btnSure.addActionListener(this);
		JButton btnCancel = new JButton("取     消");
		btnCancel.setActionCommand("cancel");
		btnCancel.addActionListener(this);
		JButton btndeleteGrid = new JButton("删除表格");
		btndeleteGrid.setActionCommand("deletegrid");
		btndeleteGrid.addActionListener(this);
		JPanel bottomPanel = new JPanel();
		bottomPanel.add(btndeleteGrid);
		bottomPanel.add(btnCancel);
		bottomPanel.add(btnSure);

		JPanel flowPanel = new JPanel();
		// Axis 1 is BoxLayout.Y_AXIS, stacking each control-flow label above its field.
		flowPanel.setLayout(new BoxLayout(flowPanel, 1));
		JLabel blank = new JLabel("   ", JLabel.LEFT);

		JLabel ctrlFlowLbl = new JLabel("进入表格控制流", JLabel.LEFT);
		ctrlFlowLbl.setEnabled(true);

		ctrlFlowTxt = new JTextField();
		ctrlFlowLbl.setLabelFor(ctrlFlowTxt);
		flowPanel.add(ctrlFlowLbl);
		flowPanel.add(ctrlFlowTxt);

		JLabel ctrlFlowLblRow = new JLabel("行后控制流");
		ctrlFlowRowText = new JTextField();
		flowPanel.add(ctrlFlowLblRow);
		flowPanel.add(ctrlFlowRowText);

		JLabel ctrlFlowLblExit = new JLabel("退出表格控制流");
		ctrlFlowExitText = new JTextField();
		flowPanel.add(ctrlFlowLblExit);
		flowPanel.add(ctrlFlowExitText);
		ctrlFlowTxt.setColumns(8);
		ctrlFlowTxt.setHorizontalAlignment(SwingConstants.LEFT);
		ctrlFlowRowText.setColumns(8);
		ctrlFlowExitText.setColumns(8);
		JPanel topPanel = new JPanel();

		topPanel.setSize(100, 30);

		this.getContentPane().setLayout(new BorderLayout(0, 1));

		this.getContentPane().add(topPanel, BorderLayout.NORTH);
		this.getContentPane().add(flowPanel, BorderLayout.WEST);
		this.getContentPane().add(new JPanel(), BorderLayout.CENTER);
		this.getContentPane().add(panel, BorderLayout.EAST);
		this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		FontUtil.applyDefaultFont(this);
	}

	/**
	 * Clamps the index into the column list, e.g. -2 becomes 0 and 7 with 5 columns becomes 4,
	 * then opens a property dialog prefilled from that FieldDef. After setVisible returns, the
	 * column's name is copied into the header array and the table is rebuilt, which also clears
	 * currentColumn and selectedGridRow.
	 */
	public void selectCell(int gridRow, int columnIndex)
	{
		if (columnIndex < 0)
			columnIndex = 0;
		if (gridTemp.getColumns().size() <= columnIndex)
			columnIndex = gridTemp.getColumns().size() - 1;
		FieldDef field = (FieldDef) gridTemp.getColumns().get(columnIndex);
		PropertyEditDialog propertyDialog = new PropertyEditDialog(AppContext.getFrame(), "属性", field);
		propertyDialog.setTitle("列属性：");
		propertyDialog.setTag(field);
		propertyDialog.setDeleteButtonVisible(false);
		propertyDialog.setRows(field.toPropertyTable());
		WindowUtils.centerOn(propertyDialog, this);
		propertyDialog.setSize(240, 250);
		propertyDialog.setTypeIndex(field.getDataType());
		propertyDialog.setMaxLength(field.getLength());
		propertyDialog.setDefaultValue(field.getDefaultValue());

		propertyDialog.setVisible(true);
		columnModel.setColumnData(field, columnIndex);
		columnModel.headers[columnIndex] = field.getName();

		refreshTable();
		columnModel.fireTableStructureChanged();
	}

	/**
	 * Dispatches on the button's action command; cancelled is cleared first so only the cancel
	 * branch leaves it true.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		cancelled = false;

		// Validation stops at the first column that is null or has an empty name and reports its
		// zero-based index, e.g. an unnamed third column gives the message with 2.
		if (cmd == "ok") {
			String message = null;
			for (int i = 0; i < gridTemp.getColumns().size(); i++) {
				FieldDef colBean = (FieldDef) gridTemp.getColumns().get(i);
				if (colBean == null) {
					//显示空列
					message = (new StringBuilder())
							.append("第")
							.append(Integer.toString(i))
							.append("列为空，错误！")
							.toString();
					break;
				}

				if (colBean.getName() == null || colBean.getName().compareTo("") == 0) {
					//显示空列
					message = (new StringBuilder())
							.append("第")
							.append(Integer.toString(i))
							.append("列名为空，请检查！")
							.toString();
					break;
				}

			}
			if (message != null) {

				MessageBox.showMessage(this, message);
				return;
			}

			// Parses each field once only to validate; any non-integer text, including an empty
			// field, shows a message and returns before outputGrid is touched.
			try {
				Integer.parseInt(columnStartTxt.getText());
				Integer.parseInt(columnEndTxt.getText());
				Integer.parseInt(columnIndexTxt.getText());
			}
			catch (Exception ex) {
				MessageBox.showMessage(this, "列位置应该为数据！");
				return;
			}
			outputGrid.colStart = Integer.parseInt(columnStartTxt.getText());
			outputGrid.colEnd = Integer.parseInt(columnEndTxt.getText());
			outputGrid.colNumRow = Integer.parseInt(columnIndexTxt.getText());

			outputGrid.setEnterGrid(ctrlFlowTxt.getText());
			outputGrid.setLeaveGrid(ctrlFlowExitText.getText());
			outputGrid.setLeaveRow(ctrlFlowRowText.getText());
			//删除Excel列数据
			for (int i = 0; i < outputGrid.getColumns().size(); i++) {
				FieldDef colBean = (FieldDef) outputGrid.getColumns().get(i);
				int currentRow = TestCaseEditor.getInstance().getCurrentRow();
				TestCase2 testCase = TestCaseEditor.getInstance().getTestCase();
				String screenName = testCase.getScreenName(currentRow);
				testCase.removeExcelColumn(screenName + ".grid." + colBean.getName());

			}
			//用gridTemp的数据覆盖outputGrid数据
			outputGrid.getColumns().removeAllElements();
			for (int i = 0; i < gridTemp.getColumns().size(); i++) {
				outputGrid.getColumns().add(i, gridTemp.getColumns().get(i));
			}
			this.dispose();
		}
		else if (cmd == "cancel") {
			cancelled = true;
			this.dispose();
		}
		else if (cmd == "moveleft") {
			moveLeft();
		}
		else if (cmd == "moveright") {
			moveRight();
		}
		else if (cmd == "deletecol") {
			deleteColumn();

		}
		else if (cmd == "addcol") {
			addColumn();
		}
		else if (cmd == "deletegrid") {
			deleteRequested = true;
			this.dispose();
		}
	}

	/**
	 * Adds a FieldDef of length 8 to the clone. With no columns it goes at index 0; otherwise at
	 * currentColumn, or at 0 when no column is current or the index is past the end, e.g.
	 * currentColumn 2 of 4 puts it at 2 and shifts the old column 2 right.
	 */
	private void addColumn()
	{
		FieldDef field = new FieldDef();
		field.setLength(8);

		if (columnTable.getColumnCount() == 0) {
			gridTemp.getColumns().add(0, field);
			refreshTable();
			columnModel.fireTableStructureChanged();
			columnTable.setEditingRow(1);
			columnTable.setEditingColumn(0);
			currentColumn = -1;
			selectedGridRow = -1;
		}
		else {
			int insertAt = currentColumn;
			if (insertAt == -1 || insertAt >= columnTable.getColumnCount()) {
				insertAt = 0;
				currentColumn = 0; //移动焦点
			}
			gridTemp.getColumns().add(insertAt, field);
			refreshTable();
			columnModel.fireTableStructureChanged();
			columnTable.setEditingColumn(currentColumn);
			columnTable.setEditingRow(1);
			selectedGridRow = 1;
		}
	}

	private void commitWorking()
	{
		outputGrid = gridTemp;
	}

	/**
	 * Uses the table's selected column, falling back to currentColumn, and returns when there is
	 * none or it is already first. The column is removed and reinserted one place left, e.g. index
	 * 3 moves to 2.
	 */
	private void moveLeft()
	{
		int colSelected = columnTable.getSelectedColumn();
		if (colSelected == -1)
			colSelected = currentColumn;
		if (colSelected == -1 || colSelected == 0)
			return;
		//---------交换
		FieldDef colBeanCurrent = (FieldDef) gridTemp.getColumns().remove(colSelected);
		gridTemp.getColumns().add(colSelected - 1, colBeanCurrent);
		//--------交换
		refreshTable();
		// Selecting row 1 rather than row 0 keeps both listeners from opening the property dialog
		// for the moved column.
		columnTable.changeSelection(1, colSelected - 1, false, false);
	}

	/**
	 * Mirror of moveLeft: returns when no column is chosen or it is last, e.g. index 1 of 4 moves
	 * to 2, and reselects row 1 of its new position.
	 */
	private void moveRight()
	{
		int colSelected = columnTable.getSelectedColumn();
		if (colSelected == -1)
			colSelected = currentColumn;
		if (colSelected == -1 || colSelected == columnTable.getColumnCount() - 1)
			return;
		//---------交换
		FieldDef colBeanCurrent = (FieldDef) gridTemp.getColumns().remove(colSelected);
		gridTemp.getColumns().add(colSelected + 1, colBeanCurrent);
		//--------交换
		refreshTable();
		columnTable.changeSelection(1, colSelected + 1, false, false);
	}

	/**
	 * Removes the column at currentColumn, or column 0 when it is -1; currentColumn holds what the
	 * selection listeners last set and is cleared by every refreshTable. An index beyond the list
	 * leaves the columns unchanged, and currentColumn ends as -1 in both branches.
	 */
	private void deleteColumn()
	{
		int currentCol = currentColumn;
		if (currentCol == -1)
			currentCol = 0;
		int newCol = currentCol;
		columnTable.removeAll();
		if (currentCol >= 0 && currentCol < gridTemp.getColumns().size()) {
			gridTemp.getColumns().remove(currentCol);
		}
		refreshTable();
		if (columnTable.getColumnCount() <= 0) {
			selectedGridRow = -1;
			currentColumn = -1;
		}
		else {
			selectedGridRow = newCol - 1;
			currentColumn = -1;
			columnTable.setEditingColumn(currentColumn);
			columnTable.setEditingRow(selectedGridRow);
		}

		columnModel.fireTableStructureChanged();
	}

	/**
	 * Presents the clone's columns as a fixed three-row table: row 0 holds each column's default
	 * value, rows 1 and 2 are blank, and no cell is editable, so every change goes through the
	 * property dialog or the buttons. It reads gridTemp of the enclosing dialog directly.
	 */
	class ColumnTableModel extends AbstractTableModel
	{
		private ColumnAttrDialog owner;

		/**
		 * Filled by refreshTable; can be longer than the column count, with trailing entries
		 * blank.
		 */
		public String[] headers;

		public ColumnTableModel(ColumnAttrDialog owner)
		{
			this.owner = owner;
		}

		public int getColumnCount()
		{
			return columnCount();
		}

		public int getRowCount()
		{
			return 3;
		}

		public int columnCount()
		{
			if (gridTemp.getColumns() == null)
				return 0;
			return gridTemp.getColumns().size();
		}

		/**
		 * Indexes outside the array give a null title instead of throwing.
		 */
		public String getColumnName(int col)
		{

			if (col >= 0 && col < headers.length) {
				return headers[col];
			}
			return null;
		}

		/**
		 * Rows other than 0 are always blank; a column index past the list returns null and a null
		 * FieldDef gives an empty string.
		 */
		public Object getValueAt(int row, int col)
		{
			if (row != 0) {
				return "";
			}
			if (gridTemp.getColumns() != null) {
				if (col >= gridTemp.getColumns().size()) {
					return null;
				}
				FieldDef temp = (FieldDef) gridTemp.getColumns().get(col);
				if (temp != null) {
					return temp.getDefaultValue();
				}
				else {
					return "";
				}
			}
			else {
				return "";
			}

		}

		public Class getColumnClass(int c)
		{
			return super.getColumnClass(c);
		}

		public int columnSize()
		{
			if (gridTemp.getColumns() == null)
				return 0;
			return gridTemp.getColumns().size();
		}

		/**
		 * Because no cell is editable, the table never calls setValueAt.
		 */
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}

		public void setColumnData(FieldDef change, int col)
		{
			FieldDef temp = (FieldDef) gridTemp.getColumns().get(col);
			if (temp != null) {
				temp = change;
			}

		}

		public void setValueAt(Object value, int row, int col)
		{
			//由弹出窗口来完成
		}

		/**
		 * Inserts config at col, appending when col lies outside 0 to size-1, e.g. col 5 with 3
		 * columns appends at 3. Header names are shifted right from the end down to col before the
		 * new name is written, and the index actually used is returned.
		 */
		public int insertColumn(int col, FieldDef config)
		{
			if (gridTemp.getColumns().size() == 0) {
				gridTemp.getColumns().add(0, config);
				columnTable.addColumn(new TableColumn(0));
				headers[0] = ((FieldDef) gridTemp.getColumns().get(0)).getName();
				this.fireTableDataChanged();
				return 0;
			}
			if (col < 0 || col > gridTemp.getColumns().size() - 1)
				col = gridTemp.getColumns().size();
			gridTemp.getColumns().add(col, config);
			columnTable.addColumn(new TableColumn(col));
			for (int i = gridTemp.getColumns().size() - 1; i >= col; i--) {
				headers[i + 1] = headers[i];
			}
			headers[col] = ((FieldDef) gridTemp.getColumns().get(col)).getName();
			this.fireTableDataChanged();
			return col;
		}

		/**
		 * Returns -1 and changes nothing for an index outside the list; otherwise removes that
		 * column, rebuilds the table and returns the index.
		 */
		public int removeColumn(int col)
		{
			if (col < 0 || col >= gridTemp.getColumns().size())
				return -1;
			columnTable.removeAll();
			gridTemp.getColumns().remove(col);
			refreshTable();
			this.fireTableDataChanged();
			return col;
		}
	}
}
