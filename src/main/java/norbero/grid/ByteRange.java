/*
 * Holds one span of columns on a row, with start and end both included, stored as bytes so each
 * value stays within -128 to 127.
 */
package norbero.grid;

public class ByteRange {
  private byte row;			// 从 0 开始 
  private byte start;		// 从 0 开始
  private byte end;
  
  public ByteRange(byte row, byte start, byte end) {
    this.row = row;
    this.start = start;
    this.end = end;
  }
  
  public byte getRow() { return(this.row); }
  public byte getStart() { return(this.start); }
  public byte getEnd() { return(this.end); }
  /**
   * Both ends count, so start 2 and end 5 give 4.
   */
  public byte getLength() { return((byte)(end - start + 1)); }
  
  public String toString() { return(row + ": " + start + "-" + end + " "); }
  public void print() { System.out.print(row + ", " + start + ", " + end + ", "); }

}
