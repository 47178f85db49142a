/*
 * Converts between key-stroke sequences and a text form in which plain characters stand for
 * themselves and bracketed tokens such as [ENTER], [CTRL+C] or [07] stand for special keys or
 * numeric key codes. A static table pairs each name with either an AWT virtual key code or a
 * control character from 1 to 26, leaving the other field zero. parse and parseKey look names up
 * in the table, and formatSequence and formatKey search it the other way. count and nameOf list
 * the table's names by index.
 */
package norbero.keys;

import java.awt.event.KeyEvent;

import norbero.util.log.Logger;

/**
 * 当前使用的键码
 * 
 */
public class KeyCodes
{
	/* 可用的键码表 */
	private static final KeyEntry[] keyTable = new KeyEntry[]
		{
			new KeyEntry(KeyEvent.VK_ENTER, "ENTER"),
			new KeyEntry((char) 1, "CTRL+A"),
			new KeyEntry((char) 2, "CTRL+B"),
			new KeyEntry((char) 3, "CTRL+C"),
			new KeyEntry((char) 4, "CTRL+D"),
			new KeyEntry((char) 5, "CTRL+E"),
			new KeyEntry((char) 6, "CTRL+F"),
			new KeyEntry((char) 7, "CTRL+G"),
			new KeyEntry((char) 8, "CTRL+H"),
			new KeyEntry((char) 9, "CTRL+I"),
			new KeyEntry((char) 10, "CTRL+J"),
			new KeyEntry((char) 11, "CTRL+K"),
			new KeyEntry((char) 12, "CTRL+L"),
			new KeyEntry((char) 13, "CTRL+M"),
			new KeyEntry((char) 14, "CTRL+N"),
			new KeyEntry((char) 15, "CTRL+O"),
			new KeyEntry((char) 16, "CTRL+P"),
			new KeyEntry((char) 17, "CTRL+Q"),
			new KeyEntry((char) 18, "CTRL+R"),
			new KeyEntry((char) 19, "CTRL+S"),
			new KeyEntry((char) 20, "CTRL+T"),
			new KeyEntry((char) 21, "CTRL+U"),
			new KeyEntry((char) 22, "CTRL+V"),
			new KeyEntry((char) 23, "CTRL+W"),
			new KeyEntry((char) 24, "CTRL+X"),
			new KeyEntry((char) 25, "CTRL+Y"),
			new KeyEntry((char) 26, "CTRL+Z"),
			new KeyEntry(KeyEvent.VK_BACK_SPACE, "BACK_SPACE"),
			new KeyEntry(KeyEvent.VK_TAB, "TAB"),
			new KeyEntry(KeyEvent.VK_ESCAPE, "ESCAPE"),
			new KeyEntry(KeyEvent.VK_SPACE, "SPACE"),
			new KeyEntry(KeyEvent.VK_PAGE_UP, "PAGE_UP"),
			new KeyEntry(KeyEvent.VK_PAGE_DOWN, "PAGE_DOWN"),
			new KeyEntry(KeyEvent.VK_END, "END"),
			new KeyEntry(KeyEvent.VK_HOME, "HOME"),
			new KeyEntry(KeyEvent.VK_LEFT, "LEFT"),
			new KeyEntry(KeyEvent.VK_UP, "UP"),
			new KeyEntry(KeyEvent.VK_RIGHT, "RIGHT"),
			new KeyEntry(KeyEvent.VK_DOWN, "DOWN"),
			new KeyEntry(KeyEvent.VK_COMMA, "COMMA"),
			new KeyEntry(KeyEvent.VK_MINUS, "MINUS"),
			new KeyEntry(KeyEvent.VK_PERIOD, "PERIOD"),
			new KeyEntry(KeyEvent.VK_SLASH, "SLASH"),
			new KeyEntry(KeyEvent.VK_SEMICOLON, "SEMICOLON"),
			new KeyEntry(KeyEvent.VK_EQUALS, "EQUALS"),
			new KeyEntry(KeyEvent.VK_OPEN_BRACKET, "OPEN_BRACKET"),
			new KeyEntry(KeyEvent.VK_BACK_SLASH, "BACK_SLASH"),
			new KeyEntry(KeyEvent.VK_CLOSE_BRACKET, "CLOSE_BRACKET"),
			new KeyEntry(KeyEvent.VK_DELETE, "DELETE"),
			new KeyEntry(KeyEvent.VK_F1, "F1"),
			new KeyEntry(KeyEvent.VK_F2, "F2"),
			new KeyEntry(KeyEvent.VK_F3, "F3"),
			new KeyEntry(KeyEvent.VK_F4, "F4"),
			new KeyEntry(KeyEvent.VK_F5, "F5"),
			new KeyEntry(KeyEvent.VK_F6, "F6"),
			new KeyEntry(KeyEvent.VK_F7, "F7"),
			new KeyEntry(KeyEvent.VK_F8, "F8"),
			new KeyEntry(KeyEvent.VK_F9, "F9"),
			new KeyEntry(KeyEvent.VK_F10, "F10"),
			new KeyEntry(KeyEvent.VK_F11, "F11"),
			new KeyEntry(KeyEvent.VK_F12, "F12"),
			new KeyEntry(KeyEvent.VK_PRINTSCREEN, "PRINTSCREEN"),
			new KeyEntry(KeyEvent.VK_INSERT, "INSERT"),
			new KeyEntry(KeyEvent.VK_HELP, "HELP"),
			new KeyEntry(KeyEvent.VK_META, "META"),
			new KeyEntry(KeyEvent.VK_BACK_QUOTE, "BACK_QUOTE"),
			new KeyEntry(KeyEvent.VK_QUOTE, "QUOTE"),
			new KeyEntry(KeyEvent.VK_ENTER, "ENTER")
		};

