package norbero.keys;

/**
 * 键定义。
 * 
 */
class KeyEntry
{
	/* 有效的字符 */
	private char character = 0;
	/* 有效的键码 */
	private int code = 0;
	/* 键名 */
	private String name;

	/**
	 * 构造器
	 * @param code int
	 * @param name String
	 */
	public KeyEntry(int code, String name)
	{
		// Exactly one of code or character is set, and the other stays 0. KeyCodes uses this to
		// tell the two kinds apart.
		this.code = code;
		this.name = name;
	}
	
	/**
	 * 构造器
	 * @param character char
	 * @param name String
	 */
	public KeyEntry(char character, String name)
	{
		this.character = character;
		this.name = name;
	}

	/**
	 * int
	 */
	public int getCode()
	{
		return code;
	}
	
	/**
	 * char
	 */
	public char getCharacter()
	{
		return character;
	}
	
	/**
	 * 获得键的名字。
	 * String
	 */
	public String getName()
	{
		return name;
	}
}
