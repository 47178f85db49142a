/*
 * Draws a terminal-style cell grid and turns mouse input into cell selections on its
 * TestCaseEditor. A pixel point maps to a packed cell number, row times 100 plus column, which the
 * handlers split back into row and column before calling the controller. A press starts a one-cell
 * selection and drags grow it from the pressed cell to the current one. A release with no drag in
 * between clears it. The fields dragging, clickMode, pressedCell and currentCell carry this state
 * between events. The draw methods paint a base tile, then overlay glyph strokes or text.
 */
package norbero.casedit;

import norbero.grid.ByteRange;
import norbero.grid.RangeList;
import norbero.input.ScreenCanvas;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import org.w3c.dom.Node;

/**
 * 标准用户接口展示。
 * 
 * 继承于{@link norbero.input.ScreenCanvas}，不关心键盘事件，只关心鼠标事件。
 * */
public class BoardPanel extends ScreenCanvas {
	private final int margin = 5;

	/**
	 * 跟起始点的关系。行号是否一致？
	 * @see onMouseDragged
	 * */
	public boolean sameRow = true;
	
	/** 是否正在拖动选择。 */
	private boolean dragging = false;

	/** 按下后尚未拖动。 */
	private boolean clickMode = true;

	/** 鼠标按下时的灵格坐标。 */
	private java.awt.Point pressedCell;

	/** 当前鼠标的灵格坐标。 */
	private java.awt.Point currentCell;

	/**
	 * 我的父容器。
	 * */
	private TestCaseEditor controller;

	private java.util.ArrayList highlightList = null;

	/**
	 * Every mouse listener registered so far, including any the superclass constructor added, is
	 * removed so that only PressListener handles button events here.
	 */
	public BoardPanel(TestCaseEditor c, int rows, int columns) {
		super(c, rows, columns);
		controller = c;
    // 替换鼠标侦听器
		java.awt.event.MouseListener[] ms = getMouseListeners();
		for (int i = 0; i < ms.length; i++) {
			removeMouseListener(ms[i]);
		}
		addMouseListener(new PressListener(this));
    addMouseMotionListener(new BoardMouseMotionListener(this));
	}

	/**
	 * This constructor leaves controller null and attaches no listeners, so handlers that call
	 * controller must not be reached on a panel built this way.
	 */
	public BoardPanel(Node node) {
		super(null, 24, 80);
	}

	public Point getCurrentCell() {
	    return currentCell;
	}
	
	public Point getPressedCell() {
	    return pressedCell;
	}

	public void drawSymbol(byte symbol, int row, int column, Color fc, Color bc,
			boolean underline, Color bg) {
		drawShadedTile(symbol, row, column, fc, bc, underline);
		// A byte symbol is signed, so values of 128 and above are negative and get only the shaded
		// tile.
		if (symbol < 0)
			return;
		RangeList glyph = asciiGlyphs[symbol];
		// isEnabled picks the stroke direction: when true each range is a horizontal segment on
		// pixel row ln from x st to en, otherwise a vertical segment on pixel column ln.
		boolean vertical = glyph.isEnabled();  
		byte length = glyph.getCapacity();
		int xo = MARGIN + (CELL_WIDTH * column);
		int yo = MARGIN + (CELL_HEIGHT * row);
		byte ln, st, en;
		// The background is filled first so the strokes land on top; when bg equals fc the overlay
		// is skipped, since strokes in that colour would not show.
		if (! bg.equals(fc)) {  
			fillCell(true, xo, yo, bg);
			graphics.setColor(fc);
			for (int i = 0; i < length; i++) {
				ByteRange range = glyph.getRange(i);
				ln = range.getRow();
				st = range.getStart();
				en = range.getEnd();
				if (vertical) {
					graphics.drawLine(xo + st, yo + ln, xo + en, yo + ln);
				} else {
					graphics.drawLine(xo + ln, yo + st, xo + ln, yo + en);
				}
			}
		}
	}

	public void drawKey(byte key, int row, int column, Color fc, Color bc,
		boolean underline, Color bg) {
		drawBorderedTile(key, row, column, fc, bc, underline);  
		if (key < 0)
			return;
		int k;
		// Only the eleven letters below have line glyphs, mapped to letterGlyphs indexes 0 to 10;
		// any other key keeps just the bordered tile.
		switch (key) {
		case 113: // q
			k = 0;
			break;
		case 120: // x
			k = 1;
			break;
		case 108: // l
			k = 2;
			break;
		case 107: // k
			k = 3;
			break;
		case 109: // m
			k = 4;
			break;
		case 106: // j
			k = 5;
			break;
		case 97: // a
			k = 6;
			break;
		case 98: // b
			k = 7;
			break;
		case 99: // c
			k = 8;
			break;
		case 100: // d
			k = 9;
			break;
		case 101: // e
			k = 10;
			break;
		default:
			return;
		}
		RangeList glyph = letterGlyphs[k];
		boolean vertical = glyph.isEnabled();  
		byte length = glyph.getCapacity();
		int xo = MARGIN + (CELL_WIDTH * column);
		int yo = MARGIN + (CELL_HEIGHT * row);
		byte ln, st, en;
		if (! bg.equals(fc)) {
			fillCell(true, xo, yo, bg);
			graphics.setColor(fc);
			for (int i = 0; i < length; i++) {
				ByteRange range = glyph.getRange(i);
				ln = range.getRow();
				st = range.getStart();
				en = range.getEnd();
				if (vertical) {
					graphics.drawLine(xo + st, yo + ln, xo + en, yo + ln);
				} else {
					graphics.drawLine(xo + ln, yo + st, xo + ln, yo + en);
				}
			}
		}
	}

