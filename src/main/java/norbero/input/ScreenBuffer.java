/*
 * Holds one BBS screen as four parallel rows-by-cols byte grids: character bytes, foreground
 * palette index, background palette index and an attribute bit field, plus a 16-colour palette.
 * Terminal-handling code writes cells through the setters, scroll and clear methods, and renderers
 * read them back as bytes, indexes or resolved Colors. The same grids are exported three ways:
 * plain text with double-byte GBK pairs decoded, a file written from that text, and an XML
 * fragment whose values are run-length hex strings. All bounds checks compare against the rows and
 * cols fields rather than the array lengths.
 */
package norbero.input;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * ScreenBuffer就像是一块画板，它里面的信息是用来描述BBS屏幕中全部信息的。
 * 其中chars、fgIndexes、bgIndexes、attrs分别代表
 * 了字符信息、前景色信息、背景色信息和属性信息。
 */
public class ScreenBuffer implements Cloneable {
  // 行结束符
  protected static final String LINE_END = "\r\n";
  // 一个字段的元素标记
  public static final String	ENTRY_TAG = "entry";
  // 一个字段的输入元素标记
  public static final String	INPUT_TAG = "input";
  // 一个字段的提交元素标记
  public static final String	SUBMIT_TAG = "submit";
  // 一个字段的输出元素标记
  public static final String	OUTPUT_TAG = "output";
  // 一个字段的返回元素标记
  public static final String	RETURN_TAG = "return";
  // 一个字段的验证元素标记
  public static final String	VERIFY_TAG = "verify";
  // 判断高位的值
  private static final byte HIGH_BIT_VALUE = (byte) 0x80;
  // 判断高位的掩码
  private static final byte HIGH_BIT_MASK = (byte) 0x80;
  // 属性字节中值为4的位
  private static final byte BIT4_VALUE = 4;
  // 属性字节中值为2的位
  private static final byte INVERSE_VALUE = 2;
  // 属性字节中值为1的位
  private static final byte UNDERLINE_VALUE = 1;
  // 当前屏幕行数
  protected int rows;
  // 当前屏幕列数
  protected int cols;
  // 屏幕内容
  protected byte chars[][];
  // 前景色颜色索引
  protected byte fgIndexes[][];
  // 背景色颜色索引
  protected byte bgIndexes[][];
  // 属性字节
  protected byte attrs[][];
  // 调色板
  protected Color palette[] = new Color[16];
  // 当前模式
  protected int mode = 0;
  // 默认前景色
  private byte defaultFg = 0x0f;
  // 默认背景色
  private byte defaultBg = 0x00;
  /**
   * 构建一个ScreenBuffer实例。<BR>
   * 可以看出chars、fcindexs和bgindexs属性域的表示为
   * <code>
   *   chars=new byte[rows][cols]
   *   fcindexs=new byte[rows][cols]
   *   bgindexs=new byte[rows][cols]
   * </code>
   */
  public ScreenBuffer(int rows, int cols) {
    // Dimensions are stored first because the array allocations and clearAll read this.rows and
    // this.cols. clearAll must run after all four grids exist, and it fills every cell with a
    // space, foreground 0x0f, background 0x00 and attribute 0.
    this.rows=rows;
    this.cols=cols;
    initPalette();
    chars=new byte[this.rows][this.cols];
    fgIndexes=new byte[this.rows][this.cols];
    bgIndexes=new byte[this.rows][this.cols];
    attrs=new byte[this.rows][this.cols];
    clearAll();
  }

  @Override
  public Object clone(){
    ScreenBuffer buf;
    try{
      // super.clone copies only field references, so the clone would share the four grids with
      // this buffer; fresh arrays are filled cell by cell so later edits on either copy stay
      // separate.
      buf=(ScreenBuffer)super.clone();
    }catch(CloneNotSupportedException e){
      e.printStackTrace();
      // The class implements Cloneable, so Object.clone does not throw here in practice; the null
      // return is only the fallback path.
      return null;
    }
    buf.chars=new byte[this.rows][this.cols];
    buf.fgIndexes=new byte[this.rows][this.cols];
    buf.bgIndexes=new byte[this.rows][this.cols];
    buf.attrs=new byte[this.rows][this.cols];
    for(int i=0 ;i < this.rows; i++)
      for(int j=0 ; j < this.cols; j++){
        buf.chars[i][j]=this.chars[i][j];
        buf.fgIndexes[i][j]=this.fgIndexes[i][j];
        buf.bgIndexes[i][j]=this.bgIndexes[i][j];
        buf.attrs[i][j]=this.attrs[i][j];
      }
    // The palette array is new, but its Color objects are shared; java.awt.Color is immutable, so
    // sharing them does not link the two palettes.
    buf.palette=new Color[this.palette.length];
    for(int i=0; i< this.palette.length ; i++)
      buf.palette[i]=this.palette[i];
    return buf;
  }

