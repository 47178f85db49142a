/*
 * Edits a test case made of recorded terminal screens: it shows one screen at a time on a
 * character board, lets the user select text and turn it into input fields or grids, and keeps
 * each screen's type, switch conditions and verification rules. Opening a case loads the stored
 * screens, moves to the first one and copies it into the live board, and from there mouse calls
 * (selectAt, onRightClick) and popup-menu commands (actionPerformed) drive every edit. A per-cell
 * marked array mirrors which cells belong to fields or grids of the current screen and decides
 * which menu a right-click opens. The selection lives in one Rectangle that selectRange sets and
 * clearSelection resets, and edits to text or colour are written both to the live board and to the
 * stored screen buffer so they survive the next reload. A modified flag records unsaved changes
 * until exportCsv saves the case and writes its fields as CSV.
 */
package norbero.casedit;

import norbero.client.FieldDef;
import norbero.client.Grid;
import norbero.client.Profile;
import norbero.client.Screen;
import norbero.client.SwitchDef;
import norbero.event.FlagEvent;
import norbero.event.GridEvent;
import norbero.event.ModelEvent;
import norbero.event.SpanEvent;
import norbero.event.TextEvent;
import norbero.grid.FontUtil;
import norbero.grid.IdGenerator;
import norbero.util.result.ResultHolder;
import norbero.text.TextUtils;
import norbero.window.WindowUtils;
import norbero.m.worker.ConfirmStep;
import norbero.input.ScreenBuffer;
import norbero.input.TerminalEmulator;
import norbero.project2.ProjectRegistry;
import norbero.testcase.TestCase2;
import norbero.l.b.a.VerifyZone;
import norbero.resource.Bundle;
import norbero.ui.AppContext;
import norbero.ui.CaseTreePanel;
import norbero.ui.FieldEditor;
import norbero.ui.ScriptArea;
import norbero.a.attr.AttributeDialog;
import norbero.a.attr.ColumnAttrDialog;
import norbero.a.attr.FieldPropertiesDialog;
import norbero.a.attr.ValueListDialog;
import norbero.project.MessageBox;
import norbero.operand.dialog.SimpleOperationDialog;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Acts as its own ActionListener for every popup item and for the dialogs it creates; it reuses
 * the emulator's screen and view slots but draws from a case file instead of a connection.
 */
public class TestCaseEditor extends TerminalEmulator implements ActionListener
{
	public final static Color yellow=Color.yellow;
	public final static Color red=Color.red;
	public final static Color lightBlue=Color.blue.brighter();
	
	/**
	 * Shared holder for copied screens: code 0 holds one Screen from copyRow, code 1 holds a
	 * Vector of Screen objects from setClipboard.
	 */
	private ResultHolder clipboard = ResultHolder.getInstance();
	public static final byte MODE_CELL = 0;// 选择矢量：单个区域
	public static final byte MODE_ROW = 1; // 选择矢量：长模式
	public static final byte MODE_COLUMN = 2;
	public static final byte MODE_BLOCK = 3;
	/**
	 * Values compared with the result of getRowState and getRowStateLong; STATE_NORMAL means the
	 * underline or inverse command changes nothing.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_MARKED = 1;
	/**
	 * x holds the first row and y the first column; width counts the extra rows and height the
	 * extra columns, so a single cell is (r, c, 0, 0) and a 5-column run on row 3 from column 10
	 * is (3, 10, 0, 4).
	 */
	private Rectangle selection = new Rectangle(0, 0, -1, -1); // 宽或高为负视为无选择
	private byte selectionMode = MODE_CELL;
	/**
	 * Live board that is drawn; loadRow copies the stored screen into it, so a change made only
	 * here is lost the next time that screen is loaded.
	 */
	protected CharBoard grid;
	protected BoardPanel boardPanel;
	/**
	 * True where a cell belongs to a field or grid of the current screen; cleared and rebuilt by
	 * loadRow, read by right-click routing and by selectRange to refuse selections over existing
	 * definitions.
	 */
	protected boolean[][] marked;
	private String caseName;
	private TestCase2 testCase = null; // 当前测试案例
	/**
	 * -1 means no screen is shown yet, so a following moveSelection(1) lands on screen 0.
	 */
	private int currentRow = -1; // 当前行
	private boolean verifyMode = false; // 是否正在验证规则编辑中
	private ValueListDialog regionDialog; // 已取消的逻辑
	private AttributeDialog screenDialog; // 窗口属性编辑
	private SimpleOperationDialog validationDialog; // 验证条目编辑
	private FieldPropertiesDialog propertyDialog; // 字段属性编辑
	private AppContext frame;
	/**
	 * Set by the constructor, so getInstance returns the most recently built editor.
	 */
	private static TestCaseEditor instance;
	public boolean modified = false;

	public static TestCaseEditor getInstance()
	{
		return instance;
	}
	
	/**
	 * Also folds in the script editor's own change flag, so once the script was edited this stays
	 * true until clearModified or a successful exportCsv.
	 */
	public boolean isModified()
	{
		if (ScriptArea.getInstance().isModified()) {
			System.out.println("script editor changed");
			modified=true;
		}
		return modified;
	}
	public void clearModified() {
		modified=false;
	}

	/**
	 * Sizes the board, panel and mark array from the emulator's rows and cols, then points the
	 * inherited screen and view at them and leaves the connection unset with key events off.
	 */
	public TestCaseEditor(AppContext f, String caseName)
	{
		super(f);
		this.frame = f;
		this.caseName = caseName;
		propertyDialog = new FieldPropertiesDialog(frame, "属性");
		grid = new CharBoard(rows, cols);
		boardPanel = new BoardPanel(this, rows, cols);
		marked = new boolean[rows][cols];
		clearMarks();
		this.screen = grid;
		this.view = boardPanel;
		this.telnet = null;
		keyEventsEnabled = false;
		instance=this;
	}

	private void clearMarks()
	{
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				marked[i][j] = false;
	}
	
	public int getCurrentRow() {
		return currentRow;
	}

	/**
	 * No connection is opened; both connect entry points only post a FlagEvent.
	 */
	@Override
	public void connect(String host, int port)
	{
		handle(new FlagEvent(this));
	}

	@Override
	public void connectDefault(String host)
	{
		handle(new FlagEvent(this));
	}

	/**
	 * Showing the caret refreshes the view, status panel and selection listeners; hiding it posts
	 * the empty text, span and grid events instead; a FlagEvent is posted in both cases.
	 */
	@Override
	public void onCaretToggle(boolean visible)
	{
		if (visible) {
			repaintView();
			showStatusPanel();
			fireSelectionChanged();
		} else {
			handle(new TextEvent(this));
			handle(new SpanEvent(this));
			handle(new GridEvent(this));
		}
		handle(new FlagEvent(this));
	}
	public void showCaseInfo() {
		if (testCase == null)
			return;
		handle(new ModelEvent(this, testCase.getName()));
	}
	/**
	 * In verify mode the panel shows the verify-zone title with 0 and 0; otherwise it shows the
	 * current screen's name, its index and the screen count.
	 */
	private void showStatusPanel()
	{
		if (testCase == null)
			return;
		if (verifyMode)
			handle(new TextEvent(this, Bundle
					.getString("ie.VerifyZone"), 0, 0));
		else if (testCase != null)
			handle(new TextEvent(this,testCase.getScreenName(currentRow), currentRow, testCase
					.getScreenCount()));
		else
			handle(new TextEvent(this));
	}

	@Override
	public int getDefaultLimit()
	{
		return 1;
	}

	public String getCaseName()
	{
		return caseName;
	}

	public boolean loadCase(String fileName)
	{
		return openCase(caseName, findCaseDirectory(), fileName);
	}

	/**
	 * On a failed load the caret is shown and the previous row index is kept; on success the row
	 * is reset to -1 so moveSelection(1) wraps to screen 0 and loads it, and then the case's
	 * script file goes into the script editor.
	 */
	public boolean openCase(String name, String directory, String fileName) {
		caseName = name;
		testCase = new TestCase2(directory, fileName);
		if (!testCase.load())
		{
			setCaretVisible(true);
			return false;
		}
		setCurrentRowCleared();
		moveSelection(1);
		String jsFileName=testCase.getScriptPath();
		ScriptArea.getInstance().loadFile(jsFileName);
		return true;
	}
	
	public TestCase2 getTestCase() {
		return testCase;
	}
	/**
	 * Saves the case first; only when the save succeeds is the modified flag cleared and the CSV
	 * written, and any failure while writing returns false with the flag already cleared.
	 */
	public boolean exportCsv() {
		if (testCase==null) {
			MessageBox.showMessage(AppContext.getInstance(), 
					"请装入案例然后再存盘！");
			return false;
		}
		if (testCase.save()) {
			modified = false;
			// 然后将所有字段写入一个csv文件
			try {
				// The CSV goes to <case directory>/testcases/<case name>.csv and is overwritten
				// each time.
				String csvFileName=testCase.getDirectory()+File.separator
					+"testcases"+File.separator
					+testCase.getName()+".csv";
				System.out.println("csvfile:"+csvFileName);
				FileOutputStream out=new FileOutputStream(csvFileName);
				for(int i=0;i<testCase.getScreenCount();i++) {
					Vector v=testCase.getScreenCells(i);
					for(int k=0;k<v.size();k++) {
						if (v.get(k) instanceof Grid)
							continue;
						FieldDef field=(FieldDef)v.get(k);
						// Each field gives one line of three quoted values, name, default value
						// and name again, encoded with the platform default charset; grid entries
						// are skipped.
						String line="\""
                                +field.getName()+"\"," +
                                "\""+field.getDefaultValue()+"\","
                                +"\""+field.getName()+"\"\n";
						out.write(line.getBytes());
					}
				}
				out.close();
				return true;
			}catch(Exception e) {
				return false;
			}
		}else {
			return false;
		}
	}

