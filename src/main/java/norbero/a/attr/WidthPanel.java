package norbero.a.attr;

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

    public int getWidth(){
        return this.width;
    }
}
