/*
 * Table cell renderer that shows a Token cell as its toString text in the default font without a
 * border.
 */
package norbero.ui.render;

import norbero.client.Token;
import norbero.grid.FontUtil;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public class ValueCellRenderer extends JTextField implements TableCellRenderer {
  /**
   * Token from the most recent call; it is overwritten on each cell painted.
   */
  private Token value;
  
  private int width;
  private int height;
  private int align;

  public ValueCellRenderer(int width, int height, int align) {
    this.width = width;
    this.height = height;
    this.align = align;
  }
  
  public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column) {
    // The cell value must be a non-null Token, because toString is called on it directly.
    this.value = (Token) obj;
    
    setText(value.toString());
    setBorder(BorderFactory.createEmptyBorder());
    setFont(FontUtil.DEFAULT_FONT);
    
    return this;
  }

}
