/*
 * Holds mutable console settings, text attribute flags and two counters, the pending count and the
 * scroll offset, which callers change through setters and read through getters. The constructor
 * calls reset, so a new instance starts with 80 columns, a buffer size of 1024, 10 lines and every
 * attribute off.
 */
package norbero.console;

public class ConsoleState {
	int columns;
	int bufferSize;
	public int leftMargin;
	public int rightMargin;
	public int topMargin;
	public int cursorColumn;
	public int lines;
	public int tabSize;
	public int wordWrap;
	public boolean bold;
	public boolean italic;
	public boolean underline;
	public boolean blink;
	public boolean reverse;
	int pendingCount;
	int scrollOffset;
	boolean echo;

	public ConsoleState() {
		reset();
	}

	/**
	 * Leaves the margins, tabSize and wordWrap untouched, so they keep whatever value was last
	 * assigned.
	 */
	public void reset() {
		columns = 80;
		bufferSize = 1024;
		bold = false;
		italic = false;
		underline = false;
		blink = false;
		reverse = false;
		pendingCount = 0;
		scrollOffset = 0;
		lines = 10;
		cursorColumn = 0;
		echo = false;
	}

	public void setPadding(int n) {
	}

	/**
	 * Refuses any width above 255 by returning false and keeping the old value.
	 */
	public boolean setColumns(int cols) {
		if (cols > 255) {
			return false;
		}
		columns = cols;
		return true;
	}

	public void setEcho(boolean b) {
		echo = b;
	}

	/**
	 * A value above columns is ignored, while a value equal to columns (80 after reset) is kept.
	 */
	public void setCursorColumn(int c) {
		if (c <= columns) {
			cursorColumn = c;
		}
	}

	public void setLines(int n) {
		lines = n;
	}

	public void flush() {
	}

	public void increasePendingCount() {
		pendingCount++;
	}

	public void incrementScrollOffset() {
		scrollOffset++;
	}

	public void setPendingCount(int n) {
		pendingCount = n;
	}

	public void setScrollOffset(int n) {
		if (n >= 0) {
			scrollOffset = n;
		}
	}

	/**
	 * Clamps at zero, so decreasing a count of 0 leaves it at 0.
	 */
	public void decreasePendingCount() {
		pendingCount--;
		if (pendingCount < 0) {
			pendingCount = 0;
		}
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	public int getPendingCount() {
		return pendingCount;
	}
}
