/*
 * Table model behind SimpleOperationDialog that keeps verify rules as VerifyRule objects in a raw
 * Vector and shows them in four columns: a computed 1-based order, the first operand, the operator
 * and the second operand. The dialog's buttons drive insertRow, removeRow, moveRowUp and
 * moveRowDown, each returning the index to select or -1, and JTable edits arrive through
 * setValueAt. An edit to the first operand calls back into the dialog's reloadRow, which can
 * replace the second operand through setSecondOperand. getRows exposes the Vector itself for
 * saving.
 */
package norbero.operand.dialog;

import norbero.client.CompareOperator;
import norbero.client.DottedName;
import norbero.client.VerifyRule;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class OperationModel extends AbstractTableModel {

	private String[] columnNames;

	/**
	 * Most methods treat null as zero rows; getCell, setValueAt and setSecondOperand need it to be
	 * non-null.
	 */
	private Vector rows = null;

	/**
	 * Used only by setValueAt, to trigger reloadRow after a first-operand edit.
	 */
	private SimpleOperationDialog dialog;

	public OperationModel(SimpleOperationDialog owner) {
		super();

		dialog = owner;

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
			// The order is derived from position; for example, row index 0 shows 1.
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
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	@Override
	public Class getColumnClass(int columnIndex) {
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
	 * javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Every column except the order column is editable.
		if (columnIndex > 0)
			return true;
		else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object,
	 * int, int)
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// rowIndex must be valid and rows non-null, or Vector.get throws.
		VerifyRule item = (VerifyRule) rows.get(rowIndex);

		if (columnIndex == 1) {
			item.setOperand(0, (DottedName) aValue);
			// reloadRow may overwrite operand 2 from operand 1's description, firing a column 3
			// update ahead of the column 1 update below.
			dialog.reloadRow(rowIndex);
		} else if (columnIndex == 2) {
			item.setOperator((CompareOperator) aValue);
		} else if (columnIndex == 3) {
			item.setOperand(1, (DottedName) aValue);
		}

		fireTableCellUpdated(rowIndex, columnIndex);
	}

	public void setData(Object[][] data) {
		int i;

		if (data == null) {
			rows = null;
			return;
		}

		rows = new Vector(data.length);

		for (i = 0; i < data.length; i++) {
			// Input columns are operator, operand 1, operand 2, in that order.
			rows.add(new VerifyRule((CompareOperator) data[i][0],
					(DottedName) data[i][1], (DottedName) data[i][2]));
		}

		fireTableDataChanged();
	}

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

		// Example: with 2 rows, currow 0 inserts at 1, while currow 5 or -1 appends at 2.
		if (currow < 0 || currow > (rows.size() - 1)) {
			currow = rows.size();
		} else {
			currow++;
		}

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

		// Row 0 cannot move up. With 3 rows, currow 1 moves to 0 and 0 is returned.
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

		// With 2 rows, currow 0 moves to 1 and 1 is returned, while currow 1 returns -1.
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
		// col selects operand 0 or 1 of the rule, not a table column.
		if (row < 0 || row >= (rows.size())) {
			return null;
		}

		return ((VerifyRule) rows.get(row)).getOperand(col);
	}

	public boolean setSecondOperand(int row, DottedName operand) {
		if (row < 0) {
			return false;
		}

		// Replaces the second operand and repaints table column 3; an out-of-range row returns
		// false.
		if (row < rows.size()) {
			VerifyRule rule = (VerifyRule) rows.get(row);

			rule.setOperand(1, operand);
			fireTableCellUpdated(row, 3);

			return true;
		}

		return false;
	}
	
}
