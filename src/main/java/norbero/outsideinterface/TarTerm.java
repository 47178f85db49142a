/*
 * Loads the native library sharetarc once, when the class is first initialized, and declares the
 * terminal operations it supplies. These cover reading screen text in a row and column range,
 * reading or checking the cursor, typing into a range or pressing keys, checking text, setting a
 * timeout and resetting the connection.
 */
package norbero.outsideinterface;

public class TarTerm {
	/**
	 * 用于加载sharetarc本地库
	 */
	static {
		try {
			System.loadLibrary("sharetarc");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public native String getText(int row1, int col1, int row2, int col2);
	public native long getCursor();
	public native boolean checkCursor(int row1, int col1, int row2, int col2);
	public native boolean isInputEnabled();
	public native boolean input(int row1, int col1, int row2, int col2, String data, boolean keyTrigger);
	public native boolean pressKeys(String str);
	public native boolean checkTextEx(int row1, int col1, int row2, int col2, String str);
	public native boolean checkText(String str);
	public native boolean setTimeOut(int time);
	public native void reset();
	public native void resetport(int port);
	public native void resetTerm(String host, int port);
}
