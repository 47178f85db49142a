/*
 * Panel whose preferred width is fixed by its constructor argument, while its preferred height
 * comes from normal layout.
 */
package norbero.a.attr;

import java.awt.Dimension;

import javax.swing.JPanel;

/*
 * 宽度面板
 */
public class WidthPanel
    extends JPanel {
    private int width = 100;

    public WidthPanel(int width){
        this.width = width;
    }

    public Dimension getPreferredSize(){
        return new Dimension(this.width, super.getPreferredSize().height);
    }
}
