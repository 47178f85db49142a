/*
 * JList that stores a preferred width given at construction and returns it.
 */
package norbero.a.attr;

import javax.swing.JList;

public class WidthList extends JList
{
    private int         width    = 100;

    public WidthList(int pref)
    {
        width = pref;
    }

    public int getListWidth()
    {
        return width;
    }
}
