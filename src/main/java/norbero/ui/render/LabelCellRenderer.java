/*
 * Table cell renderer that shows a CheckResult cell's label as borderless text in the default
 * font, returning this one instance for every cell.
 */
package norbero.ui.render;

import norbero.client.CheckResult;
import norbero.grid.FontUtil;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public class LabelCellRenderer extends JTextField implements
        TableCellRenderer {

    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean isFocused, int row,
            int col) {

        // Each cell value must be a non-null CheckResult; any other type fails the cast.
        String id = ((CheckResult) value).getLabel();
      
        // 设置表格单元中的渲染组件
        setText(id);
        setBorder(BorderFactory.createEmptyBorder());
        setFont(FontUtil.DEFAULT_FONT);

        return this;
    }
}
