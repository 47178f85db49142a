/*
 * Sets one font on a container and then, recursing depth-first, on every component nested inside
 * it.
 */
package norbero.grid;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

public abstract class FontUtil {
  public static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);
  public static final Font INPUT_FONT = new Font("DialogInput", Font.PLAIN, 16);
  
  public static final void applyDefaultFont(Container cont) {
    applyFont(cont, DEFAULT_FONT);
  }
  
  public static final void applyFont(Container cont, Font font) {
    cont.setFont(font);
    for (int i = 0; i < cont.getComponentCount(); i++) {
      Component comp = cont.getComponent(i);
      comp.setFont(font);
      // Child containers get the font twice, once just above and once inside the recursive call,
      // with the same result.
      if (comp instanceof Container) {
        applyFont((Container)comp, font);
      }
    }
  }

}
