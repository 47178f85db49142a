package norbero.window;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JButton;

/**
 * 窗口工具类。
 */
public abstract class WindowUtils
{
	/**
	 * 将对话框相对于其父容器居中。
	 * 
	 * @param component 要居中的对话框。
	 */
	public static void center(Component component)
	{
		center(component, false);
	}
	
	/**
	 * 将对话框相对于其父容器或屏幕居中。
	 * 
	 * @param component 要居中的对话框。
	 * @param relativeToScreen 是否相对于屏幕居中。
	 */
	public static void center(Component component, boolean relativeToScreen)
	{
		// A null parent means the component is centred on the screen.
		placeCentered(component, component.getParent(), relativeToScreen);
	}
	
	/**
	 * 将对话框相对于指定的窗口居中。
	 * 
	 * @param component 要居中的对话框。
	 * @param relativeTo 对话框将相对于的窗口。
	 */
	public static void centerOn(Component component, Component relativeTo)
	{
		placeCentered(component, relativeTo, false);
	}
	
	/**
	 * 将窗口移动到屏幕内。
	 * 
	 * @param component 要移动的窗口。
	 * @param x 目标位置 X 坐标。
	 * @param y 目标位置 Y 坐标。
	 */
	public static void moveIntoScreen(Component component, int x, int y)
	{
		if (component == null)
		{
			return;
		}

		// 组件大小
		int					w = component.getWidth();
		int					h = component.getHeight();

		// 屏幕的工作区域
		Dimension			d	= Toolkit.getDefaultToolkit().getScreenSize();
		// The right and bottom edges are clamped first, then x and y are clamped to 0. So a window
		// larger than the work area ends at 0,0, not at the left or top inset.
		Insets				s	= Toolkit.getDefaultToolkit().getScreenInsets(component.getGraphicsConfiguration());

		if (x + w > d.width - s.right)
		{
			x = (d.width - s.right - w);
		}

		if (y + h > d.height - s.bottom)
		{
			y = (d.height - s.bottom - h);
		}

		if (x < 0)
		{
			x = 0;
		}

		if (y < 0)
		{
			y = 0;
		}
		component.setLocation(x, y);
	}

	/**
	 *
	 * Places the given component relative to either the screen or another
	 * component. The parent may be <code>null</code>, in which case the
	 * component will be placed relative to the screen.
	 *
	 * @param	parent		The component to set this component relative to.
	 * @param	screen		If true, components are set relative to the screen
	 *						as opposed to the parent.
	 */
	private static void placeCentered(Component component, Component parent, 
		boolean screen) 
	{

		// To avoid duplicate parent != null checks, just set
		// relative to the screen.
		if (parent == null) 
		{
			screen = true;
		}

		// The area to center within.
		Dimension	bounds;

		// Position of the top/left corner.
		Point		loc;

		// Get the area to center within.
		if (!screen) 
		{
			bounds = parent.getSize();
			// getLocationOnScreen needs the parent to be showing on screen; otherwise AWT throws
			// IllegalComponentStateException.
			loc = parent.getLocationOnScreen();
		}
		else 
		{
			bounds = Toolkit.getDefaultToolkit().getScreenSize();
			Insets	s	= Toolkit.getDefaultToolkit().getScreenInsets(component.getGraphicsConfiguration());
			// For a 1920x1080 screen with a bottom inset of 40, the area is 1920x1040 at (0,0),
			// and a 400x300 dialog lands at (760,370).
			bounds.setSize(bounds.width-s.right, bounds.height-s.bottom);
			loc = new Point(s.left, s.top);
		}

		// If the child is larger than the parent, make sure the former
		// lines up with the parent's corner.
		Dimension size = component.getSize();

		// The size is capped at the area, so an oversized component starts at the area's corner
		// instead of a negative offset. Only this copy of the size changes, not the component.
		if (size.height > bounds.height) 
		{
			size.height = bounds.height;
		}
		if (size.width > bounds.width) 
		{
			size.width = bounds.width;
		}

		component.setLocation(loc.x + (bounds.width - size.width)/2,
			loc.y + (bounds.height - size.height)/2);
	}
	
	/**
	 * 点是否在屏幕内。
	 * 
	 * @param c 组件。
	 * @param point 点的位置。
	 * @return boolean
	 */
	public static boolean isWithinScreen(Component c, Point point)
	{
		if (c==null) return false;
		// 屏幕的工作区域
		Dimension	d	= Toolkit.getDefaultToolkit().getScreenSize();
		Insets		s	= Toolkit.getDefaultToolkit().getScreenInsets(c.getGraphicsConfiguration());
		// The work area excludes all four insets, and the point is taken in screen coordinates.
		Rectangle r = new Rectangle(
				s.left,s.top,
				d.width-s.left-s.right,
				d.height-s.top-s.bottom);
		return r.contains(point);
	}

	/**
	 * 在容器中递归查找文字含有“否”的按钮。
	 * 
	 * @param container 要查找的容器。
	 * @return 找到的按钮，没有则为 null。
	 */
	public static JButton findNoButton(Container container)
	{
		Component c = null;
		// The search is depth-first in component order, and the first button whose text contains
		// "否" anywhere is returned.
		for (int i=0; i<container.getComponentCount(); i++)
		{
			c = container.getComponent(i);
			if (c instanceof JButton)
			{
				if (((JButton)c).getText().indexOf("否")!=-1)
				{
					return (JButton)c;
				}
			}
			else if (c instanceof Container)
			{
				JButton b = findNoButton((Container)c);
				if (b!=null)
				{
					return b;
				}
			}
		}
		return null;
	}
}