	/**
	 * Without a loaded case the emulator is reset and false returned; otherwise the board is
	 * replaced by the verify header until a screen is loaded again.
	 */
	public boolean startVerify()
	{
		if (testCase == null)
		{
			reset();
			return false;
		}
		verifyMode = true;
		drawVerifyHeader();
		showStatusPanel();
		return true;
	}

	public void selectCase(String caseId)
	{
		if (testCase == null)
			return;
		int selectedRow = testCase.indexOfScreen(caseId);
		selectRow(selectedRow);
	}

	/**
	 * Loads the given screen and leaves verify mode; negative indexes are ignored.
	 */
	public void selectRow(int selectedRow)
	{
		if (selectedRow < 0 || selectedRow > testCase.getScreenCount())
			return;
		currentRow = selectedRow;
		loadRow(currentRow);
		verifyMode = false; // 退出验证规则编辑模式
	}

	/**
	 * Only the sign of dir matters: negative steps back one screen, zero or positive steps forward
	 * one.
	 */
	public boolean moveSelection(int dir)
	{
		if (testCase == null || testCase.getScreenCount() == 0)
		{
			setCaretVisible(true);
			return false;
		}
		int step = 1;
		if (dir < 0)
			step = -1;
		currentRow += step;

		// Wraps at both ends: with 3 screens, moving forward from 2 gives 0 and moving back from 0
		// gives 2.
		if (currentRow < 0)
			currentRow = testCase.getScreenCount() - 1;
		else if (currentRow >= testCase.getScreenCount())
			currentRow = 0;
		if (loadRow(currentRow))
		{
			verifyMode = false;
			return true;
		}
		setCaretVisible(true);
		return false;
	}

	/**
	 * Wipes the board and draws the verify-zone title at row 1, column 1, an underline on row 2 as
	 * long as the title's byte length, and the rule count below it.
	 */
	private boolean drawVerifyHeader()
	{
		grid.clearAll();
		String zones = Bundle.getString("ie.VerifyZone");
		drawString(1, 1, (byte) 15, (byte) 0, zones, 0);
		drawLine(true, 2, 1, zones.getBytes().length, (byte) 15, (byte) 0, true);
		drawVerifyMessage();
		redrawAll();
		return true;
	}

	/**
	 * The blank string is written first so a shorter count message does not leave characters from
	 * the previous one.
	 */
	private void drawVerifyMessage()
	{
		drawString(10, 40, (byte) 15, (byte) 0,
				"                                                                              ", 1);
		drawString(10, 40, (byte) 15, (byte) 0,
				"共有 " + countVerifyItems() + " 项验证，请单击鼠标右键进行增删或修改", 1);
	}

	private int countVerifyItems()
	{
		if (testCase == null)
		{
			reset();
			return 0;
		}
		VerifyZone vr = testCase.getVerifyZone();
		return (vr != null) ? vr.getVerifyCount() : 0;
	}

	/**
	 * Rule rows start at board row 6 and show the 1-based rule number.
	 */
	private void drawRuleRow(int ruleIndex, int row)
	{
		drawString(6 + row, 7, (byte) 15, (byte) 0, "" + (ruleIndex + 1), 2);
		drawString(6 + row, 12, (byte) 15, (byte) 0, "规则", 0);
	}

	private void drawAddDeleteButtons()
	{
		drawString(5, 70, (byte) 0, (byte) 15, " 添加 ", 0);
		drawString(7, 70, (byte) 0, (byte) 15, " 删除 ", 0);
	}

	private void drawMoveButtons()
	{
		drawString(11, 70, (byte) 0, (byte) 15, " 上移 ", 0);
		drawString(13, 70, (byte) 0, (byte) 15, " 下移 ", 0);
	}

	private void drawPageButtons()
	{
		drawString(17, 70, (byte) 0, (byte) 15, " 上页 ", 0);
		drawString(19, 70, (byte) 0, (byte) 15, " 下页 ", 0);
	}

	private void drawOkCancelButtons()
	{
		drawString(22, 65, (byte) 0, (byte) 15, " 确认 ", 0);
		drawString(22, 73, (byte) 0, (byte) 15, " 取消 ", 0);
	}

	/**
	 * 绘制边框，宽或高小于2 或超出屏幕时不绘制；focus 为 false 时以空格绘制
	 */
	private void drawBox(int rowStart, int colStart, int width, int height,
			byte foreColor, byte backColor, boolean focus)
	{
		// Nothing is drawn when the corner is off the board, the box is smaller than 2x2, or its
		// far edge reaches the last row or column.
		if (rowStart < 0 || colStart < 0 || rowStart >= this.rows
				|| colStart >= this.cols)
			return;
		if ((width < 2) || (height < 2))
			return;
		if ((rowStart + height >= this.rows)
				|| (colStart + width >= this.cols))
			return;
		// The corner and edge codes are only used when focus is true; otherwise every border cell
		// is written as code 32.
		int cTopLeft = focus ? 108 : 32;
		int cTopRight = focus ? 107 : 32;
		int cBottomLeft = focus ? 109 : 32;
		int cBottomRight = focus ? 106 : 32;
		int cHLine = focus ? 113 : 32;
		int cVLine = focus ? 120 : 32;
		/** 上线 */
		putChar((byte) cTopLeft, rowStart, colStart, foreColor, backColor,
				focus, false, false);
		for (int x = 0; x < width - 2; x++)
			putChar((byte) cHLine, rowStart, colStart + 1 + x, foreColor,
					backColor, focus, false, false);
		putChar((byte) cTopRight, rowStart, colStart + width - 1, foreColor,
				backColor, focus, false, false);
		/** 竖线 */
		for (int y = 0; y < height - 2; y++)
		{
			putChar((byte) cVLine, rowStart + 1 + y, colStart, foreColor,
					backColor, focus, false, false);
			putChar((byte) cVLine, rowStart + 1 + y, colStart + width - 1,
					foreColor, backColor, focus, false, false);
		}
		/** 下线 */
		putChar((byte) cBottomLeft, rowStart + height - 1, colStart,
				foreColor, backColor, focus, false, false);
		for (int x = 0; x < width - 2; x++)
			putChar((byte) cHLine, rowStart + height - 1, colStart + 1 + x,
					foreColor, backColor, focus, false, false);
		putChar((byte) cBottomRight, rowStart + height - 1, colStart + width
				- 1, foreColor, backColor, focus, false, false);
	}

	/**
	 * x is the board row and y the column; a line is drawn along the row when horizonal is true,
	 * else down the column.
	 */
	private void drawLine(boolean horizonal, int x, int y, int len,
			byte foreColor, byte backColor, boolean focus)
	{
		if (x < 0 || y < 0 || x >= this.rows || y >= this.cols)
			return;
		if (len <= 0)
			return;
		if (horizonal)
		{
			// A line that would reach the last column (or last row below) is rejected as a whole,
			// not clipped.
			if (y + len >= this.cols)
				return;
			int c = focus ? 113 : 32;
			for (int i = y; i < y + len; i++)
			{
				putChar((byte) c, x, i, foreColor, backColor, focus, false,
						false);
			}
		} else
		{
			if (x + len >= this.rows)
				return;
			int c = focus ? 120 : 32;
			for (int i = x; i < x + len; i++)
			{
				putChar((byte) c, i, y, foreColor, backColor, focus, false,
						false);
			}
		}
	}

	/**
	 * Sets only the foreground colour index of length cells on one row, after checking that the
	 * whole run lies within the row; the colour is mapped once to the buffer's index by
	 * findColorIndex.
	 */
	private void fillColor(ScreenBuffer buffer, int row, int col,
			int length, Color c)
	{
		if (buffer == null)
			return;
		if (c == null)
			return;
		if (row < 0 || row >= this.rows)
			return;
		if (col < 0 || col >= this.cols)
			return;
		if (length < 1)
			return;
		if (col + length - 1 < 0 || col + length - 1 >= this.cols)
			return;
		byte ci = buffer.findColorIndex(c); // 执行颜色搜索.
		for (int k = 0; k < length; k++)
		{
			buffer.setFgIndex(row, col + k, ci);
		}
	}

