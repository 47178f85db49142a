/*
 * Turns a raw host byte stream into a drawn character screen and, while the host has switched on
 * an auxiliary port, diverts the stream to a printer or magnetic card reader instead.
 * displayStream is the entry point: at each position it first matches fixed open and close
 * sequences for three port protocols and a keypad mode, then hands bytes either to the printer or
 * card parser or, one at a time, to handleByte and handleEscapeChar, whose state fields carry a
 * partly read escape sequence from one call to the next. Characters are stored in the ScreenBuffer
 * model and drawn on the ScreenCanvas through putChar, with two-byte GBK characters spread over
 * two cells. Key events go the other way, as bytes sent on the telnet connection, some of them
 * looked up in KeyMap. A CursorBlinker thread is stopped at the start of each displayStream call
 * and started again when the call runs to its end.
 */
package norbero.input;

import norbero.console.PrinterPort;
import norbero.event.ActionHandlerImpl;
import norbero.event.BaseEvent;
import norbero.event.PageListener;
import norbero.util.log.Logger;
import norbero.magcard.MagCardData;
import norbero.magcard.MagCardProtocol;
import norbero.protocol.PacketHandler;
import norbero.telnet.TelnetClient;
import norbero.telnet.TelnetConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

// Terminal emulator: parses the host stream, draws it on the screen and
// routes auxiliary port data to the printer, the magnetic card reader and the keypad.
public class TerminalEmulator implements PacketHandler {
    /**
     * Only when this and directPrintMode are both true does displayStream route bytes through
     * processDirectPrint; otherwise a direct print request from ESC [ 5 i affects only handleByte,
     * which then drops non-ESC bytes.
     */
    private static boolean directPrintTrace = false;
    /**
     * Gates console tracing in the printer and direct print branches of displayStream and the byte
     * dump inside processDirectPrint.
     */
    private static boolean verbose = true;
    
    // terminal modes
    private static final int TERM_MODE_5 = 5;
    /**
     * Within this class only TERM_MODE_100 and TERM_MODE_220 are ever assigned to terminalMode,
     * and only TERM_MODE_220 changes behaviour, in advanceCursor and in the '>' case of
     * handleEscapeChar; the other values are matched only by getTerminalModeName.
     */
    private static final int TERM_MODE_52 = 52;  
    private static final int TERM_MODE_100 = 100;
    private static final int TERM_MODE_101 = 101;
    private static final int TERM_MODE_102 = 102;
    private static final int TERM_MODE_125 = 125;
    private static final int TERM_MODE_131 = 131;
    private static final int TERM_MODE_220 = 220;
    private static final int TERM_MODE_240 = 240;
    private static final int TERM_MODE_241 = 241;
    private static final int TERM_MODE_286 = 286;
    private static final int TERM_MODE_320 = 320;
    private static final int TERM_MODE_330 = 330;
    private static final int TERM_MODE_340 = 340;
    private static final int TERM_MODE_420 = 420;
    private static final int TERM_MODE_510 = 510;
    private static final int TERM_MODE_520 = 520;
    private static final int TERM_MODE_525 = 525;
    private static final int TERM_MODE_1000 = 1000;
    private static final int TERM_MODE_1200 = 1200;
    private static final int TERM_MODE_1300 = 1300;
    
    // emulated terminal mode
    protected int terminalMode = TERM_MODE_100; 

    // activation state constants
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_ACTIVE = 1;
    protected static final int STATE_PENDING = 2;

    //三个串口协议
    public static int PORT_GW = 0;      //gateway protocol
    public static int PORT_NT = 1;      //nantian protocol
    public static int PORT_STAR = 2;    //xingwang protocol
    /**
     * Set by whichever port-open sequence displayStream matched last. The close-sequence checks in
     * displayStream, processPrinterStream and processMcStream each test it, so a close sequence
     * belonging to a different protocol than the one that opened the port is not acted on as a
     * close.
     */
    private int portMode = PORT_GW;     //protocol mode
    
    /**
     * Passed as the first argument of view.drawTile whenever the cursor tile is drawn: by the
     * blinker, by printLine and by local echo in keyTyped.
     */
    private byte cursorAttr = 2;
    private static final int DEFAULT_MODE = 0;
    
    // display geometry
    protected static final int DEFAULT_ROWS = 24;
    protected static final int DEFAULT_COLS = 80;
    
    private static final byte ATTR_MASK_A = (byte)128;
    private static final byte ATTR_MASK_B = (byte)128;
    private static final byte BYTE_CODE_4 = 4;
    private static final byte BYTE_CODE_2 = 2;
    private static final byte BYTE_CODE_1 = 1;

    protected int rows, cols;             // just the size
    protected ScreenBuffer screen;        // lines of text
    protected ScreenCanvas view;            // view of the text
    protected TelnetConnection telnet;      // the connection

    protected String lastHost;
    protected int lastPort;

    // cursor position & attributes
    protected int cursorRow = 0, cursorCol = 0;
    /**
     * Written by ESC 7 and read back by ESC 8 in handleEscapeChar, together with savedBold,
     * savedInverse, savedFg and savedBg; underline state is not part of the save.
     */
    protected int savedRow, savedCol;
    /**
     * Palette indices used for newly written text. putChar draws nothing when either is outside 0
     * to 15, so attribute changes in applyAttributes and printLine must leave them in that range
     * for text to appear.
     */
    protected byte fgColor, bgColor;
    protected byte savedFg, savedBg;
    /**
     * When true, keyTyped also writes each sent character to the screen locally.
     */
    public boolean echoEnabled = false;
    
    // state flags for handling control sequences
    private boolean inEscape = false;  // ESC sequence
    /**
     * These flags live between displayStream calls, so a sequence parsed by handleEscapeChar may
     * be split across two host packets. The fixed multi-byte patterns matched at the top of
     * displayStream, by contrast, are recognised only when all of their bytes are in the same
     * buffer.
     */
    private boolean inCsi = false;  // CSI ([) sequence
    private boolean inSs3 = false;  // SS3 (O) sequence
    private boolean privateMode = false;  // ? attribute

    private boolean escStart = false;

    // attribute values
    private boolean boldFlag = false;
    private boolean inverseFlag = false;
    private boolean underlineFlag = false;
    private boolean savedBold = false;
    private boolean savedInverse = false;

    // alternate charset enabled
    private boolean altCharsetOn = false;
    
    // flag for logging traffic
    private FileWriter logWriter = null;
    /**
     * Set by advanceCursor when writing the last column wraps the cursor to the next row. If the
     * very next byte is CR or LF, handleByte first moves the cursor back up one row, so CR LF
     * after a full line does not add a blank line: 80 characters on row 5 leave the cursor at row
     * 6 column 0, CR moves it to row 5 column 0 and LF returns it to row 6. Any other byte just
     * clears it.
     */
    private boolean wrapPending = false;

    // bridge to printer
    public boolean printerActive = false;
    /**
     * Number of the auxiliary port the host has opened, 1, 2 or 3, or -1 when none is open. It is
     * compared with PrinterPort.portNum and MagCardProtocol.defaultMode, read from KeyMap in the
     * constructor, to decide whether printerActive or mcCardOpen is set; most open branches test
     * the printer first, so it wins if both are configured with the same number.
     */
    public int activePort = -1;
    private PrinterPort printer = new PrinterPort(this);
    /**
     * Grown to the span length by processPrinterStream or processDirectPrint when a span is
     * larger, and not shrunk again; printer.processBytes is always given an explicit length.
     */
    int printBufSize = 100;
    byte[] printBuffer = new byte[printBufSize];
    
    // bridge to magnetic card reader
    public boolean mcCardOpen=false;
    /**
     * Set by the '>' case of handleEscapeChar when the mode is TERM_MODE_220 and the first
     * parameter is 0; the next escape sequence ending in '-' with first parameter 0 then opens
     * port 3 and clears it.
     */
    private boolean port3Pending=false;
    /**
     * Switched off and on by the keyboard sequences matched near the end of displayStream.
     * handleByte reads it only for the 0x82 byte, which is discarded while this is false and drawn
     * like any high-bit byte while it is true.
     */
    private boolean keyboardOn=true;
    private MagCardProtocol mcCard = new MagCardProtocol(this);
    int mcBufSize = 512;
    /**
     * Same growth rule as printBuffer, applied by processMcStream; mcCard.parseCommands is always
     * given an explicit length.
     */
    byte[] mcBuffer = new byte[mcBufSize];

    // state for handling ESC sequences
    private boolean skipNext = false;
    /**
     * skipNext, awaitingQuote and bangPending each make handleEscapeChar treat the next byte as
     * the end of the current sequence: skipNext after '(' or ')', bangPending after '!', and
     * awaitingQuote after '"' inside CSI, where only a final 'p' has an effect.
     */
    private boolean awaitingQuote = false;
    private boolean bangPending = false;

    // ESC command parameters
    private int[] params = new int[10];
    /**
     * Index of the parameter being built. ESC sets it to 0 and clears params[0] to params[2], each
     * ';' advances it and zeroes the new slot, and applyAttributes walks params[0] through
     * params[paramIndex].
     */
    private int paramIndex;

    // scrolling window for output
    private int scrollTop = 0, scrollBottom = 24;

    // debug
    private boolean dumpEnabled = false;
    private boolean debugKeys = false;
    /**
     * Shared by dumpBytes and dumpByteAt: each negative byte flips it, and only a negative byte
     * seen while it is true prints, together with the byte after it, so a GBK pair is listed once.
     * It is not reset between calls.
     */
    private boolean expectLeadByte = true;
    private byte[] pairBuffer = new byte[2];
    private String pairText;
    /**
     * Enables the byte dump at the end of processPrinterStream.
     */
    private boolean flushOnEnd = false;
    /**
     * Enables the byte dump at the end of processMcStream.
     */
    private boolean traceBytes = false;

    /**
     * When false, keyPressed, keyReleased and keyTyped return without doing anything.
     */
    protected boolean keyEventsEnabled = true;

    // thread for blinking cursor
    private CursorBlinker cursorBlinker = new CursorBlinker();

    /**
     * Raw set of PageListener objects guarded by its own monitor; notifyListeners copies it under
     * the lock and calls onPage outside it, so the set may change while callbacks run without
     * disturbing the iteration and no callback runs while the lock is held.
     */
    protected Set listeners = new HashSet();

    /**
     * When true and card data is waiting, displayStream returns the current index without passing
     * that data to mcCard.parseCommands.
     */
    private boolean mcClosePending = false;
    
    // bridge to direct printer
    private boolean directPrintMode = false;
    
    // for the emalte KeyPad
    private boolean keypadActive = false;
    
    /**
     * Holds up to eight characters typed while keypadActive; keyTyped sends them after a char 2
     * when Enter is typed, stopping at the first '\0', and saveKeyChar drops any beyond eight.
     */
    private char[] keyBuffer = new char[8];
    private int keyBufferIndex = 0;

    /**
     * Leaves screen, view and telnet null and rows and cols at zero; only the PageListener
     * constructor builds the screen model and view.
     */
    public TerminalEmulator() {}
    
    /**
     * The order matters: screen and view must exist before reset(), which clears both. telnet is
     * given a client before any connect call, so methods that test telnet for null find one;
     * connect later disconnects and replaces it.
     */
    public TerminalEmulator(PageListener pl) {
        rows = DEFAULT_ROWS;
        cols = DEFAULT_COLS;

        // initialize controller
        screen = new ScreenBuffer(rows, cols);
        view = new ScreenCanvas(this, rows, cols);

        telnet = new TelnetClient(this);
        reset();

        // A non-numeric printer.portnum or mag.portnum throws NumberFormatException, which is
        // caught and logged; a value parsed before the failure stays in effect. Both targets are
        // static fields of PrinterPort and MagCardProtocol, so the values are shared by every
        // emulator.
        try{
        	if(KeyMap.getMapping("printer.portnum")!=null)
        		PrinterPort.portNum = Integer.parseInt(KeyMap.getMapping("printer.portnum"));
        	if(KeyMap.getMapping("mag.portnum")!=null)
         		MagCardProtocol.defaultMode = Integer.parseInt(KeyMap.getMapping("mag.portnum"));
        }catch(Exception e){
        	logMessage("keymap.properties error: printer.portnum or mag.portnum error!\n");
            e.printStackTrace();
         }

        System.out.println( "pr2.portnum:" + PrinterPort.portNum +" mcrw.portnum:" + MagCardProtocol.defaultMode);
        addListener(pl);

		// Logging is enabled when the termlog mapping equals true in any letter case or
		// TestRunner.debugMode is set, and disabled otherwise.
		if ("true".equalsIgnoreCase(KeyMap.getMapping("termlog")) || norbero.casedit.TestRunner.debugMode) {
			Logger.getInstance().setEnabled(true);
		} else {
			Logger.getInstance().setEnabled(false);
		}
    }

