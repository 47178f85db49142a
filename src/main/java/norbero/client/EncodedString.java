/*
 * Keeps a string together with its TextUtils.separateWideChars form, computed once at
 * construction; toString yields the encoded form.
 */
package norbero.client;

import norbero.text.TextUtils;

public class EncodedString
{
	private String encoded;
	private String raw;

	public EncodedString(String s)
	{
		raw = s;
		encoded = TextUtils.separateWideChars(s);
	}

	public String getEncoded()
	{
		return encoded;
	}

	@Override
	public String toString()
	{
		return getEncoded();
	}

	public String getRaw()
	{
		return raw;
	}
}
