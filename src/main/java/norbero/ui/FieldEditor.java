/*
 * Lists every FieldDef from the screens of the test case held by TestCaseEditor, in a four-column
 * table: name, default value, screen name and a duplicate mark. The user can rename fields, change
 * defaults or delete the selected field. reload flattens the screens into FieldRow entries in
 * screen order and then marks repeated names. The table model reads and writes those rows, putting
 * edits straight into the FieldDef objects and flagging the editor as modified. Deleting removes
 * the field from its screen as well as from the list, then asks TestCaseEditor to select that
 * screen and repaint.
 */
package norbero.ui;

import norbero.client.FieldDef;
import norbero.event.BaseEvent;
import norbero.event.PageListener;
import norbero.event.PointEvent;
import norbero.testcase.TestCase2;
import norbero.casedit.TestCaseEditor;
import norbero.grid.FontUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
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
 * This panel presents the fields in the current test case.
 */
public class FieldEditor extends JPanel implements PageListener, ActionListener {

	private JTable table;
	private FieldTableModel model;
	private JScrollPane scrollPane;
	/**
	 * Holds the FieldRow entries in table row order. reload replaces the whole list, so row
	 * indexes hold only until the next reload.
	 */
	private Vector rows;

	private int selectedRow = 0;

	public boolean dirty = false;

	private static FieldEditor instance;

	/**
	 * Creates a panel lazily on the first call, but every later constructor call also overwrites
	 * the shared instance.
	 */
	public static FieldEditor getInstance() {
		if (instance == null) {
			instance = new FieldEditor();
		}
		return instance;
	}

	public FieldEditor() {

		this.setLayout(new java.awt.BorderLayout(0, 1));

		model = new FieldTableModel();
		table = new JTable(model) {
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				return super.getCellRenderer(row, column);
			}

			@Override
			public TableCellEditor getCellEditor(int row, int column) {
				return super.getCellEditor(row, column);
			}
		};
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setCellSelectionEnabled(true);
		table.setColumnSelectionAllowed(true);
		table.getTableHeader().setFont(FontUtil.DEFAULT_FONT);

		if (2 == table.getColumnModel().getColumnCount()) {
			table.getColumnModel().getColumn(0).setPreferredWidth(50);
			table.getColumnModel().getColumn(1).setPreferredWidth(100);
		}
		table.setFont(FontUtil.DEFAULT_FONT);
		table.setShowGrid(true);

		scrollPane = new JScrollPane();
		scrollPane.setViewportView(table);
		this.add(scrollPane, BorderLayout.CENTER);

		reload();

		instance = this;

		JButton delButton = new JButton("删除");
		delButton.addActionListener(new DeleteAction());

		JPanel panel = new JPanel();
		panel.add(delButton, BorderLayout.CENTER);