	/**
	 * Writes text cell by cell using its GB2312 bytes: a one-byte character takes one cell, a
	 * two-byte character takes two cells with only the first flagged by setHighAttr; writing stops
	 * at the first character that would not fit, and encoding errors end it silently.
	 */
	private void writeText(ScreenBuffer buf, int row, int col, String text) {
		if (buf==null)
			return;
		if (text == null || text=="")
			return;
		if (row < 0 || row >= rows || col < 0 || col >= cols)
			return;
		int y = 0; // y 为text 内偏移量, col 为目标缓冲区偏移量
		int len = text.length();
		byte b[];
		try
		{
			for (int i = 0; i < len; i++)
			{
				String c = text.substring(i, i + 1);
				b = c.getBytes("GB2312");
				if (b.length == 1)
				{
					if (col + y >= cols)
						break;
					buf.setChar(b[0], row, col + y);
					buf.setHighAttr(row, col + y, false);
					y += 1;
				} else if (b.length == 2)
				{
					if (col + y + 1 >= cols)
						break;
					buf.setChar(b[0], row, col + y);
					buf.setChar(b[1], row, col + y + 1);
					buf.setHighAttr(row, col + y, true); // 标记前字节
					buf.isHighByte(row, col);
					buf.setHighAttr(row, col + y + 1, false);
					y += 2;
				}
			}
		}catch(Exception e) {}
	}


	/**
	 * 此函数尽量提取出以空格相隔的文字，返回前trim()
	 */
	public String getTextAt(int nRow, int nCol)
	{
		// Reads from the column to the end of the row and returns null for a blank run; the result
		// has trailing text trimmed.
		String str = readTextBytes(nRow, nCol, cols - nCol);
		if (str == null)
			return null;
		if (str.trim().length() == 0) 
			return null;
		return TextUtils.trimTrailing(str);
	}

	/**
	 * Returns null unless the run lies fully inside one row; the bytes come from the inherited
	 * screen and are decoded as GB2312.
	 */
	private String readTextBytes(int row, int col, int length) {
	      if (row < 0 || row >= rows || col < 0 || col >= cols)
	    	  return null;
	      if (length < 1 || length > cols)
	    	  return null;
	      if (col + length > cols)
	    	  return null;
	      byte[] bb = new byte[length];
	      for (int i = 0; i < length; i++) {
	    	  bb[i] = screen.getChar(row, col + i);
	      }
	      String text = null;
	      try {
	    	  text = new String(bb, "GB2312");
	      }catch(Exception e) {
	    	  text= null;
	      }
	      return text;
	}

	/**
	 * Fails when no case is loaded, the stored screen is missing or copying into the board fails;
	 * marks are cleared before drawFields so only the new screen's fields and grids are marked.
	 */
	private boolean loadRow(int index)
	{
		if (testCase==null)
			return false;
		CharBoard buffer = testCase.getScreenData(index);
		if (buffer == null)
			return false;
		if (!grid.copyFrom(buffer))
			return false;
		this.screen=this.grid;
		redrawAll();
		clearMarks();
		drawFields(this.currentRow);
		showStatusPanel();
		return true;
	}

	/**
	 * Every item that is not a FieldDef is cast to Grid, so a screen's item list may hold only
	 * these two kinds.
	 */
	private void drawFields(int index)
	{
		Vector v=testCase.getScreenCells(index);
		if (v==null) return;
		for(int i=0;i<v.size();i++) {
			Object o=v.get(i);
			if (o instanceof FieldDef)
				drawField((FieldDef)o);
			else
				drawGrid((Grid)o);
		}
	}

	private void drawField(FieldDef field)
	{
		// Positions are encoded as row*100+column, so 1208 is row 12, column 8.
		int nRow = field.getPosition() / 100;
		int start = field.getPosition() % 100;
		int end = start + field.getLength() - 1;
		Color fc = Color.black;
		Color bc = yellow;
		// Status -1 paints black on red, status 1 bright white on light blue, any other status
		// black on yellow.
		switch (field.getStatus())
		{
		case -1:
			fc = Color.black;
			bc = red;
			break;
		case 1:
			fc = Color.white.brighter();
			bc = lightBlue;
			break;
		default:
			break;
		}
		for (int i = start; i <= end; i++)
			marked[nRow][i] = true;
		paintRange(nRow, start, nRow, end, fc, bc);
	}

	/**
	 * Marks and paints every cell of the grid's inclusive row and column bounds black on yellow.
	 */
	private void drawGrid(Grid grid)
	{
		Color fc = Color.black;
		Color bc = yellow;
		for (int i = grid.startRow; i <= grid.endRow; i++)
			for (int j = grid.startCol; j <= grid.endCol; j++)
				marked[i][j] = true;
		paintRange(grid.startRow,grid.startCol,grid.endRow,grid.endCol, fc, bc);
	}
	
	/**
	 * An underlined cell selects the underlined run, an inverse cell the inverse run, and any
	 * other cell the run of identifier characters; only the last case can return false.
	 */
	public boolean selectAt(int nRow, int nCol)
	{
		if (grid.isUnderline(nRow, nCol))
		{
			selectWordAt(nRow, nCol);
			return true;
		}

		else if (grid.isInverse(nRow, nCol))
		{
			selectVerticalAt(nRow, nCol);
			return true;
		}

		else
		{
			return selectFieldAt(nRow, nCol);
		}
	}

	public void showPositionAt(int nRow, int nCol)
	{
		this.handle(new SpanEvent(this, nRow, nCol));
	}
	/**
	 * Sends the start row, start column and column span of the current selection.
	 */
	private void fireSelectionChanged()
	{
		handle(new GridEvent(this, selection.x, selection.y, selection.height));
	}

	private boolean isMarked(int row, int col)
	{
		return marked[row][col];
	}

	/**
	 * Both lookups search only the screen currently shown.
	 */
	private FieldDef getFieldAt(int row, int col) {
		return testCase.getCellAt(currentRow, row, col);
	}

	private Grid getGridAt(int row,int col) {
		return testCase.getGrid(currentRow, row, col);
	}

	/**
	 * 当前区域已选中区域，则应在当前区域添加字段 否则，应该是函数空事件.
	 */
	private boolean canEditAt(int row, int col)
	{
		// Editing is allowed only on a click inside the current selection that hits no existing
		// definition; a click outside drops the selection.
		if (!hasSelection())
			return false;
		if (!isInField(row, col))
		{
			clearSelection(selectionMode);
			return false;
		}
		if (testCase.containsPoint(currentRow, row, col))
			return false;
		return true;
	}

	/**
	 * Builds a fresh menu on every call; items send their command string back to actionPerformed.
	 */
	private void showContextMenu(int x, int y)
	{
		JPopupMenu menu = new JPopupMenu();
		menu.removeAll();

		JMenuItem propItem = new JMenuItem("屏幕属性");
		propItem.setActionCommand("screenproperty");
		propItem.addActionListener(this);
		menu.add(propItem);

		JMenuItem clearFieldsItem = new JMenuItem("清除栏位");
		clearFieldsItem.setActionCommand("clearallflds");
		clearFieldsItem.addActionListener(this);
		menu.add(clearFieldsItem);

		menu.addSeparator();

		JMenuItem inputScreenItem = new JMenuItem("输入屏幕");
		inputScreenItem.setActionCommand("inputscreen");
		inputScreenItem.addActionListener(this);
		menu.add(inputScreenItem);

		JMenuItem outputScreenItem = new JMenuItem("输出屏幕");
		outputScreenItem.setActionCommand("outputscreen");
		outputScreenItem.addActionListener(this);
		menu.add(outputScreenItem);

		menu.addSeparator();

		JMenuItem cutScreenItem = new JMenuItem("剪切屏幕");
		cutScreenItem.setActionCommand("cutscreen");
		cutScreenItem.addActionListener(this);
		menu.add(cutScreenItem);

		JMenuItem copyScreenItem = new JMenuItem("复制屏幕");
		copyScreenItem.setActionCommand("copyscreen");
		copyScreenItem.addActionListener(this);
		menu.add(copyScreenItem);

		JMenuItem pasteScreenItem = new JMenuItem("粘贴屏幕");
		pasteScreenItem.setActionCommand("pastescreen");
		pasteScreenItem.addActionListener(this);
		menu.add(pasteScreenItem);

		menu.addSeparator();

		JMenuItem deleteScreenItem = new JMenuItem("删除屏幕");
		deleteScreenItem.setActionCommand("deletescreen");
		deleteScreenItem.addActionListener(this);
		menu.add(deleteScreenItem);
		
		menu.addSeparator();
		
		JMenuItem createScreenJsItem = new JMenuItem("创建屏幕脚本");
		createScreenJsItem.setActionCommand("createScreenScript");
		createScreenJsItem.addActionListener(this);
		menu.add(createScreenJsItem);
		
		JMenuItem createTestCaseJsItem=new JMenuItem("创建案例脚本");
		createTestCaseJsItem.setActionCommand("createTestCaseScript");
		createTestCaseJsItem.addActionListener(this);
		menu.add(createTestCaseJsItem);

		if (testCase != null)
		{
			// Only the item that would change the screen's type is enabled: type 0 enables the
			// output item, any other type the input item.
			if (testCase.getScreen(currentRow).getType() == 0)
			{
				inputScreenItem.setEnabled(false);
				outputScreenItem.setEnabled(true);
			}
			else
			{
				inputScreenItem.setEnabled(true);
				outputScreenItem.setEnabled(false);
			}
		} else
		{
			inputScreenItem.setEnabled(false);
			outputScreenItem.setEnabled(false);
		}

		// Paste is enabled only when the clipboard holds one of the two codes pasteRow
		// understands.
		pasteScreenItem.setEnabled(!clipboard.isEmpty()
				&& (clipboard.getCode() == 0 || clipboard
						.getCode() == 1));

		menu.show(boardPanel, x, y);
		System.out.println("testcaseeditor popup menu reload()");
		// The field editor is reloaded right after the menu is shown, before any item is chosen.
		FieldEditor.getInstance().reload();
	}

