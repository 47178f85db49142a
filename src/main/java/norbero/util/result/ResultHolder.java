/*
 * Holds a single shared result as a code and value pair, set and read under the same lock.
 */
package norbero.util.result;

public class ResultHolder {
	
	private static ResultHolder instance = new ResultHolder();
	
	private int code = -1;
	private Object value = null;
	
	private ResultHolder()
	{}

	public static ResultHolder getInstance()
	{
		return instance;
	}
	
	public synchronized void set(int code,Object value)
	{
		// A negative code or null value is ignored, so the pair is never half set and -1 keeps
		// meaning empty.
		if(code < 0 || value==null)
			return;
		this.code = code;
		this.value = value;
	}
	
	public synchronized boolean isEmpty()
	{
		if(this.code == -1)
			return true;
		return false;
	}
	
	public synchronized int getCode()
	{
		return this.code;
	}
	
	public synchronized Object getValue()
	{
		return this.value;
	}
}
