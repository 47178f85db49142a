/*
 * Wraps a string, storing empty for null or empty input; normalizeNumber, which needs a non-null
 * value, trims it, deletes commas, then applies TextUtils.removeChar with a dot and trimLeading
 * with a zero.
 */
package norbero.client;

import norbero.text.TextUtils;

public class Token
{
	private String value;

	public Token(String string)
	{
		if (string == null || string.length() == 0)
		{
			value = "";
		}
		else
		{
			value = string;
		}
	}

	public String getValue()
	{
		return value;
	}

	static public String identity(String value)
	{
		return value;
	}

	static public String normalizeNumber(String value)
	{
		value = value.trim();
		value = value.replaceAll(",", "");
		String result = TextUtils.removeChar(value, '.');
		result = TextUtils.trimLeading(result, '0');
		return result;
	}

	@Override
	public String toString()
	{
		return Token.identity(getValue());
	}
}
