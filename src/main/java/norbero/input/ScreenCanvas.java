/*
 * Renders a rows-by-columns character grid into off-screen images and shows one of them on an AWT
 * canvas, while routing key, mouse and focus events to a TerminalEmulator. Glyphs for 7-bit
 * characters are decoded once, in a static initializer, from packed byte tables into lists of
 * horizontal or vertical line strokes; characters from 0x100 up are drawn with a font across two
 * cells. Drawing methods write into the front buffer through the shared graphics field, which is
 * created lazily. The first paint also builds a shadow buffer with the cursor glyph in every cell,
 * and showShadow selects which buffer paint copies to the screen.
 */
package norbero.input;

import norbero.grid.ByteRange;
import norbero.grid.ByteTable;
import norbero.grid.FontUtil;
import norbero.grid.RangeList;
import norbero.util.log.Logger;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class ScreenCanvas extends Canvas implements ByteTable {

	static int frameCounter=0;
	protected static RangeList[] asciiGlyphs;
	protected static RangeList[] letterGlyphs;
	protected static RangeList[] symbolGlyphs;
	protected static RangeList[] cursorGlyphs;
	public boolean focused;
	private TerminalEmulator handler;
	public  static final int CELL_WIDTH=8;
	public  static final int CELL_HEIGHT=16;
	public  static final int ROW_GAP=0;
	public static final int COLUMN_GAP=0x00;
	public static final int BORDER=2;
	public static final int MARGIN=2;
	protected int rows=24;
	protected int columns=80;
	private Image frontBuffer;
	private Image shadowBuffer;
	private boolean showShadow;
	
	/**
	 * Graphics of frontBuffer; stays null until createBuffer gets an image, so every drawing
	 * method checks it first.
	 */
	protected Graphics graphics=null;
	/**
	 * When true, the next paint builds the buffers and resets showShadow to false.
	 */
	public boolean needsInit=true;
	protected int pixelWidth=0;
	protected int pixelHeight=0;
	private final Color foregroundColor=Color.white;
	private final Color background=Color.black;
	

	static {
		// Runs before any instance exists, so every glyph table is filled before the first draw.
		loadGlyphs();
	}

	public ScreenCanvas(TerminalEmulator handler,int rows,int columns){
		this.setBackground(background);
		KeyListener[] listeners;
		
 		this.handler=handler;
 		this.rows=rows;
 		this.columns=columns;
 		// With the defaults of 24 rows and 80 columns this gives 2 + 640 + 0 + 2 = 644 pixels
 		// wide; the height below gives 2 + 384 + 0 + 2 = 388.
 		pixelWidth=BORDER+(CELL_WIDTH * columns)+(COLUMN_GAP * (columns-1))+MARGIN;
		pixelHeight=BORDER+(CELL_HEIGHT * rows)+(ROW_GAP * (rows-1))+MARGIN;
 	
		this.setSize(pixelWidth,pixelHeight);
  		// Any key listeners already on the canvas are removed, so CanvasKeyListener is the only
  		// one that gets key events.
  		listeners=this.getKeyListeners();
		for(int i=0;i<listeners.length;i++){
			this.removeKeyListener(listeners[i]);
		}
 		keyListener=new CanvasKeyListener(handler);
    	this.addKeyListener(keyListener);
		FocusListener fl=new FocusHandler();
		addFocusListener(fl);
		MouseListener ml=new CanvasMouseListener(this);
		addMouseListener(ml);
	    setEnabled(true);
	 	enableInputMethods(true);
	 	// Keeps Tab and other focus traversal keys from moving focus, so they reach keyPressed
	 	// like any other key.
	 	setFocusTraversalKeysEnabled(false);
	}
	
	/**
	 * Returns the computed grid size, not the component's current bounds.
	 */
	public int getWidth(){
		return pixelWidth;
	}
	
	public int getHeight(){
		return pixelHeight;
	}
	
	public void setKeyHandler(KeyHandler keyHandler){
		keyListener.keyHandler=keyHandler;
	}
	
	/**
	 * Works only after the front buffer exists; repaint is still requested either way.
	 */
	public void clear(){
		if(graphics!=null){
			graphics.setColor(Color.black);
	    	graphics.fillRect(0,0,pixelWidth,pixelHeight);
		}
    	repaint();
	}
	
	public boolean getShowShadow() {
		return showShadow;
	}

	public void setShowShadow(boolean flag){
		// Repaints only when the flag really changes.
		if(showShadow != flag){
			showShadow = flag;
			repaint();
		}
	}
	
	public void clearRegion(int top, int left, int bottom, int right){
		if(graphics!=null){
			graphics.setColor(background);
	       	// Cell coordinates are inclusive; for top 1, left 2, bottom 3, right 5 this fills x
	       	// 18, y 18, 32 wide and 48 high.
	       	graphics.fillRect(MARGIN+((CELL_WIDTH+COLUMN_GAP)*left),MARGIN+((CELL_HEIGHT+ROW_GAP)*top),(CELL_WIDTH+COLUMN_GAP)*((right-left)+1),(CELL_HEIGHT+ROW_GAP)*((bottom-top)+1));
		}
       	repaint();
	}
	
	/**
	 * Moves rows top+1 through bottom up one row and blanks row bottom; unlike clear, it requests
	 * no repaint itself.
	 */
	public void scrollUp(int top, int bottom){
		if(graphics==null)
			return;
   		// For top 0 and bottom 23 this copies from y 18 a band 368 pixels high, shifted 16 pixels
   		// up.
   		graphics.copyArea(0,MARGIN+(top+1)*(CELL_HEIGHT+ROW_GAP),pixelWidth,(CELL_HEIGHT+ROW_GAP)*((bottom-top)),0,-(CELL_HEIGHT+ROW_GAP));
          	graphics.setColor(background);
       	graphics.fillRect(0,MARGIN+bottom*(CELL_HEIGHT), pixelWidth,CELL_HEIGHT);
	}
	
	private void drawChar(char ch,int row,int col,Color foregroundColor,Color backgroundColor,boolean useBackground,boolean underline){		
		// Characters below 0x80 fit a byte from 0 to 127; useBackground selects the bordered tile
		// table, otherwise the shaded ASCII table.
		if(ch<0x80){
			if(useBackground)
				drawBorderedTile((byte)ch,row,col, foregroundColor,backgroundColor,underline);
			else
				drawShadedTile((byte)ch,row,col, foregroundColor,backgroundColor,underline);
		}else{
			// drawCharTile draws nothing below 0x100, so only characters from 0x100 up reach the
			// screen on this path.
			drawCharTile(ch,row,col,foregroundColor,backgroundColor,underline);
		}
	}
	
	public synchronized void paint(Graphics g){	
		// createBuffer needs a displayable component, so buffers are built here on the first paint
		// rather than in the constructor.
		if(needsInit){
			if(graphics==null) createBuffer();
			initShadowBuffer();
			needsInit=false;
		}
		// Copies the whole chosen buffer at once; update calls paint directly to avoid AWT
		// clearing the canvas first.
		g.drawImage(showShadow ? shadowBuffer : frontBuffer,0,0,this);
	}
	
	private synchronized void createBuffer(){
		Logger.getInstance().write("screenWidth:"+pixelWidth+"height:"+pixelHeight+"\n");
		// createImage returns null while the component is not displayable; graphics then stays
		// null and later draws are skipped.
		frontBuffer=this.createImage(pixelWidth,pixelHeight);
		if(frontBuffer==null)
			return;
		graphics=frontBuffer.getGraphics();
		graphics.setColor(Color.black);
    	graphics.fillRect(0,0,pixelWidth,pixelHeight);
    	// Draws a one-pixel frame, gray on the top and left edges and white on the right and
    	// bottom.
    	graphics.setColor(Color.gray);
    	graphics.drawLine(0,0,pixelWidth-1,0);
    	graphics.drawLine(0,pixelHeight-1,0,0);
    	graphics.setColor(Color.white);
    	graphics.drawLine(pixelWidth-1,0,pixelWidth-1,pixelHeight-1);
    	graphics.drawLine(pixelWidth-1,pixelHeight-1,0,pixelHeight-1);
		// Sets the font that drawCharTile uses for wide characters.
		graphics.setFont(FontUtil.INPUT_FONT);
	}
	
	/**
	 * Must run before drawCursor, which draws into shadowBuffer.
	 */
	private void initShadowBuffer(){
		shadowBuffer=this.createImage(pixelWidth,pixelHeight);
		Graphics g1=shadowBuffer.getGraphics();
		g1.setColor(Color.black);
		g1.fillRect(0,0,pixelWidth,pixelHeight);
		g1.setColor(Color.white);
		g1.drawLine(pixelWidth-1,0,pixelWidth-1,pixelHeight-1);
		for(int i=0;i<rows;i++){
			for(int j=0;j<columns;j++){
				drawCursor(i,j,Color.white.brighter(),Color.black);
			}
		}
		// A rebuilt shadow buffer is hidden until setShowShadow(true) is called.
		showShadow = false;
	}
	 
	public void update(Graphics g){
    	paint(g);
	}
	
	/**
	 * Each table is a run of encoded glyphs read back to back, so offset grows by the bytes each
	 * readGlyph consumes; table sizes are 128, 11, 3 and 1 glyphs.
	 */
	private static void loadGlyphs(){
		int i;
		int offset;
		asciiGlyphs=new RangeList[128];
		letterGlyphs=new RangeList[11];
		symbolGlyphs=new RangeList[3];
		cursorGlyphs=new RangeList[1];
		offset=0;
		for(i=0;i<128;i++){
			asciiGlyphs[i]=new RangeList();
			offset+=readGlyph(asciiGlyphs[i],asciiGlyphData,offset);
		}
		offset=0;
		for(i=0;i<11;i++){
			letterGlyphs[i]=new RangeList();
			offset+=readGlyph(letterGlyphs[i],letterGlyphData,offset);
		}
		offset=0;
		for(i=0;i<3;i++){
			symbolGlyphs[i]=new RangeList();
			offset+=readGlyph(symbolGlyphs[i],symbolGlyphData,offset);
		}
		offset=0;
		for(i=0;i<1;i++){
			cursorGlyphs[i]=new RangeList();
			offset+=readGlyph(cursorGlyphs[i],cursorGlyphData,offset);
		}
	}
	
	// Encoded glyph: orientation byte (0 = horizontal), stroke count, then three bytes per stroke.
	// Returns the number of bytes consumed.
	private static int readGlyph(RangeList glyph,byte[] encoded,int offset){
		// A glyph with capacity 4 takes 2 + 4 * 3 = 14 bytes, which is what the return value
		// reports.
		boolean isHorizontal;
		byte capacity;
		int k=0;
		isHorizontal=(encoded[offset]==0);
		capacity=encoded[offset+1];
		// The enabled flag records the stroke direction: true means each range is a horizontal
		// line.
		glyph.setEnabled(isHorizontal);
		glyph.allocate(capacity);
		k=offset+2;
		for(int i=0;i<capacity;i++){
			glyph.addRange(new ByteRange(encoded[k],encoded[k+1],encoded[k+2]));
			k+=3;
		}
		return k-offset;
	}
	
	/**
	 * x and y are pixels; shortFrame fills one 8-pixel cell, otherwise two cells plus the gap, 16
	 * pixels wide.
	 */
	protected synchronized void fillCell(boolean shortFrame,int x,int y, Color color){	
		if(graphics==null){
			createBuffer();
		}
	    if(graphics==null)
    		return;
    	graphics.setColor(color);
		if(shortFrame){
			graphics.fillRect(x,y,CELL_WIDTH,CELL_HEIGHT);
		}else{
       		graphics.fillRect(x,y,(2*CELL_WIDTH) + COLUMN_GAP,CELL_HEIGHT);
		}
	}
	
	/**
	 * Draws into shadowBuffer, not the front buffer, clearing one cell before stroking the cursor
	 * glyph.
	 */
	public void drawCursor(int row, int col, Color foregroundColor,Color backgroundColor){
		Graphics g=shadowBuffer.getGraphics();
		RangeList glyph=cursorGlyphs[0];
		boolean horiz=glyph.isEnabled();
		byte capacity=glyph.getCapacity();
		ByteRange range;
		byte r1;
		byte start;
		byte end;
		int x=MARGIN+(CELL_WIDTH*col);
		int y=MARGIN+(CELL_HEIGHT*row);
		g.setColor(backgroundColor);
		g.fillRect(x,y,(CELL_WIDTH),CELL_HEIGHT);
		g.setColor(foregroundColor);
		for(int j=0;j<capacity;j++){
			range=glyph.getRange(j);
			r1=range.getRow();
			start=range.getStart();
			end=range.getEnd();
			// Horizontal strokes run along pixel row r1 from x offset start to end; vertical ones
			// run down pixel column r1 from start to end.
			if(horiz){
				g.drawLine(x+start,y+r1,x+end,y+r1);
			}else{
				g.drawLine(x+r1,y+start,x+r1,y+end);
			}
		}
	}
	
	public void drawShadedTile(byte chr,int row, int col, Color foregroundColor,Color backgroundColor,boolean underline){
		// Bytes are signed, so this guard limits the index to 0 through 127.
		if(chr<0)
			return;
		RangeList glyph=asciiGlyphs[chr];
		boolean horiz=glyph.isEnabled();
		byte capacity=glyph.getCapacity();
		ByteRange range;
		byte r1;
		byte start;
		byte end;
		int x=MARGIN+(CELL_WIDTH*col);
		int y=MARGIN+(CELL_HEIGHT*row);
		boolean shortFrame;
		shortFrame=true;
		fillCell(shortFrame,x,y,backgroundColor);
		if(graphics==null)
			return;
		graphics.setColor(foregroundColor);
		for(int j=0;j<capacity;j++){
			range=glyph.getRange(j);
			r1=range.getRow();
			start=range.getStart();
			end=range.getEnd();
			if(horiz){
				graphics.drawLine(x+start,y+r1,x+end,y+r1);
			}else{
				graphics.drawLine(x+r1,y+start,x+r1,y+end);
			}
		}
		if(underline){
			// The underline sits 3 pixels above the cell bottom, across all 8 pixels of the cell.
			graphics.drawLine(x,y+(CELL_HEIGHT-3),x+(CELL_WIDTH-1),y+(CELL_HEIGHT-3));
		}
	}
	
	public void drawBorderedTile(byte chr,int row,int col,Color foregroundColor,Color backgroundColor,boolean underline){
		if(chr<0)
			return;
		int index;
		// Only these eleven byte values have bordered glyphs, mapped to indices 0 through 10; any
		// other value returns without drawing anything.
		switch(chr){
			case 0x71:index=0;break;
			case 0x78:index=1;break;
			case 0x6c:index=2;break;
			case 0x6b:index=3;break;
			case 0x6d:index=4;break;
			case 0x6a:index=5;break;
			case 0x61:index=6;break;
			case 0x62:index=7;break;
			case 0x63:index=8;break;
			case 0x64:index=9;break;
			case 0x65:index=10;break;
			default:return;
		}
		RangeList glyph=letterGlyphs[index];
		boolean horiz=glyph.isEnabled();
		byte capacity=glyph.getCapacity();
		ByteRange range;
		byte r1;
		byte start;
		byte end;
		int x=MARGIN+(CELL_WIDTH*col);
		int y=MARGIN+(CELL_HEIGHT*row);
		boolean shortFrame;
		shortFrame=true;
		fillCell(shortFrame,x,y,backgroundColor);
		if(graphics==null)
			return;
		graphics.setColor(foregroundColor);
		for(int j=0;j<capacity;j++){
			range=glyph.getRange(j);
			r1=range.getRow();
			start=range.getStart();
			end=range.getEnd();
			if(horiz){
				graphics.drawLine(x+start,y+r1,x+end,y+r1);
			}else{
				graphics.drawLine(x+r1,y+start,x+r1,y+end);
			}
		}
		if(underline){
			graphics.drawLine(x,y+(CELL_HEIGHT-3),x+(CELL_WIDTH-1),y+(CELL_HEIGHT-3));
		}
	}
	
	/**
	 * Wide characters take two cells: the background is filled 16 pixels wide and the text is
	 * drawn with the current font.
	 */
	public void drawCharTile(char chr,int row,int col,Color foregroundColor,Color backgroundColor,boolean underline){
		if(chr<0x100)
			return;
		int x=MARGIN+(CELL_WIDTH*col);
		int y=MARGIN+(CELL_HEIGHT*row);
		boolean shortFrame;
		shortFrame=false;
		fillCell(shortFrame,x,y,backgroundColor);
		if(graphics==null)
			return;
		graphics.setColor(foregroundColor);
		// drawString positions text by its baseline, placed 2 pixels above the cell bottom.
		y=y+(CELL_HEIGHT - 2);
		graphics.drawString(String.valueOf(chr),x,y);
		if(underline){
			// The underline is one pixel above the baseline and spans both cells.
			graphics.drawLine(x,y-1,x+(2*CELL_WIDTH+COLUMN_GAP-1),y-1);
		}
	}
	
	/**
	 * Overlays one of three symbol glyphs without filling the background, so it draws on top of
	 * what the cell already shows.
	 */
	public void drawTile(byte chr,int row,int col,Color foregroundColor){
		if(graphics==null)
			return;
		if(chr<0 ||chr>2)
			return;
		RangeList glyph=symbolGlyphs[chr];
		boolean horiz=glyph.isEnabled();
		byte capacity=glyph.getCapacity();
		ByteRange range;
		byte r1;
		byte start;
		byte end;
		int x=MARGIN+(CELL_WIDTH*col);
		int y=MARGIN+(CELL_HEIGHT*row);
		graphics.setColor(foregroundColor);
		for(int j=0;j<capacity;j++){
			range=glyph.getRange(j);
			r1=range.getRow();
			start=range.getStart();
			end=range.getEnd();
			if(horiz){
				graphics.drawLine(x+start,y+r1,x+end,y+r1);
			}else{
				graphics.drawLine(x+r1,y+start,x+r1,y+end);
			}
		}
	}
	
	/**
	 * frame holds 16 bytes per character, one per pixel row, with bit 7 as the leftmost pixel; set
	 * bits print as x.
	 */
	private void dumpRow(byte[] frame, int charCode){	
		int offset=charCode*16;
		char c;
		byte b;
		System.out.print("   012345678");
		for(int i=0;i<16;i++){
			if(i<10){
				System.out.print("0"+i+":");
			}else{
				System.out.print(i+":");
			}
			b=frame[offset+i];
			for(int j=0;j<8;j++){
				if((b&(1<<(7-j)))!=0){
					c='x';
					System.out.print(c);
				}else{
					System.out.print(' ');
				}
			}
			System.out.println();
		}
	}
	
	/**
	 * Turns each pixel row into runs of set bits; byte 0x72 in row 3 yields ranges (3, 1, 3) and
	 * (3, 6, 6).
	 */
	private RangeList horizontalStrokes(byte[] frame,int charCode){
		byte b;
		RangeList glyph;
		int offset;
		byte start;
		byte end;
		glyph=new RangeList(true);
		offset=charCode*16;
		for(byte i=0;i<16;i++){
			b=frame[offset+i];
			start=(byte)-1;
			end=(byte)-1;
			for(byte j=0;j<8;j++){
				if((b&(1<<(7-j)))!=0){
					if(start!=-1){
						end=j;
					}else{
						//start of new range
						end=start=j;
					}
				}else{
					// start <= end alone is also true when both are -1, so end != -1 tells whether
					// a run is open.
					if(start<=end && end!=-1){
						//end previous range
						glyph.addRange(new ByteRange(i,start,end));
						start=(byte)-1;
						end=(byte)-1;
					}else{
						//No range is active
					}
				}
			}
			// A run that reaches the last pixel has no clear bit after it, so it is closed here.
			if(start<=end && end!=-1){
				glyph.addRange(new ByteRange(i,start,end));
			}else{
				//No range is active
			}
		}
		return glyph;
	}
	
	/**
	 * Same run detection as horizontalStrokes, but down each of the 8 pixel columns across 16
	 * rows.
	 */
	private RangeList verticalStrokes(byte[] frame, int charCode){
		byte b;
		RangeList glyph;
		int offset;
		byte start;
		byte end;
		glyph=new RangeList(false);
		offset=charCode*16;
		for(byte j=0;j<8;j++){
			start=(byte)-1;
			end=(byte)-1;
			for(byte i=0;i<16;i++){
				b=frame[offset+i];
				if((b&(1<<(7-j)))!=0){
					if(start!=-1){
						end=i;
					}else{
						//start of new range
						end=start=i;
					}
				}else{
					if(start<=end && end!=-1){
						//end previous range
						glyph.addRange(new ByteRange(j,start,end));
						start=(byte)-1;
						end=(byte)-1;
					}else{
						//No range is active
					}
				}
			}
			if(start<=end && end!=-1){
				glyph.addRange(new ByteRange(j,start,end));
			}else{
				//No range is active
			}
		}
		return glyph;
	}
	
	private  void optimizeGlyph(byte[] frame){
		int capacity=frame.length/16;
		RangeList horiz,vert;
		for(int i=0;i<capacity;i++){
			horiz=horizontalStrokes(frame,i);
			vert=verticalStrokes(frame,i);
			// Prints whichever direction needs fewer strokes for each character; on a tie the
			// horizontal form wins.
			if(vert.getCapacity()<horiz.getCapacity()){
				vert.printRanges();
			}else{
				horiz.printRanges();
			}
		}
	}

	/**
	 * Only the first click while unfocused requests focus; focused is set at once, and
	 * FocusHandler later sets it to match real focus changes.
	 */
	public void onMouseClick(MouseEvent e){
		if(focused==true){
			return;
		}
		this.requestFocus();
		focused=true;
	}
	
	protected void onFocusGained(FocusEvent e){
	 	handler.onFocusGained(e);
	}
	
	protected void onFocusLost(FocusEvent e){
		handler.onFocusLost(e);
	}

	/**
	 * Keeps focused in step with actual focus and passes each change on to the emulator.
	 */
	class FocusHandler extends FocusAdapter {
	 	public void focusGained(FocusEvent e){
	 		focused=true;
	 		onFocusGained(e);
	 	}
	 	
	 	public void focusLost(FocusEvent e){
	 		focused=false;
	 		onFocusLost(e);
	 	}
	}
	
	private CanvasKeyListener keyListener;
}
