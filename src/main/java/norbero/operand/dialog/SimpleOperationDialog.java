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

	private IntTextCellRenderer stringRenderer;

	private TextCellRenderer entryRenderer;

	private DialogCellEditor2 stringEditor;

	private OperatorCellEditor entryEditor;

	private TestCase2 service;

	private ActionListener listener;

	public SimpleOperationDialog(Frame frame, String title,
			ActionListener listener, TestCase2 service) {
		super(frame, title, true);

		this.service = service;
		this.listener = listener;

		defaultRenderer = new IntegerCellRenderer(true);
		stringRenderer = new IntTextCellRenderer();
		entryRenderer = new TextCellRenderer();
		stringEditor = new DialogCellEditor2(this, this.service);
		entryEditor = new OperatorCellEditor();

		this.getContentPane().setLayout(new BorderLayout(0, 1));

		JPanel mainPanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		this.getContentPane().add(mainPanel, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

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
				if (!(getValueAt(row, column) instanceof Integer)) {
					if ((getValueAt(row, column) instanceof DottedName)) {
						return stringRenderer;
					}
					if ((getValueAt(row, column) instanceof CompareOperator)) {
						return entryRenderer;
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

					if (column == 1) {
						stringEditor.setFilterFields(true);
						stringEditor.setRequireField(true);
					} else {
						stringEditor.setFilterFields(false);
						stringEditor.setRequireField(false);
					}
					return stringEditor;
				}

				else if ((getValueAt(row, column) instanceof CompareOperator)) {
					return entryEditor;
				}

				return super.getCellEditor(row, column);
			}

		};

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(
				new SelectionHandler());
		table.getTableHeader().setFont(FontUtil.DEFAULT_FONT);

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
		JButton button1 = new JButton("\u6dfb\u52a0");
		button1.setActionCommand("add");
		button1.addActionListener(this);

		JButton button2 = new JButton("\u5220\u9664");
		button2.setActionCommand("del");
		button2.addActionListener(this);

		JButton button3 = new JButton("\u4e0a\u79fb");
		button3.setActionCommand("moveup");
		button3.addActionListener(this);

		JButton button4 = new JButton("\u4e0b\u79fb");
		button4.setActionCommand("movedown");
		button4.addActionListener(this);

		JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayout(2, 1, 10, 5));
		panel1.add(button1);
		panel1.add(button2);

		JPanel panel2 = new JPanel();

		JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayout(2, 1, 10, 5));
		panel3.add(button3);
		panel3.add(button4);

		operatePanel.setLayout(new BorderLayout());
		operatePanel.add(panel1, BorderLayout.NORTH);
		operatePanel.add(panel2, BorderLayout.CENTER);
		operatePanel.add(panel3, BorderLayout.SOUTH);

		//
		// 确认按钮
		//
		JButton button5 = new JButton("\u786e\u8ba4");
		button5.setActionCommand("ok");
		button5.addActionListener(this);

		JButton button6 = new JButton("\u53d6\u6d88");
		button6.setActionCommand("cancel");
		button6.addActionListener(this);

		buttonPanel.add(button5);
		buttonPanel.add(button6);

		FontUtil.applyDefaultFont(this);
	}

	/**
	 * 用操作数1的描述生成该行的操作数2
	 * 
	 * @param row
	 */
	public void reloadRow(int row) {
		String description = model.getCell(row, 0).getDescription();
		setOperandText(row, description);
	}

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

		if (command == "ok") {
			int i;
			DottedName lcell, rcell;

			for (i = 0; i < model.getRowCount(); i++) {
				lcell = model.getCell(i, 0);
				rcell = model.getCell(i, 1);

				if (lcell.getSimpleName().length() == 0)
					continue;

				if (service.findCellByRef(lcell.getQualifier(), lcell.getSimpleName()) == null) {
					MessageBox.showMessage(AppContext.getMainFrame(),
							"\u64cd\u4f5c\u6570\u3010" + lcell.getEffectiveAlias() + "\u3011\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\uff01");
					return;
				}
			}

			service.getVerifyZone().setVerifies(model.getRows());

			dispose();
			
			listener.actionPerformed(new ActionEvent(this, 0, "vlwok"));

		} else if (command == "cancel") {
			dispose();
		} else if (command == "add") {
			int row = model.insertRow(table.getSelectedRow());
			if (row != -1) {
				table.changeSelection(row, 0, false, false);
			}
		} else if (command == "del") {
			int row = model.removeRow(table.getSelectedRow());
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

			if (evt.getValueIsAdjusting()) {
				return;
			}

			ListSelectionModel lsm = (ListSelectionModel) evt.getSource();
			lsm.isSelectionEmpty();
		}
	}
}