		this.add(panel, BorderLayout.SOUTH);

	}

	class DeleteAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {

			// No sorter is installed, so the selected view row is also the index into rows.
			int index = table.getSelectedRow();
			if (index < 0 || index >= rows.size()) {
				return;
			}
			String screen = ((FieldRow) rows.get(index)).groupName;
			FieldDef field = ((FieldRow) rows.get(index)).field;
			// This stays 0 if no screen name matches; then only the list row is removed, and the
			// first screen gets selected.
			int screenIndex = 0;
			TestCase2 testCase = TestCaseEditor.getInstance().getTestCase();
			// Only the first screen whose name matches has the field removed.
			for (int i = 0; i < testCase.getScreenCount(); i++) {
				if (screen.equals(testCase.getScreen(i).getName())) {
					testCase.getScreen(i).removeField(field);
					screenIndex = i;
					break;
				}
			}

			rows.remove(index);
			// A full data refresh is needed because removing one row shifts every later index.
			model.fireTableDataChanged();
			TestCaseEditor.getInstance().modified = true;

			TestCaseEditor.getInstance().selectRow(screenIndex);
			TestCaseEditor.getInstance().repaintView();
		}
	}

	public void reload() {
		System.out.println("FieldEditor reload()!");
		// Each call builds a fresh list; with no TestCaseEditor or no test case, the table simply
		// becomes empty.
		rows = new Vector();

		if (TestCaseEditor.getInstance() != null) {

			// rows from editor
			TestCase2 testCase = TestCaseEditor.getInstance().getTestCase();
			if (testCase != null) {
				for (int h = 0; h < testCase.getScreenCount(); h++) {
					Vector fs = testCase.getScreen(h).getItems();
					for (int k = 0; k < fs.size(); k++) {
						// Only FieldDef items become rows; any other items on a screen are
						// skipped.
						if (fs.get(k) instanceof FieldDef) {
							rows.add(new FieldRow((FieldDef) fs.get(k), testCase.getScreen(h).getName()));
						}
					}
				}
			}
		}

		markDuplicates();

		// The structure change comes first so the table rebuilds its columns, then the data change
		// refreshes the rows.
		model.fireTableStructureChanged();
		model.fireTableDataChanged();

	}

	/**
	 * A row is marked only when an earlier row has the same name. For names A, B, A, the third row
	 * is marked and the first stays unmarked, which is why the loop starts at row 1.
	 */
	public void markDuplicates() {

		// still duplicate...
		for (int row = 1; row < rows.size(); row++) {
			((FieldRow) rows.get(row)).duplicate = false;
			String field = ((FieldRow) rows.get(row)).field.getName();
			for (int i = 0; i < row; i++) {
				if (((FieldRow) rows.get(i)).field.getName().equals(field)) {
					((FieldRow) rows.get(row)).duplicate = true;
					break;
				}
			}
		}

	}

	/**
	 * Re-checks one renamed row against every other row, both before and after it, and returns
	 * whether a clash exists. The mark is written into column 3 through the table; the model's
	 * setValueAt changes no field for that column but sets modified and repaints the cell. Unlike
	 * markDuplicates, this marks the row even when it is the first with its name, and it leaves
	 * the other rows' flags as they are.
	 */
	public boolean refreshDuplicate(int row) {

		boolean found = false;
		// This reads the name the model's rename has just stored, because setValueAt calls this
		// only after field.setName.
		String field = (String) table.getValueAt(row, 0);

		// still duplicate...
		((FieldRow) rows.get(row)).duplicate = false;
		for (int i = 0; i < rows.size(); i++) {
			if (i != row) {
				if (((FieldRow) rows.get(i)).field.getName().equals(field)) {
					((FieldRow) rows.get(row)).duplicate = true;
					found = true;
					break;
				}
			}
		}

		if (found) {
			// yes
			table.setValueAt("●", row, 3);
		} else {
			// no
			table.setValueAt("", row, 3);
		}

		return found;
	}

	public int countChecked() {
		return model.countEnabled();
	}

	class SelectionHandler implements ListSelectionListener {

		public SelectionHandler() {
			super();
		}

		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				// The mouse button has not yet been released
				return;
			}

			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			if (!lsm.isSelectionEmpty()) {
				// Find out which indexes are selected.
				int minIndex = lsm.getMinSelectionIndex();
			}
		}
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	// *********************************************************
	// * table model
	// *********************************************************
	class FieldTableModel extends AbstractTableModel {

		/**
		 * Column indexes shared by getValueAt, setValueAt and refreshDuplicate: 0 is the name, 1
		 * the default value, 2 the screen name and 3 the duplicate mark.
		 */
		private String[] columnNames = { "栏位名", "缺省值", "屏幕名", "重复标志" };

		private boolean[] enabledFlags = null;
		private Boolean[] defaultValues = null;
		private int lastIndex = -1;

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			if (rows == null) {
				return 0;
			} else {
				return rows.size();
			}
		}

		public String getColumnName(int col) {
			if (col >= 0 && col < columnNames.length) {
				return columnNames[col];
			}
			return null;
		}

		/**
		 * Missing rows, or a row or column out of range, yield null instead of throwing.
		 */
		public Object getValueAt(int row, int col) {
			if (rows == null) {
				return null;
			}
			if (row < 0 || row >= rows.size()) {
				return null;
			}
			if (col < 0 || col >= columnNames.length) {
				return null;
			}
			if (col == 0) {
				return ((FieldRow) rows.get(row)).field.getName();
			} else if (col == 1) {
				return ((FieldRow) rows.get(row)).field.getDefaultValue();
			} else if (col == 2) {
				return ((FieldRow) rows.get(row)).groupName;
			} else if (col == 3) {
				// Column 3 is derived from the row's duplicate flag rather than stored.
				if (((FieldRow) rows.get(row)).duplicate) {
					return "●";
				} else {
					return "";
				}
			}
			return null;
		}

		public Class getColumnClass(int columnIndex) {
			return super.getColumnClass(columnIndex);
		}

		public int countEnabled() {
			if (enabledFlags == null) {
				return 0;
			}
			int tally = 0;
			for (int i = 0; i < enabledFlags.length; i++) {
				if (enabledFlags[i]) {
					tally++;
				}
			}
			return tally;
		}

		public boolean isRowEnabled(int row) {
			if (enabledFlags == null) {
				return false;
			}
			if (row < 0 || row >= enabledFlags.length) {
				return false;
			}
			return enabledFlags[row];
		}

		/**
		 * Each editability check also makes TestCaseEditor select the row's screen and reloads the
		 * case tree, so merely probing a cell changes the editor's selection. Only the name and
		 * default value columns are editable.
		 */
		public boolean isCellEditable(int row, int col) {
			System.out.println("isCellEditable()");
			TestCaseEditor.getInstance().selectCase(((FieldRow) rows.get(row)).groupName);
			CaseTreePanel.getInstance().reloadFromSession();
			if (col == 0 || col == 1) {
				return true;
			}
			return false;
		}

		public void setValueAt(Object value, int row, int col) {
			System.out.println("setValueAt(" + row + "," + col + ");");

			TestCaseEditor.getInstance().modified = true;

			if (rows == null) {
				return;
			}
			String text = (String) value;

			FieldDef field = ((FieldRow) rows.get(row)).field;
			if (col == 0) {
				// rename field
				field.setName((String) value);
			} else if (col == 1) {
				// A default value longer than the field length is cut to that length unless it
				// contains '['. For length 5, abcdefg becomes abcde, while a[1]bcdefg is kept
				// whole.
				if (text.length() > field.getLength() && text.indexOf('[') == -1) {
					text = text.substring(0, field.getLength());
				}
				// set default value
				field.setDefaultValue(text);
			}
			if (col == 0) {
				// 确保重复标记
				refreshDuplicate(row);
			}
			this.fireTableCellUpdated(row, col);
		}

		/**
		 * Searches column 0 by name, ignoring case, and returns the first matching row or -1.
		 */
		private int findRow(String text) {
			String lower = "";
			for (int i = 0; i < this.getRowCount(); i++) {
				if (((String) this.getValueAt(i, 0)).equalsIgnoreCase(text)) {
					return i;
				}
			}
			return -1;
		}

		public void setData(Object[][] data) {
			fireTableDataChanged();
		}
	}

	@Override
	public void onPage(BaseEvent event) {
		if (event instanceof PointEvent) {
			PointEvent e = (PointEvent) event;

		}
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

	}

	/**
	 * Pairs a field with the name of its owning screen and its duplicate flag. It holds the same
	 * FieldDef object as the test case, so table edits change the test case directly.
	 */
	class FieldRow {
		public FieldDef field;
		public String groupName;
		public boolean duplicate;

		public FieldRow(FieldDef field, String groupName) {
			super();
			this.field = field;
			this.groupName = groupName;
		}
	}
}
