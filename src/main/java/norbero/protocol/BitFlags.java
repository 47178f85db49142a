/*
 * Declares test, check and bit-assignment operations on an int under a mask, plus two byte masks,
 * 16 and 8.
 */
package norbero.protocol;

public interface BitFlags
{
	public static final byte MASK_HIGH = 16;
	public static final byte MASK_LOW = 8;

	boolean test(int bits, int mask);

	boolean check(int bits, int mask);

	void assignBit(int bits, int mask, boolean value);

	void setBit(int bits, int mask, boolean value);
}
