/*
 * Read-only pair of a key string and a value string fixed at construction.
 */
package norbero.protocol.model;

public class KeyValue
{
	private String key;
	private String value;

	public KeyValue(String k, String v)
	{
		key = k;
		value = v;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}
}