	/**
	 * Offered for a selection on a single row; both condition items turn the selected text into a
	 * confirm step of the screen.
	 */
	private void showFieldMenu(int x, int y)
	{
		JPopupMenu menu = new JPopupMenu();
		menu.removeAll();

		// 定义为字段
		JMenuItem defineFieldItem = new JMenuItem("定义为字段");
		defineFieldItem.setActionCommand("definefield");
		defineFieldItem.addActionListener(this);
		menu.add(defineFieldItem);

		// 屏幕属性
		JMenuItem propItem = new JMenuItem("屏幕属性");
		propItem.setActionCommand("tsfproperty");
		propItem.addActionListener(this);
		menu.add(propItem);

		menu.addSeparator();

		// 离开键条件
		JMenuItem leaveScreenCondItem = new JMenuItem("离开键条件");
		leaveScreenCondItem.setActionCommand("tsfLeaveScreenCon");
		leaveScreenCondItem.addActionListener(this);
		menu.add(leaveScreenCondItem);

		// 可选屏幕条件
		JMenuItem confirmScreenCondItem = new JMenuItem("可选屏幕条件");
		confirmScreenCondItem.setActionCommand("tsfConfirmScreenCon");
		confirmScreenCondItem.addActionListener(this);
		menu.add(confirmScreenCondItem);

		menu.addSeparator();

		// 修改内容
		JMenuItem changeText = new JMenuItem("修改内容");
		changeText.setActionCommand("changechars");
		changeText.addActionListener(this);
		menu.add(changeText);

		// 下划线
		JMenuItem underscoreItem = new JMenuItem("下划线");
		underscoreItem.setActionCommand("underscore");
		underscoreItem.addActionListener(this);
		menu.add(underscoreItem);

		// 反显
		JMenuItem inverseItem = new JMenuItem("反显");
		inverseItem.setActionCommand("inverse");
		inverseItem.addActionListener(this);
		menu.add(inverseItem);

		menu.addSeparator();

		menu.show(boardPanel, x, y);
	}

	/**
	 * Offered for a selection spanning rows; defining a grid uses the panel's pressed and current
	 * cells rather than the selection rectangle.
	 */
	private void showGridMenu(int x, int y)
	{
		JPopupMenu menu = new JPopupMenu();
		menu.removeAll();

		// 定义为表格
		JMenuItem defineGridItem = new JMenuItem("定义为表格");
		defineGridItem.setActionCommand("definegrid");
		defineGridItem.addActionListener(this);
		menu.add(defineGridItem);

		menu.addSeparator();

		// 屏幕属性
		JMenuItem propItem = new JMenuItem("屏幕属性");
		propItem.setActionCommand("tsfproperty");
		propItem.addActionListener(this);
		menu.add(propItem);

		menu.show(boardPanel, x, y);
	}

	private void showRegionProperties(AppContext frame)
	{
		final int width = 500;
		final int height = 280;

		regionDialog = new ValueListDialog(frame, "区域属性");
		regionDialog.setSize(width, height);
		WindowUtils.centerOn(validationDialog, getViewComponent());
		regionDialog.setVisible(true);

	}

	/**
	 * The table is filled from the case's verify zone each time the dialog opens, and the dialog
	 * reports back to this editor.
	 */
	private void showValidationDialog(AppContext frame)
	{
		final int width = 500;
		final int height = 280;

		validationDialog = new SimpleOperationDialog(frame,
				"验证条目", this, testCase);
		Object[][] dd = testCase.getVerifyZone().toRows();
		validationDialog.setData(dd);
		validationDialog.setSize(width, height);
		WindowUtils.centerOn(validationDialog, getViewComponent());
		validationDialog.setVisible(true);
	}

	/**
	 * The dialog is given this editor twice, so its OK and cancel commands come back to
	 * actionPerformed, where applyScreenProperties reads its values.
	 */
	private void showScreenProperties(AppContext frame)
	{
		int width = 300;
		int height = 200;

		screenDialog = new AttributeDialog(frame, "屏幕属性", this, this);
		screenDialog.setData(testCase.getScreen(currentRow).getSummaryTable());

		screenDialog.setSize(width, height);
		screenDialog.setResizable(false);
		WindowUtils.centerOn(screenDialog, getViewComponent());
		screenDialog.setVisible(true);
	}

	/**
	 * Works on currentField, so callers must set it to the same field as d before the call, as
	 * onRightClick does.
	 */
	private void showFieldProperties(Frame f, FieldDef d, int selx, int sely)
	{
		propertyDialog = new FieldPropertiesDialog(frame, "属性");
		final String title = d.getName() + " 的属性:";
		propertyDialog.setTitle(title);
		propertyDialog.setTarget(currentField);
		propertyDialog.setDeleteVisible(true);

		propertyDialog.setFieldData(d.toPropertyTable());

		Point p = this.boardPanel.getLocationOnScreen();
		propertyDialog.setLocation(p.x + selx, p.y + sely + 10);
		propertyDialog.setSize(240, 400);
		propertyDialog.setTypeIndex(d.getDataType());
		propertyDialog.setMaxLength(d.getLength());
		propertyDialog.setDefaultValue(d.getDefaultValue());
		propertyDialog.setFieldName(d.getName());
		propertyDialog.setVisible(true);
		if (!propertyDialog.deleted)
		{ // 如果不删除的话，修改保存到对象中：
			// A reference has the form caseId.fieldName split at the first dot: "S01.amount" looks
			// up field "amount" in case "S01"; with no dot or no matching field the reference is
			// cleared.
			if (currentField.getReference().length() != 0)
			{
				String def = currentField.getReference();
				int pos = def.indexOf(".");
				if (pos == -1)
				{
					currentField.setReference("");
					FieldEditor.getInstance().reload();
					return;
				}
				
				String fieldName = def.substring(pos + 1, def.length());
				String caseId = def.substring(0, pos);
				FieldDef parentField = testCase.findCellByRef(caseId, fieldName);
				if (parentField == null)
				{
					currentField.setReference("");
					FieldEditor.getInstance().reload();
					return;
				}
				// Only a resolved reference links the parent and marks the case modified.
				currentField.setParent(parentField);
				modified=true;
			}
			FieldEditor.getInstance().reload();
			return;
		} else
		{
			// The dialog's delete flag removes the field from the case and unmarks its cells.
			this.removeField(currentField);
			modified=true;
			FieldEditor.getInstance().reload();
		}
		
	}

	/**
	 * After the dialog closes, a delete request removes the grid, and any other non-cancelled
	 * close stores the grid again on the current screen under its own id.
	 */
	private void showGridProperties(Frame f, Grid g, int selx, int sely) {
		ColumnAttrDialog dialog =new ColumnAttrDialog(frame,g);
		dialog.setSize(670, 260);
		dialog.setLocation(280, 150);
		dialog.setVisible(true);
		if (dialog.deleteRequested) {
			removeGrid(g);
		}else {
			if (!dialog.cancelled) {
				int rowIndex = getCurrentRow();
				Screen screen = getTestCase().getScreen(rowIndex);
				getTestCase().insertExcelGrid(screen, g,g.getSid());
			}
		}
	}

	/**
	 * The status panel is refreshed only when renaming succeeds; the result reflects only whether
	 * the checked switches could be added.
	 */
	private boolean applyScreenProperties() {
		String caseId=screenDialog.getAttributeName();
		if (testCase.renameScreen(currentRow,caseId))
			showStatusPanel();
		Vector checkedItems=screenDialog.getCheckedValues();
		return testCase.getScreen(this.currentRow).addSwitches(checkedItems);
	}

	/**
	 * A right-click does nothing while the caret is shown, opens the validation dialog in verify
	 * mode, and otherwise depends on the cell: marked cells open their field or grid properties,
	 * an editable selection opens the field or grid menu, and anything else opens the screen menu.
	 */
	public void onRightClick(int row, int col, int x, int y)
	{
		if (isCaretShown())
			return;
		if (verifyMode)
		{
			showValidationDialog(frame);
			return;
		}
		if (testCase == null)
			return;
		// The selection is dropped before the properties dialog so its highlight does not stay on
		// the board.
		if (isMarked(row, col))
		{
			clearSelection(selectionMode);
			FieldDef fd = getFieldAt(row, col);
			if (fd==null) {
				Grid ng=getGridAt(row, col);
				if (ng==null)
					return;
				else {
					currentGrid=ng;
					showGridProperties(frame,ng,x,y);
				}
			}else {
				currentField = fd;
				showFieldProperties(frame, fd, x, y);
			}
		} else if (canEditAt(row, col))
		{
			// The proposed name is the label text left of the selection's start column, falling
			// back to "字段_000" when it is not a valid name.
			fieldName = readFieldTextAt(row, getSelectionPos() % 100);
			if (!IdGenerator.isValidName(fieldName))
				fieldName = "字段_000";
			// The panel's sameRow flag chooses between a single-row field and a multi-row grid.
			if (((BoardPanel) view).sameRow)
				showFieldMenu(x, y);
			else
				showGridMenu(x,y);
		} else
			showContextMenu(x, y);
	}

