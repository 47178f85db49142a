/*
 * Callback set for a test run: start, stop, reset, next case, instance start and end, checks
 * start, and separator. The byte and int fields are implicitly public static final, as in any
 * interface, so implementing classes can use them by simple name.
 */
package norbero.misc;

public interface Callbacks{
    public byte BYTE_MINUS_ONE_A = (byte)0xff;
    public byte BYTE_ONE_A       = (byte)0x01;
    public byte BYTE_TWO_A       = (byte)0x02;
    public byte BYTE_FOUR_A      = (byte)0x04;
    public byte BYTE_EIGHT_A     = (byte)0x08;
    public byte BYTE_MINUS_ONE_B = (byte)0xff;
    public byte BYTE_ONE_B       = (byte)0x01;
    public byte BYTE_TWO_B       = (byte)0x02;
    public byte BYTE_FOUR_B      = (byte)0x04;
    public byte BYTE_EIGHT_B     = (byte)0x08;
    public int INT_ONE           = 1;
    public int INT_26            = 26;
    public int INT_31            = 31;
    public int INT_53            = 53;
    public int INT_75            = 75;
    public int INT_24            = 24;
    public int INT_THREE         = 3;
    public int INT_21_A          = 21;
    public int INT_21_B          = 21;
    public int INT_FOUR          = 4;

    public void onStart();
    public void onStop();
    public void onReset();
    public void onNextCase();
    public void onInstanceStart();
    public void onInstanceEnd();
    public void onChecksStart();
    public void onSeparator();
}
