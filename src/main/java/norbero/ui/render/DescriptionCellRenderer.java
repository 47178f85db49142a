/*
 * Table cell renderer that shows a norbero.keys.KeyStroke as the text from KeyCodes.formatKey,
 * without a border and in the default font.
 */
package norbero.ui.render;

import norbero.grid.FontUtil;
import norbero.keys.KeyCodes;
import norbero.keys.KeyStroke;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public class DescriptionCellRenderer extends JTextField implements
		TableCellRenderer {

	/**
	 * 取得表格单元中的组件
	 */
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean isFocused, int row,
			int col) {

		// The cast is to the project's own KeyStroke type, not the Swing one, so cells must hold
		// that type.
		String label = KeyCodes.formatKey((KeyStroke) value);

		// 设置表格单元中的渲染组件
		setText(label);
		setBorder(BorderFactory.createEmptyBorder());
		setFont(FontUtil.DEFAULT_FONT);

		return this;
	}

}
