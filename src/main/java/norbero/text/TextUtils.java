package norbero.text;

import java.io.UnsupportedEncodingException;

/**
 * 文本工具类
 * 
 */
public abstract class TextUtils
{
	/**
	 * Converts to hexadecimal.
	 * 
	 * @param	b	byte to convert
	 * @return	hexadecimal string
	 */
	public static final String toHex(byte b)
	{
		if (b < 0)
		{
			// A negative byte is sign-extended; for example, (byte)0xAB gives "ffffffab", and
			// characters 6 to 8 are "AB".
			return Integer.toHexString(b).toUpperCase().substring(6, 8);
		}
		else if (b < 0x10)
		{
			// Values 0 to 15 are padded, so 10 gives "0A" and every byte yields exactly two
			// characters.
			return "0" + Integer.toHexString(b).toUpperCase();
		}
		return Integer.toHexString(b).toUpperCase();
	}

	/**
	 * Converts to hexadecimal.
	 * 
	 * @param	data	byte array
	 * @return	hexadecimal string
	 */
	public static final String toHex(byte data[])
	{
		if (data == null || data.length == 0) return "";

		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++)
		{
			sb.append(toHex(data[i]));
		}
		return new String(sb);
	}

	/**
	 * Escapes the characters &amp;, &quot;, &lt; and &gt; in a
	 * <code>String</code> as numeric character references.
	 * 
	 * @param s	string to convert
	 * @return	escaped string
	 */
	public static final String escapeHtml(String s)
	{
		if (s == null || s.length() == 0) return "";
		// '&' goes first; otherwise the '&' in the references added below would be escaped again.
		s = s.replaceAll("&", "&#38;");
		s = s.replaceAll("\"", "&#34;");
		s = s.replaceAll("<", "&#60;");
		s = s.replaceAll(">", "&#62;");
		return s;
	}

	/**
	 * Returns a string of spaces. Returns an empty string if
	 * <code>count</code> is less than 1.
	 * 
	 * @param count	number of spaces
	 * @return	a run of spaces
	 */
	public static String spaces(int count)
	{
		if (count < 1) return "";
		StringBuffer s = new StringBuffer(count);
		s.setLength(count);
		for (int i = 0; i < count; i++)
		{
			s.setCharAt(i, ' ');
		}
		return new String(s);
	}

	/**
	 * Returns <code>String</code> with leading occurrences of
	 * <code>c</code> removed.
	 * 
	 * @param s	string to trim
	 * @param c	character to remove
	 * @return	string with leading <code>c</code> removed
	 */
	public static String trimLeading(String s, char c)
	{
		if (s == null || s.length() == 0) return "";
		int i = 0;
		while (i < s.length() && s.charAt(i) == c)
			i++;
		return s.substring(i, s.length());
	}

	/**
	 * Removes given character(s) from <code>String</code>.
	 * 
	 * @param text	string from which to remove.
	 * @param ch	character to remove.
	 * @return	string without <code>ch</code>.
	 */
	public static String removeChar(String text, char ch)
	{
		if (text == null || text.length() == 0) return "";
		String newText = "";
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) != ch) newText += text.charAt(i);
		}
		return newText;
	}

	/**
	 * Returns <code>String</code> with trailing whitespace and control
	 * characters removed
	 * 
	 * @param	s	String to trim
	 * @return	string with trailing spaces removed
	 */
	public static String trimTrailing(String s)
	{
		if (s == null) return null;
		int i = s.length() - 1;
		// Any character up to ' ' counts, including control characters. A string made only of
		// these gives "", while null gives null.
		while (i >= 0 && s.charAt(i) <= ' ')
			i--;
		if (i < 0) return "";
		return s.substring(0, i + 1);
	}

	/**
	 * Removes spaces next to wide (double-byte) characters, the reverse of
	 * <code>separateWideChars</code>. A string without double-byte
	 * characters is returned unchanged.
	 * 
	 * @param	s	string to convert
	 * @return	converted string
	 */
	public static String collapseSpaces(String s)
	{
		if (s == null || s.length() == 0) return "";
		if (containsDoubleByte(s))
		{
			StringBuffer sb = new StringBuffer();
			char preChar = 0;
			char currentChar = 0;
			for (int i = 0; i < s.length(); i++)
			{
				currentChar = s.charAt(i);
				// Characters above 256 count as wide. A space just before a wide character is
				// dropped here, and one just after it is dropped by setting preChar to 0. So "A 中
				// B" gives "A中B", while "中  B" keeps one space: "中 B".
				if ((currentChar <= 256 || preChar != ' ') && preChar != 0)
				{
					sb.append(preChar);
				}
				if (preChar > 256 && currentChar == ' ')
				{
					preChar = 0;
				}
				else
				{
					preChar = currentChar;
				}
			}
			if (preChar != 0) sb.append(preChar);
			return new String(sb);
		}
		return s;
	}

	/**
	 * 分开全角字符
	 * 
	 * @param s String 原始字符串
	 * @return String 分开后的字符串
	 */
	public static String separateWideChars(String s)
	{
		if (s == null || s.length() == 0) return "";
		// Trailing whitespace is removed first, so the space added after a final wide character is
		// the only trailing one.
		s = trimTrailing(s);
		if (containsDoubleByte(s))
		{
			StringBuffer sb = new StringBuffer();
			char preChar = 0;
			char currentChar = 0;
			for (int i = 0; i < s.length(); i++)
			{
				currentChar = s.charAt(i);
				if (currentChar > 256)
				{
					// Because preChar starts at 0, a leading wide character also gets a space
					// before it. So "A中B" gives "A 中 B", and "中B" gives " 中 B".
					if (preChar < 256 && preChar != ' ') sb.append(' ');
				}
				else
				{
					if (preChar > 256 && currentChar != ' ') sb.append(' ');
				}
				sb.append(currentChar);
				preChar = currentChar;
			}
			if (currentChar > 256) sb.append(' ');
			return new String(sb);
		}
		return s;
	}

	/**
	 * 是否包含全角字符
	 * 
	 * @param s String 字符串
	 * @return boolean 是否包含全角字符
	 */
	public static boolean containsDoubleByte(String s)
	{
		if (s == null || s.length() == 0) return false;
		int count = s.length();
		try
		{
			// GB2312 uses two bytes per wide character, so more bytes than characters means at
			// least one is present. If the charset is unsupported, the result is false.
			count = s.getBytes("GB2312").length;
		}
		catch (UnsupportedEncodingException e)
		{
		}
		if (count > s.length()) return true;
		return false;
	}

	/**
	 * 得到GB编码时的字符串长度
	 * 
	 * @param s String 字符串
	 * @return int 长度
	 */
	public static int gbLength(String s)
	{
		if (s == null || s.length() == 0) return 0;
		int count = s.length();
		try
		{
			// If the charset is unsupported, the character count is returned.
			count = s.getBytes("GB2312").length;
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return count;
	}
}