    /**
     * The caret's shown state is the canvas shadow flag; redrawAll turns it off.
     */
    protected boolean isCaretShown() {
        return view.getShowShadow();
    }

    protected void setCaretVisible(boolean b) {
        view.setShowShadow(b);
    }

    
    /**
     * False both before any client exists and after connect with a blank host or shutdown has set
     * telnet to null.
     */
    public boolean isConnected() {
        if (telnet == null) return false;
        return telnet.isConnected();
    }

    protected void addListener(PageListener tl) {
        synchronized(listeners) {
            listeners.add(tl);
        }
    }

    /**
     * Each call to handle delivers its event to every registered listener, in the HashSet's
     * iteration order.
     */
    private void notifyListeners(BaseEvent evt) {
        Set set;
        synchronized(listeners) {
            set = new HashSet(listeners);
        }
        Iterator it = set.iterator();
        while(it.hasNext()) {
            PageListener tl = (PageListener)it.next();
            tl.onPage(evt);
        }
    }

    //============================================================
    // Interface methods
    //============================================================
    public void onFocusGained(FocusEvent fe) {}
    public void onFocusLost(FocusEvent fe) {}
    public void onCaretToggle(boolean b) {}
    public void focusView() { view.requestFocus(); }
    public void resizeView(int w, int h) { view.setSize(w, h); }
    public Component getViewComponent() { return view; }

    public TelnetConnection getTelnet() { return telnet; }
    public ScreenCanvas getView() { return view; }

    public int getRows() { return rows; }
    public int getCols() { return cols; }
    public int getCursorRow() { return cursorRow; }
    public int getCursorCol() { return cursorCol; }
    public int getViewWidth() { return view.getWidth(); }
    public int getDefaultLimit() { return -1; }
    public int getViewHeight() { return view.getHeight(); }

    /**
     * Drops the character when there is no client, and does not call telnet.flush(), unlike
     * sendKeycode and sendFunctionKey.
     */
    public void sendChar(char c) {
        if (telnet == null) return;
        telnet.sendChar(c);
    }

    public void logMessage(String s) {
    	Logger.getInstance().write(s);
    }
    
    /**
     * Closes the logger returned by Logger.getInstance() rather than only flushing it.
     */
    public void flushLog() {
       // flush the console or log
    	Logger.getInstance().close();
    }

