/*
 * A scroll pane that never shows a horizontal scrollbar and keeps a width given at construction,
 * which callers read through getFixedWidth.
 */
package norbero.a.attr;

import java.awt.Component;

import javax.swing.JScrollPane;

public class FixedWidthScrollPane extends JScrollPane{
    private int width = 100;

    public FixedWidthScrollPane( Component view, int width ) {
        super( view );
        setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        this.width = width;
    }

    public int getFixedWidth() {
        return width;
    }

}