	/**
	 * Checks the clicked row against the start and end rows and the column against the start
	 * column plus length: for a selection at 512 with length 4, columns 12 to 15 of row 5 are
	 * inside.
	 */
	private boolean isInField(int row, int col)
	{
		if (!hasSelection())
			return false;
		if ((row < getSelectionPos() / 100)
				|| (row > getSelectionEnd() / 100)) // 没在范围内
			return false;
		if (col < getSelectionPos() % 100)
			return false;
		if (col > getSelectionPos() % 100 + getSelectionLength() - 1)
			return false;
		return true;
	}

	/**
	 * Target of the open properties dialog; set only by onRightClick.
	 */
	private FieldDef currentField;
	private Grid currentGrid;
	/**
	 * Name suggested by the last right-click on a selection; defineField uses it as is.
	 */
	private String fieldName = null;
	
	/**
	 * Builds the field from the selection's start and length, using the selected text as its
	 * default value, then drops the selection before painting the new field so the selection's
	 * highlight does not stay on the board.
	 */
	private void defineField()
	{
		if (!hasSelection())
			return;
		// 在当前选定区域定义栏位
		FieldDef f = new FieldDef();
		f.setName(fieldName);
		int sel = getSelectionPos();
		int row = sel / 100;
		int col = sel % 100;
		int len = getSelectionLength();
		f.setPosition(row, col);
		f.setLength(len);
		f.setDefaultValue(readTextBytes(row,col,len));
		this.addFieldToCase(f);
		clearSelection(selectionMode);
		drawField(f);
	}
	
	/**
	 * Adds the grid to the current screen, then marks and paints its cells.
	 */
	private void defineGrid() {
		if (!hasSelection())
			return;
		Grid g=new Grid();
		g.setBounds(((BoardPanel) view).getPressedCell(),((BoardPanel) view).getCurrentCell());
		this.addGridToCase(g);
		clearSelection(selectionMode);
		drawGrid(g);
	}

	/**
	 * The case entry is removed first; cells are unmarked and redrawn only when that succeeds, so
	 * a failed removal leaves the board unchanged.
	 */
	private boolean removeField(FieldDef f)
	{
		if (f==null)
			return false;
		int row = f.getPosition() / 100;
		int col = f.getPosition() % 100;
		int len = f.getLength();
		if (!testCase.removeCell(currentRow, f))
			return false;
		for (int i = col; i <= col + len - 1; i++) {
			this.marked[row][i] = false;
			redrawCell(row, i);
		}
		repaintView();
		return true;
	}
	
	/**
	 * Same order as removeField, over every cell in the grid's inclusive bounds.
	 */
	private boolean removeGrid(Grid g) {
		if (g==null)
			return false;
		if (!testCase.removeGrid(currentRow, g))
			return false;
		for(int i=g.startRow;i<=g.endRow;i++) {
			for(int j=g.startCol;j<=g.endCol;j++) {
				marked[i][j] = false;
				redrawCell(i, j);
			}
		}
		repaintView();
		return true;
	}
	
	private void underscoreSelection()
	{
		if (!hasSelection())
			return;
		int sel = getSelectionPos();
		int row = sel / 100;
		int col = sel % 100;
		int len = getSelectionLength();
		// The state tells whether the run is to be marked or cleared; it is stored in the case and
		// drawn on the board with the same flag.
		int res = grid.getRowState(row, col, row, col+len-1);
		if (res == STATE_NORMAL)
		{
		} else
		{
			testCase.markRegion(currentRow, row, col, row, col + len - 1, res == STATE_MARKED);
			applyAttribute(row, col, row, col + len - 1, (res == STATE_MARKED));
		}

	}

	/**
	 * Same flow as underscoreSelection, using the inverse state and attribute.
	 */
	private void inverseSelection()
	{
		if (!hasSelection())
			return;
		int sel = getSelectionPos();
		int row = sel / 100;
		int col = sel % 100;
		int len = getSelectionLength();

		int res = grid.getRowStateLong(row, col, row, col+len - 1);
		if (res == STATE_NORMAL)
		{
		} else
		{
			testCase.unmarkRegion(currentRow, row, col, row, col + len - 1, res == STATE_MARKED);
			applyInverse(row, col, row, col + len - 1, (res == STATE_MARKED));
		}
	}

	private void applyAttribute(int r1, int c1, int r2, int c2, boolean marked)
	{
		grid.setRowUnderline(r1, c1, r2, c2, marked);
		refreshRange(r1, c1, r2, c2);
	}

	private void applyInverse(int r1, int c1, int r2, int c2, boolean marked)
	{
		grid.setRowInverse(r1, c1, r2, c2, marked);
		refreshRange(r1, c1, r2, c2);
	}

	/**
	 * Redraws only row r1 from c1 to c2; r2 is not read.
	 */
	private void refreshRange(int r1, int c1, int r2, int c2)
	{
		for (int i = c1; i <= c2; i++)
		{
			redrawCell(r1, i);
		}
		repaintView();
	}

	public void setCurrentRowCleared()
	{
		currentRow = -1;
	}

	private int addFieldToCase(FieldDef f)
	{
		// 加入testCase的内存表
		return testCase.addCell(currentRow,f);
	}
	private int addGridToCase(Grid g) {
		return testCase.addGrid(currentRow,g);
	}

	/* ----对外接口函数---- */
	public boolean loadScreen(String fileName)
	{
		// Loads a board from XML at default size and takes its row and column counts as the
		// editor's.
		CharBoard board = new CharBoard(DEFAULT_ROWS, DEFAULT_COLS);
		if (!board.loadXml(fileName))
			return false;
		rows = board.getRows();
		cols = board.getCols();
		grid = board;
		redrawAll();
		return true;
	}

	public void repaintSelection()
	{
		clearSelection(selectionMode);
	}

	/**
	 * The mode must be the one the selection was drawn with, or some highlight bits stay set; for
	 * MODE_COLUMN and MODE_BLOCK no cells change and only the rectangle is reset.
	 */
	public void clearSelection(byte selMode)
	{
		if (!hasSelection())
			return;
		int x1 = selection.x;
		int y1 = selection.y;
		int x2 = x1 + selection.width;
		int y2 = y1 + selection.height;
		if (selMode == MODE_CELL)
		{
			for (int i = x1; i <= x2; i++)
			{
				for (int j = y1; j <= y2; j++)
				{
					grid.setBit(i, j, false);
					redrawCell(i, j);
				}
			}
		}
		else if (selMode == MODE_ROW)
		{
			// A multi-row stream selection covers the first row from the start column to the end,
			// every middle row fully, and the last row from column 0 to the end column.
			if (x1 < x2)
			{
				int i = x1;
				for (int j = y1; j < cols; j++)
				{
					grid.setBit(i, j, false);
					redrawCell(i, j);
				}
				for (int k = x1 + 1; k < x2; k++)
				{
					for (int l = 0; l < cols; l++)
					{
						grid.setBit(k, l, false);
						redrawCell(k, l);
					}
				}
				// 			/-------i
				// 			|.......|
				// 			\______/j
				i = x2;
				for (int j = 0; j <= y2; j++)
				{
					grid.setBit(i, j, false);
					redrawCell(i, j);
				}
			}
			else
			{
				// ......./
				// ....../
				int i = x1;
				for (int j = y1; j <= y2; j++)
				{
					grid.setBit(i, j, false);
					redrawCell(i, j);
				}
			}
		}
		// Resetting to a negative size is what makes hasSelection false afterwards.
		selection.setBounds(0, 0, -1, -1);
		fireSelectionChanged();
		repaintView();
	}

	/** 以给定颜色绘制矩形区域 */
	private void paintRange(int row, int col, int x2, int y2,Color fc, Color bc) {
		// Both corners are inclusive; the view is repainted once after all cells.
		for (int i = row; i <= x2; i++)
			for (int j = col; j <= y2; j++)
				paintCell(i, j, fc, bc);
		repaintView();
	}

	/**
	 * Applies attr with assignBit over the same cell shape as the current selection, without
	 * clearing the selection afterwards.
	 */
	public void fillSelection(boolean attr)
	{
		if (selection.width < 0 || selection.height < 0)
			return;
		int x1 = selection.x;
		int y1 = selection.y;
		int x2 = x1 + selection.width;
		int y2 = y1 + selection.height;
		if (selectionMode == MODE_CELL)
		{
			for (int i = x1; i <= x2; i++)
			{
				for (int j = y1; j <= y2; j++)
				{
					grid.assignBit(i, j, attr);
					redrawCell(i, j);
				}
			}
		}
		else if (selectionMode == MODE_ROW)
		{
			if (x1 < x2)
			{
				int i = x1;

				for (int j = y1; j < cols; j++)
				{
					grid.assignBit(i, j, attr);
					redrawCell(i, j);
				}
				for (int k = x1 + 1; k < x2; k++)
				{
					for (int l = 0; l < cols; l++)
					{
						grid.assignBit(k, l, attr);
						redrawCell(k, l);
					}
				}

				// 			/-------i
				// 			|.......|
				// 			\______/j
				i = x2;
				for (int j = 0; j <= y2; j++)
				{
					grid.assignBit(i, j, attr);
					redrawCell(i, j);
				}
			}
			else
			{
				// ......./
				// ....../
				int i = x1;
				for (int j = y1; j <= y2; j++)
				{
					grid.assignBit(i, j, attr);
					redrawCell(i, j);
				}
			}
		}
		repaintView();
	}