    //============================================================
    // standalone test: replays decimal byte codes read from input.txt
    //============================================================
    public static void runFromFile(String[] args) {
        byte[] buf = new byte[1024 * 40];
        byte[] bs = new byte[2560];
        int i = 0, j = 0;
        TerminalEmulator e = new TerminalEmulator();
        System.out.println("" + j);
        try {
            FileInputStream fin = new FileInputStream("input.txt");
            int size = fin.read(buf);
            for (i = 0; i < size; i++) {
                if (buf[i] == '\r' || buf[i] == '\n') {
                    e.displayStream(bs, 0, j);
                    j = 0;
                }
                if (buf[i] >= '0' && buf[i] <= '9') {
                    bs[j] = (byte)(buf[i] - '0');
                    i++;
                    if (buf[i] >= '0' && buf[i] <= '9') {
                        bs[j] = (byte)(bs[j] * 10 + buf[i] - '0');
                        i++;
                    }
                    if (buf[i] >= '0' && buf[i] <= '9') {
                        bs[j] = (byte)(bs[j] * 10 + buf[i] - '0');
                        i++;
                    }
                    j++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //============================================================
    // handle data packets directly, all handling
    //============================================================
    public int displayStream(byte[] dataBuffer, int dataStart, int dataEnd) {
        // Processes dataBuffer from dataStart up to, not including, dataEnd, and returns the index
        // up to which bytes were consumed: dataEnd when all were, or an earlier index when the
        // printer, card-reader or direct-print parser left bytes unparsed, in which case the bytes
        // from that index on were not acted on. Every byte from index 0 to dataEnd is first
        // written to the log, including any before dataStart.
        int i;
        boolean dumped = false;
        
        hideCursor();
        logMessage("displayStream() bs:\n");
        for (i=0; i<dataEnd; i++)
            logMessage(dataBuffer[i]+",");
        logMessage("");
        i = dataStart;
        // Each pass handles one item at i in a fixed order: port open sequences, port close
        // sequences, keypad sequences while keypadActive, then either the open auxiliary device or
        // the screen path. Because the open and close checks run first on every pass, a port
        // sequence at the start of a pass is handled even while a device is open.
        while (i < dataEnd) {
            //================================长城======================================================================================
        	if(i+2<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==62){//\033[> , 27 91 62
        		System.out.println("new open port 1 长城");
        		portMode = PORT_GW;
        		activePort = 1;
        		logMessage("terminal open port 1\n");
        		if ( activePort == PrinterPort.portNum ) {
                    printerActive = true;
                    logMessage("open printer\n");
                } else if (activePort == MagCardProtocol.defaultMode) {
                    mcCardOpen = true;
                    logMessage("");
                }else logMessage("not for printer and mc\n");
        		i=i+3;
                continue;
        	}
        	//南天协议
			if (i + 2 < dataEnd && dataBuffer[i] == 27 && dataBuffer[i + 1] == 37
					&& dataBuffer[i + 2] == 66) {//南天:ESC %B =27 37 66
				System.out.println("new open port 1 南天");
				activePort = 1;
				portMode = PORT_NT;
				logMessage("terminal open port 1\n");
				if ( activePort == PrinterPort.portNum ) {
                    printerActive = true;
                    logMessage("open printer\n");
                } else if (activePort == MagCardProtocol.defaultMode) {
                    mcCardOpen = true;
                    logMessage("");
                }else logMessage("not for printer and mc\n");
				i = i + 3;
				continue;
			}
        	//星网
        	if(i+9<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==33&&dataBuffer[i+2]==48&&dataBuffer[i+3]==59&&dataBuffer[i+4]==48
                &&dataBuffer[i+5]==59&&dataBuffer[i+6]==48&&dataBuffer[i+7]==59&&dataBuffer[i+8]==48&&dataBuffer[i+9]==89){
        		System.out.println("new open port 1 star");
        		activePort = 1;
        		portMode = PORT_STAR;
        		logMessage("terminal open port 1\n");
        		 if ( activePort == PrinterPort.portNum ) {
                     printerActive = true;
                     logMessage("open printer\n");
                 } else if (activePort == MagCardProtocol.defaultMode) {
                     mcCardOpen = true;
                     logMessage("");
                 }else logMessage("not for printer and mc\n");
                 i=i+10;
        		 continue;
             }
        	//长城 port 2
        	if(i+3<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==49&&dataBuffer[i+3]==61){//\033[1=,27 91 49 61
        		System.out.println("new open port 2长城");
        		activePort = 2;
        		portMode = PORT_GW;
        		logMessage("terminal open port 2\n");
        		if ( activePort == PrinterPort.portNum ) {
                   
                    printerActive = true;
                    logMessage("open printer\n");
                } else if (activePort == MagCardProtocol.defaultMode) {
                    mcCardOpen = true;
                    logMessage("");
                }
        		i=i+4;
        		continue;
        	}
        	//南天 port 2
        	if(i+2<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==37&&dataBuffer[i+2]==75){//南天:\033%K，27 37 75
        		System.out.println("new open port 2南天");
        		activePort=2;
        		portMode = PORT_NT;
        		logMessage("terminal open port 2\n");
        		if ( activePort == PrinterPort.portNum ) {                   
                    printerActive = true;
                    logMessage("open printer\n");
        		} else if (activePort == MagCardProtocol.defaultMode) {
                    mcCardOpen = true;
                    logMessage("");
                }else{
                        keypadActive=true;
                }
        		i=i+3;
        		continue;
        	}
        	//星网 port 2
        	if(i+9<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==33&&dataBuffer[i+2]==51&&dataBuffer[i+3]==59
        			&&dataBuffer[i+4]==48&&dataBuffer[i+5]==59&&dataBuffer[i+6]==48&&dataBuffer[i+7]==59
        			&&dataBuffer[i+8]==49&&dataBuffer[i+9]==90){
        		System.out.println("new open port 2 star");
        		activePort=2;
        		portMode = PORT_STAR;
        		logMessage("terminal open port 1\n");
        		if ( activePort == PrinterPort.portNum ) {
        			printerActive = true;
        			logMessage("open printer\n");
        		} else if (activePort == MagCardProtocol.defaultMode) {
        			mcCardOpen = true;
        			logMessage("");
        		}else logMessage("not for printer and mc\n");
        			i=i+10;	
        			continue;
        	}
        	//长城 port 3
        	if(i+3<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==49&&dataBuffer[i+3]==62){//\033[1>,27 91 49 62
        		System.out.println("gw new open port 3");
        		activePort = 3;
        		portMode = PORT_GW;
        		logMessage("terminal open port 1\n");
        		if ( activePort == PrinterPort.portNum ) {
    				printerActive = true;
    				logMessage("open printer\n");
    			} else if (activePort == MagCardProtocol.defaultMode) {
    				mcCardOpen = true;
    				logMessage("");
    			}
        		i=i+4;
        		continue;
        	}
        	//南天 port 3, only when no port is open
        	if(i+2<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==37&&dataBuffer[i+2]==65&&activePort==-1){//nt %A
        		System.out.println("nt new open port 3");
        		activePort = 3;
        		portMode = PORT_NT;
        		logMessage("nt terminal open port 3\n");
        		if ( activePort == PrinterPort.portNum ) {                   
                    printerActive = true;
                    logMessage("open printer\n");
        		} else if (activePort == MagCardProtocol.defaultMode) {
                    mcCardOpen = true;
                    logMessage("");
                }
        		i=i+3;
        		continue;
        	}
        	//星网 port 3
        	if(i+9<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==33&&dataBuffer[i+2]==48&&dataBuffer[i+3]==59&&dataBuffer[i+4]==48
                    &&dataBuffer[i+5]==59&&dataBuffer[i+6]==48&&dataBuffer[i+7]==59&&dataBuffer[i+8]==48&&dataBuffer[i+9]==88){
            		System.out.println("new open port 3 star");
            		activePort = 3;
            		portMode = PORT_STAR;
            		logMessage("terminal open port 1\n");
            		if ( activePort == PrinterPort.portNum ) {
        				printerActive = true;
        				logMessage("open printer\n");
        			} else if (activePort == MagCardProtocol.defaultMode) {
        				mcCardOpen = true;
        				logMessage("");
        			}else logMessage("not for printer and mc\n");
    					i=i+10;	
                    continue;
                }
        	//close printer and mc, gw
        	if(portMode==PORT_GW&&i+2<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==60){//\033["<"
        		logMessage("gw close port 1 or port 3\n");
        		if ( activePort == PrinterPort.portNum ) {                    
                    printerActive = false;
                } else if (activePort == MagCardProtocol.defaultMode) {
                    mcCardOpen = false;
                }
        		activePort = -1;
        		i=i+3;
        		continue;
        	}
            //close printer and mc, nt
        	if(portMode==PORT_NT&&i+2<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==37&&dataBuffer[i+2]==65){//'\033%A'
        		logMessage("nt close port 1,2 or port 3 in Printer cmd\n");
    			if ( activePort == PrinterPort.portNum ) {
    				printerActive = false;
    				logMessage("关闭辅口 打印机自动退纸\n");
    				printer.ejectPaper();
    			} else if (activePort == MagCardProtocol.defaultMode) {
    				mcCardOpen = false;
    			}
    			activePort = -1;
    			keypadActive =false;
    			i=i+3;
    			continue;
    		}
            //close printer and mc, xingwang
        	 if(portMode == PORT_STAR && i+5<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47
        			&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==108){//星网\033[/50l,27 91 47 53 48 108
        		 logMessage("close port 1,2 or port 3\n");
     			if ( activePort == PrinterPort.portNum ) {                    
                     printerActive = false;
                     printer.ejectPaper();
                 } else if (activePort == MagCardProtocol.defaultMode) {
                     mcCardOpen = false;
                 }
     			activePort =-1;
     			i=i+6;
     			continue;
              }
        	//close port 2
        	if( portMode == PORT_GW && i+3<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==51&&dataBuffer[i+3]==61){//关闭\033[3=27 91 51 61
        		logMessage("close port 2\n");
        		activePort=-1;
        		i=i+4;       		
        		continue;
        	}
        	//==================for new emalte keypad======================
        	if(keypadActive&&dataBuffer[i]==27){
            	if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==104){//\033[/50h
            		i=i+6;
            		logMessage("keypad:27,91,47,53,48,104\n");
                    continue;
            	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==49&&dataBuffer[i+5]==104){//\033[/51h
            		i=i+6;
            		logMessage("keypad:27,91,47,53,49,104\n");
            		continue;
            	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==49&&dataBuffer[i+5]==108){//\033[/51l
                	i=i+6;
                	logMessage("keypad:27,91,47,53,49,108\n");
                    continue;
                }else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==108){//\033[/50l
                    logMessage("keypad:27,91,47,53,48,108\n");
                    i=i+6;
                    continue;
            	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==104){//\033[/50h
                        logMessage("keypad:27,91,47,53,48,104\n");
                		i=i+6;
                		continue;
                }else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==49&&dataBuffer[i+5]==104){//\033[/51h
                        logMessage("keypad:27,91,47,53,49,104\n");
                        i=i+6;
                        continue;
            	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==104){//\033[/50h
                        logMessage("keypad:27,91,47,53,48,104\n");
                        i=i+6;
                        continue;
            	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==49&&dataBuffer[i+5]==108){//\033[/51l
                        logMessage("keypad:27,91,47,53,49,108\n");
                    i=i+6;
                        continue;
            	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==52&&dataBuffer[i+5]==108){//\033[/54l
                        logMessage("keypad:27,91,47,53,52,108\n");
                    i=i+6;
                        continue;
                }else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==108){//\033[/50l
                	    logMessage("keypad:27,91,47,53,48,108\n");
                   		i=i+6;
                   		continue;
            	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==51&&dataBuffer[i+5]==104){//\033[/53h
                       logMessage("keypad:27,91,47,53,51,104\n");
                       i=i+6;
                       continue;
                }else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==104){//\033[/50h
                        logMessage("keypad:27,91,47,53,48,104\n");
                    i=i+6;
                        continue;
                }else if (i+1 < dataEnd&& dataBuffer[i+1]==73 ){ //\033I
                	 logMessage("");
                	 i=i+2;
            		 telnet.sendChar((char)2);
            	     telnet.sendChar('1');
            	     telnet.sendChar('1');
            	     telnet.sendChar('1');
            	     telnet.sendChar('1');
            	     telnet.sendChar('1');
            	     telnet.sendChar('1');
            	     telnet.flush();
            		 continue;
            	 } else if (i+1 < dataEnd && dataBuffer[i+1]==69) {//\033E
                     logMessage("");
                     sendFunctionKey(2);
                     i=i+2;
                     continue;
                 }else if(i+3<dataEnd&&dataBuffer[i+1]==70&&dataBuffer[i+2]==27&&dataBuffer[i+3]==73){//\033F\033I
             		 logMessage("");
                     i=i+4;
                 		continue;
             	 }else if(i+3<dataEnd&&dataBuffer[i+1]==70&&dataBuffer[i+2]==27&&dataBuffer[i+3]==69){//\033F\033E
                     logMessage("");
                        i=i+4;
                    continue;
                }else if(i+1<dataEnd&&dataBuffer[i+1]==71){//\033G
                	 logMessage("");
                	       i=i+2;
                      continue;
            	 }else if(i+1<dataEnd&&dataBuffer[i+1]==77){//\033M
                           logMessage("");
                           i=i+2;
                        continue;
                }else if(i+1<dataEnd&&dataBuffer[i+1]==81){//\033Q
                    logMessage("");
                     i=i+2;
                     continue;
            	}else if(i+1<dataEnd&&dataBuffer[i+1]==82){//\033R
                    logMessage("");
                    i=i+2;
                    continue;
            	}else if(portMode==PORT_NT&&i+2<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==37&&dataBuffer[i+2]==65){//'\033%A'
            		logMessage("nt close port 1 or port 3--密码键盘口\n");
        			if ( activePort == PrinterPort.portNum ) {
        				printerActive = false;
        				logMessage("关闭辅口 打印机自动退纸\n");
        				printer.ejectPaper();
        			} else if (activePort == MagCardProtocol.defaultMode) {
        				mcCardOpen = false;
        			}
        			activePort = -1;
        			keypadActive =false;
        			i=i+3;
        			continue;
        		}
            }
            //==================for new emalte keypad end=========================
            if ( printerActive == true ) {
                System.out.println("*****printer*******");
                int bufEnd=processPrinterStream(dataBuffer, i, dataEnd);
                if (i>=bufEnd) {
                    if(verbose)
                        System.out.println("read data error, we need read next one into buffer.");
                    return i;
                } else if (bufEnd > i) {
                    int real_len = printer.processBytes(printBuffer, bufEnd-i);
                    if (real_len+i < bufEnd)   // some data is not parsed, it may be in shake open.
                        return real_len+i;
                    else   // all the data has been parsed.
                        i += bufEnd-i;
                    if (printerActive == false) //run to here,printerActive is false;
                        i+=3;
                }
            }
            else if ( mcCardOpen == true ) { //magnetic card reader
            	
            	logMessage("*****mccard*******\n");
            	int bufEnd=processMcStream(dataBuffer, i, dataEnd);
            	System.out.println(""+bufEnd+""+i+"\n");
            	if (i>=bufEnd) {
            		System.out.println("##################################");
            		System.out.println(""+bufEnd+""+i+"  beginclose:"+mcClosePending);
            		System.out.println("");
            	}
            	System.out.println(""+bufEnd+""+i+"  beginclose:"+mcClosePending);
            	if(bufEnd>i&&!mcClosePending){
            		int real_len = mcCard.parseCommands(mcBuffer, bufEnd-i);
            		// something is wrong with the MC protocol
            		if(mcCard.hasError){
            			logMessage("mcrw error, real_len:"+real_len+""+i+"\n");
            			return real_len+i;
            		}
            		if (real_len+i < bufEnd)   // some data is not parsed, it may be in shake open.
            			return real_len+i;
            		else
            			i += bufEnd-i;
            		if (mcClosePending) {
            			i += 2;
            			System.out.println("beginclose");
            		} else if (mcCardOpen==false&&!mcClosePending) {
            			System.out.println("closeend");
            		}else if (bufEnd>i) {
            			mcCard.parseCommands(mcBuffer, bufEnd-i);
            			i+=bufEnd-i;
            		}
            		
            	}else if (bufEnd>i&&mcClosePending) {
            		return i;
            	}
            	if (activePort==-1) {
            		i+=3; 
            		
            	}  
            } else if ((directPrintMode == true )&& (directPrintTrace==true)){
            	System.out.println( "***** DirectPrintON printer*******");
                int bufEnd = processDirectPrint(dataBuffer, i, dataEnd);
                if(verbose)System.out.println(""+bufEnd+""+i);
                if (i>=bufEnd) {
                    if(verbose)
                        System.out.println("read data error, we need read next one into buffer.");
                    return i;
                }
                if (bufEnd>i) {
                    if(bufEnd-i < 4) {
                        if(verbose)
                            System.out.println("command is too short, we need more content for command.");
                        return i;
                    }
                    int real_len = printer.processBytes(printBuffer, bufEnd-i);
                    if (real_len+i < bufEnd)   // some data is not parsed, it may be in shake open.
                        return real_len+i;
                    else
                        i = bufEnd;
                    if (printerActive == false) //run to here,printerActive is false;
                        i+=2;
                }
            }else {  //end of printer branch
		// Dump bytes if debugging
		if (dumpEnabled == true) {
		    // The dump covers the call's data once, from index 0, however many bytes the loop
		    // later handles.
		    if (dumped == false) {
		 	dumpBytes(dataBuffer, dataStart, dataEnd);
			dumped = true;
		    }
		}

		// Outside keypad mode the same ESC [ / family of h and l sequences, and a few fixed ESC !
		// sequences ending in m, are removed here before handleByte can see them, so none of them
		// changes screen state. They are removed only when whole within one buffer; otherwise
		// their bytes go through handleByte one by one.
		if (dataBuffer[i] == 27 ) {  //ESC
		    
		    if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==104){//\033[/50h
        		i=i+6;
        		logMessage("");
        		continue;
        	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==49&&dataBuffer[i+5]==104){//\033[/51h
        		i=i+6;
        		logMessage("");
        		continue;
        	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==49&&dataBuffer[i+5]==108){//\033[/51l
            	i=i+6;
            	logMessage("");
                continue;
            }else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==108){//\033[/50l
            	i=i+6;logMessage("");
                continue;
        	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==104){//\033[/50h  27  91 47 53 48  104
            		i=i+6;logMessage("");
                    continue;
            }else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==49&&dataBuffer[i+5]==104){//\033[/51h
                    i=i+6;logMessage("");
                    continue;
        	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==104){//\033[/50h
                    i=i+6;logMessage("");
                    continue;
        	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==49&&dataBuffer[i+5]==108){//\033[/51l
                    i=i+6;
                    logMessage("");
                    continue;
        	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==52&&dataBuffer[i+5]==108){//\033[/54l
                    i=i+6;logMessage("");
                    continue;
            }else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==108){//\033[/50l
            	    i=i+6;logMessage("");
               		continue;
        	}else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==51&&dataBuffer[i+5]==104){//\033[/53h
            	   i=i+6;logMessage("");
                   continue;
            }else if(i+5<dataEnd&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==104){//\033[/50h [27 91 47 53 48 104]
                    i=i+6;logMessage("");
                    continue;
        	}else if(i+7<dataEnd&&dataBuffer[i+1]==33&&dataBuffer[i+2]==49&&dataBuffer[i+3]==59&&dataBuffer[i+4]==49&&dataBuffer[i+5]==59&&dataBuffer[i+6]==51&&dataBuffer[i+7]==109){//\033!1;1;3m
                    i=i+8;logMessage("");
                    continue;
        	}else if(i+7<dataEnd&&dataBuffer[i+1]==33&&dataBuffer[i+2]==52&&dataBuffer[i+3]==59&&dataBuffer[i+4]==50&&dataBuffer[i+5]==59&&dataBuffer[i+6]==49&&dataBuffer[i+7]==109){//\033!4;2;1m
                i=i+8;logMessage("");
                continue;
            }else if(i+7<dataEnd&&dataBuffer[i+1]==33&&dataBuffer[i+2]==55&&dataBuffer[i+3]==59&&dataBuffer[i+4]==49&&dataBuffer[i+5]==59&&dataBuffer[i+6]==49&&dataBuffer[i+7]==109){//\033!7;1;1m
                i=i+8;logMessage("");
                continue;
                
            }else if(i+8<dataEnd&&dataBuffer[i+1]==33&&dataBuffer[i+2]==55&&dataBuffer[i+3]==59&&dataBuffer[i+4]==49&&dataBuffer[i+5]==51&&dataBuffer[i+6]==59&&dataBuffer[i+7]==50&&dataBuffer[i+8]==109){//\033!7;13;2m
                i=i+9;logMessage("");
                continue;
                
            }else if(i+8<dataEnd&&dataBuffer[i+1]==33&&dataBuffer[i+2]==55&&dataBuffer[i+3]==59&&dataBuffer[i+4]==49&&dataBuffer[i+5]==52&&dataBuffer[i+6]==59&&dataBuffer[i+7]==49&&dataBuffer[i+8]==109){//\033!7;14;1m
                i=i+9;logMessage("");
                continue;
                
            }else if(i+8<dataEnd&&dataBuffer[i+1]==33&&dataBuffer[i+2]==55&&dataBuffer[i+3]==59&&dataBuffer[i+4]==49&&dataBuffer[i+5]==55&&dataBuffer[i+6]==59&&dataBuffer[i+7]==49&&dataBuffer[i+8]==109){//\033!7;17;1m, then skip '*' fill
                i=i+9;logMessage("");
                while (i<dataEnd) {
                	if (dataBuffer[i]==42) {
                		i++;
                	}else{
                		break;
                	}
                }
                continue;
            }
        }
        // telnet IAC commands, subnegotiation is skipped up to SE
        if(dataBuffer[i]==(byte)255){
        	i++;
        	if(dataBuffer[i]==(byte)250){
        		while(i<dataEnd){
        			if(dataBuffer[i]==(byte)240){
        				break;
        			}
        			i++;
        		}
        		i++;
        	}else if(dataBuffer[i]==(byte)240){
        		i++;
        	}else{
        		i+=2;
        	}
        	continue;
        }
		// This keyboard-off sequence is five bytes but only four are consumed, so its final 0x82
		// byte is handled on the next pass; handleByte discards it because keyboardOn is now
		// false.
		if (i+4 < dataEnd &&  dataBuffer[i]==27&&dataBuffer[i + 1] == 91&&dataBuffer[i+2]==48 && dataBuffer[i+3]==45&&dataBuffer[i+4]==-126) { //16进制 1B 5B 30 2D 82
		        i=i+4;
		        logMessage("close keyboard for emlateKeyPad\n");
		        keyboardOn=false;
		        continue;
		} else if (i + 2 < dataEnd && dataBuffer[i]==27 && dataBuffer[i + 1] == 43 &&dataBuffer[i+2]==75) { //关闭南天键盘
		        i=i+2;
		        keyboardOn=false;
		       continue;
		} else if (i+3 < dataEnd && dataBuffer[i]==27&&dataBuffer[i + 1] == 91&&dataBuffer[i+2]==48 && dataBuffer[i+3]==61) { 
		       i=i+4;
		       logMessage("");
			   keyboardOn=true;
			   continue;
		} else if (i + 2 < dataEnd && dataBuffer[i]==27 && dataBuffer[i + 1] == 43 &&dataBuffer[i+2]==65) {
			i=i+2;
			logMessage("关闭 南天密码键盘\n");
			keyboardOn=true;
			continue;
        }	 
		// Only bytes that matched nothing above reach handleByte, one per pass, and the view is
		// repainted after each.
		handleByte(dataBuffer[i]);
		repaintView();
		i++;
		
		if ((directPrintTrace == true) && (directPrintMode == true)) System.out.println("Directprint ON");
            }  // end of else Direct Print
        }//end of while
        // hideCursor at the top of this call stopped the blinker by clearing its thread, so
        // start() here launches a fresh thread; the earlier thread returns at its next loop check,
        // after finishing the draw-and-sleep cycle it was in.
        if(cursorBlinker==null){
        	cursorBlinker = new CursorBlinker();
        	System.out.println("create new flash cursor thread");
        }
        cursorBlinker.start();
        repaintView();
	// Reached only when the loop ran out without an early return, so the whole span counts as
	// consumed even if skips moved i past dataEnd.
	return dataEnd;	
    }   // end of display method

    // collects magnetic card data up to the port close command
    private int processMcStream(byte[] dataBuffer, int dataStart, int dataEnd)
	{
		// Copies card-reader data from dataStart into mcBuffer until a close sequence for the
		// current portMode or dataEnd, and returns the index where copying stopped. Most close
		// branches also clear the device flags, set activePort to -1 and leave the index on the
		// close's first byte; the PORT_STAR and PORT_GW port 2 branches advance it into the
		// sequence first. mcBuffer is grown to fit the span when it is smaller.
		if ( mcBufSize < dataEnd - dataStart ) {
			mcBufSize = dataEnd - dataStart;
			mcBuffer = new byte[mcBufSize];
		}
		int i=dataStart, j=0;	
		while (i<dataEnd) { 
			if(portMode==PORT_GW&&i+2<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==60){//\033["<"
        		logMessage("gw terminal close port 1/3\n");
    			System.out.println("portnum:"+activePort);
    			if ( activePort == PrinterPort.portNum ) {
    				printerActive = false;
    				logMessage("gw close printer\n");
    			} else if (activePort == MagCardProtocol.defaultMode) {
    				mcCardOpen = false;
    				logMessage("");
    			}
    			mcClosePending = false;
        		activePort = -1;
    			break;
    		}else if(portMode == PORT_GW && i+6<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==60){//\033["<"
    			logMessage("gw close port 3 or 1 \n");
				if ( activePort == MagCardProtocol.defaultMode ) {
    				logMessage("");
					mcCardOpen = false;
				}else if(activePort == PrinterPort.portNum){
					logMessage("");
					printerActive = false;
				}
				activePort=-1;
    			mcClosePending = false;
    			break;	
    		}else if(portMode == PORT_GW && i+3<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==48&&dataBuffer[i+3]==61&&mcClosePending){//\033["0="
    			logMessage("begingclose close port 3\n");
    			if ( activePort == MagCardProtocol.defaultMode ) {
    				mcCardOpen = false;
					logMessage("");
				}else if(activePort == PrinterPort.portNum){
					printerActive = false;
					logMessage("gw close printer\n");
				}
				activePort=-1;
    			mcClosePending = false;
    			break;
    		}else if(portMode == PORT_GW && j+3<dataEnd&&dataBuffer[j]==27&&dataBuffer[j+1]==91&&dataBuffer[j+2]==51&&dataBuffer[j+3]==61){//close port 2 mc
        		 logMessage("gw close port 2\n");
 				 activePort=-1;
 				 j=j+4;
 				printerActive = false;
 				mcCardOpen = false;
        		 break;
        	}else if(portMode == PORT_GW && i+2<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==60){//1b 5b 3c
    			mcClosePending = true;
    			break;
    		}else if(portMode == PORT_NT && i+2<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==37&&dataBuffer[i+2]==65){//    '\033%A'
    				// Both device flags are cleared whichever port was open; paper is ejected only
    				// when it was the printer port.
    				logMessage("nt close port 1 or port 3---in  MC \n");
    				printerActive = false;
    				mcCardOpen = false;
    				mcClosePending = false;
    				if ( activePort == PrinterPort.portNum ) {
    					printer.ejectPaper();
    				}
    				activePort = -1;
    				//the close command is not passed on; 4 zero bytes go to the reader instead
    				mcBuffer[j++] = 0x00;
    				mcBuffer[j++] = 0x00;
    				mcBuffer[j++] = 0x00;
    				mcBuffer[j++] = 0x00;
    				break;
    		}else if(portMode == PORT_STAR && i+5<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==108){//xingwang \033[/50l
    				logMessage("star close port 1,2 or port 3\n");
                   	printerActive = false;
                	mcCardOpen = false;
                	activePort = -1;
                	mcClosePending = false;    
                	i=i+5;
                	break;
    		}else if(portMode == PORT_GW && i+3<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==51&&dataBuffer[i+3]==61){//gw close port 2
    				logMessage("gw terminal close port 2\n");
                    printerActive = false;
				    mcCardOpen = false;
				    activePort = -1;
				    mcClosePending = false;  	
				    i=i+3;
				    break;
    		}
    		else
				mcBuffer[j++] = dataBuffer[i++];
		}
		// Only with traceBytes set are the consumed bytes dumped, and after a close also the next
		// seven; every path returns the same index.
		if (traceBytes == true) {
			System.out.print("");
			for (int k=dataStart; k<i; k++)
				dumpByteAt(dataBuffer, k, dataEnd);
			if(mcCardOpen==false){
				System.out.print("");
				for (int k=i; k<i+7; k++)
					dumpByteAt(dataBuffer, k, dataEnd);
				return i;
			}
			return i;
		}
		return i;
	}

    /**
     * Direct print copy: bytes go to printBuffer until ESC [ 4 i, which clears printerActive and
     * directPrintMode. When the terminator was found the returned index is moved four bytes past
     * its start, so it includes the terminator; otherwise it is dataEnd.
     */
    private int processDirectPrint(byte[] dataBuffer, int dataStart, int dataEnd) {
        // switch off direct printing or not
        if ( printBufSize < dataEnd - dataStart ) {
            printBufSize = dataEnd - dataStart;
            printBuffer = new byte[printBufSize];
        }
        int i=dataStart, j=0;
        while (i<dataEnd) {
            // test for close end: ESC [ 4 i
            if ( i+2 < dataEnd && dataBuffer[i] == 27 && dataBuffer[i+1] == 91 && dataBuffer[i+2] == 52 && dataBuffer[i+3] == 105 ) {
                printerActive = false;
                directPrintMode = false;
                if(verbose)
                    System.out.println("get dir prn cmd end: close direct printer");
                break;
            }
            else printBuffer[j++] = dataBuffer[i++];  // put dataBuffer to j buffer
        }   // end of while
        if (verbose == true) {
            System.out.print("");
            for (int k=dataStart; k<i; k++)
                dumpByteAt(dataBuffer, k, dataEnd);
            if (printerActive == false) {
                System.out.print("");
                for (int k=i; k<i+4; k++)
                    dumpByteAt(dataBuffer, k, dataEnd);
            }
        }
        if (directPrintMode == false) 
            i += 4;
        return i;
    }

    /**
     * Copies printer data from dataStart into printBuffer until a close sequence for the current
     * portMode or dataEnd, and returns the index where copying stopped, which for every close
     * branch here is the close's first byte. The whole buffer is zero-filled first, so bytes past
     * the copied length are 0 rather than left over from an earlier span.
     */
    private int processPrinterStream(byte[] dataBuffer, int dataStart, int dataEnd) {
        if ( printBufSize < dataEnd - dataStart ) {
            printBufSize = dataEnd - dataStart;
            printBuffer = new byte[printBufSize];
        }
        for (int k=0; k< printBufSize; k++)
        
            printBuffer[k] = 0;
        
        int i=dataStart, j=0;
        while (i<dataEnd) {
	        if(portMode == PORT_GW && i+2<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==60){//\033["<"
        		logMessage("gw terminal close port 1 or 3 \n");
				if ( activePort == PrinterPort.portNum ) {
					printerActive = false;
					logMessage("gw close printer\n");
				} else if (activePort == MagCardProtocol.defaultMode) {
					mcCardOpen = false;
					logMessage("");
				}
			    mcClosePending = false;
			    activePort = -1;
			    break;
    		}else if(portMode == PORT_GW && i+6<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==60){//\033["<"
           		logMessage("gw close port 3 or 1\n");
           					if ( activePort == MagCardProtocol.defaultMode ) {
           						mcCardOpen = false;
								logMessage("close mc\n");
							}else if(activePort == PrinterPort.portNum){
								printerActive = false;
								logMessage("close printer\n");
							}
           					activePort = -1;
           					mcClosePending = false;
           			break;
    		}else if(portMode == PORT_GW && i+3<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==51&&dataBuffer[i+3]==61){//gw close port 2
        		logMessage("gw close port 2\n");
        		activePort = -1;
        		j+=4;
        		printerActive = false;
				mcCardOpen = false;
				mcClosePending = false;
        		break;
        	}else if(portMode == PORT_NT && i+2<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==37&&dataBuffer[i+2]==65){//    '\033%A'
 				// Both device flags are cleared whichever port was open; paper is ejected only
 				// when it was the printer port.
 				logMessage("nt close port 1 or port 3\n");
 				printerActive = false;
 				mcCardOpen = false;
 				mcClosePending = false;
 				if ( activePort == PrinterPort.portNum ) {
 					printer.ejectPaper();
 				}
 				activePort = -1;
 				break;
 			}else if(portMode == PORT_STAR && i+5<dataEnd&&dataBuffer[i]==27&&dataBuffer[i+1]==91&&dataBuffer[i+2]==47&&dataBuffer[i+3]==53&&dataBuffer[i+4]==48&&dataBuffer[i+5]==108){//\033[/50l
                     logMessage("star close port 1,2 or port 3\n");
                   	printerActive = false;
                	mcCardOpen = false;
                	activePort = -1;
                	mcClosePending = false;
                	break;
            }
             
             else printBuffer[j++] = dataBuffer[i++];
         }
         // Only with flushOnEnd set are the consumed bytes dumped, and after a close also the next
         // three; both paths return the same index.
         if ( flushOnEnd == true ) {
        	 System.out.print("");
        	 for (int k=dataStart; k<i; k++)
        		 dumpByteAt(dataBuffer, k, dataEnd);
        	 if (printerActive == false) {
        		 System.out.print("");
        		 for (int k=i; k<i+3; k++)
        			 dumpByteAt(dataBuffer, k, dataEnd);
        		 return i;
        	 } else {
        		 return i;
        	 }
         }
         return i;
    }

    /**
     * Prints every byte from index 0 to dataEnd, not from dataStart, as index, hex and signed
     * decimal, adding the character for codes 33 to 126. Negative bytes are treated as GBK pairs:
     * the first of a pair prints with its partner, so bytes -60 and -29 print once as C4 E3 -60
     * -29 followed by the decoded character, and the second only toggles expectLeadByte back.
     */
    private void dumpBytes(byte[] dataBuffer, int dataStart, int dataEnd) {
        byte b;
        for (int i=0; i<dataEnd; i++) {
            b = dataBuffer[i];
            if (b < 0) {
                if (expectLeadByte == true) {
                    if (i+1 < dataEnd) {
                        pairBuffer[0] = dataBuffer[i];
                        pairBuffer[1] = dataBuffer[i+1];
                        try{
                              pairText = new String(pairBuffer, 0, 2, "GBK");
                              System.out.print(i+","+(i+1)+"]: "+
                                      toHexByte(dataBuffer[i]) + " " + toHexByte(dataBuffer[i+1]) +
                                      " " + String.valueOf(dataBuffer[i]) + " " +
                                      String.valueOf(dataBuffer[i+1]) + " " + pairText + "\n");
                        }catch(Exception e){
                              System.out.print(i+"]: "+
                                      toHexByte(dataBuffer[i]) +
                                      " " + String.valueOf(dataBuffer[i]) + " ?\n");
                        }
                    }
                }
                expectLeadByte = !expectLeadByte;
            }
            else if ((b > 32) && (b < 127))
                System.out.print(i+"]: "+
                                      toHexByte(dataBuffer[i]) +
                                      " " + String.valueOf(dataBuffer[i]) + 
                                      " " + (char)dataBuffer[i] +
                                      "\n");
            else
                System.out.print(i+"]: "+
                                      toHexByte(dataBuffer[i]) +
                                      " " + String.valueOf(dataBuffer[i]) +
                                      "\n");
        }
    }

    /**
     * Same output as dumpBytes for one position; because expectLeadByte is shared, dumping
     * consecutive positions one call at a time keeps GBK pairs aligned.
     */
    private void dumpByteAt(byte[] dataBuffer, int pos, int dataEnd) {
        byte b = dataBuffer[pos];
        if (b < 0) {
            if (expectLeadByte == true) {
                if (pos+1 < dataEnd) {
                    pairBuffer[0] = dataBuffer[pos];
                    pairBuffer[1] = dataBuffer[pos+1];
                    try{
                         pairText = new String(pairBuffer, 0, 2, "GBK");
                         System.out.print(pos+","+(pos+1)+"]: "+
                             toHexByte(dataBuffer[pos]) + " " + toHexByte(dataBuffer[pos+1]) +
                             " " + String.valueOf(dataBuffer[pos]) + " " +
                             String.valueOf(dataBuffer[pos+1]) + " " + pairText + "\n");
                    }catch(Exception e){
                         System.out.print(pos+"]: "+
                             toHexByte(dataBuffer[pos]) +
                             " " + String.valueOf(dataBuffer[pos]) + " ?\n");

                    }
                }
            }
            expectLeadByte = !expectLeadByte;
        }
        else if ((b > 32) && (b < 127))
            System.out.print(pos+"]: "+
                                      toHexByte(dataBuffer[pos]) +
                                      " " + String.valueOf(dataBuffer[pos]) +
                                      " " + (char)dataBuffer[pos] +
                                      "\n");
        else
            System.out.print(pos+"]: "+
                                      toHexByte(dataBuffer[pos]) +
                                      " " + String.valueOf(dataBuffer[pos]) +
                                      "\n");
    }	
      
    //============================================================
    // Text and cursor
    //============================================================

    // inner class - thread for blinking cursor
    class CursorBlinker implements Runnable {
        /**
         * The thread currently allowed to blink. stop() only clears it; the running thread sees
         * the change at the top of its loop and returns, and start() creates a thread only when
         * the field is null, so repeated start() calls without a stop start nothing new.
         */
        private volatile Thread thread = null;

        public void stop() { thread = null; }
        public void start() {
            if (thread == null) {
                thread = new Thread(this);
                try {
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void run() {
            Thread thisThread = null;
            try {
                thisThread = Thread.currentThread();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each cycle draws the cursor tile for 250 ms in a brightened form of the cell's
            // foreground colour, or its background colour when the cell is inverse, then redraws
            // the real cell for 750 ms. With the cursor outside the grid the thread returns
            // without clearing the field, so start() does nothing until the next hideCursor: a tab
            // from column 76 sets cursorCol to 80 and blinking stops until the next displayStream
            // call.
            while (thisThread == thread) {
                // during this delay, curosr is drawn
                if (cursorRow < 0 || cursorRow >= rows || cursorCol < 0 || cursorCol >= cols) return;
                view.drawTile(cursorAttr, cursorRow, cursorCol,
                    screen.getColor(screen.isInverse(cursorRow, cursorCol) ?
                              screen.getBgIndex(cursorRow, cursorCol) :
                              screen.getFgIndex(cursorRow, cursorCol)).brighter());
                repaintView();
                try {
                    Thread.sleep(250);
                } catch (Exception e) {}
                // during this delay, the cell's contents are drawn
                redrawCell(cursorRow, cursorCol);
                repaintView();
                try {
                    Thread.sleep(750);
                } catch (Exception e) {}
            }
        }
    }	

	/**
	 * Enter, Delete, Tab and Space send fixed characters, Delete as char 7 followed by 127; every
	 * other code goes to sendFunctionKey, which flushes itself, so that path flushes twice.
	 */
	protected void sendKeycode(int kc) {
        if (telnet == null) return;
        switch (kc) {
            case KeyEvent.VK_ENTER:
                telnet.sendChar('\n');
                break;

            case KeyEvent.VK_DELETE:
            	telnet.sendChar((char)7);
            	telnet.sendChar((char)127);
                break;

            case KeyEvent.VK_TAB:
                telnet.sendChar('\t');
                break;

            case KeyEvent.VK_SPACE:
                telnet.sendChar(' ');
                break;

            default:
                System.out.println("emuTransmitKeycode");
                sendFunctionKey(kc);
                break;
        }
        telnet.flush();
    }

	/**
	 * Looks up the term mapping, then the mapping named by it plus a dot plus mapName, so with
	 * term set to vt100, F1 reads vt100.f1; the client sends ESC, then that string, then flushes.
	 */
	private void sendTermSequence(String mapName) {
	       if (telnet == null) return;
	       String myTerm=KeyMap.getMapping("term");
	       System.out.println("term:"+myTerm);
	       String seq=KeyMap.getMapping(myTerm+"."+mapName);
	       System.out.println("keys:"+seq);
	       telnet.sendChar((char)27);
	       telnet.sendString(seq);
	       telnet.flush();
	   }


    //发送功能键
    protected void sendFunctionKey(int kc) {
        // Keys not listed in the switch send nothing, but the connection is still flushed. PageUp,
        // PageDown, End and Home depend on the term mapping: vt100 and ansi each have their own
        // sequence, and any other value sends nothing for them; the arrow and Insert keys send the
        // same sequence for every term.
        if (telnet == null) return;
	   
		switch (kc) {
			case KeyEvent.VK_PAGE_UP:
				if(KeyMap.getMapping("term").compareTo("vt100")==0 )
				{
					telnet.sendBytes(new byte[] {27, '[', '5', '~'});
				}else
				if(KeyMap.getMapping("term").compareTo("ansi")==0)
				{
					telnet.sendBytes(new byte[] {27, '[', 'I'});
				}
				break;
			case KeyEvent.VK_PAGE_DOWN:
				if(KeyMap.getMapping("term").compareTo("vt100")==0 )
				{
					telnet.sendBytes(new byte[] {27, '[', '6', '~'});
				}else
				if(KeyMap.getMapping("term").compareTo("ansi")==0)
				{
					telnet.sendBytes(new byte[] {27, '[', 'G'});
				}
				break;
			case KeyEvent.VK_END:
				if(KeyMap.getMapping("term").compareTo("vt100")==0 )
				{
					telnet.sendBytes(new byte[] {27, '[', '4', '~'});
				}else
				if(KeyMap.getMapping("term").compareTo("ansi")==0)
				{
					telnet.sendBytes(new byte[] {27, '[', 'F'});
				}
				break;
			case KeyEvent.VK_HOME:
				if(KeyMap.getMapping("term").compareTo("vt100")==0 )
				{
					telnet.sendBytes(new byte[] {27, '[', '1', '~'});
				}else
				if(KeyMap.getMapping("term").compareTo("ansi")==0)
				{
					telnet.sendBytes(new byte[] {27, '[', 'H'});
				}
				break;
				
			case KeyEvent.VK_LEFT:
				telnet.sendBytes(new byte[] {27, '[', 'D'});
				break;
			case KeyEvent.VK_UP:
				telnet.sendBytes(new byte[] {27, '[', 'A'});
				break;
			case KeyEvent.VK_RIGHT:
				telnet.sendBytes(new byte[] {27, '[', 'C'});
				break;
			case KeyEvent.VK_DOWN:
				telnet.sendBytes(new byte[] {27, '[', 'B'});
				break;
				
			case KeyEvent.VK_ESCAPE:
				telnet.sendChar((char) 0x1B);
				break;
			case KeyEvent.VK_BACK_SPACE:
			
				telnet.sendChar((char) 0x08);
				break;
			
			case KeyEvent.VK_INSERT:
				
				telnet.sendBytes(new byte[] {27, '[', '2', '~'});
				break;
				
			case KeyEvent.VK_DELETE:
				// Reached from keyPressed; sendKeycode handles VK_DELETE itself and sends 7 and
				// 127 instead of 7 alone. Flushed here and again after the switch.
				System.out.println("vk_delete");
				telnet.sendChar((char)7);
				telnet.flush();
				break;
	
			case KeyEvent.VK_F1:
				sendTermSequence("f1");
				break;
			case KeyEvent.VK_F2:
				sendTermSequence("f2");
				break;
			case KeyEvent.VK_F3:
				sendTermSequence("f3");
				break;
			case KeyEvent.VK_F4:
				sendTermSequence("f4");
				break;
			case KeyEvent.VK_F5:
				sendTermSequence("f5");
				break;
			case KeyEvent.VK_F6:
				sendTermSequence("f6");
				break;
			case KeyEvent.VK_F7:
				sendTermSequence("f7");
				break;
			case KeyEvent.VK_F8:
				sendTermSequence("f8");
				break;
			case KeyEvent.VK_F9:
				sendTermSequence("f9");
				break;
			case KeyEvent.VK_F10:
				sendTermSequence("f10");
				break;
			case KeyEvent.VK_F11:
				sendTermSequence("f11");
				break;
			case KeyEvent.VK_F12:
				sendTermSequence("f12");
				break;
	    }
		telnet.flush();
    }

    //............................................................

    private void handleByte(byte b) {
	    // Order of handling: the wrap correction, the two keypad marker bytes, the direct-print
	    // filter, then escape-sequence bytes, control characters, printable bytes and finally
	    // high-bit bytes. Any byte clears wrapPending, whether or not it is then drawn.
	    if(wrapPending==true&&(b==(byte)10||b==(byte)13)){
	       cursorRow--;
	    }
	    wrapPending=false;
	    // Byte 0x83 is always discarded; 0x82 is discarded only while keyboardOn is false.
	    if(b==(byte)(0x83)){
	      if(keyboardOn==true)
	    	  logMessage("keyboard_on\n");
	      logMessage("emlateKeyPad -125\n");
	      return;
	    }else if(b==(byte)(0x82)){
	      if(keyboardOn==false){
	        logMessage("emlateKeyPad -126 \n");
	        return;
	      }else
	        logMessage("keybord_on and -126\n");
	    }
	    if (directPrintMode==true && b==(byte)(27)) {
	        System.out.println("direct print, ESC");
	    }
	    if (directPrintMode==true && inEscape==true )
	        System.out.println("direct print, esc on");
	    // While directPrintMode is on, every byte except ESC and bytes inside an escape sequence
	    // is dropped, so escape commands still take effect, among them the ESC [ 4 i that turns
	    // the mode off.
	    if ((directPrintMode==true) && (b!=(byte)(27)) && (inEscape==false) ) return;
	    if (directPrintMode==true) System.out.println("direct print, ESC command");
	    // Inside a sequence every byte except ESC goes to handleEscapeChar; an ESC falls through
	    // and restarts the sequence. Below, tab moves to the next multiple of eight, so column 5
	    // goes to 8 and column 8 to 16; line feed scrolls the whole screen on row 23, the region
	    // on scrollBottom, and otherwise moves down, so with the initial scrollBottom of 24 only
	    // the row 23 case scrolls until ESC [ r sets a region. Other bytes below 32 are ignored.
	    if ( (inEscape==true) && (b!=(byte)(27)) ) {
	        handleEscapeChar( (char)b );
	        return;
	    }
	    // Control characters
	    if (b == (byte)8) {
		 // Backspace -- move back, but don't erase anything
		 if (cursorCol != 0) cursorCol--;
		 if (cursorCol > 0) redrawCell(cursorRow, cursorCol - 1); // clean cursor tile 
	    }
	    else if (b == (byte)9) {
		 // Horizontal tab
		 cursorCol += 8 - (cursorCol % 8);
	    }
	    else if (b == (byte)10) {
		 // Line feed
		 if (cursorRow == 23) scrollLines(0,23);
		 else if (cursorRow == scrollBottom) scrollLines(scrollTop, scrollBottom);
		 else cursorRow++;
	    }
	    else if (b == (byte)13) {
		 // Carriage return
		 cursorCol = 0;
	    }
	    else if (b == (byte)14) {
		 // Shift-Out
		 altCharsetOn = true;
	    }
	    else if (b == (byte)15) {
		 // Shift-In
		 altCharsetOn = false;
	    }
	    else if (b == (byte)27) {
		 // Escape - get ready for extended sequence
		 inEscape = true;
		 // Only params[0] to params[2] are cleared here; a later slot is zeroed when ';' advances
		 // to it.
		 paramIndex = 0;
		 params[0] = 0;
		 params[1] = 0;
		 params[2] = 0;
		 inCsi = false;
		 inSs3 = false;
	    escStart = true;
		}
	    else if  (b >= 32) writeChar(b);// Printable ASCII character
	    else if(b<0){
	 	// High-bit bytes take the same route as writeChar: putChar sends them to
	 	// putDoubleByteChar, then the cursor advances one cell.
	 	putChar(b, cursorRow, cursorCol, 
			    fgColor, bgColor, altCharsetOn, 
			    inverseFlag, underlineFlag);
		     advanceCursor();
	    } 
    }

    /**
     * Every pressed key code is passed to sendFunctionKey, which sends bytes only for the keys it
     * lists; ordinary characters are sent from keyTyped instead.
     */
    public void keyPressed(KeyEvent k) {
        int code;
        if (keyEventsEnabled == false) return;
        code = k.getKeyCode();
        if (debugKeys == true)
            System.out.print("KeyPressed, key code: " + 
						code + "\r\n");
	    sendFunctionKey(code);
    }

    public void keyReleased(KeyEvent k) {
        if (keyEventsEnabled == false) return;
    }

    /**
     * Characters above 256 are encoded as GBK and each byte is sent as a char; others go straight
     * to the client, except in keypad mode. Without a connected client, any typed key clears the
     * screen, and Enter also reconnects to lastHost and lastPort and selects TERM_MODE_100.
     */
    public void keyTyped(KeyEvent k) {
        int code;
        char keyChar;
        if (keyEventsEnabled == false) return;
        code = k.getKeyCode();
        keyChar = k.getKeyChar();
        if (debugKeys == true)
	        System.out.print("KeyTyped, key code: " + code + 
			     ", key char: " + (int)keyChar + "\r\n");
        if (keyChar == '\b') return;  // backspace is handled by keyPressed
        if ((telnet != null) && (telnet.isConnected())) {    //send data to telnet server
            if (keyChar > 256) {
                try{
                    byte[] gbkBytes = java.lang.Character.toString(keyChar).getBytes("GBK");
                    for(int j=0;j<gbkBytes.length;j++){
                        telnet.sendChar((char)gbkBytes[j]);
                    }
                    telnet.flush();
                }catch(Exception e){
                    e.printStackTrace();
                }
            } else{
                //--------------------for the keypad
                if(keyChar=='\n'&&keypadActive){//send the buffered keypad chars on enter
                	 // In keypad mode Enter itself is not sent: the client gets char 2 and the
                	 // buffered characters up to the first empty slot, then the buffer is cleared.
                	 // Other characters are only buffered until then.
                	 telnet.sendChar((char)2);
                	 for(int i=0;i<8;i++){
                	 	if(keyBuffer[i]!='\0')
                	 		telnet.sendChar(keyBuffer[i]);
                	 	else
                	 		break;
                	 }
                	 logMessage("");
                	 clearKeyBuffer();
                }else if(keypadActive){
                    saveKeyChar(keyChar);
                }else{
                	telnet.sendChar(keyChar);
                }
                //============
                telnet.flush();
            	}
                
	        // local echo
	        if (echoEnabled) {
                System.out.println("keyTyped");
                hideCursor();
                // The character is cast to byte, so only its low eight bits are drawn.
                writeChar((byte)keyChar);
                view.drawTile(cursorAttr, cursorRow, cursorCol, Color.white);
	        }
	    // connection has not been established
	    } else {    // if there is no telnet server to send data to
            reset();
            if (keyChar == '\n') {
                // shutdown drops the client before connect; with a null lastHost connect returns
                // without connecting and telnet stays null.
                shutdown();
                connect(lastHost, lastPort);
                terminalMode = TERM_MODE_100;
            }
        }
    }

    //....................................................... 
    // Reset all settings to their defaults
    public void reset() { 
        // Clears only the screen model, the canvas and the cursor position; colours, attributes,
        // escape state, scroll region and port state are kept.
        screen.clearAll();
        view.clear();
        cursorCol = cursorRow = 0;
    }

    // clear the keypad buffer
    private void clearKeyBuffer() {
    	keyBufferIndex = 0;
    	for (int i=0;i<keyBuffer.length;i++){
    		keyBuffer[i]='\0';
    	}
    }
    
    // save a keypad char to the key buffer
    private void saveKeyChar(char c){
    	// Characters past the eighth are dropped; the index goes back to 0 only in clearKeyBuffer.
    	if (keyBufferIndex >= keyBuffer.length) return;
    	keyBuffer[keyBufferIndex++] = c;
    	logMessage("saveKeyChar:"+c+"index:"+(keyBufferIndex-1));
    }
    
    // Hide the cursor when scrolling or other operations
    private void hideCursor() {
        // The blinker is told to end its loop, and the cell under the cursor is redrawn from the
        // screen model to remove any cursor tile left on it.
        if (cursorBlinker != null)
            cursorBlinker.stop();
        redrawCell(cursorRow, cursorCol);
    }

    //.......................................
    // Clear a rectangular region of the screen
    private void clearRegion(int x1, int y1, int x2, int y2) {
	 // Takes rows as x and columns as y, both corners inclusive, and does nothing if a row is
	 // outside 0 to 23, a column outside 0 to 79, or the corners are reversed. For example, ESC [
	 // K with the cursor at row 5 column 10 clears row 5 columns 10 to 79.
	 if (x1 < 0 || x1 > 23) return;
	 if (y1 < 0 || y1 > 79) return;
	 if (x2 < 0 || x2 > 23) return;
	 if (y2 < 0 || y2 > 79) return;
	 if (x1 > x2) return;
	 if (y1 > y2) return;

	 screen.clearRegion(x1, y1, x2, y2);
	 view.clearRegion(x1, y1, x2, y2);
    }

    // Apply all the attributes parsed from the escape sequence
    private void applyAttributes() {
        // Applies every collected parameter in order. Values from 40 up set the background to the
        // value minus 40; 30 to 39 set the foreground to the value minus 30, plus 8 while bold is
        // on. For ESC [ 1;31m the 1 turns bold on and adds 8 to the current foreground, then 31
        // sets it to 1 plus 8, giving 9; ESC [ 31;1m also ends at 9. Parameters not listed below
        // are ignored.
        int i;
	    for (i = 0; i <= paramIndex; i++) {
	        if (params[i] >= 40)
		    // 40 and up - background color
		    bgColor = (byte)(params[i] - 40);
	        else if (params[i] >= 30) {
		    // 30-39 - foreground color
		    fgColor = (byte)(params[i] - 30);
		    if (boldFlag == true) fgColor = (byte)(fgColor + 8);
	        } else {
		    switch (params[i]) {
		    case 0:  // Normal
		        boldFlag = false;
		        inverseFlag = false;
		        underlineFlag = false;
		        fgColor = 7;
		        bgColor = 0;
		        break;

		    case 1:  // Bright
		        boldFlag = true;
		        fgColor = (byte)(fgColor + 8);
		        break;

		    case 4:  // Underscore
		        underlineFlag = true;
		        fgColor = 11;
		        break;

		    case 7:  // Reverse
		        inverseFlag = true;
		        underlineFlag = false;
		        break;

		    case 22:  // Reset intensity flag, don't change actual color yet
		        boldFlag = false;
		        break;

		    case 27:  // Inverse OFF
		        inverseFlag = false;
		        if (boldFlag == true)
		      fgColor = (byte)(fgColor + 8);
		        else fgColor = (byte)(fgColor - 8);
		        break;
		    }
	        }
	    }
    }  // end of applyAttributes()

    //.......................................
    // Scroll a region of the screen up
    public void scrollLines(int startRow, int endRow) {
        // Ignores a range outside the grid or one that is empty or reversed; ScreenBuffer and the
        // canvas are scrolled by the same range so they stay in step.
        if ( startRow < 0 || startRow > rows-1) return;
        if ( endRow < 0 || endRow > rows-1 ) return;
        if ( startRow >= endRow ) return; // check again
        screen.scrollUp(startRow, endRow);
        view.scrollUp(startRow, endRow);
    }

    // Perform a complete redraw of the screen (slow)
    protected void redrawAll() {
	 // Redraws every cell from the screen model, hides the caret shadow, then repaints the canvas
	 // once.
	 for (int row = 0; row < rows; row++)
	     for (int col = 0; col < cols; col++) redrawCell(row, col);
	 setCaretVisible(false);
	 repaintView();
    }

    // Redraw a single cell
    protected void redrawCell(int row, int col) {
	 // Rebuilds one cell's drawing from the screen model. Inverse is applied by swapping fg and bg
	 // here, and the underline flag is passed as invert. putDoubleByteChar calls setHighAttr with
	 // true for a pair's first byte and false for the second; here a negative byte with isHighAttr
	 // true draws byte 63 in its own cell, while a second byte whose left neighbour has it true
	 // decodes the pair and draws the glyph starting at that left cell. An ASCII cell with
	 // isHighAttrSet true is drawn bordered, the style storeAndDrawAlt uses.
	 byte ch;
	 byte t;
	 boolean invert;

	 if (row < 0 || row >= rows) return;
	 if (col < 0 || col >= cols) return;

	 byte fg = screen.getFgIndex(row, col);
	 byte bg = screen.getBgIndex(row, col);
	 if (screen.isInverse(row, col) == true) {  // reverse
	     t = fg;
	     fg = bg;
	     bg = t;
	 }

	 invert = screen.isUnderline(row, col);
	 ch = screen.getChar(row, col);
	 
	 if (ch < 0) {  // 8-bit ... 2nd byte
	     if (screen.isHighAttr(row, col) == true) {
		//select squre shape pattern
		view.drawShadedTile((byte)63, row, col,
				    screen.getColor(fg),
				    screen.getColor(bg), invert);
	     } else {
		 // check if the 1st byte is in the tile to the left
		 if (col > 0 && screen.isHighAttr(row, col - 1) == true) {
		     byte[] bs = new byte[2];
		     bs[0] = screen.getChar(row, col - 1);
		     bs[1] = ch;
		     try{
		         String str=new String(bs, 0, 2, "GBK");
		         view.drawCharTile( str.charAt(0), row, col - 1,
			       screen.getColor(fg),
			       screen.getColor(bg), invert);
		     }catch(Exception e){
		          view.drawShadedTile((byte)63, row, col,
				    screen.getColor(fg),
				    screen.getColor(bg), invert);
		     }
		 }
		 else { // 1st byte not in the tile to the left
		     view.drawShadedTile((byte)63, row, col, 
				  screen.getColor(fg), 
				  screen.getColor(bg), invert);
		 }
	     }
	 }
	 else {  // ASCII
	     if (screen.isHighAttrSet(row, col) == true) {
		 view.drawBorderedTile(ch, row, col, 
				       screen.getColor(fg),
				       screen.getColor(bg), invert);
	     }
	     else {
		 view.drawShadedTile(ch, row, col, 
				     screen.getColor(fg),
				     screen.getColor(bg), invert);
	     }
	 }
    }

    //=================================================
    //............................................
    // Write a character -- this is called for ASCII characters
    // only, not control characters
    protected void writeChar(byte b) { 
	 // Used for printable bytes from handleByte and for local echo; the cursor advances even when
	 // putChar rejects the position or the colours.
	 putChar(b, cursorRow, cursorCol, 
		 fgColor, bgColor, altCharsetOn, 
		 inverseFlag, underlineFlag);
	 advanceCursor();	
    }

    // Write a character at an arbitrary location
    protected void putChar(byte b, int row, int col, 
	byte fg, byte bg, boolean altChar, boolean inverse, boolean underline) {
	 // Nothing is stored or drawn when the cell is outside the grid or either colour index is
	 // outside 0 to 15. Updates to the screen model happen while holding the ScreenBuffer's
	 // monitor.
	 if (row < 0 || row >= rows) return;
	 if (col < 0 || col >= cols) return;
	 if (fg < 0 || fg > 15 || bg < 0 || bg > 15) return;

	 synchronized(screen) {
	    if (b < 0) {  // 8-bit character
	        putDoubleByteChar(b, row, col, fg, bg, inverse, underline);
	    }
	    else {  // ASCII character
	        if (altChar == true) {  // alternate characters
		    storeAndDrawAlt(b, row, col, fg, bg, inverse,  underline);
	        }
	        else {
		        storeAndDrawCell(b, row, col, fg, bg, inverse,  underline);
	        }
	    }
	}  // end-synchronized
    }

    // store in screen buffer and draw cell
    private void storeAndDrawCell(byte b, int row, int col, 
			    byte fg, byte bg, boolean inverse, boolean underline) {
        // Colours are stored unswapped with the inverse flag beside them, and the swap is applied
        // only when drawing, here and in redrawCell, so a later redraw reproduces the same look.
        screen.setChar(b, row, col);
        screen.setColors(row, col, fg, bg);
        screen.setInverse(row, col, inverse);
        screen.setUnderline(row, col, underline);
        screen.setHighAttrBit(row, col, false);

        if (inverse == false) {
            view.drawShadedTile(b, row, col, screen.getColor(fg), screen.getColor(bg), underline);
        }
        else {
            view.drawShadedTile(b, row, col, screen.getColor(bg), screen.getColor(fg), underline);
        }
    }

    // store alternate character in screen buffer and draw cell
    private void storeAndDrawAlt(byte b, int row, int col, 	
			   byte fg, byte bg, boolean inverse, boolean underline) {
	 // Mirrors storeAndDrawCell but sets the high attribute bit and draws a bordered tile; the
	 // underline it stores and draws comes from the underlineFlag field rather than the underline
	 // argument.
	 screen.setChar(b, row, col);
	 screen.setColors(row, col, fg, bg);
	 screen.setInverse(row, col, inverse);
	 screen.setUnderline(row, col, this.underlineFlag);
	 screen.setHighAttrBit(row, col, true);

	 if (inverse == false) {
	     view.drawBorderedTile(b, row, col, 
			       screen.getColor(fg),
			       screen.getColor(bg), this.underlineFlag);
	 }
	 else {
	     view.drawBorderedTile(b, row, col, 
			       screen.getColor(bg),
			       screen.getColor(fg), this.underlineFlag);
	 }
    }

    // store and draw 8-bit character
    private void putDoubleByteChar(byte b, int row, int col, 
			    byte fg, byte bg, boolean isInverse, boolean underline) {
	 // Places one byte of a two-byte GBK character. If the cell to the left holds a marked first
	 // byte, this byte completes the pair: it is stored unmarked and the glyph is drawn from the
	 // left cell. Otherwise, if the cell to the right holds an unmarked negative byte, this one
	 // becomes the first byte and the glyph is drawn here. Otherwise it is stored as a marked
	 // first byte and drawn as byte 63. With ASCII at columns 9 and 11, a pair written at column
	 // 10 takes the last branch, then the first, drawing the glyph at 10.
	 byte[] bs;
	 // we should not be here if the byte is not 8-bit character
	 if (b >= 0) return;

	 byte fg2, bg2;
	 if (isInverse == false) {
	     fg2 = fg;
	     bg2 = bg;
	 }
	 else {
	     fg2 = bg;
	     bg2 = fg;
	 }

	 bs = new byte[2];
	 // Two bytes of an 8-bit character are contiguous, and 
	 // 1st byte within the bounds of tile to left.
	 if (col > 0 && (screen.getChar(row, col - 1) < 0) && 
	     (screen.isHighAttr(row, col - 1) == true)) {
	     // fill in the 2nd byte and display the character
	     screen.setChar(b, row, col);
	     screen.setColors(row, col, fg, bg);
	     screen.setInverse(row, col, isInverse);
	     screen.setUnderline(row, col, underline);
	     screen.setHighAttr(row, col, false);
	     bs[0] = screen.getChar(row, col - 1);
	     bs[1] = b;
	     try{
	         String str=new String(bs, 0, 2, "GBK");
	         view.drawCharTile( str.charAt(0), row, col - 1,
		     screen.getColor(fg2), screen.getColor(bg2), underline);
	     }catch(Exception e){
		     view.drawShadedTile((byte)63, row, col,
                    screen.getColor(fg2), 
	        	    screen.getColor(bg2), underline);
	        }	
	 }  // end: finished preceding tile
	 // -------------------------------------------------------------
	 // Two bytes in contiguous tile sequence, 2nd byte is in the 
	 // tile to the right
	 else if (col < cols-1 && (screen.getChar(row, col + 1) < 0) && 
	     (screen.isHighAttr(row, col + 1) == false)) {
	     // fill in the 1st byte and display the character
	     screen.setChar(b, row, col);
	     screen.setColors(row, col, fg, bg);
	     screen.setInverse(row, col, isInverse);
	     screen.setUnderline(row, col, underline);
	     screen.setHighAttr(row, col, true);
	     bs[0] = b;
	     bs[1] = screen.getChar(row, col + 1);
	     try{
	         String str=new String(bs, 0, 2, "GBK");
	         view.drawCharTile(str.charAt(0), 
		    row, col, screen.getColor(fg2),
		    screen.getColor(bg2), underline);
	     }catch(Exception e){
	        view.drawShadedTile((byte)63, row, col,
		    screen.getColor(fg2),
		    screen.getColor(bg2), underline);
		}	
	 }	
	 else { // Alleged first byte is not contiguous with an 8-bit character
	     // Outside TERM_MODE_220 a pair split by wrapping, first byte at column 79 and second at
	     // column 0 of the next row, reaches this branch for both bytes when column 1 holds an
	     // ASCII byte, so each stays drawn as byte 63.
	     screen.setChar(b, row, col);
	     screen.setColors(row, col, fg, bg);
	     screen.setInverse(row, col, isInverse);
	     screen.setUnderline(row, col, underline);
	     screen.setHighAttr(row, col, true);
	     view.drawShadedTile((byte)63, row, col,
		      screen.getColor(fg2), 
		      screen.getColor(bg2), underline);
	}
    }

    //............................................
    // Returns true if the cell under the cursor is reversed or underlined
    public boolean isCursorOnWideChar() {
	 if (screen.isInverse(cursorRow, cursorCol) == true || screen.isUnderline(cursorRow, cursorCol) == true)
	     return true;
	 else
	     return false;
    }

    //=================================================
    //............................................
    // Handle a character in escape sequence mode
    private void handleEscapeChar(char echar) {	
	// SS3 function keys
	if (inSs3 == true) {
	    // The SS3 finals listed below are written to the screen as their code minus 128, a
	    // negative byte that putChar treats as half of a two-byte character; ESC O P, for example,
	    // writes byte -48. Any other final is dropped. Either way the sequence ends.
	    switch (echar) {
	    case 'P':
	    case 'Q':
	    case 'R':
	    case 'S':
	    case 'l':
	    case 't':
	    case 'u':
	    case 'v':
	    case 'w':
	    case 'x':
	    case 'y':
	    case 'z':
		writeChar((byte)(echar-128));
		break;
	    default:
		break;
	    }
	    inSs3 = false;
	    inEscape = false;
	    return;
	}
	// The checks run in a fixed order: a pending SS3, then skipNext, then awaitingQuote, each of
	// which ends the sequence on this byte. While printerActive, the remaining sequence bytes are
	// then dropped with inEscape left on; after that bangPending ends the sequence, and only then
	// are digits, separators and final letters interpreted.
	if (skipNext == true) {
	    inEscape = false;
	    skipNext = false;
	    return;
	} else if (awaitingQuote == true) {
	    if (echar == 'p') {     //emulate terminal mode
            // params hold decimal values, so these compare the first parameter with the character
            // codes of '=' and '>': ESC [ 61"p selects TERM_MODE_100 and ESC [ 62;1"p selects
            // TERM_MODE_220.
            if (params[0] == '=') {
                terminalMode = TERM_MODE_100;
            } else if (params[0] == '>') {
                if (params[1] == 1) terminalMode = TERM_MODE_220;
            }
	    }
	    inEscape = false;
	    awaitingQuote = false;
	    return;
	}
	if(printerActive==true)
	    return;
	if (bangPending == true) {
	    bangPending = false;
	    inEscape = false;
	    return;
	}

	// Inside CSI, digits build the current parameter in decimal, so ESC [ 1 2 ; 5 H gives
	// params[0] 12 and params[1] 5 and moves the cursor to row 11, column 4. Outside CSI a digit
	// is a one-character command: 7 saves, 8 restores, and any other digit just ends the sequence.
	if ( (echar >= '0' && echar <= '9') && (inCsi == true) ) {
	    // Accumulate parameter value
	    params[paramIndex] = params[paramIndex] * 10;
	    params[paramIndex] += echar - '0';

	    escStart = false;
	}
	else if ( (echar >= '0') && (echar <= '9') ) {
	    inEscape = false;
	    switch (echar) {
	    case '8':  // Restore cursor and attributes
	        cursorRow = savedRow;
	        cursorCol = savedCol;

	        boldFlag = savedBold;
	        inverseFlag = savedInverse;
	        fgColor = savedFg;
	        bgColor = savedBg;
	        break;

	    case '7':  // Save cursor and attributes
	        savedRow = cursorRow;
	        savedCol = cursorCol;
	        savedBold = boldFlag;
	        savedInverse = inverseFlag;
	        savedFg = fgColor;
	        savedBg = bgColor;
	        break;
	    }
	    return;
	} else {
	    switch (echar) {
	    case ';':
	        // Each ';' moves to the next parameter slot; params has room for ten.
	        paramIndex++;
	        params[paramIndex] = 0;
	        break;
	    case '"':  // CSI.."p (extended ESC command)
	        if (inCsi == true) {
		    awaitingQuote = true;
	        }
	        break;
	    case '!':  // SS21
		    bangPending = true;
	        break;
	    case '(':  // character set selection, next char is skipped
	    case ')':
	        // The byte after '(' or ')' ends the sequence without effect, through skipNext.
	        skipNext = true;
	        break;
	    case '?':  // VT100 private attribute
	        if (inCsi == true) privateMode = true;
	        break;

	    case 'h':  // enable a private mode
	    case 'l':  // disable a private mode
	        // A private-mode h or l, one preceded by '?', ends the sequence without effect.
	        if (privateMode == true) {
	     	    privateMode = false;
		        inCsi = false;
		        inEscape = false;
	        }
	        break;

	    case '-': // open port 3 after ESC [ 0 > in mode 220
		    // A following escape sequence ending in '-' with no parameter opens port 3, and here
		    // the card-reader port is tested before the printer port, the reverse of most other
		    // open branches.
		    if (port3Pending == true && params[0] == 0) {
		            activePort = 3;
		            logMessage("open port 3\n");
		     	    if (mcCard.defaultMode == activePort) {
		    		mcCardOpen = true;
		    		logMessage("");
		    	    } else if (activePort == PrinterPort.portNum) {
		    		printerActive = true;
		    		logMessage("open printer\n");
		    	    }
		        port3Pending = false;
		    }
		    inEscape = false;
	        break;  
		case '4':	//no use
			break;
	    case '=':
	        inEscape = false;
	        break;
	    case '>':
		        // displayStream intercepts ESC [ > and ESC [ 1 > when all their bytes are in one
		        // buffer, so this case mostly sees them when a sequence arrives split across
		        // calls. With first parameter 0 it either arms port3Pending in TERM_MODE_220 or
		        // clears the screen in any other mode.
		        if (params[0] == 0) {   // use port3 only when emulated TD220
                    if(terminalMode == TERM_MODE_220){  // next port command is port 3
                        port3Pending = true;
                    }
                    else
                        reset();
                    inEscape = false;
                } else if (params[0] == 1) {    // port 1 command
                    activePort = 1;
                    logMessage("terminal open port 1\n");
                    if (activePort == PrinterPort.portNum) {
                        printerActive = true;
                        logMessage("open printer\n");
                    } else if (activePort == MagCardProtocol.defaultMode) {
                        mcCardOpen = true;
                        logMessage("");
                    }
                }
                break;
	    case 'i':   //for direct print on
	        // While direct print is on, handleByte drops everything but escape sequences, and
	        // displayStream routes bytes to processDirectPrint only if directPrintTrace is also
	        // set; any parameter other than 5 or 4 only ends the sequence.
	        if (params[0] == 5) {   // DirectPrint on
	            directPrintMode = true; 
		    } else if (params[0] == 4) {    // DirectPrint off
		        directPrintMode = false;
		    }
		    System.out.println( " isDirectPrint:"+directPrintMode);
		    inEscape = false;
		    break;
	    case '[':  // Activate CSI handling
	        inCsi = true;
	        break;

	    case 'A':  // Cursor UP one line
	        inEscape = false;
	        // A missing or zero count means one, and movement stops at the grid edge, so ESC [ 30
	        // A from row 5 leaves the cursor on row 0.
	        if (params[0] == 0) params[0] = 1;  // Default parameter

	        if (cursorRow - params[0] < 0) {
	            cursorRow = 0;
	        } else {
	            cursorRow -= params[0];
	        }
	        break;

	    case 'B':  // Cursor DOWN one line
	        inEscape = false;
	        if (params[0] == 0) params[0] = 1;

	        if (cursorRow + params[0] > 23){
	            cursorRow = 23;
	        } else {
	            cursorRow += params[0];
	        }
	        break;

	    case 'C':  // Cursor RIGHT
	        inEscape = false;
	        if (params[0] == 0) params[0] = 1;

	        if (cursorCol + params[0] > 79) {
	            cursorCol = 79;
	        } else { 
	            cursorCol += params[0];
	        }
	        break;

	    case 'D':  // Cursor LEFT
	        inEscape = false;
	        if (params[0] == 0) params[0] = 1;

	        if (cursorCol - params[0] < 0)
	            cursorCol = 0;
	        else
	            cursorCol -= params[0];
	        break;

	    case 'H':  // Cursor to home
	    case 'f':
	        inEscape = false;
	        // Row and column are 1-based with 0 treated as 1 and values past the grid clamped, so
	        // ESC [ H homes the cursor and ESC [ 30;90 H puts it at row 23, column 79.
	        if (params[0] == 0) params[0] = 1;
	        if (params[1] == 0) params[1] = 1;

	        // Row
	        if (params[0] > 24)
	            cursorRow = 23;
	        else
	            cursorRow = params[0] - 1;

	        // Column
	        if (params[1] > 80)
	            cursorCol = 79;
	        else
	            cursorCol = params[1] - 1;
	        break;

	    case 'J':  // Erase to end of screen
	        inEscape = false;
	        // Parameter 2, or any variant issued with the cursor already at home, clears the whole
	        // screen through reset; otherwise 0 clears from the cursor and 1 up to it, both
	        // through clearRegion.
	        if (params[0] == 2) {
	     	    cursorCol = 0;
		        cursorRow = 0;
	        }
	        if ((cursorCol == 0) && (cursorRow == 0)) reset();
	        else {
	            if (params[0] == 0)
		            clearRegion(cursorRow, cursorCol, 23, 79);
	            else if (params[0] == 1)
		            clearRegion(0, 0, cursorRow, cursorCol);
	        }
	        break;

	    case 'K':  // Erase to end of line
	        inEscape = false;
	        if (params[0] == 0)
	            clearRegion(cursorRow, cursorCol, cursorRow, 79);
	        else if (params[0] == 1)
	            clearRegion(cursorRow, 0, cursorRow, cursorCol);
	        else if (params[0] == 2)
	            clearRegion(cursorRow, 0, cursorRow, 79);
	        break;

	    case 'm':  // Set attributes
	        inEscape = false;
	        applyAttributes();
	        break;

	    case 'n':
	        privateMode = false;
	        inEscape = false;
	        break;

	    case 'O':   // SS3
	        inSs3 = true;
	        break;
	    case 'r':  // Set scrolling region
	        inEscape = false;
	        // Bounds are 1-based and become 0-based, so ESC [ 5;20 r gives scrollTop 4 and
	        // scrollBottom 19, and handleByte's line feed then scrolls that region when the cursor
	        // is on row 19; with no parameters both become 0.
	        if (params[0] == 0) params[0] = 1;
	        if (params[1] == 0) params[1] = 1;

	        scrollTop = params[0] - 1;
	        scrollBottom = params[1] - 1;
	        break;

	    default:   // Unknown command
	        inEscape = false;
	        break;
	    }
	}

	 escStart = false;
    }
    
    /**
     * In TERM_MODE_220 the cursor stays on the last column and later characters overwrite it. In
     * other modes, passing the last column wraps to column 0 of the next row and sets wrapPending;
     * passing the bottom scrolls rows 1 to rows - 1 up and keeps the cursor on the last row, so
     * row 0 is not scrolled.
     */
    protected void advanceCursor() {
	    if (terminalMode == TERM_MODE_220) {
	        cursorCol++;
	        if (cursorCol >= cols) {
	            cursorCol--;
	        }
	    } else {
            cursorCol++;
            if (cursorCol >= cols) {
                wrapPending=true;
                cursorCol = 0;
                cursorRow++;
                if (cursorRow >= rows) {
                    scrollLines(1, rows -1);
                    cursorRow--;
                }
            }
        }
    }	

    public int getTerminalMode() {
        return terminalMode;
    }

    /**
     * Any value not among the constants returns UNKNOWN.
     */
    public String getTerminalModeName() {
        switch (terminalMode) {
            case TERM_MODE_5:
                return "";
            case TERM_MODE_52:
                return "";
            case TERM_MODE_100:
                return "";
            case TERM_MODE_101:
                return "";
            case TERM_MODE_102:
                return "";
            case TERM_MODE_125:
                return "";
            case TERM_MODE_131:
                return "";
            case TERM_MODE_220:
                return "";
            case TERM_MODE_240:
                return "";
            case TERM_MODE_241:
                return "";
            case TERM_MODE_286:
                return "";
            case TERM_MODE_320:
                return "";
            case TERM_MODE_330:
                return "";
            case TERM_MODE_340:
                return "";
            case TERM_MODE_420:
                return "";
            case TERM_MODE_510:
                return "";
            case TERM_MODE_520:
                return "";
            case TERM_MODE_525:
                return "";
            case TERM_MODE_1000:
                return "";
            case TERM_MODE_1200:
                return "";
            case TERM_MODE_1300:
                return "";
            default:
                return "UNKNOWN";
        }
    }
	
    /**
     * displayStream requests a canvas repaint after every byte it draws and again at its end.
     */
    public void repaintView() {
        view.repaint();
    }

    //============================================================
    // Terminal search results
    //============================================================

    public boolean saveScreen(String fileName) {
        // Delegates to ScreenBuffer.saveToFile with false as the second argument and returns its
        // result.
        return screen.saveToFile(fileName, false);
    }

    public String getLastHost() { return lastHost; }
    public int getLastPort() { return lastPort; }

    /**
     * The current client is always disconnected and dropped first, even when host turns out null
     * or blank and the method returns, leaving telnet null so sendChar does nothing and
     * isConnected is false. A valid host is trimmed and stored with the port for keyTyped's
     * reconnect, and the new client gets the ActionHandlerImpl callback before connectWithTerm.
     */
    public void connect(String host, int port) {
        if (telnet != null) {
            telnet.disconnect();
            telnet = null;
        }
            
        if (host == null) return;
        host = host.trim();
        if (host.length() == 0) return;

        view.requestFocus();

        lastHost = host;
        lastPort = port;

        // process the telnet connection
        telnet = new TelnetClient(this);
        telnet.setCallback(ActionHandlerImpl.getInstance());
        telnet.connectWithTerm(host, port);
    }

    /**
     * Uses port 23, the standard telnet port.
     */
    public void connectDefault(String host) {
        connect(host, 23);
    }

    // cancel the pending connection attempt
    public void cancelConnect() {
        // Needs a client; after shutdown, or a connect with a blank host, telnet is null.
        telnet.cancelConnect();
    }

    /**
     * Stops the blinker and restores the cell under the cursor before dropping the connection;
     * typed keys then take keyTyped's reconnect path.
     */
    public void shutdown() {
        if (cursorBlinker != null) cursorBlinker.stop();
        redrawCell(cursorRow, cursorCol);
        if (telnet != null) {
            telnet.disconnect();
            telnet = null;
        }
    }
    
    public void onDeactivate() {}
 
    public void onActivate() {}

    //............................................ 
    public void printLine(String cmd) {
        // Writes the text from the start of the next row in colour 15 on 0, wrapping to row 0
        // instead of scrolling; the colour change stays in fgColor and bgColor for later host
        // text, and the cursor tile is drawn at the position after the text.
        hideCursor();
        cursorCol = 0;
        cursorRow ++;
        if (cursorRow >= rows) cursorRow = 0;
     
        fgColor = 15;
        bgColor = 0;

        writeText(fgColor, bgColor, cmd);
        view.drawTile( cursorAttr, cursorRow, cursorCol, Color.white);
        repaintView();

        return;
    }

    /**
     * Uses the current fgColor and bgColor and does not move the cursor.
     */
    public void drawText(int row, int col, String str) {
        drawString(row, col, fgColor, bgColor, str, 0);
    }

    /**
     * The text is converted to GBK bytes, one cell per byte, and offset chooses justification
     * around col by byte count: 0 or any unknown value starts at col, 1 centres, 2 ends at col.
     * For ABCD at column 40, offset 1 fills 38 to 41 and offset 2 fills 37 to 40; cells outside
     * the row are skipped rather than wrapped.
     */
    protected void drawString(int row, int col, byte fg, byte bg, String str, int offset) {
        byte b[];
        if(str ==null||str==""){return;}

        if (row < 0 || row >= rows) return;

        try {
            b = str.getBytes("GBK");
        } catch (Exception e) {
            return;
        }

        int start = 0;
        int end = b.length;
    
        // Justification
        switch (offset) {
        case 0:
        default:
            start = col;
            break;

        case 1:
            start = col - (end / 2);
            break;

        case 2:
            start = col - end + 1;
            break;
        }

        // Print individual tiles
        for (int i = 0; i < end; i++) {
            int p = start + i;
            if ( p >= 0 && p < cols ) putChar( b[i], row, p, fg, bg, false, false, false );
        }
        
        repaintView();
    }

    //............................................
    private void writeText(byte fg, byte bg, String str) {
	 // Writes at the cursor and advances it per byte; past the last column it moves to the next
	 // row, and past the last row it goes back to row 0 rather than scrolling.
	 byte[] bs;
	 int i;

	 if (str == null || str.length() == 0) return;

	 try {
	     bs = str.getBytes("GBK");
	 } catch (Exception e) {
	     return;
	 }

	 for (i = 0; i < bs.length; i++) {
	    putChar(bs[i], cursorRow, cursorCol, fg, bg, false, false, false);
        cursorCol ++;
        if (cursorCol >= cols) {
            cursorCol = 0;
            cursorRow ++;
            if (cursorRow >= rows) { 
		           cursorRow = 0;
            }
        }
	 }
    }

    //============================================================
    // Miscellaneous helper functions
    //============================================================
    private String toHexByte(byte b) {
	 // Integer.toHexString sign-extends a negative byte to eight hex digits, so only the last two
	 // are kept: -1 gives ffffffff and then FF. Values 0 to 15 get a leading zero, so 10 becomes
	 // 0A.
	 String outString;

	 if (b < 0) {
	     outString = Integer.toHexString(b).toUpperCase().substring(6,8);
	 }
	 else if (b < 16) {
	     outString = "0" + Integer.toHexString(b).toUpperCase();
	 }
	 else
	     outString = Integer.toHexString(b).toUpperCase();

	 return outString;
    }

    /**
     * Forwards the event to every registered listener.
     */
    public void handle(BaseEvent bk) {
        notifyListeners(bk);
    }
    
    /**
     * False when there is no client.
     */
    public synchronized boolean isInputReady() {
        return telnet != null && telnet.isReady();
    }
    
    /**
     * Needs a client to exist.
     */
    public synchronized void setInputEnabled(boolean b) {
        telnet.setReady(b);
    }
    
    /**
     * The byte count passed is rawTrack.length(), which matches the getBytes length only when
     * every character encodes to one byte in the platform default charset; the card is saved to a
     * file before it is handed to mcCard.
     */
    public void sendMagCard(String rawTrack) {
    	MagCardData card = new MagCardData();
    	card.writeTrack2(rawTrack.getBytes(), 0, rawTrack.length());
    	card.saveToFile();
    	mcCard.setCardData(card);
    }
}
