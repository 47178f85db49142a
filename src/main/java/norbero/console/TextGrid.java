/*
 * Keeps a fixed rows-by-columns byte grid, filled with spaces and with '*' in its four corners,
 * which setCell writes into and toString renders line by line. A negative byte is read as the
 * first half of a two-byte GB2312 character and decoded together with the byte after it. printText
 * decodes a caller's byte range the same way and prints it after a location header taken from a
 * ConsoleState.
 */
package norbero.console;

public class TextGrid {
	private int rows;
	private int columns;
	private byte[][] cells;

	public TextGrid(int rows, int columns) {
		this.rows = rows;
		this.columns = columns;
		initCells();
		emptyHook();
	}

	/**
	 * Returns false and leaves the grid unchanged when either index falls outside the grid.
	 */
	public boolean setCell(byte x, int row, int column) {
		// row:0,1,2,....,rows-1
		// column:0,1,2,....,columns-1
		if (row < 0 || row >= rows) {
			return false;
		}
		if (column < 0 || column >= columns) {
			return false;
		}
		cells[row][column] = x;
		return true;
	}

	public int getRowCount() {
		return getRows();
	}

	public int getColumnCount() {
		return getColumns();
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	public String toString() {
		String str = "";
		String gbChar;
		// 逐行打印,空位为空格(0x20);负字节按GB2312双字节解码
		byte[] b = new byte[2];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				// A negative byte in the last column has no byte after it, so reading j + 1
				// throws. The catch then appends "??" and the row ends.
				if ((cells[i][j] < 0) && (j < columns)) {
					try {
						b[0] = cells[i][j];
						b[1] = cells[i][j + 1];
						gbChar = new String(b, 0, 2, "GB2312");
						str = str + gbChar;
						j++;
					} catch (Exception e) {
						str = str + "??";
						j++;
					} finally {
					}
				} else {
					str = str + (char) cells[i][j];
				}
			}
			str = str + "\r\n";
		}
		return str;
	}

	private void initCells() {

		cells = new byte[rows][columns];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				cells[i][j] = ' ';
			}
		}
		// The corners are set after the space fill. With a single row or a single column, two
		// corners fall on the same cell.
		cells[0][0] = '*';
		cells[0][columns - 1] = '*';
		cells[rows - 1][0] = '*';
		cells[rows - 1][columns - 1] = '*';

	}

	private void emptyHook() {

	}

	public void printText(byte[] cells, int start, int end, ConsoleState state) {
		String gbChar;
		byte[] b = new byte[2];
		System.out.println("location:(" + state.getPendingCount() + ","
				+ state.getScrollOffset() + ") ");

		// Output stops at end or at the first zero byte, whichever comes first.
		for (int i = start; (i < end) && (cells[i] != 0); i++) {
			if ((cells[i] < 0) && (i < end)) {
				try {
					b[0] = cells[i];
					b[1] = cells[i + 1];
					gbChar = new String(b, 0, 2, "GB2312");
					System.out.print(gbChar);
					i++;
				} catch (Exception e) {
					System.out.print("??");
					i++;
				} finally {
				}
			} else {
				System.out.print((char) cells[i]);
			}
		}
		System.out.print("\n");
	}
}
