/*
 * Shows a modal dialog of item rows in a three-column table backed by ParamTableModel, with add,
 * delete, move-up and move-down buttons that change the model and then reselect the affected row.
 * Column 1 edits through a DisplayOptionCellEditor and column 2 through an OnlineStatusCellEditor
 * with a ByteCellRenderer, while other columns use JTable defaults. setItems loads rows into the
 * model and getItems returns them; confirming closes the dialog and then sends an action event
 * with command clwok to the listener given at construction, while cancel only closes it.
 */
package norbero.a.table;

import norbero.casedit.TestCaseEditor;
import norbero.grid.FontUtil;
import norbero.table.editor.DisplayOptionCellEditor;
import norbero.table.editor.OnlineStatusCellEditor;
import norbero.ui.render.ByteCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dialog;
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
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ItemListDialog extends JDialog implements ActionListener
{

	private JTable table;
	private ParamTableModel itemModel;
	/**
	 * Told only about confirmation, never about cancel.
	 */
	private ActionListener listener;
	private ByteCellRenderer renderer;
	private DisplayOptionCellEditor editor;
	private OnlineStatusCellEditor buttonEditor;

	public ItemListDialog(Dialog owner, String title, ActionListener listener, TestCaseEditor testCaseEditor)
	{
		super(owner, title, true);
		this.listener = listener;
		renderer = new ByteCellRenderer();
		editor = new DisplayOptionCellEditor();
		buttonEditor = new OnlineStatusCellEditor(this, testCaseEditor);

		getContentPane().setLayout(new BorderLayout(0, 1));

		JPanel panelCenter = new JPanel();
		JPanel panelSouth = new JPanel();
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelSouth, BorderLayout.SOUTH);

		itemModel = new ParamTableModel(this);
		// The column arguments here are view indexes, so the special renderer and editors follow
		// column positions on screen.
		table = new JTable(itemModel) {
			public TableCellRenderer getCellRenderer(int row, int column)
			{
				if (column == 2)
					return renderer;
				return super.getCellRenderer(row, column);
			}

			public TableCellEditor getCellEditor(int row, int column)
			{
				if (column == 1)
					return editor;
				else if (column == 2)
					return buttonEditor;
				return super.getCellEditor(row, column);
			}
		};
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setFont(FontUtil.DEFAULT_FONT);
		// Widths are set only when the model reports exactly three columns, the layout the
		// renderer and editor choices above rely on.
		if (table.getColumnModel().getColumnCount() == 3) {
			table.getColumnModel().getColumn(0).setPreferredWidth(40);
			table.getColumnModel().getColumn(1).setPreferredWidth(80);
			table.getColumnModel().getColumn(2).setPreferredWidth(160);
		}
		table.setFont(FontUtil.DEFAULT_FONT);
		table.setShowGrid(true);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(table);

		JPanel panelTool = new JPanel();
		panelCenter.setLayout(new BorderLayout(0, 1));
		panelCenter.add(scrollPane, BorderLayout.CENTER);
		panelCenter.add(panelTool, BorderLayout.EAST);

		JButton btnAdd = new JButton("添加");
		btnAdd.setActionCommand("add");
		btnAdd.addActionListener(this);
		JButton btnRemove = new JButton("删除");
		btnRemove.setActionCommand("del");
		btnRemove.addActionListener(this);
		JButton btnMoveUp = new JButton("上移");
		btnMoveUp.setActionCommand("moveup");
		btnMoveUp.addActionListener(this);
		JButton btnMoveDown = new JButton("下移");
		btnMoveDown.setActionCommand("movedown");
		btnMoveDown.addActionListener(this);

		JPanel panelAddRemove = new JPanel();
		panelAddRemove.setLayout(new GridLayout(2, 1, 10, 5));
		panelAddRemove.add(btnAdd);
		panelAddRemove.add(btnRemove);

		JPanel panelSpacer = new JPanel();

		JPanel panelMoveUpDown = new JPanel();
		panelMoveUpDown.setLayout(new GridLayout(2, 1, 10, 5));
		panelMoveUpDown.add(btnMoveUp);
		panelMoveUpDown.add(btnMoveDown);

		panelTool.setLayout(new BorderLayout());
		panelTool.add(panelAddRemove, BorderLayout.NORTH);
		panelTool.add(panelSpacer, BorderLayout.CENTER);
		panelTool.add(panelMoveUpDown, BorderLayout.SOUTH);

		JButton btnOK = new JButton("确认");
		btnOK.setActionCommand("ok");
		btnOK.addActionListener(this);
		JButton btnCancel = new JButton("取消");
		btnCancel.setActionCommand("cancel");
		btnCancel.addActionListener(this);
		panelSouth.add(btnOK);
		panelSouth.add(btnCancel);
		FontUtil.applyDefaultFont(this);
	}

	/**
	 * For add, delete and the moves, the model method receives the selected row, -1 when nothing
	 * is selected, and returns the row to select next, with -1 meaning no reselection.
	 */
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e)
	{
		int row;
		String cmd = e.getActionCommand();
		// Disposes before notifying, so the listener runs with the dialog closed; the event's
		// source is this dialog, through which the listener can reach getItems.
		if (cmd == "ok") {
			dispose();
			listener.actionPerformed(new ActionEvent(this, 0, "clwok"));
		}
		else if (cmd == "cancel") {
			dispose();
		}
		else if (cmd == "add") {
			row = itemModel.insertRow(table.getSelectedRow());
			if (row != -1) {
				table.changeSelection(row, 0, false, false);
			}
		}
		else if (cmd == "del") {
			row = itemModel.removeRow(table.getSelectedRow());
			// The returned index is selected only if it is still below the row count after the
			// removal.
			if (row != -1 && row < itemModel.getRowCount()) {
				table.changeSelection(row, 0, false, false);
			}
		}
		else if (cmd == "moveup") {
			row = itemModel.moveUp(table.getSelectedRow());
			if (row != -1) {
				table.changeSelection(row, 0, false, false);
			}
		}
		else if (cmd == "movedown") {
			row = itemModel.moveDown(table.getSelectedRow());
			if (row != -1) {
				table.changeSelection(row, 0, false, false);
			}
		}
	}

	/**
	 * Replaces the model's rows with the given vector.
	 */
	public void setItems(Vector rows)
	{
		itemModel.setRows(rows);
	}

	public Vector getItems()
	{
		return itemModel.getRows();
	}

}
