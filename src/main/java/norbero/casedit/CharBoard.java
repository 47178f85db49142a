/*
 * A screen buffer of character, foreground index, background index and attribute bytes, with
 * helpers around it. It can copy from another buffer, decode a span of cells as GB2312 text, read
 * and write two attribute masks, and read or set underline and inverse across a column span.
 * loadXml and readElement find the child elements chars, fcindexs, bgindexs and attrs. They pass
 * each value attribute to loadHexRows, which expands the hex and 'Z' run entries through fillRows,
 * starting at cell 0.
 */
package norbero.casedit;

import norbero.util.xml.XmlLoader;
import norbero.input.ScreenBuffer;
import norbero.protocol.BitFlags;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CharBoard extends ScreenBuffer implements BitFlags,Cloneable{
	public CharBoard(int rows, int cols) {
		super(rows, cols);
	}
	public Object clone(){
		return super.clone();
	}
	//清除
	public void clearAll(){
		// Passes the last row and column index as the far corner of the region.
		clearRegion(0, 0,rows-1, cols-1);
	}
	//从另一个ScreenBuffer复制数据到自己，行列数不同时返回false
	public boolean copyFrom(ScreenBuffer cb){
		// On a size mismatch nothing is copied and this board is left unchanged.
		if(rows != cb.getRows() || cols != cb.getCols()){
			return false;
		}
		for(int r = 0; r < rows; r++){
			for(int c = 0; c < cols; c++){
				chars[r][c] = cb.getChar(r, c);
				fgIndexes[r][c] = cb.getFgIndex(r, c);
				bgIndexes[r][c] = cb.getBgIndex(r, c);
				attrs[r][c] = cb.getAttr(r, c);
			}
		}
		return true;
	}
	/**
	 * Returns null for a bad row or column, for len outside 1..cols, or for a span running past
	 * the last column. For example, with 80 columns, col 78 and len 3 gives 81 > 80, so the result
	 * is null.
	 */
	public String readGb2312(int row,int col,int len){
		int i;
		if(row < 0 || row >= rows) return null;
		if(col < 0 || col >= cols) return null;
		if(len < 1 || len > cols) return null;
		if((col + len) > cols) return null;
		byte[] b = new byte[len];
		for(i=0;i<len;i++){
			b[i] = getChar(row,col+i);
		}
		// The charset-name constructor throws only when the charset is unsupported, which lands in
		// the catch and yields null. Malformed byte pairs are replaced, not thrown.
		try{
			return new String(b,"GB2312");
		}
		catch(Exception e){}
		return null;
	}
	//判断该位置是否设置了0x10标志位
	public boolean test(int r,int c){
		// The attribute must contain every bit of MASK_HIGH, not just one of them.
		if((attrs[r][c] & MASK_HIGH) == MASK_HIGH) return true;
		return false;
	}
	//判断该位置是否设置了0x08标志位
	public boolean check(int r,int c){
		if((attrs[r][c] & MASK_LOW) == MASK_LOW) return true;
		return false;
	}
	/**
	 * Writes the same mask that test reads, leaving the other attribute bits as they were.
	 */
	public void assignBit(int r,int c, boolean value){
		if(value)
			attrs[r][c] |= MASK_HIGH;
		else
			attrs[r][c] &= ~MASK_HIGH;
	}
	/**
	 * Writes the same mask that check reads, leaving the other attribute bits as they were.
	 */
	public void setBit(int r,int c, boolean value){
		if(value)
			attrs[r][c] |= MASK_LOW;
		else
			attrs[r][c] &= ~MASK_LOW;
	}
	//得到该行从fromCol到toCol列上所有Bits的值：
	//0(没有统一的值或参数越界),-1(全1)，1(全0)，下同。
	public int getRowState(int row,int fromCol,int toRow,int toCol){
		if(row < 0 || row >= getRows()) return 0;
		if(fromCol < 0 || fromCol >= getCols()) return 0;
		if(toCol < 0 || toCol >= getCols()) return 0;
		int fromx = fromCol;
		int tox = toCol;
		// The two ends may come in either order: fromCol 7 with toCol 3 scans columns 3 to 7
		// inclusive.
		if(tox < fromx){
			int temp = fromx;
			fromx = tox;
			tox = temp;
		}
		// Each column in the span is compared with the first one. For example, underline on, on,
		// off over columns 2 to 4 returns 0 at column 4.
		boolean bit = isUnderline(row,fromx);
		for(int c = fromx; c<=tox; c++){
			if(bit != isUnderline(row,c)) return 0;
		}
		return bit?-1:1;
	}
	/**
	 * Works the same way as getRowState, but over isInverse. A reversed span is swapped and any
	 * invalid row or column gives 0.
	 */
	public int getRowStateLong(int row,int fromCol,int toRow,int toCol){
		if(row < 0 || row >= getRows()) return 0;
		if(fromCol < 0 || fromCol >= getCols()) return 0;
		if(toCol < 0 || toCol >= getCols()) return 0;
		int fromx = fromCol;
		int tox = toCol;
		if(tox < fromx){
			int temp = fromx;
			fromx = tox;
			tox = temp;
		}
		boolean bit = isInverse(row,fromx);
		for(int c = fromx; c<=tox; c++){
			if(bit != isInverse(row,c)) return 0;
		}
		return bit?-1:1;
	}
	/**
	 * An invalid row or column makes this a silent no-op. Otherwise every column between the two
	 * ends, inclusive, is set.
	 */
	public void setRowUnderline(int row,int fromCol,int toRow,int toCol,boolean underline){
		if(row < 0 || row >= getRows()) return;
		if(fromCol < 0 || fromCol >= getCols()) return;
		if(toCol < 0 || toCol >= getCols()) return;
		int fromx = fromCol;
		int tox = toCol;
		if(tox < fromx){
			int temp = fromx;
			fromx = tox;
			tox = temp;
		}
		for(int c = fromx; c<=tox; c++){
			setUnderline(row,c,underline);
		}
	}
	/**
	 * Same bounds and swap rules as setRowUnderline, applied to the inverse flag.
	 */
	public void setRowInverse(int row,int fromCol,int toRow,int toCol,boolean inverse){
		if(row < 0 || row >= getRows()) return;
		if(fromCol < 0 || fromCol >= getCols()) return;
		if(toCol < 0 || toCol >= getCols()) return;
		int fromx = fromCol;
		int tox = toCol;
		if(tox < fromx){
			int temp = fromx;
			fromx = tox;
			tox = temp;
		}
		for(int c = fromx; c<=tox; c++){
			setInverse(row,c,inverse);
		}
	}
	/**
	 * Returns false unless exactly one descendant named buffer exists. Each array is loaded only
	 * when its tag appears exactly once; a missing or repeated tag leaves that array as it was.
	 * Unlike loadXml, mode and size are not touched.
	 */
	public boolean readElement(Element elem){
		NodeList bl = null;
		Element e;

		if(1 != elem.getElementsByTagName("buffer").getLength()) return false;
		if(1 == (bl = elem.getElementsByTagName("chars")).getLength()){
			e = (Element)bl.item(0);
			loadHexRows(e.getAttribute("value"),this.chars,0,0);
		}

		if(1 == (bl = elem.getElementsByTagName("fcindexs")).getLength()){
			e = (Element)bl.item(0);
			loadHexRows(e.getAttribute("value"),this.fgIndexes,0,0);
		}

		if(1 == (bl = elem.getElementsByTagName("bgindexs")).getLength()){
			e = (Element)bl.item(0);
			loadHexRows(e.getAttribute("value"),this.bgIndexes,0,0);
		}

		if(1 == (bl = elem.getElementsByTagName("attrs")).getLength()){
			e = (Element)bl.item(0);
			loadHexRows(e.getAttribute("value"),this.attrs,0,0);
		}
		return true;
	}
	/**
	 * Returns false only when parsing fails. An absent sn, rows or cols attribute reads as an
	 * empty string, so parseInt throws NumberFormatException, and this method does not catch it.
	 */
	public boolean loadXml(String xml){
		Document document = null;
		NodeList bl = null;
		Element e1,e;

		document = XmlLoader.parse(xml);
		if(null == document){
			return false;
		}
		e1 = document.getDocumentElement();
		String tag,className;
		tag = e1.getNodeName();
		className = e1.getAttribute("class");
		this.setMode(Integer.parseInt(e1.getAttribute("sn")));
		setRows(Integer.parseInt(e1.getAttribute("rows")));
		setCols(Integer.parseInt(e1.getAttribute("cols")));

		if(1 == (bl = e1.getElementsByTagName("chars")).getLength()){
			e = (Element)bl.item(0);
			loadHexRows(e.getAttribute("value"),this.chars,0,0);
		}

		if(1 == (bl = e1.getElementsByTagName("fcindexs")).getLength()){
			e = (Element)bl.item(0);
			loadHexRows(e.getAttribute("value"),this.fgIndexes,0,0);
		}

		if(1 == (bl = e1.getElementsByTagName("bgindexs")).getLength()){
			e = (Element)bl.item(0);
			loadHexRows(e.getAttribute("value"),this.bgIndexes,0,0);
		}

		if(1 == (bl = e1.getElementsByTagName("attrs")).getLength()){
			e = (Element)bl.item(0);
			loadHexRows(e.getAttribute("value"),this.attrs,0,0);
		}
		return true;
	}
	/**
	 * Reads pairs of hex characters, using 0-9 and uppercase A-F, and stops at whichever is
	 * shorter: the byte array or half the string. It returns the number of bytes written. For
	 * example, "C3" has low nibble 3; 'C' gives 10+2-8=4, so 3+64=67, and subtracting 128 gives
	 * -61, which is 0xC3 as a signed byte.
	 */
	private int parseHexBytes(String str_bytes, byte[] bytes){
		if(null == str_bytes || 0 == str_bytes.length()) return 0;
		int len = bytes.length;

		if (len > str_bytes.length()/2){
			len = (str_bytes.length()/2);
		}
		int k;
		for(int i=0;i<len;i++){
			k = i+i;
			if( str_bytes.charAt(k + 1) > '9')
				bytes[i] = (byte)(10 + str_bytes.charAt(k + 1) - 'A');
			else
				bytes[i] = (byte)(str_bytes.charAt(k + 1) - '0');
			if( str_bytes.charAt(k) > '7'){
				if( str_bytes.charAt(k) > '9'){
					bytes[i] = (byte)(bytes[i] + (10 + str_bytes.charAt(k) - 'A' - 8)*16);
				}
				else{
					bytes[i] = (byte)(bytes[i] + (str_bytes.charAt(k) - '0' - 8)*16);
				}
				bytes[i] -= 128;
			}
			else{
				bytes[i] = (byte)(bytes[i] + (str_bytes.charAt(k) - '0')*16);
			}
		}
		return len;
	}
	/**
	 * Decodes one uppercase hex pair and returns 0 for null or any length other than 2. For
	 * example, "FF" has low nibble 15; 'F' gives 10+5-8=7, so 15+112=127, and subtracting 128
	 * gives -1, which is 0xFF.
	 */
	private byte parseHexByte(String str_byte){
		if(null == str_byte) return 0;
		if(2 != str_byte.length()) return 0;

		byte b = 0;

		if( str_byte.charAt(1) > '9')
			b = (byte)(10 + str_byte.charAt(1) - 'A');
		else
			b = (byte)(str_byte.charAt(1) - '0');
		if( str_byte.charAt(0) > '7'){
			if( str_byte.charAt(0) > '9'){
				b = (byte)(b + (10 + str_byte.charAt(0) - 'A' - 8)*16);
			}
			else{
				b = (byte)(b + (str_byte.charAt(0) - '0' - 8)*16);
			}
			b -= 128;
		}
		else{
			b = (byte)(b + (str_byte.charAt(0) - '0')*16);
		}
		return b;
	}
	/**
	 * Copies len bytes starting at a linear cell index, wrapping to the next row. It stops early
	 * past the last row and returns the count copied. For example, with 80 columns, start 78 and
	 * len 5 puts 2 bytes at row 0 cols 78-79 and 3 bytes at row 1 cols 0-2.
	 */
	private int copyBytesToRows(byte[] bytes,int len,byte[][] rows,int max_rows,int max_cols,int from_cellIndex){
		int rwidth = 0,row_offset = 0,col_offset = 0,rpos = 0,count = 0;
		row_offset = from_cellIndex / max_cols;
		col_offset = from_cellIndex % max_cols;

		count = 0;
		while(len > 0){
			// Each pass copies either the rest of the current row or the remaining bytes,
			// whichever is fewer.
			rwidth = (col_offset + len) > max_cols ? (max_cols - col_offset) : len;

			if(row_offset >= max_rows) break;

			System.arraycopy(bytes,rpos,rows[row_offset],col_offset,rwidth);
			rpos += rwidth;
			count += rwidth;
			len  -= rwidth;
			row_offset += 1; col_offset = 0;
		}
		return count;
	}
	//从(row,col)行列位置开始，加载buf指向的字符流，以两个字符为一个值的方式加载
	//buf中可能包含'Z'字符，其后4位十进制数表示数量，再2位16进制数表示值
	//如果不是'Z'字符，则表示该值仅仅一个
	private int loadHexRows(String buf,byte[][] elm,int row,int col){
		if(null == buf) return 0;
		if( null == elm ) return 0;

		int max_rows = elm.length, max_cols = elm[0].length;
		// elm[0] supplies the row width, so elm needs at least one row. The start cell is
		// row*max_cols+col.
		if( row >= max_rows || col >= max_cols) return 0;

		int from_cellIndex = max_cols*row + col;

		int off,rpos,c_value;
		rpos = 0; off = from_cellIndex;
		byte single_value;
		while(rpos < buf.length()){
			if('Z' != buf.charAt(rpos)){
				c_value = 1;
				//单独一个值,2位16进制数
				single_value = parseHexByte(buf.substring(rpos,rpos + 2));
				rpos += 2;
			}
			else{
				//扩展值,'Z'+4位数量+2位16进制值,共占8个字符
				c_value = Integer.parseInt(buf.substring(rpos + 1,rpos + 5));
				single_value = parseHexByte(buf.substring(rpos + 5,rpos + 7));
				rpos += 8;
			}
			// The write position advances by the number of cells fillRows reports.
			off += fillRows(single_value,c_value,elm,off);
		}
		return rpos;
	}
	/**
	 * Writes b into len consecutive cells from a linear index, wrapping rows. For example, with 80
	 * columns, start 158 and len 4 fills row 1 cols 78-79 and row 2 cols 0-1. The loop runs until
	 * count is 0, so the return equals len.
	 */
	private int fillRows(byte b,int len,byte[][] elm,int from_cellIndex){
		if(null == elm) return 0;

		int i;
		int max_rows = elm.length;
		int max_cols = elm[0].length;
		int row_offset,col_offset,count;

		row_offset = from_cellIndex / max_cols;
		col_offset = from_cellIndex % max_cols;

		count = len;
		while(count > 0){
			for(i=col_offset;i<max_cols&&count>0;i++,count--){
				elm[row_offset][i] = b;
			}
			row_offset += 1;
			col_offset = 0;
		}
		return (len - count);
	}
	private boolean modified = true;
}