  /**
   * 设置当前屏幕的模式。
   * @param mode 模式值，不能为负数。
   * @return 设置前的屏幕模式，如果出错则返回负数。
   */
  protected int setMode(int mode){
    // A negative mode is rejected with -1 and the stored mode is left unchanged; any non-negative
    // value is accepted.
    if(mode < 0) return -1;
    int oldMode=this.mode;
    this.mode=mode;
    return oldMode;
  }
  /**
   * 设置当前屏幕的行数。
   * @param rows 行数。只能大于0，小于25。如果是其它值则函数出错。
   * @return 当前屏幕数据的行数，如果出错则为负数。
   */
  protected int setRows(int rows){
    // Only values 1 to 24 are accepted. Only the field changes: the arrays allocated in the
    // constructor keep their size, while the bounds checks elsewhere use this field.
    if( rows > 0 && 24 >= rows ){
      int oldRows=this.rows;
      this.rows=rows;
      return oldRows;
    }else return -1;
  }
  /**
   * 设置当前屏幕的列数。
   * @param cols 列数。只能大于0，小于81。如果是其它值则函数出错。
   * @return 当前屏幕数据的列数，如果出错则为负数。
   */
  protected int setCols(int cols){
    // Only values 1 to 80 are accepted. As with setRows, the field changes but the grid arrays are
    // not reallocated.
    if( cols > 0 && 80 >= cols ){
      int oldCols=this.cols;
      this.cols=cols;
      return oldCols;
    }else return -1;
  }
  /**
   * 返回当前屏幕的行数。
   * @return 当前屏幕数据的行数。
   */
  public int getRows(){
    return rows;
  }
  /**
   * 返回当前屏幕的列数。
   * @return 当前屏幕数据的列数。
   */
  public int getCols(){
    return cols;
  }
  /**
   * 得到指定索引的颜色值。
   * @param index 索引值,有效值为0~15。
   * @return 出错则返回白色，否则返回调色板中的对应值。
   * @see #findColorIndex(Color)
   */
  public Color getColor(int index){
    // For an index outside 0..15 the method returns white instead of throwing. For example, 16
    // gives Color.white, and 9 gives the brightened red.
    return (index>=0 && index<16) ? palette[index]:Color.white;
  }
  /**
   * 找到颜色在调色板中的索引值。
   * @param color 颜色值。
   * @return 如果在调色板中找到这个值则返回它的索引值，否则返回最后一个索引值。
   * @see #getColor(int)
   */
  public byte findColorIndex(Color color){
    // This is a linear search that returns the first matching entry. Entries 8 to 15 are
    // brighter() versions of entries 0 to 7, so a colour matches its own slot only. An unmatched
    // colour, or a null argument, falls through to index 15.
    for(byte index=0;index<palette.length;index++){
      if(palette[index].equals(color))return index;
    }
    return (byte)(palette.length-1);
  }
  /**
   * 设置指定位置的字符。
   * @param chr 要设置的一个字符。
   * @param row 行位置。
   * @param col 列位置。
   * @return 原来的字符。
   */
  public byte setChar(byte chr,int row,int col){
    // Unlike getChar, there is no bounds check here, so a row or col outside the arrays throws
    // ArrayIndexOutOfBoundsException.
    byte old=chars[row][col];
    chars[row][col]=chr;
    return old;
  }
  /**
   * 得到指定位置字符。
   * @param row 行位置。
   * @param col 列位置。
   * @return 指定位置的单个字符，如果出现错误则返回0。
   */
  public byte getChar(int row,int col){
    // Out-of-range positions yield 0 rather than an exception, so callers scanning past an edge
    // see a zero byte.
    if ( row < 0 || row >= rows) return 0;
    if ( col < 0 || col >= cols) return 0;
    return chars[row][col];
  }
  /**
   * 设置指定位置的前背景颜色。
   * @param row 行位置。
   * @param col 列位置。
   * @param fg  颜色数组的索引值。值在0～15范围内属正常值。
   * @param bg  颜色数组的索引值。值在0～15范围内属正常值。
   * @see #getColor(int)
   * @see #findColorIndex(Color)
   */
  public void setColors(int row,int col,byte fg,byte bg){
    // Any invalid argument makes the whole call a no-op. The two colours are therefore written
    // together or not at all, and nothing reports which check failed.
    if ( row < 0  || row >= rows) return;
    if ( col < 0  || col >= cols) return;
    if ( fg < 0 || fg >= 16 ) return ;
    if ( bg < 0 || bg >= 16 ) return;
    fgIndexes[row][col]=fg;
    bgIndexes[row][col]=bg;
  }
  /**
   * 设置前景颜色索引。
   * @param row 行位置。
   * @param col 列位置。
   * @param fg  前景色索引值。值在0～15范围内属正常值。
   * @see #getColor(int)
   * @see #findColorIndex(Color)
   */
  public boolean setFgIndex(int row,int col,byte fg){
    // The limit here is palette.length, which is 16. The boolean result tells the caller whether
    // the write happened.
    if( fg < 0 || fg >= this.palette.length) return false;
    if( row < 0 || row >= this.rows ) return false;
    if( col < 0 || col >= this.cols ) return false;
    this.fgIndexes[row][col]=fg;
    return true;
  }
  /**
   * 得到前景颜色索引值。
   * @param row 行位置。
   * @param col 列位置。
   * @return 指定位置前景色的值在0～15之间表示正常取值。如果有错则返回缺省值15。
   */
  public byte getFgIndex(int row,int col){
    // The fallback of 15 matches defaultFg (0x0f), so an off-screen read looks like a cleared
    // cell.
    if ( row < 0  || row >= rows) return 15;
    if ( col < 0  || col >= cols) return 15;
    return fgIndexes[row][col];
  }
  /**
   * 设置背景颜色索引。
   * @param row 行位置。
   * @param col 列位置。
   * @param bg  背景色索引值。值在0～15范围内属正常值。
   * @see #getColor(int)
   * @see #findColorIndex(Color)
   */
  public boolean setBgIndex(int row,int col,byte bg){
    if( bg < 0 || bg >= this.palette.length) return false;
    if( row < 0 || row >= this.rows ) return false;
    if( col < 0 || col >= this.cols ) return false;
    this.bgIndexes[row][col]=bg;
    return true;
  }
  /**
   * 得到背景颜色索引值。
   * @param row 行位置。
   * @param col 列位置。
   * @return 指定位置背景色的值在0～15之间表示正常取值。如果有错则返回缺省值0。
   */
  public byte getBgIndex(int row,int col){
    // The fallback of 0 matches defaultBg, the background of a cleared cell.
    if ( row < 0  || row >= rows) return 0;
    if ( col < 0  || col >= cols) return 0;
    return bgIndexes[row][col];
  }