	public void drawChar(char ch, int row, int column, Color fc, Color bc,
			boolean underline, Color bg) {
		drawCharTile(ch, row, column, fc, bc, underline);
		// Characters below 256 are fully drawn by drawCharTile; only wider characters are rendered
		// as text, with the baseline 14 pixels below the cell top.
		if (ch < 256)
			return;
		int xo = MARGIN + CELL_WIDTH * column;
		int yo = MARGIN + CELL_HEIGHT * row;
		if (! bg.equals(fc)) {
			fillCell(false, xo, yo, bg);
			graphics.setColor(fc);
			graphics.drawString(String.valueOf(ch), xo, yo + 14);
		}
	}

	public void onMouseMoved(MouseEvent ev) {
		int cell = cellAt(ev.getPoint());
		if (-1 != cell) {
			controller.showPositionAt(cell / 100, cell % 100);
		}
	}



	public void onMousePressed(MouseEvent ev) {
		beginPress(ev.getPoint());
	}

	public void onMouseReleased(MouseEvent ev) {
		// clickMode is still true when no drag event came between press and release, so a plain
		// click ends by clearing the selection.
		if (clickMode) {
			sameRow = true;
			cancelDrag();
		} else
			dragTo(ev.getPoint());
	}

	public void onClick(MouseEvent ev) {
		controller.clearSelection(TestCaseEditor.MODE_CELL);
		if (! focused) {
			requestFocus();
			focused = true;
		}
		beginPress(ev.getPoint());
	}

	public void onDoubleClick(MouseEvent ev) {
		int cell = cellAt(ev.getPoint());
		if (-1 != cell) {
			controller.selectAt(cell / 100, cell % 100);
		}
	}

	public void onMouseDragged(MouseEvent ev) {
		clickMode = false;
		continueDrag(ev.getPoint());
		int cell = cellAt(ev.getPoint());
		if (-1 != cell) {
			controller.showPositionAt(cell / 100, cell % 100);
		}
	}

	public void onRightClick(MouseEvent ev) {
		int cell = cellAt(ev.getPoint());
		if (-1 != cell) {
			controller.onRightClick(cell / 100, cell % 100, ev.getPoint().x, ev
					.getPoint().y);
		}
	}

	@Override
	protected void onFocusGained(FocusEvent ev) {
	}



	/**
	 * 获得指定的灵格坐标。
	 * @return -1 找不到。
	 * */
	private int cellAt(java.awt.Point p) {
		// Example: a point at x = MARGIN + 2 * CELL_WIDTH + 1 and y = MARGIN + 3 * CELL_HEIGHT
		// yields row 3, column 2, returned as 302.
		int x = p.x;
		int y = p.y;
		if (x < MARGIN || x >= pixelWidth || y < MARGIN || y >= pixelHeight) {
			return -1;
		} else {
			int row = (y - MARGIN) / CELL_HEIGHT;
			int col = (x - MARGIN) / CELL_WIDTH;
			// Row and column are also checked against the grid size before packing; the packed
			// value decodes correctly only while columns stays below 100.
			if (row < 0 || row >= rows || col < 0 || col >= columns) {
				return -1;
			} else
				return (row * 100 + col);
		}
	}

	private void beginPress(java.awt.Point p) {
		dragging = true;
		clickMode = true;
		int cell = cellAt(p);
		if (-1 != cell) {
			// The Point holds the row in x and the column in y; the pressed cell starts as a
			// one-cell selection.
			pressedCell = new java.awt.Point(cell / 100, cell % 100); // 把行列颠倒
			currentCell = pressedCell;
			// If the controller refuses the selection, dragging stays false and later drag events
			// for this press are ignored.
			if (! controller.selectRange(pressedCell.x, pressedCell.y,
				currentCell.x, currentCell.y, TestCaseEditor.MODE_CELL)) {
				dragging = false; // 拖动失败
			}
		} else {
			dragging = false;  
		}
	}

	/**
	 * 继续拖动，实现类似Excel的功能。
	 * */
	private void continueDrag(java.awt.Point p) {
		// Example: pressed at (2, 5), dragging to (2, 9) sets sameRow and selects (2, 5)-(2, 9);
		// moving on to (4, 9) clears sameRow and selects (2, 5)-(4, 9).
		if (dragging) {
			int cell = cellAt(p);
			if (-1 != cell) {
				java.awt.Point next = new java.awt.Point(cell / 100, cell % 100); // 把行列颠倒
				if (pressedCell.x == next.x) { // 鼠标开始在横行移动
					sameRow = true;
				} else
					sameRow = false;
				// The controller is called only when the pointer enters a different cell, not on
				// every motion event.
				if (! next.equals(currentCell)) {
					currentCell = next;
					if (pressedCell.x == next.x) { // 鼠标开始在横行移动
						sameRow = true;
					} else
						sameRow = false;
					if (sameRow)
						currentCell.x = pressedCell.x;
					else
						currentCell.x = next.x;
					if (! controller.selectRange(pressedCell.x, pressedCell.y,
							currentCell.x, currentCell.y, TestCaseEditor.MODE_CELL)) {
						dragging = false; // 拖动失败
					}
				}
			} else {
				// Leaving the grid ends the drag for the rest of this press, even if the pointer
				// comes back.
				dragging = false; // 拖动失败
			}
		}
	}

	/**
	 * 与continueDrag功能相同。
	 * */
	private void dragTo(java.awt.Point p) {
		continueDrag(p);
	}

	/**
	 * 放开鼠标，而没有拖出去。
	 * */
	private void cancelDrag() {
		controller.clearSelection(TestCaseEditor.MODE_CELL);
		dragging = false;
	}
	
}
