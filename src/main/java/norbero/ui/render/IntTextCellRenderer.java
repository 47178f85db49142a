/*
 * Table cell renderer that shows the display text of a DottedName cell as borderless text in the
 * default font; each value must be a non-null DottedName.
 */
package norbero.ui.render;

import norbero.client.DottedName;
import norbero.grid.FontUtil;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public class IntTextCellRenderer extends JTextField implements
		TableCellRenderer {

	/**
	 * 取得表格单元中的组件
	 */
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean isFocused, int row,
			int col) {

		// 显示内容
		String title = ((DottedName) value).getDisplayText();

		// 设置表格单元中的渲染组件
		setText(title);
		// The empty border keeps the text field's frame from being drawn in every cell.
		setBorder(BorderFactory.createEmptyBorder());
		setFont(FontUtil.DEFAULT_FONT);

		return this;
	}

}
