/*
 * Keeps a fixed-capacity array of ByteRange spans plus an enabled flag, and prints them as a list
 * or as a grid of x characters. allocate sets the capacity and resets the count, and addRange then
 * fills slots in order. The grid lines up only when ranges come sorted by row and then by start.
 */
package norbero.grid;

public class RangeList {
  private boolean enabled;
  private ByteRange[] ranges;
  private byte count = 0;
  
  public RangeList() {
    enabled = true;
  }
  
  public RangeList(boolean status) {
    enabled = status;
  }
  
  public byte addRange(ByteRange range) {
    if (range == null) {
      return(0);
    }
    
    // check if empty:
    if (ranges == null) {
      allocate((byte)1);
      addRange(range);
    } 
    // add if not full:
    else if (count < ranges.length) {
      ranges[count] = range;
      count++;
    }
    
    return(count);
  }
  
  public boolean setEnabled(boolean status) {
    boolean previous = enabled;
    enabled = status;
    return(previous);
  }
  
  public boolean isEnabled() {
    return(this.enabled);
  }
  
  // array length not exceed 127:
  public byte allocate(byte length) {
    // The count resets even when length is not positive; in that case the old array stays in
    // place.
    count = 0;
    if (length > 0) {
      ranges = new ByteRange[length];
    } 
    
    return(length);
  }
  
  public byte getCapacity() {
    if (ranges == null) {
      return(0);
    } else {
      return((byte)ranges.length);
    }
  }
  
  public ByteRange getRange(int index) {
    if (ranges == null) {
      return(null);
    }
    
    if (index >= ranges.length) {
      return(null);
    }
    
    return(ranges[index]);
  }
  
  public String toString() {
    String str = getCapacity() + " h:" + enabled + "\n";
    for (int i = 0; i < getCapacity(); i++) {
      str += ranges[i];
    }
    return(str);
  }
  
  // output format:
  // boolean,byte,ranges
  public void printRanges() {
    // Enabled prints 0 and disabled prints 1.
    System.out.print((enabled == true)? "0, " : "1, ");
    System.out.print(count + ", " + "\n");
    for (int i = 0; i < count; i++) {
      getRange(i).print();
    }
    System.out.print("\n");
  }
  
  public void printGrid() {
    int row = 0;
    int column = 0;
    ByteRange range = null;
    for (int i = 0; i < count; i++) {
      range = getRange(i);
      // For example, ranges 0:1-2 and 1:0-0 print " xx" and then "x" on the next line.
      while (row < range.getRow()) {
        System.out.println();
        column = 0;
        row += 1;
      }
      
      while (column < range.getStart()) {
        System.out.print(' ');
        column += 1;
      }
      
      while (column <= range.getEnd()) {
        System.out.print('x');
        column += 1;
      }
    }
    System.out.println();
  }
  
  public void printGridCopy() {
    int row = 0;
    int column = 0;
    ByteRange range = null;
    for (int i = 0; i < count; i++) {
      range = getRange(i);
      while (row < range.getRow()) {
        System.out.println();
        column = 0;
        row += 1;
      }
      
      while (column < range.getStart()) {
        System.out.print(' ');
        column += 1;
      }
      
      while (column <= range.getEnd()) {
        System.out.print('x');
        column += 1;
      }
    }
    System.out.println();
  }
  
}
