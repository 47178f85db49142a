/*
 * Table cell renderer that shows an Integer cell's decimal text in the default font. The alignment
 * choice is fixed per instance at construction. Each value must be a non-null Integer.
 */
package norbero.ui.render;

import norbero.grid.FontUtil;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public class IntegerCellRenderer extends JTextField implements
		TableCellRenderer {

	/**
	 * When true, every cell gets right alignment and a right margin of 50; when false, the default
	 * alignment is kept.
	 */
	private boolean rightAligned = false;
	
	/**
	 * 构造函数，左对齐
	 *
	 */
	public IntegerCellRenderer() {
		this.rightAligned = false;
	}
	
	/**
	 * 构造函数，指定是否右对齐
	 * @param rightAligned
	 */
	public IntegerCellRenderer(boolean rightAligned) {
		this.rightAligned = rightAligned;
	}
	
	/**
	 * 取得表格单元中的组件
	 */
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean isFocused, int row,
			int col) {

		// 显示内容
		String id = ((Integer) value).toString();
		
		// 设置表格单元中的渲染组件
		setText(id);
		setBorder(BorderFactory.createEmptyBorder());
		setFont(FontUtil.DEFAULT_FONT);
		// Only the right-aligned mode changes alignment or margin; the default mode never touches
		// them.
		if (rightAligned) {
			setMargin(new Insets(0, 0, 0, 50));   
			setHorizontalAlignment(JTextField.RIGHT);
		}
		return this;
	}
}