	/**
	 * Scans only row r1 from c1 to c2; the other rows and selMode are not read.
	 */
	private boolean hasMarkInRange(int r1, int c1, int r2, int c2, byte selMode)
	{
		for (int i = c1; i <= c2; i++)
			if (isMarked(r1, i))
				return true;
		return false;
	}

	/**
	 * Draws a selection and returns true, or returns false for off-board corners or when the first
	 * row already holds marked cells.
	 */
	public boolean selectRange(int x1, int y1, int x2, int y2,byte selMode)
	{
		// 先清除以往的选择矢量
		clearSelection(selectionMode);
		// The old selection is cleared before any check, so a rejected call still leaves nothing
		// selected.
		if (x1 < 0 || x1 >= this.rows || y1 < 0 || y1 >= this.cols)
		{
			return false;
		}
		if (x2 < 0 || x2 >= this.rows || y2 < 0 || y2 >= this.cols)
		{
			return false;
		}
		// The mode is stored before the checks below so the next clearSelection matches what was
		// drawn.
		selectionMode = selMode;
		// 交换，使x2>x1,y2>y1
		int nTmp;
		if (x2 < x1)
		{
			nTmp = x2;
			x2 = x1;
			x1 = nTmp;
		}
		if (y2 < y1)
		{
			nTmp = y2;
			y2 = y1;
			y1 = nTmp;
		}
		// A selection may not overlap an existing field or grid.
		if (hasMarkInRange(x1, y1, x2, y2, selMode))
			return false;
		// 利用右半中文字符首字节高属性易位的缺陷进行加宽选择区
		if (grid.isHighByte(x1, y1))
			if (!grid.isHighAttr(x1, y1))
				if (y1 > 0)
					y1--;
		// writeText flags the first byte of a two-byte character, so a start on an unflagged
		// second byte moves one column left and an end on a flagged first byte moves one column
		// right, keeping both halves inside.
		if (grid.isHighByte(x2, y2))
			if (grid.isHighAttr(x2, y2))
				if (y2 < grid.getCols() - 1)
					y2++;
		// 保存选择矢量
		selection.setBounds(x1, y1, x2 - x1, y2 - y1);
		// MODE_CELL highlights the full rectangle; MODE_ROW highlights a stream of text between
		// the two corners.
		if (selMode == MODE_CELL)
		{
			for (int i = x1; i <= x2; i++)
				for (int j = y1; j <= y2; j++)
				{
					grid.setBit(i, j, true);
					redrawCell(i, j);
				}
		}
		else if (selMode == MODE_ROW)
		{
			if (x1 < x2)
			{
				int i = x1;
				// ______j------
				// /----------\
				// |...........| ...=记录条目填充为不同底色
				// \-------------i
				for (int j = y1; j < cols; j++)
				{
					grid.setBit(i, j, true);
					redrawCell(i, j);
				}
				for (int k = x1 + 1; k < x2; k++)
				{
					for (int l = 0; l < cols; l++)
					{
						grid.setBit(k, l, true);
						redrawCell(k, l);
					}
				}
				// 			/-------i
				// 			|.......|
				// 			\______/j
				i = x2;
				for (int j = 0; j <= y2; j++)
				{
					grid.setBit(i, j, true);
					redrawCell(i, j);
				}
			}
			else
			{
				// ......./
				// ....../
				int i = x1;
				for (int j = y1; j <= y2; j++)
				{
					grid.setBit(i, j, true);
					redrawCell(i, j);
				}
			}
		}
		repaintView(); // 引视框对该区域进行重绘
		fireSelectionChanged();
		return true;
	}

	/** 此函数忽略字符属性, 用于非标记区域快速绘制 */
	protected void paintCell(int row, int col, Color fc, Color bc)
	{
		// Draws with fixed colours instead of the cell's own colour indexes; used to show field
		// and grid highlights.
		if (row < 0 || row >= rows)
			return;
		if (col < 0 || col >= cols)
			return;
		boolean underline = grid.isUnderline(row, col);
		byte b = grid.getChar(row, col);
		// A negative byte is one half of a two-byte character; the flagged first half draws a
		// placeholder and the following half draws the decoded character at col-1, so the pair
		// only shows correctly once the second cell is drawn.
		if (b < 0)
		{
			if (grid.isHighAttr(row, col)) // 右半
				this.boardPanel.drawShadedTile((byte) 63, row, col, fc, bc,underline);
			else
			{ // 左半
				if (col > 0 && grid.isHighAttr(row, col - 1))
				{
					byte[] cc = new byte[2];
					cc[0] = grid.getChar(row, col - 1);
					cc[1] = b;

					String text = null;
					try
					{
						text = new String(cc, 0, 2, "GB2312");
						this.boardPanel.drawCharTile(text.charAt(0), row, col - 1, fc,
								bc, underline);
					}
					catch (Exception e)
					{
						this.boardPanel.drawShadedTile((byte) 63, row, col, fc,
								bc, underline);
					}
				}
				else
					this.boardPanel.drawShadedTile((byte) 63, row, col, fc, bc,
							underline);
			}
		}
		else if (grid.isHighAttrSet(row, col))
			this.boardPanel.drawBorderedTile(b, row, col, fc, bc, underline);
		else
			this.boardPanel.drawShadedTile(b, row, col, fc, bc,underline);
	}

	/** 注意：此方法为基类覆盖方法。 */
	@Override
	protected void redrawCell(int row, int col)
	{
		// Draws one cell with its own colours and attributes; any redraw of a run must reach the
		// second half of a two-byte character for that character to appear.
		if (row < 0 || row >= rows)
			return;
		if (col < 0 || col >= cols)
			return;
		byte fc = grid.getFgIndex(row, col);
		byte bc = grid.getBgIndex(row, col);
		// Colours swap when exactly one of isInverse and check holds, so applying both leaves the
		// normal colours.
		if (grid.isInverse(row, col) ^ grid.check(row, col))
		{
			byte tmp = fc;
			fc = bc;
			bc = tmp;
		}
		boolean underline = grid.isUnderline(row, col);
		boolean isMod2 = grid.test(row, col);
		int emx = 1;
		// Cells for which test holds get a red shadow; all other cells take the foreground colour.
		Color shadowColor = isMod2 ? red : grid.getColor(fc);
		byte b = grid.getChar(row, col);
		if (b < 0)
		{ //汉字处理
			if (grid.isHighAttr(row, col)) // 右半(高字节)
				this.boardPanel.drawSymbol((byte) 63, row, col, grid
						.getColor(fc), grid.getColor(bc), underline, shadowColor);
			else
			{ // 左半
				if (col > 0 && grid.isHighAttr(row, col - 1))
				{
					byte[] cc = new byte[2];
					cc[0] = grid.getChar(row, col - 1);
					cc[1] = b;
					String text = null;
					try
					{
						text = new String(cc, 0, 2, "GB2312");
						this.boardPanel.drawChar(text.charAt(0), row, col - 1, grid
								.getColor(fc), grid.getColor(bc),underline, shadowColor);
					}
					catch (Exception e)
					{
						this.boardPanel.drawSymbol((byte) 63, row, col, grid
								.getColor(fc), grid.getColor(bc),
								underline, shadowColor);
					}
				}
				else
					this.boardPanel.drawSymbol((byte) 63, row, col, grid
							.getColor(fc), grid.getColor(bc), underline, shadowColor);
			}
		}
		else if (grid.isHighAttrSet(row, col))
			this.boardPanel.drawKey(b, row, col, grid.getColor(fc), grid
					.getColor(bc), underline, shadowColor);
		else
			this.boardPanel.drawSymbol(b, row, col, grid.getColor(fc), grid
					.getColor(bc), underline, shadowColor);
	}

	private boolean hasSelection()
	{
		if (selection.width < 0 || selection.height < 0)
			return false;
		return true;
	}

	/**
	 * 以row*100+col 为起始位置
	 */
	private int getSelectionPos()
	{
		// Returns 0 with no selection, which is the same value as a selection at row 0, column 0.
		if (!hasSelection())
			return 0;
		return selection.x * 100 + selection.y;
	}

	/** 同上获得矢量结束点编码 */
	private int getSelectionEnd()
	{
		// The end point is encoded like the start: start 512 with 0 extra rows and 3 extra columns
		// gives 515.
		return ((selection.x + selection.width) * 100 + (selection.y + selection.height));
	}

	/**
	 * 以字符单元为基本编码
	 */
	private int getSelectionLength()
	{
		// Counts columns of the selection only, never rows.
		if (!hasSelection())
			return 0;
		return selection.height + 1;
	}

