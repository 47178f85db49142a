package norbero.keys;

/**
 * 一次键盘动作。
 * 
 */
public class KeyStroke implements Cloneable
{
	/* 字符 */
	private char character = 0;
	/* 键码 */
	private int code = 0;

	/**
	 * 构造器
	 * @param character a value of type <code>char</code>
	 */
	public KeyStroke(char character)
	{
		// Only one field is set per stroke, and the other stays 0.
		this.character = character;
	}

	/**
	 * 构造器
	 * @param code a value of type <code>int</code>
	 */
	public KeyStroke(int code)
	{
		this.code = code;
	}

	/**
	 * 克隆对象
	 * @return 克隆得到的对象
	 */
	public Object clone()
	{
		try
		{
			// All fields are primitives, so the shallow copy from Object.clone is already
			// complete.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		return(null);
	}

	/**
	 * a value of type <code>char</code>
	 */
	public char getCharacter()
	{
		return character;
	}

	/**
	 * a value of type <code>int</code>
	 */
	public int getCode()
	{
		return code;
	}
}
