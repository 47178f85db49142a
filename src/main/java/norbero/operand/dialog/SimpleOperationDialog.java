/*
 * Shows a modal table for editing the verify rules of a single test case, with rows held in an
 * OperationModel whose first-operand edits call back into reloadRow to regenerate the second
 * operand. The add, delete and move buttons change the model and move the selection to the
 * returned index. On OK, each non-blank row's first operand must resolve to a cell in the test
 * case. The model's Vector then goes to the test case's verify zone, the dialog closes, and the
 * listener passed to the constructor receives an event with the command "vlwok".
 */
package norbero.operand.dialog;

import norbero.client.CompareOperator;
import norbero.client.DottedName;
import norbero.testcase.TestCase2;
import norbero.grid.FontUtil;
import norbero.ui.AppContext;
import norbero.table.editor.DialogCellEditor2;
import norbero.table.editor.OperatorCellEditor;
import norbero.project.MessageBox;
import norbero.ui.render.IntTextCellRenderer;
import norbero.ui.render.IntegerCellRenderer;
import norbero.ui.render.TextCellRenderer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class SimpleOperationDialog extends JDialog implements ActionListener {

	private JTable table;

	private OperationModel model;

	private IntegerCellRenderer defaultRenderer;

	private IntTextCellRenderer operandRenderer;

	private TextCellRenderer operatorRenderer;

	private DialogCellEditor2 operandEditor;

	private OperatorCellEditor operatorEditor;

	/**
	 * Source of cell lookups on OK and owner of the verify zone that receives the rules; it is
	 * also handed to the operand editor.
	 */
	private TestCase2 testCase;

	/**
	 * Notified once after a successful OK, so it must be non-null for that path.
	 */
	private ActionListener listener;

	public SimpleOperationDialog(Frame frame, String title,
			ActionListener listener, TestCase2 testCase) {
		super(frame, title, true);

		this.testCase = testCase;
		this.listener = listener;

		defaultRenderer = new IntegerCellRenderer(true);
		operandRenderer = new IntTextCellRenderer();
		operatorRenderer = new TextCellRenderer();
		operandEditor = new DialogCellEditor2(this, this.testCase);
		operatorEditor = new OperatorCellEditor();

		this.getContentPane().setLayout(new BorderLayout(0, 1));

		JPanel mainPanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		this.getContentPane().add(mainPanel, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// The model holds this dialog so that its setValueAt can call reloadRow.
		model = new OperationModel(this);

		table = new JTable(model) {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * javax.swing.JTable#getCellRenderer(int, int)
			 */
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				// The renderer is picked from the value's runtime class; the Integer order column
				// and null values use JTable's default.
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
				if ((getValueAt(row, column) instanceof DottedName)) {

					// One editor instance is shared by both operand columns, so its flags are
					// reset on every call. Column 1 (the first operand) turns field filtering and
					// the required-field setting on, and column 3 turns them off.
					if (column == 1) {
						operandEditor.setFilterFields(true);
						operandEditor.setRequireField(true);
					} else {
						operandEditor.setFilterFields(false);
						operandEditor.setRequireField(false);
					}
					return operandEditor;
				}

				else if ((getValueAt(row, column) instanceof CompareOperator)) {
					return operatorEditor;
				}

				return super.getCellEditor(row, column);
			}

		};

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(
				new SelectionHandler());
		table.getTableHeader().setFont(FontUtil.DEFAULT_FONT);

		// The model defines four columns, so these positional widths apply.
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
		// Operand index 0 is the first operand, shown in table column 1.
		String description = model.getCell(row, 0).getDescription();
		setOperandText(row, description);
	}

	/**
	 * A null or empty description keeps the current second operand; otherwise a DottedName built
	 * from the description replaces it.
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

		// Only each row's first operand is looked up; the second operand is saved without a check.
		if (command == "ok") {
			int i;
			DottedName leftCell, rightCell;

			for (i = 0; i < model.getRowCount(); i++) {
				leftCell = model.getCell(i, 0);
				rightCell = model.getCell(i, 1);

				// Rows with a blank first operand skip the lookup but stay in the saved Vector.
				if (leftCell.getSimpleName().length() == 0)
					continue;

				// Looked up by qualifier and simple name in this test case. The first miss shows
				// the operand's alias and returns, with nothing saved and the dialog still open.
				if (testCase.findCellByRef(leftCell.getQualifier(), leftCell.getSimpleName()) == null) {
					MessageBox.showMessage(AppContext.getMainFrame(),
							"\u64cd\u4f5c\u6570\u3010" + leftCell.getEffectiveAlias() + "\u3011\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\uff01");
					return;
				}
			}

			// Passes the model's live Vector, which is null if setData got null and no row was
			// added since.
			testCase.getVerifyZone().setVerifies(model.getRows());

			dispose();
			
			// Fired after dispose, with this dialog as source and id 0; cancel never reaches this
			// point.
			listener.actionPerformed(new ActionEvent(this, 0, "vlwok"));

		} else if (command == "cancel") {
			dispose();
		} else if (command == "add") {
			// No selection (-1) makes insertRow append; the new row is then selected.
			int row = model.insertRow(table.getSelectedRow());
			if (row != -1) {
				table.changeSelection(row, 0, false, false);
			}
		} else if (command == "del") {
			int row = model.removeRow(table.getSelectedRow());
			// Deleting the last row returns an index equal to the new count, so the selection is
			// not moved.
			if (row != -1 && row < model.getRowCount()) {
				table.changeSelection(row, 0, false, false);
			}
		} else if (command == "moveup") {
			int row = model.moveRowUp(table.getSelectedRow());
			if (row != -1) {
				table.changeSelection(row, 0, false, false);
			}
		} else if (command == "movedown") {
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

			// Intermediate events are ignored while the selection is still changing.
			if (evt.getValueIsAdjusting()) {
				return;
			}

			ListSelectionModel lsm = (ListSelectionModel) evt.getSource();
			lsm.isSelectionEmpty();
		}
	}
}