	/**
	 * Pads with spaces up to width by the platform default byte length of text.
	 */
	private String padText(String text, int width)
	{
		if (text == null)
			return TextUtils.spaces(width);
		else
			return text + TextUtils.spaces(width - text.getBytes().length);
	}

	/**
	 * Keeps whole characters while their total GB2312 byte length stays within length: with limit
	 * 5 and one-, one-, two-, two-byte characters the totals are 1, 2, 4, 6, so the fourth is
	 * dropped and the first three kept.
	 */
	private String truncateText(String text, int length)
	{
		if ((text == null) || text == "")
			return text;
		try
		{
			int len = text.length();
			int y = 0, x = 0;
			byte b[];
			String c;
			boolean bOverBound = false;
			while ((x < len) && !bOverBound)
			{
				// 每一个字节，代表一个长度单元
				c = text.substring(x, x + 1);
				b = c.getBytes("GB2312");
				y += b.length;
				x++;
				if (y > length)
					bOverBound = true;
			}
			// Only the character whose bytes went past the limit is removed.
			if (bOverBound)
				x--;
			return text.substring(0, x);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private String readSelectedText()
	{
		// 获得选择字段的内容，用于当前修改内容
		if (!hasSelection())
			return null;
		// Reads the selection's columns on its first row only.
		int pos = getSelectionPos();
		int nRow = pos / 100;
		int nCol = pos % 100;
		int nLength = getSelectionLength();
		byte[] cc = new byte[nLength];
		for (int i = 0; i < nLength; i++)
		{
			cc[i] = screen.getChar(nRow, nCol + i);
		}
		try
		{
			return new String(cc, 0, nLength, "GB2312");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * 读取指定位置左侧的标签文字，用作字段名.
	 */
	private String readFieldTextAt(int row, int col)
	{
		// 向前扫描识别到:的前后字符，区域定义为字段;
		int x = col - 1;
		// 第一步，找到字段末端（冒号）
		while ((x >= 0)
				&& (grid.isSpace(row, x) || grid.isColon(row, x)))
		{
			x--;
		}
		// The scan starts at col-1 and steps left over cells that pass isSpace or isColon; with
		// none of anything else left on the row there is no label and null is returned.
		if (x < 0)
			return null;
		// 扫描下一个非空格字符，进入下一步：
		if (grid.isIdentifierChar(row, x))
		{ // 识别bytes数组[yyy-xxx]
			// Before any space the scan takes every identifier cell; after the first space it
			// stops once it is 8 cells from x, and a non-identifier non-space cell stops it at
			// once. If columns 2 to 5 are identifier cells and column 1 is a space with x at 5, y
			// runs to -1, is clamped to 0, and cells 2 to 5 are copied.
			int y = x - 1;
			boolean bSplit = false;
			// 遇到空格后最多再遍历八个字节
			while ((y >= 0) && ((bSplit && (x - y) < 8) || !bSplit))
			{
				if (!grid.isIdentifierChar(row, y))
				{ // 非字母
					if (grid.isSpace(row, y))
						bSplit = true;
					else
						break;
				}
				y--;
			}
			if (y < 0)
				y = 0;
			// Only identifier cells between y and x are copied, so spaces and the stopping cell
			// are left out of the name.
			if (y < x)
			{
				byte cc[] = new byte[x - y + 1];
				int z = 0;
				for (int i = 0; i < x - y + 1; i++)
					if (grid.isIdentifierChar(row, y + i))
						cc[z++] = grid.getChar(row, y + i);
				try
				{
					return new String(cc, 0, z, "GB2312");
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * 选择矢量包含字段单元的实现细节
	 */
	private boolean selectFieldAt(int nRow, int nCol)
	{
		// A click on a non-identifier cell selects nothing and returns false.
		if (!grid.isIdentifierChar(nRow, nCol))
			return false;
		// 确定最左端
		int y = nCol;
		// The left edge is the first identifier cell of the run; reaching column 0 leaves y at -1,
		// which is clamped to 0 below.
		while (y >= 0)
		{
			if (!grid.isIdentifierChar(nRow, y))
			{
				y++;
				break;
			}
			y--;
		}
		// The right edge is found the same way and clamped to the last column; the result is a
		// one-row MODE_CELL selection.
		if (y < 0)
			y = 0;

		// 确定最右端
		int x = nCol;
		while (x < grid.getCols())
		{
			if (!grid.isIdentifierChar(nRow, x))
			{
				x--;
				break;
			}
			x++;
		}
		if (x >= grid.getCols())
			x = grid.getCols() - 1;
		// 加亮选区
		this.selectRange(nRow, y, nRow, x, MODE_CELL);
		return true;
	}

	/**
	 * Selects the run of underlined cells around the click on the same row, bounded as in
	 * selectFieldAt.
	 */
	private void selectWordAt(int nRow, int nCol)
	{
		// 确定最左端
		int y = nCol;
		while (y >= 0)
		{
			if (!grid.isUnderline(nRow, y))
			{
				y++;
				break;
			}
			y--;
		}
		if (y < 0)
			y = 0;
		// 确定最右端
		int x = nCol;
		while (x < grid.getCols())
		{
			if (!grid.isUnderline(nRow, x))
			{
				x--;
				break;
			}
			x++;
		}
		if (x >= grid.getCols())
			x = grid.getCols() - 1;

		// 加亮选区
		this.selectRange(nRow, y, nRow, x, MODE_CELL);
	}

	/**
	 * Despite the name, selects the horizontal run of inverse cells around the click on the same
	 * row.
	 */
	private void selectVerticalAt(int nRow, int nCol)
	{
		// 确定最左端
		int y = nCol;
		while (y >= 0)
		{
			if (!grid.isInverse(nRow, y))
			{
				y++;
				break;
			}
			y--;
		}
		if (y < 0)
			y = 0;
		// 确定最右端
		int x = nCol;
		while (x < grid.getCols())
		{
			if (!grid.isInverse(nRow, x))
			{
				x--;
				break;
			}
			x++;
		}
		if (x >= grid.getCols())
			x = grid.getCols() - 1;
		// 加亮选区
		this.selectRange(nRow, y, nRow, x, MODE_CELL);
	}

	/**
	 * Dispatches popup and dialog commands by their action command string; most branches that
	 * change the case also set modified.
	 */
	public void actionPerformed(ActionEvent e) {
		String command=e.getActionCommand();
	    if (command == "definefield")
		{
			defineField();
			FieldEditor.getInstance().reload();
			this.modified=true;
		}
		else if (command == "definegrid")
		{
			defineGrid();
			modified=true;
		}
		else if (command == "underscore")
		{
			underscoreSelection();
			clearSelection(selectionMode);
			modified=true;
		}
		else if (command == "inverse")
		{
			inverseSelection();
			clearSelection(selectionMode);
			modified=true;
		}
		else if (command == "changechars")
		{
			// 当前打开的对话框，返回：编辑内容/放弃/无动作
			int sel = getSelectionPos();
			int row = sel / 100;
			int col = sel % 100;
			String oldText = readSelectedText();
			oldText=TextUtils.trimTrailing(oldText);
			String message = null;
			// The message shows the old text, if any, and the maximum length; longer input is cut
			// to fit.
			if ((oldText == null) || (oldText == ""))
			{
				message = "原内容为空\n新内容限制长度为" + getSelectionLength()
						+ ", 超出部分将被截断";
			}
			else
			{
				message = "原内容： " + oldText + "\n" + "新内容限制长度为"
						+ getSelectionLength() + ", 超出部分将被截断";
			}

			JOptionPane dialog = new JOptionPane(message,
                    JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			dialog.setWantsInput(true);
			dialog.setInitialSelectionValue(oldText);
			final String title = "修改选定区内容";
			JDialog dd = dialog.createDialog(frame, title);
			FontUtil.applyDefaultFont(dd);
			dd.pack();
			dd.setVisible(true);

			Object status = dialog.getValue();
			// Only OK with a non-empty string changes the board; cancel, closing the dialog or
			// empty input leaves it as it was.
			if (status != null && status instanceof Integer)
			{
				int res = ((Integer) status).intValue();
				if (res == JOptionPane.OK_OPTION)
				{

					Object ret = dialog.getInputValue();
					if (ret instanceof String)
					{
						String input = (String) ret;
						if ((input == null) || (input.length() <= 0))
						{ // 提示，输入不能为空
						}
						else
						{
							// 将输入内容依据申请长度整理一下，写两遍:
							String newText = truncateText(input, getSelectionLength());
							// Cutting then padding gives exactly the selection's width, so old
							// characters past the new text are overwritten with spaces.
							newText = padText(newText, getSelectionLength());
							// Written to the live board and to the stored screen of the current
							// row; without the second write the change would vanish on the next
							// loadRow.
							this.writeText(grid, row, col, newText);
							this.writeText(this.getScreenLayer(currentRow),row, col, newText);
							repaintSelection();
						}
					}
				}
			}
		}
		else if (command == "changeforecolor")
		{
			int sel = getSelectionPos();
			int row = sel / 100;
			int col = sel % 100;
			int len = getSelectionLength();
			// The chooser starts at the colour of the selection's first cell.
			Color old = screen.getColor(screen.getFgIndex(row, col));
			JColorChooser chooser = new JColorChooser(old);
			ColorChooserListener listener = new ColorChooserListener(chooser,row, col, len);
			JDialog dd = JColorChooser.createDialog(frame, "选择字体颜色",true, chooser, listener, null);
			FontUtil.applyDefaultFont(dd);
			dd.pack();
			dd.setVisible(true);
			this.modified=true;
		}
		else if (command == "tsfproperty") {
			this.showScreenProperties(this.frame);
			this.modified=true;
		}
		else if (command == "tsfLeaveScreenCon") {
			int sel = getSelectionPos();
			int row = sel / 100;
			int col = sel % 100;
			String text = readTextBytes(row, col,getSelectionLength());
			Screen screen = testCase.getScreen(this.getCurrentRow());
			// Switch 1 collects leave-screen conditions; each adds a confirm step of the selected
			// text at its position, creating the switch on first use.
			SwitchDef condition = screen.findSwitch(1);
			if (condition != null)
				condition.addConfirm(new ConfirmStep(row, col , text));
			else {
				condition = new SwitchDef(1);
				condition.addConfirm(new ConfirmStep(row, col , text));
				screen.putSwitch(condition);
			}
			this.showScreenProperties(frame);
		}
		else if (command == "tsfConfirmScreenCon") {
			int sel = getSelectionPos();
			int row = sel / 100;
			int col = sel % 100;
			String text = readTextBytes(row, col,getSelectionLength());
			Screen screen = testCase.getScreen(this.getCurrentRow());
			// Same as above, but for switch 0, the optional-screen conditions.
			SwitchDef condition = screen.findSwitch(0);
			if (condition != null)
				condition.addConfirm(new ConfirmStep(row, col , text));
			else {
				condition = new SwitchDef(0);
				condition.addConfirm(new ConfirmStep(row, col , text));
				screen.putSwitch(condition);
			}
			this.showScreenProperties(frame);
		}
		else if (command == "vlwok") {
			drawVerifyMessage();
		}
		else if (command == "tsfpwok") {
			if (applyScreenProperties()) {
				screenDialog.dispose();
				CaseTreePanel.getInstance().refreshView();
			}
		}
		else if (command == "tsfpwcancel") {
			screenDialog.dispose();
		}
		else if (command == "screenproperty") {
			showScreenProperties(frame);
		}
		else if (command == "clearallflds") {
			clearAllFields();
			modified=true;
		}
		else if (command == "inputscreen") {
			setInOut(0);
			CaseTreePanel.getInstance().refreshView();
			modified=true;
		}
		else if (command == "outputscreen") {
			setInOut(1);
			CaseTreePanel.getInstance().refreshView();
			modified=true;
		}
		else if (command == "cutscreen") {
			// Cut is copy followed by delete of the shown screen.
			copyRow(currentRow);
			deleteRow(currentRow);
			CaseTreePanel.getInstance().refreshView();
			modified=true;
		}
		else if (command == "copyscreen") {
			copyRow(currentRow);
			modified=true;
		}
		else if (command == "pastescreen") {
			pasteRow();
			CaseTreePanel.getInstance().refreshView();
			modified=true;
		}
		else if (command == "deletescreen") {
			deleteRow(currentRow);
			CaseTreePanel.getInstance().refreshView();
			modified=true;
		}
		else if (command == "createScreenScript") {
			this.getTestCase().getScreen(currentRow).insertBshScript();
		}
		else if (command == "createTestCaseScript") {
			// Generates a script for every screen of the case.
			for(int i=0;i<testCase.getScreenCount();i++) {
				testCase.getScreen(i).insertBshScript();
			}
			return;
		}
	}

	/**
	 * Applies the chosen colour when the chooser dialog is confirmed; the target run is fixed when
	 * the dialog opens.
	 */
	class ColorChooserListener implements ActionListener
	{
		private JColorChooser chooser;
		private int row;
		private int column;
		private int width;
		private Color originalColor; // 原始颜色

		public ColorChooserListener(JColorChooser chooser, int row, int column, int width)
		{
			this.chooser = chooser;
			this.row = row;
			this.column = column;
			this.width = width;
			originalColor = chooser.getColor();
		}

		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			Color newColor = chooser.getColor();
			// Choosing the original colour again writes nothing; the selection is cleared in both
			// cases.
			if (newColor != null && !newColor.equals(originalColor))
			{
				paintSelection(newColor, row, column, width);
			}
			repaintSelection();
		}
	}

	/**
	 * Removes every field of the current screen and clears all marks, then redraws the board so
	 * the field colours disappear.
	 */
	private void clearAllFields()
	{
		testCase.getScreen(this.getCurrentRow()).clearFields();
		for (int i = 0; i < DEFAULT_ROWS; i++)
		{
			for (int j = 0; j < DEFAULT_COLS; j++)
			{
				this.marked[i][j] = false;
				redrawCell(i, j);
			}
		}
		refreshRange(0, 0, DEFAULT_ROWS - 1, DEFAULT_COLS - 1);
		repaintView();
	}

	/**
	 * 拷贝屏幕数据到剪贴板
	 */
	public boolean copyRow(int startRow)
	{
		// Stores a clone of the screen under code 0.
		if (testCase == null)
			return false;
		Screen ds = testCase.getScreen(startRow);
		if (ds == null)
			return false;
		clipboard.set(0, ds.clone());
		return true;
	}

	/**
	 * Stores o under code 1, which pasteRow reads as a Vector of Screen objects.
	 */
	public boolean setClipboard(Object o)
	{
		if (testCase == null)
			return false;
		clipboard.set(1, o);
		return true;
	}

	/**
	 * Inserts clipboard screens at the current row and shows the first inserted one; a current row
	 * of -1 is moved to 0 first.
	 */
	public boolean pasteRow()
	{
		if (clipboard.isEmpty())
			return false;
		if (testCase == null)
			return false;
		// A fresh clone() result is inserted on every paste, so the clipboard entry itself is
		// never inserted.
		if (currentRow < 0)
			currentRow = 0;

		if (clipboard.getCode() == 0)
		{
			if (testCase.insertScreen(currentRow, (Screen) (((Screen) clipboard
					.getValue()).clone())))
			{
				if (!loadRow(currentRow))
					return false;
				return true;
			}
			return false;
		}
		else if (clipboard.getCode() == 1)
		{
			// Screens are inserted last to first at the same index, so [A, B, C] ends up as A, B,
			// C; a failed insert stops the loop with the earlier ones already inserted.
			int i = ((Vector) clipboard.getValue()).size() - 1;
			for (; i >= 0; i--)
			{
				Screen ds = (Screen) ((Screen) ((Vector) clipboard.getValue())
						.get(i)).clone();
				if (testCase.insertScreen(currentRow, ds))
				{
				}
				else
				{
					return false;
				}
			}
			if (!loadRow(currentRow))
				return false;
			return true;
		}
		return true;
	}

	/**
	 * After removal the current index stays put, moving back one only when it was the last screen:
	 * with 3 screens, deleting index 2 leaves row 1 shown; deleting the only screen shows the
	 * caret instead.
	 */
	public boolean deleteRow(int startRow)
	{
		if (testCase == null)
			return false;
		if (testCase.getScreenCount() == 0)
			return false;
		if ((startRow < 0) || (startRow >= testCase.getScreenCount()))
			return false;

		if (testCase.removeScreen(startRow))
		{
			if (testCase.getScreenCount() == 0)
			{
				setCaretVisible(true);
				return true;
			}
			if (currentRow == testCase.getScreenCount())
			{
				currentRow = testCase.getScreenCount() - 1;
			}
			if (!loadRow(currentRow))
				return false;
			return true;
		}
		return false;
	}

	/**
	 * The screen's type is copied to its fields as well: type 1 gives fields type 1, any other
	 * type gives 0; grids are left as they are.
	 */
	private void setInOut(int type)
	{
		if (testCase == null)
			return;
		// 设置当前屏幕的输入/输出类型
		Screen s = testCase.getScreen(currentRow);
		if (s == null)
			return;
		s.setType(type);
		int ftype=(type==1)?1:0;
		Vector v=s.getItems();
		for(int i=0;i<v.size();i++) {
			Object o=v.get(i);
			if (o instanceof Grid)
				continue;
			FieldDef f=(FieldDef)o;
			f.setType(ftype);
		}
	}

	/**
	 * Colours both the live board and the stored screen so the change persists across loadRow.
	 */
	private void paintSelection(Color fc, int startRow, int startCol,int width)
	{
		fillColor(grid, startRow, startCol, width, fc);
		fillColor(getScreenLayer(currentRow), startRow, startCol, width, fc);
	}

	private ScreenBuffer getScreenLayer(int screenIndex)
	{
		return testCase.getScreenData(screenIndex);
	}

	/**
	 * Finds the case's directory through the project registry by case name; returns null when the
	 * registry fails to load or has no such project.
	 */
	private String findCaseDirectory() {
		ProjectRegistry reg = new ProjectRegistry();
		if (!reg.load())
			return null;
		Profile profile = reg.findProject(caseName);
		if (profile == null)
			return null;
		return profile.getDirectory();
	}


}