	/**
	 * 得到可用键定义的数量。
	 *
	 * @return int
	 */
	public static int count()
	{
		// One less than the table length, so indexes reach every entry except the trailing ENTER,
		// which repeats the first one.
		return keyTable.length - 1;
	}

	/**
	 * 得到特定序号的键名。
	 * @param index int
	 * @return String 特定序号的键名。
	 */
	public static String nameOf(int index)
	{
		// Negative indexes and indexes at or past count() give null instead of throwing.
		if (index < 0 || index>=count()) return null;
		return keyTable[index].getName();
	}

	/**
	 * "[02]" becomes code stroke 2 and each '1' becomes a character stroke, giving seven strokes;
	 * the result is discarded.
	 */
	public static void main(String arg[])
	{
		KeyCodes.parse("[02]111111");
	}

	/**
	 * 将键名转化为键码。
	 *
	 * @param  str String 字符串
	 * @return KeySequence 解析得到的键码
	 */
	public static KeySequence parse(String str)
	{
		// Null gives null, but an empty string gives an empty sequence.
		if (str == null) return null;

		KeySequence strokes = new KeySequence();

		KeyStroke stroke = null;
		for(int i=0; i<str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == '[')
			{
				// The token runs to the next ']'. With no closing bracket, the strokes parsed so
				// far are returned and the rest of the string is dropped.
				int pos = str.indexOf("]", i);
				if (pos == -1) 
				{
					return strokes;
				}
				// Only tokens with at least two characters between the brackets are parsed. "[]"
				// and one-character tokens like "[A]" (pos - i == 2) are skipped silently.
				if (pos-i > 2)
				{
					stroke = parseKey(
						str.substring(i+1, pos));
					if (stroke!=null)
					{
						strokes.add(stroke);
					}
				}
				// Jumping to the bracket lets the loop's i++ resume just after it.
				i = pos;
			}
			else
			{
				// Every character outside brackets becomes a character stroke, including spaces
				// and a stray ']'.
				strokes.add(new KeyStroke(ch));
			}
		}

		return strokes;
	}

	/**
	 * 将键码序列转化为键名。
	 *
	 * @param strokes KeySequence 待转化的键码序列
	 * @return String 键码序列的键码。
	 */
	public static String formatSequence(KeySequence strokes)
	{
		if (strokes == null) return "";

		String str = "";
		for (int i=0; i<strokes.size(); i++)
		{
			KeyStroke stroke = strokes.get(i);
			str += formatKey(stroke);
		}

		return str;
	}

	/**
	 * 将键名转化为键定义。
	 *
	 * @param  name String 要转化的键名。
	 * @return KeyStroke 解析得到的键定义
	 */
	public static KeyStroke parseKey(String name)
	{
		if (name == null) return null;

		for (int i = 0; i < keyTable.length; i++)
		{
			// The first case-insensitive match wins, so the duplicate ENTER at the end is never
			// chosen.
			if (name.equalsIgnoreCase(keyTable[i].getName()))
			{
				// Control-character entries have code 0, so they give a character stroke; the
				// others give a code stroke.
				if (keyTable[i].getCode()==0) return new KeyStroke(keyTable[i].getCharacter());
				return new KeyStroke(keyTable[i].getCode());
			}
		}
		
		// A one-character name that is not in the table is taken as that literal character.
		if (name.length()==1)
		{
			return new KeyStroke(name.charAt(0));
		}

		// 如果没找到,就以数字来计算
		if (name.length() == 0) return null;
		byte[] bytes = name.getBytes();
		int code = 0;
		for (int i=0; i<bytes.length; i++)
		{
			// The name is read as a decimal number, one digit at a time: "07" gives 0*10+0 = 0,
			// then 0*10+7 = 7.
			code = code*10+(bytes[i]-'0');
		}
		Logger.getInstance().write("key("+code + ")\n");
		return new KeyStroke(code);
	}

	/**
	 * 将键定义转化为键名。
	 *
	 * @param stroke KeyStroke 键定义
	 * @return String 转化得到的键名
	 */
	public static String formatKey(KeyStroke stroke)
	{
		if (stroke == null) return "";
		for (int i = 0; i < keyTable.length; i++)
		{
			// Both fields must be equal. A code stroke for VK_ENTER finds ENTER and character
			// stroke 3 finds CTRL+C, but a printable character stroke matches nothing.
			if ((stroke.getCode() == keyTable[i].getCode()) && (stroke.getCharacter() == keyTable[i].getCharacter()))
			{
				return "[" + keyTable[i].getName() + "]";
			}
		}
		// Codes below 10 are padded to two digits, e.g. 7 gives "[07]", so that parse does not
		// skip them as one-character tokens.
		if (stroke.getCode() != 0) return "[" + (stroke.getCode() < 10 ? "0" : "") + stroke.getCode() + "]";
		// Plain character strokes are written as the bare character.
		return stroke.getCharacter()+"";
	}
}
