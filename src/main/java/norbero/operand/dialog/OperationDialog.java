/*
 * Lets the user edit a batch's list of verify rules in a modal table, where each row pairs a first
 * operand, a compare operator and a second operand. The nested EntryTableModel holds the rows as
 * VerifyRule objects in a Vector. The add, delete and move buttons call its insert, remove and
 * move methods, then move the table selection to the index each one returns. Editing the first
 * operand makes the model call back into reloadRow, which may replace the second operand using the
 * first one's description. On OK, each non-blank row is checked against test cases loaded from the
 * batch directory, and only when all of them resolve is the model's Vector handed to the batch's
 * verify zone.
 */
package norbero.operand.dialog;

import norbero.client.CompareOperator;
import norbero.client.DottedName;
import norbero.client.VerifyRule;
import norbero.project2.batch.TestBatch;
import norbero.testcase.TestCase2;
import norbero.grid.FontUtil;
import norbero.ui.AppContext;
import norbero.table.editor.OperatorCellEditor;
import norbero.table.editor.SimpleDialogCellEditor;
import norbero.project.MessageBox;
import norbero.ui.render.IntTextCellRenderer;
import norbero.ui.render.IntegerCellRenderer;
import norbero.ui.render.TextCellRenderer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class OperationDialog extends JDialog implements ActionListener {

	private JTable table;

	private EntryTableModel model;

	private IntegerCellRenderer defaultRenderer;

	private IntTextCellRenderer operandRenderer;

	private TextCellRenderer operatorRenderer;

	private SimpleDialogCellEditor operandEditor;

	private OperatorCellEditor operatorEditor;

	/**
	 * Supplies the directory that test cases are loaded from on OK and the verify zone that
	 * receives the edited rules; it is also given to the operand editor.
	 */
	private TestBatch batch;

	private String title;

	private ActionListener listener;

	public OperationDialog(Frame frame, String title, TestBatch batch) {
		super(frame, title, true);

		this.batch = batch;

		defaultRenderer = new IntegerCellRenderer(true);

		operandRenderer = new IntTextCellRenderer();

		operatorRenderer = new TextCellRenderer();

		operandEditor = new SimpleDialogCellEditor(this, batch);

		operatorEditor = new OperatorCellEditor();

		this.getContentPane().setLayout(new BorderLayout(0, 1));

		JPanel mainPanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		this.getContentPane().add(mainPanel, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// The model keeps a back reference to this dialog so that an edit to the first operand can
		// call reloadRow.
		model = new EntryTableModel(this);

		table = new JTable(model) {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * javax.swing.JTable#getCellRenderer(int, int)
			 */
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				// The renderer is chosen from the runtime class of the cell's value, not from the
				// column. Operand cells get operandRenderer and operator cells get
				// operatorRenderer. The Integer order column, and null values from out-of-range
				// indexes, fall back to JTable's default renderer.
				if (!(getValueAt(row, column) instanceof Integer)) {
					if ((getValueAt(row, column) instanceof DottedName)) {
						return operandRenderer;
					}
					if ((getValueAt(row, column) instanceof CompareOperator)) {
						return operatorRenderer;
					}
				}

				return super.getCellRenderer(row, column);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * javax.swing.JTable#getCellEditor(int, int)
			 */
			@Override
			public TableCellEditor getCellEditor(int row, int column) {
				// The editor is chosen by value class as well, so a DottedName in either operand
				// column opens the single shared operandEditor; the order column is read-only in
				// the model.
				if ((getValueAt(row, column) instanceof DottedName)) {
					return OperationDialog.this.operandEditor;
				}

				else if ((getValueAt(row, column) instanceof CompareOperator)) {
					return operatorEditor;
				}

				return super.getCellEditor(row, column);
			}

		};

		// Single selection makes getSelectedRow the one row that the add, delete and move buttons
		// act on.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new SelectionHandler());
		table.getTableHeader().setFont(FontUtil.DEFAULT_FONT);

		// The model defines four column names, so this condition holds. The widths are set by
		// position: order, operand 1, operator, operand 2.
		if (table.getColumnModel().getColumnCount() == 4) {
			table.getColumnModel().getColumn(0).setPreferredWidth(40);
			table.getColumnModel().getColumn(1).setPreferredWidth(160);
			table.getColumnModel().getColumn(2).setPreferredWidth(80);
			table.getColumnModel().getColumn(3).setPreferredWidth(160);
		}

		table.setFont(FontUtil.DEFAULT_FONT);
		table.setShowGrid(true);

		JScrollPane tableScroll = new JScrollPane();
		tableScroll.setViewportView(table);

		JPanel operatePanel = new JPanel();

		mainPanel.setLayout(new BorderLayout(0, 1));
		mainPanel.add(tableScroll, BorderLayout.CENTER);
		mainPanel.add(operatePanel, BorderLayout.EAST);

		//
		// 操作按钮
		//
		JButton addButton = new JButton("\u6dfb\u52a0");
		addButton.setActionCommand("add");
		addButton.addActionListener(this);

		JButton deleteButton = new JButton("\u5220\u9664");
		deleteButton.setActionCommand("del");
		deleteButton.addActionListener(this);

		JButton moveUpButton = new JButton("\u4e0a\u79fb");
		moveUpButton.setActionCommand("moveup");
		moveUpButton.addActionListener(this);

		JButton moveDownButton = new JButton("\u4e0b\u79fb");
		moveDownButton.setActionCommand("movedown");
		moveDownButton.addActionListener(this);

		JPanel editPanel = new JPanel();
		editPanel.setLayout(new GridLayout(2, 1, 10, 5));
		editPanel.add(addButton);
		editPanel.add(deleteButton);

		JPanel spacePanel = new JPanel();

		JPanel movePanel = new JPanel();
		movePanel.setLayout(new GridLayout(2, 1, 10, 5));
		movePanel.add(moveUpButton);
		movePanel.add(moveDownButton);

		operatePanel.setLayout(new BorderLayout());
		operatePanel.add(editPanel, BorderLayout.NORTH);
		operatePanel.add(spacePanel, BorderLayout.CENTER);
		operatePanel.add(movePanel, BorderLayout.SOUTH);

		//
		// 确认按钮
		//
		JButton okButton = new JButton("\u786e\u8ba4");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);

		JButton cancelButton = new JButton("\u53d6\u6d88");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		FontUtil.applyDefaultFont(this);
	}

	/**
	 * 用操作数1的描述生成该行的操作数2
	 * 
	 * @param row
	 */
	public void reloadRow(int row) {
		// The second argument of getCell is an operand index, so 0 here means the first operand
		// (table column 1). This is called from the model's setValueAt after column 1 is edited,
		// and rows must be non-null because getCell reads rows.size().
		String description = model.getCell(row, 0).getDescription();
		setOperandText(row, description);
	}

	/**
	 * A null or empty description leaves the second operand untouched. Otherwise a new DottedName
	 * built from the description replaces it, and the model repaints table column 3, overwriting
	 * whatever operand 2 held before.
	 */
	private void setOperandText(int row, String description) {
		if (description == null)
			return;

		if (description.length() == 0)
			return;

		DottedName origin = model.getCell(row, 1);

		DottedName newCell = new DottedName(description);

		model.setSecondOperand(row, newCell);
	}

	public void setData(Object[][] data) {
		model.setData(data);
	}

	//
	// 事件响应
	//

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event
	 * .ActionEvent)
	 */
	public void actionPerformed(ActionEvent evt) {
		String command = evt.getActionCommand();

		// Validation comes before saving: nothing is written unless every checked row resolves,
		// and a failure returns with the dialog still open.
		if (command == "ok") {
			int i;
			DottedName leftCell, rightCell;

			// With no rows, including a null Vector (where getRowCount is 0), the loop is skipped
			// and the empty or null list is saved directly.
			for (i = 0; i < model.getRowCount(); i++) {
				leftCell = model.getCell(i, 0);
				rightCell = model.getCell(i, 1);

				// Rows whose first operand has an empty simple name are not checked, but they
				// remain in the Vector that is saved below.
				if (leftCell.getSimpleName().length() == 0)
					continue;

				// 冒号前的部分为文件名
				String insideName1 = leftCell.getEffectiveAlias();
				// Precondition: the alias contains a colon. With none, indexOf returns -1 and
				// substring(0, -1) throws StringIndexOutOfBoundsException. For an alias shaped
				// "abc:xyz", the file name is "abc".
				String fileName1 = insideName1.substring(0,
						insideName1.indexOf(":"));
				TestCase2 leftCase = new TestCase2(batch.getDirectory(), fileName1);
				leftCase.load();

				String insideName2 = rightCell.getEffectiveAlias();
				String fileName2 = insideName2.substring(0,
						insideName2.indexOf(":"));
				TestCase2 rightCase;
				// When the second operand names the same file as the name leftCase reports, that
				// instance is reused so the file is loaded only once for the row; otherwise a
				// second test case is loaded.
				if (fileName2.compareTo(leftCase.getName()) == 0) {
					rightCase = leftCase;
				} else {
					rightCase = new TestCase2(batch.getDirectory(), fileName2);
					rightCase.load();
				}

				// Each operand must resolve to a cell, by qualifier and simple name, in its own
				// test case. The first unresolved operand is reported by its alias and ends OK
				// early.
				if (leftCase.findCellByRef(leftCell.getQualifier(), leftCell.getSimpleName()) == null) {
					MessageBox.showMessage(AppContext.getMainFrame(),
							"\u64cd\u4f5c\u6570\u3010"
									+ leftCell.getEffectiveAlias() + "\r\n" + "\u3011\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\uff01");
					return;
				}

				if (rightCase.findCellByRef(rightCell.getQualifier(), rightCell.getSimpleName()) == null) {
					MessageBox.showMessage(
							AppContext.getMainFrame(),
							"\u64cd\u4f5c\u6570\u3010"
									+ rightCell.getEffectiveAlias() + "\r\n" + "\u3011\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\uff01");
					return;
				}

			}

			// Hands over the model's own Vector, including any skipped rows. It is null if setData
			// received null and no row was added afterwards.
			batch.getVerifyZone().setVerifies(model.getRows());

			dispose();
		} else if (command == "cancel") {
			// Closes without calling setVerifies, so row edits never reach the batch's verify
			// zone.
			dispose();
		} else if (command == "add") {
			// getSelectedRow returns -1 when nothing is selected, which makes insertRow append;
			// the new row is then selected.
			int row = model.insertRow(table.getSelectedRow());
			if (row != -1) {
				table.changeSelection(row, 0, false, false);
			}
		} else if (command == "del") {
			// The row that slid into the deleted index becomes selected. Deleting the last row
			// returns an index equal to the new row count, so the selection does not move.
			// Example: with 3 rows, deleting index 2 returns 2, and the count is then 2.
			int row = model.removeRow(table.getSelectedRow());
			if (row != -1 && row < model.getRowCount()) {
				table.changeSelection(row, 0, false, false);
			}
		} else if (command == "moveup") {
			// The selection follows the moved row; -1 (first row or no selection) leaves it where
			// it was.
			int row = model.moveRowUp(table.getSelectedRow());
			if (row != -1) {
				table.changeSelection(row, 0, false, false);
			}
		} else if (command == "movedown") {
			// -1 is returned for the last row or when nothing is selected; otherwise the selection
			// follows the row down.
			int row = model.moveRowDown(table.getSelectedRow());
			if (row != -1) {
				table.changeSelection(row, 0, false, false);
			}
		}
	}

	class SelectionHandler implements ListSelectionListener {

		public SelectionHandler() {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.event.ListSelectionListener#valueChanged(javax
		 * .swing.event.ListSelectionEvent)
		 */
		public void valueChanged(ListSelectionEvent evt) {

			// Events fired while the selection is still changing are ignored, so only settled
			// selections get past this point.
			if (evt.getValueIsAdjusting()) {
				return;
			}

			ListSelectionModel lsm = (ListSelectionModel) evt.getSource();
			lsm.isSelectionEmpty();
		}
	}

	/**
	 * Stores one VerifyRule per row in a raw Vector; a null Vector means no data and reads as zero
	 * rows. Table column 0 is a 1-based position computed on demand, and columns 1 to 3 map to
	 * operand 0, the operator and operand 1.
	 */
	class EntryTableModel extends AbstractTableModel {

		private String[] columnNames;

		private Vector rows = null;

		private OperationDialog owner;

		public EntryTableModel(OperationDialog dialog) {
			super();

			owner = dialog;

			columnNames = new String[] { "\u987a\u5e8f", "\u64cd\u4f5c\u65701", "\u64cd\u4f5c\u7b26", "\u64cd\u4f5c\u65702" };

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount() {
			return columnNames.length;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount() {
			if (rows == null)
				return 0;
			return rows.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		public String getColumnName(int column) {
			if (column >= 0 && column < columnNames.length)
				return columnNames[column];
			else
				return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (rows == null)
				return null;

			if (rowIndex < 0 || rowIndex >= rows.size()) {
				return null;
			}

			if (columnIndex < 0 || columnIndex >= columnNames.length) {
				return null;
			}

			if (columnIndex == 0) {
				// The order number is not stored; it is the row index plus one, so it renumbers
				// itself after an insert, delete or move.
				return new Integer(rowIndex + 1);
			}

			VerifyRule item = (VerifyRule) rows.get(rowIndex);

			if (columnIndex == 1) {
				return item.getOperand(0);
			} else if (columnIndex == 2) {
				return item.getOperator();
			} else if (columnIndex == 3) {
				return item.getOperand(1);
			}

			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.table.AbstractTableModel#getColumnClass(int)
		 */
		@Override
		public Class getColumnClass(int columnIndex) {
			// AbstractTableModel reports Object for every column, so the renderer choice relies on
			// the value-based override in the JTable above.
			return super.getColumnClass(columnIndex);
		}

		public int count() {
			if (rows == null)
				return 0;

			return rows.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.table.AbstractTableModel#isCellEditable(int,
		 * int)
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the order column, 0, is read-only.
			if (columnIndex > 0)
				return true;
			else
				return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.table.AbstractTableModel#setValueAt(java.lang
		 * .Object, int, int)
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex,
				int columnIndex) {
			// Precondition: rows is non-null and rowIndex is in range, because Vector.get throws
			// otherwise. The value is cast to the column's type, DottedName or CompareOperator.
			VerifyRule item = (VerifyRule) rows.get(rowIndex);

			if (columnIndex == 1) {
				item.setOperand(0, (DottedName) aValue);
				// Editing operand 1 may overwrite operand 2 through reloadRow, which fires its own
				// update for column 3 before the column 1 update below.
				owner.reloadRow(rowIndex);
			} else if (columnIndex == 2) {
				item.setOperator((CompareOperator) aValue);
			} else if (columnIndex == 3) {
				item.setOperand(1, (DottedName) aValue);
			}

			fireTableCellUpdated(rowIndex, columnIndex);
		}

		public void setData(Object[][] data) {
			int i;

			// Each input row is ordered operator, first operand, second operand, which differs
			// from the table's column order. A null array sets rows to null and returns before
			// fireTableDataChanged.
			if (data == null) {
				rows = null;
				return;
			}

			rows = new Vector(data.length);

			for (i = 0; i < data.length; i++) {
				rows.add(new VerifyRule(
						(CompareOperator) data[i][0],
						(DottedName) data[i][1],
						(DottedName) data[i][2]));
			}

			fireTableDataChanged();
		}

		/**
		 * Returns the live Vector rather than a copy.
		 */
		public Vector getRows() {
			return rows;
		}

		/**
		 * 在指定行之后插入空行，无有效行时追加到末尾
		 * 
		 * @param currow
		 * @return 新行的位置
		 */
		public int insertRow(int currow) {
			if (rows == null) {
				rows = new Vector();
			}

			// An out-of-range currow, including -1, appends at size; otherwise the row goes just
			// after currow. Example: with 3 rows, currow 1 inserts at 2 and currow -1 inserts at
			// 3.
			if (currow < 0 || currow > (rows.size() - 1)) {
				currow = rows.size();
			} else {
				currow++;
			}

			// A new row gets a fresh operator and two operands built from null.
			VerifyRule template = new VerifyRule(new CompareOperator(),
					new DottedName(null), new DottedName(null));

			rows.add(currow, template);

			fireTableDataChanged();

			return currow;
		}

		public int removeRow(int currow) {
			if (rows == null) {
				return -1;
			}

			// Returns the removed index, or -1 when there are no rows or the index is out of
			// range.
			if (currow < 0 || currow >= rows.size()) {
				return -1;
			}

			rows.remove(currow);

			fireTableDataChanged();

			return currow;
		}

		public int moveRowUp(int currow) {

			if (rows == null) {
				return -1;
			}

			// The valid range is 1 to size-1, since row 0 cannot move up. Example: with 3 rows,
			// currow 2 is removed, re-added at 1, and 1 is returned.
			if (currow < 1 || currow >= rows.size()) {
				return -1;
			}

			VerifyRule curRow = (VerifyRule) rows.get(currow);
			rows.remove(currow);
			rows.add(currow - 1, curRow);
			fireTableDataChanged();

			return currow - 1;
		}

		/**
		 * 将指定行下移
		 * 
		 * @param currow
		 * @return
		 */
		public int moveRowDown(int currow) {
			if (rows == null) {
				return -1;
			}

			// The valid range is 0 to size-2, since the last row cannot move down. Example: with 3
			// rows, currow 1 moves to 2, while currow 2 returns -1.
			if (currow < 0 || currow >= (rows.size() - 1)) {
				return -1;
			}

			VerifyRule curRow = (VerifyRule) rows.get(currow);
			rows.remove(currow);
			rows.add(currow + 1, curRow);
			fireTableDataChanged();

			return currow + 1;
		}

		/**
		 * 返回指定单元格
		 * 
		 * @param row
		 * @param col
		 * @return
		 */
		public DottedName getCell(int row, int col) {
			// col is passed to VerifyRule.getOperand, so it is an operand index (0 or 1), not a
			// table column; rows must be non-null here.
			if (row < 0 || row >= (rows.size())) {
				return null;
			}

			return ((VerifyRule) rows.get(row)).getOperand(col);
		}

		public boolean setSecondOperand(int row, DottedName operand) {
			if (row < 0) {
				return false;
			}

			// Replaces operand index 1 and repaints table column 3. A negative or too-large row
			// returns false and changes nothing, and rows must be non-null.
			if (row < rows.size()) {
				VerifyRule rule = (VerifyRule) rows.get(row);

				rule.setOperand(1, operand);
				fireTableCellUpdated(row, 3);

				return true;
			}

			return false;
		}

	}

}
