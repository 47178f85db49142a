/*
 * Splits an 8192-byte buffer into newline-separated strings, keeping a cursor that each readLine
 * call advances past the line it returns.
 */
package norbero.grid;

import java.util.Vector;

public class ByteLineReader {
  private byte[] buffer = new byte[8192];
  private int position = 0;
  
  Vector lines = new Vector();
  public Vector getLines(){
    return lines;
  }
  String readLine(int len){
    byte[] tempBuff = new byte[buffer.length];
    int start =position;
    while(position<len && buffer[position]!='\n'){
      tempBuff[position-start]=buffer[position];
      position ++;  
    }
    // Null only when nothing was copied and the cursor has reached len; an empty line before len
    // gives an empty string.
    if(position-start<=0 && position>=len)return null;
    byte[] allBuff = new byte[position-start];
    for(int i=0;i<position-start;i++){
      allBuff[i] =tempBuff[i];
    }
    System.out.println(new String(allBuff));
    position ++;
    return new String(allBuff);
  }
}
