/*
 * Table cell renderer that shows a Boolean cell as a check box centered on a panel. The panel and
 * the box use the system text-highlight color for selected rows and white for other rows.
 */
package norbero.ui.render;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.SystemColor;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class CheckBoxCellRenderer extends JPanel implements TableCellRenderer {
  /**
   * The one check box shown for every cell this renderer paints.
   */
  JCheckBox checkBox;
  public CheckBoxCellRenderer() {
    super();
    checkBox = new JCheckBox();
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // The value must be a non-null Boolean, because setSelected takes a primitive boolean.
    Boolean b = (Boolean) value;
    checkBox.setSelected(b);
    checkBox.setBackground(isSelected ? SystemColor.textHighlight : Color.WHITE);
    checkBox.setBorder(null);
    setBackground(isSelected ? SystemColor.textHighlight : Color.WHITE);
    setLayout(new FlowLayout(FlowLayout.CENTER, 0, 2));
    add(checkBox);

    return this;
  }

}