  @Override
  public boolean equals(Object src){
    // Two buffers are equal only when they have the same size, an equal palette entry by entry,
    // and identical bytes in all four grids. Mode is not compared.
    if( src == null || !(src instanceof ScreenBuffer) ) return false;
    ScreenBuffer buf=(ScreenBuffer)src;
    // 判断尺寸是否相同
    if( buf.rows != this.rows || buf.cols != this.cols ) return false;
    // 判断调色板是否相同
    if( buf.palette.length != this.palette.length) return false;
    for(int i=0; i< this.palette.length ; i++)
      if( buf.palette[i] == null ? this.palette[i] != null : !buf.palette[i].equals(this.palette[i]) ) return false;
    // 比较数据
    for(int i=0 ;i < this.rows; i++)
      for(int j=0 ; j < this.cols; j++){
        // The four planes are compared in the same cell before moving on, so the first differing
        // byte in row-major order ends the scan.
        if( buf.chars[i][j] != this.chars[i][j] ) return false;
        if( buf.fgIndexes[i][j] != this.fgIndexes[i][j]) return false;
        if( buf.bgIndexes[i][j] != this.bgIndexes[i][j]) return false;
        if( buf.attrs[i][j] != this.attrs[i][j]) return false;
      }
    return true;
  }

  /**
   * 得到指定位置属性字节。
   * @param row 行位置。
   * @param col 列位置。
   * @return 指定位置的属性字节，如果出现错误则返回0。
   */
  public byte getAttr(int row,int col){
    if ( row < 0 || row >= rows) return 0;
    if ( col < 0 || col >= cols) return 0;
    return attrs[row][col];
  }

