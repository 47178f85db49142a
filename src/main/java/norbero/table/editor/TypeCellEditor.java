/*
 * Edits a DataType cell with a combo box of type labels and reports kind changes to registered
 * PageListeners. Starting an edit records the cell's kind. A selection sets the kind from the
 * chosen label, or 0 when nothing is selected, and stops editing. The table's later call to
 * getCellEditorValue then sends a PointEvent carrying the old and new kinds. The label list is
 * rebuilt whenever setMode switches between modes 0 and 1.
 */
package norbero.table.editor;

import norbero.client.DataType;
import norbero.event.BaseEvent;
import norbero.event.PageListener;
import norbero.event.PointEvent;
import norbero.grid.FontUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class TypeCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private JComboBox combo;

	/**
	 * This is replaced by the cell's own DataType at the start of each edit, so selections change
	 * that object in place.
	 */
	private DataType typeValue = new DataType(1);

	private int oldKind;

	private int newKind;

	protected Set listeners = new HashSet();

	private int mode = 0;

	public TypeCellEditor() {
		super();
		combo = new JComboBox();
		combo.setFont(FontUtil.DEFAULT_FONT);
		refreshItems();
		combo.setEditable(false);
		combo.addActionListener(this);
	}

	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == combo) {
			if (combo.getSelectedIndex() == -1) {
				typeValue.setKind(0);
			} else {
				typeValue.setKindFromLabel((String) combo.getSelectedItem());
			}
			fireEditingStopped();
		}
	}

	/**
	 * Every call fires a PointEvent, even when the kind is unchanged or the value is read more
	 * than once.
	 */
	public Object getCellEditorValue() {

		newKind = typeValue.getKind();
		fireValueChanged();
		return typeValue;
	}

	public Component getTableCellEditorComponent(JTable table, Object obj, boolean isSelected, int row, int column) {
		typeValue = (DataType) obj;
		oldKind = typeValue.getKind();
		combo.setSelectedItem(typeValue.getLabel());
		return combo;
	}

	private void fireValueChanged() {
		notifyListeners(new PointEvent(this, oldKind, newKind));
	}

	public void addListener(PageListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	private void notifyListeners(BaseEvent evt) {

		Set s;

		synchronized (listeners) {
			// Copying under the lock means listeners can be added while notification runs, and
			// onPage is called without holding the lock.
			s = new HashSet(listeners);
		}

		Iterator it = s.iterator();
		while (it.hasNext()) {
			PageListener target = (PageListener) it.next();
			target.onPage(evt);
		}
	}
	public void setMode(int mode) {
		// Values other than 0 and 1 are ignored, and the list is refreshed only when the mode
		// actually changes.
		if (mode != 1 && mode != 0) {
			return;
		}
		if (mode != this.mode) {
			this.mode = mode;
			refreshItems();
		}
	}
	private void refreshItems() {
		if (mode == 0) {
			combo.removeAllItems();
			combo.addItem("字符串");
			combo.addItem("整数");
			combo.addItem("货币");
			combo.addItem("密码");
			combo.addItem("输入流");
		} else if (mode == 1) {
			combo.removeAllItems();
			combo.addItem("字符串");
			combo.addItem("整数");
			combo.addItem("货币");
			combo.addItem("密码");
			combo.addItem("输入流");
		}
	}

}
