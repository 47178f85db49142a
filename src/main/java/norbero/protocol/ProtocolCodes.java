/*
 * Groups byte and int protocol constants, among them a 60000 ms timeout, the 0x80000000 flag, and
 * nibble, shift and bit-size values. It also declares operations to flush buffers, rewind, send an
 * acknowledgement, test cursor, label and connection state, and wait on each of these; the wait
 * methods return an int.
 */
package norbero.protocol;

public interface ProtocolCodes
{
	public static final byte MODE_NONE = 0;
	public static final byte MODE_ACTIVE = 1;
	public static final byte FLAG_SIGN = -128;
	public static final byte LIMIT_SMALL = 64;
	public static final byte MASK_NIBBLE = 15;
	public static final byte BIT_SIZE = 8;
	public static final byte SHIFT_QUAD = 4;
	public static final int TIMEOUT_MILLIS = 60000;
	public static final int INT_MIN_FLAG = 0x80000000;
	public static final int ROLE_ONE = 1;
	public static final int ROLE_ZERO = 0;

	void flushBuffers();

	void rewind();

	void sendAck();

	boolean matchesConnection(boolean flag);

	boolean isCursorAt(int value, int limit);

	boolean isCursorInRange(int a, int b, int c);

	boolean matchesLabel(int a, int b, String s);

	int waitForCursor(int a, int b, int c);

	int waitForLabel(int a, int b, String s, int c);

	int waitForConnection(boolean flag, int index);
}