  /**
   * 得到指定位置前景颜色。
   * @param row 行位置。
   * @param col 列位置。
   * @return 指定位置的单个字符的前景颜色,如果出现错误则返回缺省值(白色)。
   */
  public Color getFgColor(int row,int col){
    // The stored index is used directly as the palette subscript; the setters keep it within
    // 0..15.
    if ( row < 0  || row >= rows) return Color.white;
    if ( col < 0  || col >= cols) return Color.white;
    return palette[fgIndexes[row][col]];
  }
  /**
   * 得到指定位置背景颜色。
   * @param row 行位置。
   * @param col 列位置。
   * @return 指定位置的单个字符的背景颜色,如果出现错误则返回默认背景黑色。
   */
  public Color getBgColor(int row,int col){
    if ( row < 0  || row >= rows ) return Color.black;
    if ( col < 0  || col >= cols ) return Color.black;
    return palette[bgIndexes[row][col]];
  }
  /**
   * 清除当前数据区域内全部信息。数据范围通过行列变量指定。
   */
  public void clearAll(){
    // The bounds are inclusive, so rows-1 and cols-1 cover the whole screen.
    clearRegion(0,0,rows-1,cols-1);
  }
  /**
   * 清除区域内全部信息。
   * @param fromRow 行起始位置。
   * @param fromCol 列起始位置。
   * @param toRow 行结束位置。
   * @param toCol 列结束位置。
   */
  public void clearRegion(int fromRow,int fromCol,int toRow,int toCol){
    // Both ranges are inclusive and not checked, so every index must lie inside the arrays. An
    // empty range, where fromRow is greater than toRow, clears nothing.
    for(int i=fromRow;i<=toRow;i++){
      for(int j=fromCol;j<=toCol;j++){
        chars[i][j]=' ';
        fgIndexes[i][j]=this.defaultFg;
        bgIndexes[i][j]=this.defaultBg;
        attrs[i][j]=0;
      }
    }
  }
  /**
   * 向上翻滚一行。翻滚的范围通过变量指定。
   * @param fromRow 行起始位置。
   * @param toRow 行结束位置。
   */
  public void scrollUp(int fromRow,int toRow){
    // Each row from fromRow to toRow-1 takes a copy of the row below it, across all four planes.
    // For example, scrollUp(2,4) copies row 3 into row 2 and row 4 into row 3, then blanks row 4.
    // If fromRow is not less than toRow, only toRow is blanked.
    for(int i=fromRow;i<toRow;i++){
      for(int j=0;j<cols;j++){
        chars[i][j]=chars[i+1][j];
        fgIndexes[i][j]=fgIndexes[i+1][j];
        bgIndexes[i][j]=bgIndexes[i+1][j];
        attrs[i][j]=attrs[i+1][j];
      }
    }
    // 最后一行用空格填充，前景颜色设为0x0f，背景颜色和属性信息设为0x00
    for(int j=0;j<cols;j++){
      // The blank row gets the same values clearRegion writes with the default colours: a space,
      // foreground 0xf, background 0 and no attributes.
      chars[toRow][j]=(byte)' ';
      fgIndexes[toRow][j]=(byte)0xf;
      bgIndexes[toRow][j]=0;
      attrs[toRow][j]=0;
    }
  }
  /**
   * 转换屏幕数据为文本字符串。
   */
  public String toText(){
    // Each row becomes one line ending in CRLF. Positive bytes are ASCII. A cell with attribute
    // bit 7 set and a positive byte is a line-drawing cell: 'q' becomes '-', 'x' becomes '|', and
    // anything else becomes a space.
    StringBuffer buffer=new StringBuffer(rows*cols);
    byte bytes[]=new byte[2];
    for(int i=0;i<rows;i++){
      String row="";
      for(int j=0;j<cols;j++){
        if(chars[i][j]>0){
          if(( attrs[i][j] & ScreenBuffer.HIGH_BIT_MASK) == ScreenBuffer.HIGH_BIT_VALUE){
            int c;
            switch(chars[i][j]){
            case 'q': c='-'; break;
            case 'x': c='|'; break;
            default: c=' ';
            }
            row=row+(char)c;
          }else{
            row=row+(char)chars[i][j];
          }
        }else if(( attrs[i][j] & ScreenBuffer.HIGH_BIT_MASK) == ScreenBuffer.HIGH_BIT_VALUE){
          // A non-positive byte with attribute bit 7 set starts a double-byte character. It is
          // decoded only if the next cell holds a negative byte whose attribute bit 7 is clear;
          // otherwise it becomes '?'. A non-positive byte without bit 7 adds nothing, so a line
          // can be shorter than cols.
          if(j<cols-1){
            bytes[0]=chars[i][j];
            bytes[1]=chars[i][j+1];
            if( bytes[1] < 0 && (attrs[i][j+1] & ScreenBuffer.HIGH_BIT_MASK)==0){
                try {
                  String str = new String(bytes, 0, 2, "GBK");
                  row = row + str.charAt(0);
                } catch (Exception ex) {
                  // A decoding failure is replaced by two spaces, which keeps the width of the two
                  // cells.
                  row = row + "  ";
                }
                // This skips the trailing byte, which has already been consumed by the pair.
                j++;
            }else{
              row=row+'?';
            }
          }else{
            row=row+'?';
          }
        }
      }
      buffer.append(row+ScreenBuffer.LINE_END);
    }
    return new String(buffer);
  }
  /**
   * 保存屏幕数据到文件。文件原有内容总是被覆盖。
   * @param fileName 文件名，包括扩展名。
   * @param append 未使用。
   * @return true表示成功，false表示失败。
   */
  public boolean saveToFile(String fileName,boolean append){
    // The file is truncated and rewritten using the row-building rules of toText. FileWriter
    // encodes the text with the platform default charset. Any exception, including one from the
    // GBK decode, makes the method return false.
    File file=new File(fileName);
    try{
      PrintWriter out=new PrintWriter(new FileWriter(file));
      byte bytes[]=new byte[2];
      for(int i=0;i<rows;i++){
        String row="";
        for(int j=0;j<cols;j++){
          if(chars[i][j]>0){
            if((attrs[i][j] & ScreenBuffer.HIGH_BIT_MASK) == ScreenBuffer.HIGH_BIT_VALUE){
              int c;
              switch(chars[i][j]){
              case 'q': c='-'; break;
              case 'x': c='|'; break;
              default: c=' ';
              }
              row=row+(char)c;
            }else{
              row=row+(char)chars[i][j];
            }
          }else if( (attrs[i][j] & ScreenBuffer.HIGH_BIT_MASK) == ScreenBuffer.HIGH_BIT_VALUE){
            if(j<cols-1){
              bytes[0]=chars[i][j];
              bytes[1]=chars[i][j+1];
              if( bytes[1] < 0 && (attrs[i][j+1] & ScreenBuffer.HIGH_BIT_MASK) == 0){
                // Unlike toText, this decode has no local fallback. A failure here aborts the
                // whole save and the method returns false.
                String str = new String(bytes, 0, 2, "GBK");
                row = row + str.charAt(0);
                j++;
              }else{
                row=row+'?';
              }
            }else{
              row=row+'?';
            }
          }
        }
        out.print(row+ScreenBuffer.LINE_END);
      }
      out.close();
      return true;
    }catch(Exception e){
      return false;
    }
  }
  /**
   * 把屏幕数据转换成XML格式数据。
   * @return 转换后的字符串。
   */
  public String toXml(){
    // Each grid is run-length hex encoded independently by encodeGrid. A reader must split the
    // four values using the same scheme.
    String xml="";
    xml=xml+"    <buffer>"+LINE_END;
    xml=xml+"      <chars value=\""+encodeGrid(chars)+"\"/>"+LINE_END;
    xml=xml+"      <fcindexs value=\""+encodeGrid(fgIndexes)+"\"/>"+LINE_END;
    xml=xml+"      <bgindexs value=\""+encodeGrid(bgIndexes)+"\"/>"+LINE_END;
    xml=xml+"      <attrs value=\""+encodeGrid(attrs)+"\"/>"+LINE_END;
    xml=xml+"    </buffer>"+LINE_END;
    return xml;
  }
  /**
   * 初始化调色板。索引颜色从0到7是正常颜色，8~15等同于0~7，但比0~7更亮。
   */
  private void initPalette(){
    // Slots 0 to 7 are the standard ANSI order. Slots 8 to 15 are derived, so changing a base
    // colour also changes its bright twin.
    palette[0]=Color.black;
    palette[1]=Color.red;
    palette[2]=Color.green;
    palette[3]=Color.yellow;
    palette[4]=Color.blue;
    palette[5]=Color.magenta;
    palette[6]=Color.cyan;
    palette[7]=Color.white;
    for(int i=8;i<16;i++){
      palette[i]=palette[i-8].brighter();
    }
  }
  /**
   * 把数据转换成编码字符串。
   */
  private String encodeGrid(byte grid[][]){
    // Always uses the run-length branch of encodeRuns.
    return encodeRuns(grid,true);
  }
  /**
   * 编码。xml为true时按游程编码整个数组，连续超过4个相同值写成"Z"+长度+值+"Z"；
   * 为false时逐个输出字符数据的十六进制值。
   */
  private String encodeRuns(byte buffer[][],boolean xml){
    String output="";
    if(buffer==null) return output;
    // The non-run branch writes the hex of each cell in chars, breaking the line after every 40
    // columns and at the end of each row.
    if(!xml){
      for(int row=0;row<rows;row++){
        for(int col=0;col<cols;col++){
          if(col>0 && col%40==0) output=output+ScreenBuffer.LINE_END;
          output=output+hexByte(chars[row][col]);
        }
        output=output+ScreenBuffer.LINE_END;
      }
      return output;
    }
    // Local rows and cols shadow the fields and come from the argument's own dimensions.
    // buffer[0][0] is read, so the grid needs at least one cell.
    int rows=buffer.length;
    int cols=buffer[0].length;
    int n=0;
    // The scan is row-major and ignores row boundaries, so a run can continue from the end of one
    // row into the next. n starts at 0 and the first cell matches old, which makes the first count
    // 1.
    byte old=buffer[0][0];
    String line="";
    for(int row=0;row<rows;row++){
      for(int col=0;col<cols;col++){
        if( old == buffer[row][col]){
          n++;
        }else{
          String value=hexByte(old);
          // Runs of up to four are written literally; longer runs are bracketed by Z. For example,
          // three 0x20 bytes give "202020", and seven give "Z000720Z".
          if(n<=4){
            for(int i=0;i<n;i++) line=line+value;
          }else{
            line=line+"Z"+formatRunLength(n)+value+"Z";
          }
          old=buffer[row][col];
          n=1;
        }
      }
    }
    // This flushes the last run, which the loop never reaches because it only writes a run when
    // the value changes.
    String value=hexByte(old);
    if(n<=4){
      for(int i=0;i<n;i++) line=line+value;
    }else{
      line=line+"Z"+formatRunLength(n)+value+"Z";
    }
    output=line;
    return output;
  }
  /**
   * 把游程长度格式化为4位数字字符串。
   * @see #encodeRuns(byte[][], boolean)
   */
  private String formatRunLength(int value){
    // The count is padded to four digits, or only its last four digits are kept. For example, 12
    // gives "0012" and 12345 gives "2345".
    String output=Integer.toString(value);
    String zero="0000";
    int len=output.length();
    if(len>=4){
      output=output.substring(len-4,len);
    }else{
      output=zero.substring(0,4-len)+output;
    }
    return output;
  }
  /**
   * 把字节数据转换成十六进制字符串。
   */
  private String hexByte(byte value){
    String output=null;
    // A negative byte is sign-extended to an int before conversion, so only the last two hex
    // digits are kept. For example, -128 becomes "ffffff80", which yields "80". Values from 0 to
    // 15 are zero-padded, so 10 gives "0A".
    if(value<0){
      output=Integer.toHexString(value);
      int index=output.length()-2;
      output=output.toUpperCase().substring(index,index+2);
    }else if(value<16){
      output="0"+Integer.toHexString(value).toUpperCase();
    }else{
      output=Integer.toHexString(value).toUpperCase();
    }
    return output;
  }
  public boolean isIdentifierChar(int row, int col){
    // A space is rejected first. A negative byte, which is one half of a double-byte character, is
    // accepted, as are ASCII digits, ASCII letters, '$' and '_'. There are no bounds checks in
    // this group of predicates.
    if( isSpace(row, col) ) return false ;
    if( isHighByte(row, col) ) return true;
    if( isDigit(row, col) || isLetter(row,col)) return true;
    char value = (char) chars[row][col];
    if( value != '$' && value != '_') return false;
    return true;
  }
  public boolean isDigit(int row, int col){
    if (chars[row][col] >= '0' && chars[row][col] <= '9')
      return true;
    return false;
  }
  public boolean isLetter(int row, int col) {
    if( (chars[row][col] >= 'A' && chars[row][col] <= 'Z')
       || ( chars[row][col] >= 'a' && chars[row][col] <= 'z')){
      return true;
    }
    return false;
  }
  public boolean isSpace(int row, int col) {
    if (chars[row][col] == ' ')
      return true;
    return false;
  }
  public boolean isColon(int row, int col) {
    if (chars[row][col] == ':')
      return true;
    return false;
  }
  public boolean isHighByte(int row, int col){
    if( chars[row][col] < 0 ) return true;
    return false;
  }
  // 属性字节
  public boolean isHighAttr(int row, int col) {
    // Attribute bit 7 is the marker that toText and saveToFile use for line-drawing cells and for
    // lead bytes of double-byte characters.
    if( ( attrs[row][col] & ScreenBuffer.HIGH_BIT_MASK) == ScreenBuffer.HIGH_BIT_VALUE )
      return true;
    return false;
  }
  public boolean isHighAttrSet(int row, int col) {
    if( ( attrs[row][col] & ScreenBuffer.HIGH_BIT_MASK) == ScreenBuffer.HIGH_BIT_VALUE )
      return true;
    return false;
  }
  public boolean isBit4(int row, int col) {
    if( ( attrs[row][col] & ScreenBuffer.BIT4_VALUE) == ScreenBuffer.BIT4_VALUE)
      return true;
    return false;
  }
  public boolean isInverse(int row, int col) {
    if( ( attrs[row][col] & ScreenBuffer.INVERSE_VALUE) == ScreenBuffer.INVERSE_VALUE )
      return true;
    return false;
  }
  public boolean isUnderline(int row, int col) {
    if( ( attrs[row][col] & ScreenBuffer.UNDERLINE_VALUE) == ScreenBuffer.UNDERLINE_VALUE )
      return true;
    return false;
  }
  /**
   * When clearing, the mask HIGH_BIT_VALUE^0xff has 0x7F in its low eight bits, and the compound
   * assignment narrows the result back to a byte. For example, 0x83 becomes 0x03. The other
   * setters clear their bit the same way.
   */
  public void setHighAttr(int row,int col,boolean flag) {
    if( flag )
      attrs[row][col] |= ScreenBuffer.HIGH_BIT_VALUE;
    else
      attrs[row][col] &= (ScreenBuffer.HIGH_BIT_VALUE^0xff);
  }
  public void setHighAttrBit(int row,int col,boolean flag) {
    if( flag )
      attrs[row][col] |= ScreenBuffer.HIGH_BIT_VALUE;
    else
      attrs[row][col] &= (ScreenBuffer.HIGH_BIT_VALUE^0xff);
  }
  public void setBit4(int row,int col,boolean flag) {
    if( flag )
      attrs[row][col] |= ScreenBuffer.BIT4_VALUE;
    else
      attrs[row][col] &= (ScreenBuffer.BIT4_VALUE^0xff);
  }
  public void setInverse(int row,int col,boolean flag) {
    if( flag )
      attrs[row][col] |= ScreenBuffer.INVERSE_VALUE;
    else
      attrs[row][col] &= (ScreenBuffer.INVERSE_VALUE^0xff);
  }
  public void setUnderline(int row,int col,boolean flag) {
    if( flag )
      attrs[row][col] |= ScreenBuffer.UNDERLINE_VALUE;
    else
      attrs[row][col] &= (ScreenBuffer.UNDERLINE_VALUE^0xff);
  }
  // 读取指定位置开始的len个字节，按GB2312解码
  public synchronized String readGb2312(int row, int col, int len) {

    // Returns null for a bad start cell, for len outside 1..cols, or for a span running past the
    // row end. For example, col 78 with len 3 on 80 columns is rejected.
    if(row <0 || row >= this.rows || col <0 || col >= this.cols ) return null;
    if(len < 1 || len > this.cols) return null;
    if(col + len > this.cols) return null;
    byte[] data = new byte[len];
    for(int i = 0; i < len; i++) data[i] = getChar(row, col+i);

    try{
      // Any decoding exception, such as the charset being unavailable, also yields null, so null
      // covers both bad arguments and decoding failures.
      return new String(data, "GB2312");
    }catch(Exception e){
      return null;
    }
  }
}
