package norbero.keys;

import java.util.Vector;

/**
 * 自动键盘动作序列
 * 
 */
public class KeySequence implements Cloneable
{
	/**
	 * Holds only KeyStroke objects; add never stores null.
	 */
	private Vector strokes = new Vector();

	/**
	 * 加入一条键盘动作。
	 * @param stroke KeyStroke 要加入的动作
	 */
	public void add(KeyStroke stroke)
	{
		if (stroke == null)
		{
			return;
		}
		strokes.add(stroke);
	}

	/**
	 * 克隆对象
	 *
	 * @return 克隆得到的对象
	 */
	public Object clone()
	{
		KeySequence seq = null;
		try
		{
			seq = (KeySequence) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			return null;
		}
		// Object.clone would share the Vector. A new list of cloned strokes means changes to the
		// copy never touch the original.
		seq.strokes = new Vector();
		for (int i = 0; i < strokes.size(); i++)
		{
			seq.strokes.add( ( (KeyStroke) strokes.get(i)).clone());
		}
		return seq;
	}

	/**
	 * 得到一条键盘动作。
	 * @param index int 动作索引
	 * @return KeyStroke 得到的键盘动作。
	 */
	public KeyStroke get(int index)
	{
		// An out-of-range index gives null rather than an exception.
		if (index < 0 || index >= size())
		{
			return null;
		}
		return (KeyStroke) strokes.get(index);
	}

	/**
	 * 键盘动作数量。
	 *
	 * @return int
	 */
	public int size()
	{
		return strokes.size();
	}

	/**
	 * 键盘序列内容。
	 * 
	 * @return String
	 */
	public String toString()
	{
		return KeyCodes.formatSequence(this);
	}
}
