/*
 * Finds boxes drawn with line letters on a ScreenBuffer, where x indexes rows (up to MAX_X, 23)
 * and y indexes columns (up to MAX_Y, 79), and classifies them as dialog, picklist, grid, none or
 * unknown. detectAt walks from a start cell to the corners. It then probes the top edge for a
 * title, the right edge for a scroll bar and the bottom edge for grid marks, and matches title and
 * scroll bar against ConfigFlags. isDialog repeats the walk and checks that every corner on screen
 * has a partner. findAllObjects collects up to five grids inside a region, then adds input fields
 * and those grids to a Screen's item list.
 */
package norbero.terminal;

import norbero.client.Config;
import norbero.client.FieldDef;
import norbero.client.Grid;
import norbero.client.Screen;
import norbero.input.ScreenBuffer;
import norbero.testcase.TestCase2;

/**
 * Object class which detect and hold the area of a detected screen object on
 * the terminal screen.
 */
public class ScreenRegion {
	/**
	 * Inclusive bounds as detectAt fills them: startX and endX are the rows of the top and bottom
	 * border, and startY and endY are the columns of the left and right border.
	 */
	public int startX;
	public int startY;
	public int endX;
	public int endY;

	/**
	 * MAX_Y bounds column indexes and MAX_X bounds row indexes in the scans below.
	 */
	public static int MIN_X = 0;
	public static int MAX_Y = 79;
	public static int MIN_Y = 0;
	public static int MAX_X = 23;

	/**
	 * Holds one of the TYPE_ codes below; reset() puts it back to TYPE_NONE.
	 */
	private int type;
	public static int TYPE_UNKNOWN = -1;
	public static int TYPE_NONE = 0;
	public static int TYPE_PICKLIST = 1;
	public static int TYPE_GRID = 2;
	public static int TYPE_DIALOG = 3;
	/**
	 * Cleared only by detectAt, when a complete box matches neither the dialog nor the picklist
	 * flags and the start cell is plain.
	 */
	private boolean valid = true;

	private boolean isSpecial = false;

	/**
	 * Holds the title read from the top border; it is an empty string when the box has none, and
	 * null when detection stopped before the box was complete.
	 */
	private String text;


	/**
	 * load screen region data from the object that is detected at location (x,
	 * y).
	 * 
	 * @param termBuf
	 *        the terminal data.
	 * @param screenRegion the recorded screen region.
	 * @param x
	 *        the inverse data location.
	 * @param y
	 *        the inverse data location.
	 */
	public void loadFrom(ScreenBuffer termBuf, ScreenRegion screenRegion, int x, int y) {
		// Runs detection into a temporary region and copies every field, whatever type results;
		// detectAt uses screenRegion only as the fallback area when (x, y) lies outside it.
		ScreenRegion tobj = ScreenRegion.detectAt(termBuf, screenRegion, x, y);
		type = tobj.type;
		startX = tobj.startX;
		endX = tobj.endX;
		startY = tobj.startY;
		endY = tobj.endY;
		isSpecial = tobj.isSpecial;
		valid = tobj.valid;
		text = tobj.text;
	}


	/**
	 * 
	 * @return horizontal start coordinate
	 */
	public int getStartX() {
		return startX;
	}


	/**
	 * 
	 * @return vertical start coordinate
	 */
	public int getStartY() {
		return startY;
	}


	/**
	 * 
	 * @return horizontal end coordinate
	 */
	public int getEndX() {
		return endX;
	}


	/**
	 * 
	 * @return vertical end coordinate
	 */
	public int getEndY() {
		return endY;
	}


	/**
	 * Examines if the specified coordinate is a part of the screen region or
	 * not.
	 * 
	 * @param x
	 *        horizontal coordinate
	 * @param y
	 *        vertical coordinate
	 * @return <code>true</code> if the specified coordinate is within the
	 *         screen region; <code>false</code> otherwise.
	 */
	public boolean contains(int x, int y) {
		// Bounds are inclusive, so border cells count: for startX 2, endX 10, startY 5 and endY
		// 40, the cell (10, 40) is inside and (11, 40) is not.
		if (x >= startX && x <= endX && y >= startY && y <= endY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Detects the box drawn around the location (x, y) and classifies it.
	 */
	public static ScreenRegion detectAt(ScreenBuffer data, ScreenRegion screenRegion, int x, int y) {
		ScreenRegion sr = new ScreenRegion();
		boolean istitle = false;
		boolean isbar = false;

		// An unmatched corner anywhere on screen makes the object unclassifiable before any walk
		// starts.
		if (ScreenRegion.isDialog(data, x, y)) {
			sr.type = ScreenRegion.TYPE_UNKNOWN;
			System.out.println("************unknow 11111111");
			return sr;
		}

		// A start at the origin on a plain cell is replaced by the last inverse cell found
		// scanning rows 0..20 left to right. With inverse cells at (3, 5) and (7, 10), the walk
		// starts at (7, 10); with none, (0, 0) stays.
		if (x == 0 && y == 0) {
			if (!data.isInverse(0, 0) && !data.isUnderline(0, 0)) {
				for (int i = 0; i <= 20; i++) {
					for (int j = 0; j <= MAX_Y; j++) {
						if (data.isInverse(i, j)) {
							x = i;
							y = j;
						}
					}
				}
			}
		}
		// A start outside the recorded region moves to the cell just right of the region's
		// top-left corner, which lies on its top border when the region is a box.
		if (x < screenRegion.getStartX() || x > screenRegion.getEndX() || y < screenRegion.getStartY()
			|| y > screenRegion.getEndY()) {
			x = screenRegion.getStartX();
			y = screenRegion.getStartY() + 1;
		}

		int y1, y2, y3;
		int x1, x2, x3;

		// Moves left along row x until a highlighted 'x' or any 'l' is found; that column becomes
		// startY, the left border.
		y1 = y;

		while ((y1 >= 0 && y1 <= MAX_Y) && !(((data.isHighAttrSet( x, y1)) && (data.getChar( x, y1)) == 'x') || data.getChar( x, y1) == 'l')) {
			y1--;
		} // while

		// Running past column 0 means there is no left border on this row, so the area is not a
		// box.
		if (y1 < 0) {
			sr.reset();
			System.out.println("************SCREEN222");
			sr.setType(ScreenRegion.TYPE_NONE);
			return sr;
		}

 		sr.startY = y1;
		// Walks up the left-border column over highlighted cells to the 'l' corner, whose row
		// becomes startX. Reaching a plain cell or row -1 first ends detection as TYPE_NONE.
		x1 = x;
		while ((x1 >= 0 && x1 <= MAX_Y) && (data.isHighAttrSet(x1, sr.startY)) && (data.getChar( x1, sr.startY) != 'l')) {
			x1--;
		} // while

		if (x1 >= 0 && (data.getChar( x1, sr.startY) == 'l') && (data.isHighAttrSet(x1, sr.startY))) {
			sr.startX = x1;
		} else {
			sr.reset();
			System.out.println("************SCREEN!!!111");
			sr.setType(ScreenRegion.TYPE_NONE);
			return sr;
		}
		// Walks down from the row below the start over highlighted cells to the 'm' corner, giving
		// endX. Passing row MAX_X means the border runs off the screen bottom, which is reported
		// as a dialog with reset bounds; any other break is unknown.
		x1 = x + 1;
		while ((x1 >= 0 && x1 <= MAX_X) && (data.isHighAttrSet(x1, sr.startY)) && (data.getChar( x1, sr.startY) != 'm')) {
			x1++;
		} // while

		if (x1 <= MAX_X && (data.getChar( x1, sr.startY) == 'm') && (data.isHighAttrSet(x1, sr.startY))) {
			sr.endX = x1;
		} else {
			if (x1 > MAX_X) {
				System.out.println("DIALOG***out of screen******");
				sr.reset();
				sr.setType(ScreenRegion.TYPE_DIALOG);
				return sr;
			}
			sr.reset();
			System.out.println("************UNKNOW111");
			sr.setType(ScreenRegion.TYPE_UNKNOWN);
			return sr;
		}

		// Walks right along the top border from the left corner to the 'k' corner, giving endY;
		// finding none by column MAX_Y yields unknown.
		y2 = sr.startY;
		while (y2 <= MAX_Y && !(((data.isHighAttrSet(sr.startX, y2)) && (data.getChar( sr.startX, y2)) == 'k'))) {
			y2++;
		}

		if (y2 > MAX_Y || (data.getChar( sr.startX, y2)) != 'k' || !(data.isHighAttrSet(sr.startX, y2))) {
			sr.reset();
			System.out.println("************UNKNOW");
			sr.setType(ScreenRegion.TYPE_UNKNOWN);
			return sr;
		}
		sr.endY = y2;
		sr.text = "";

		// Also, detect the title of the box, if it exists.
		y3 = sr.startY + 1;
		while (y3 <= MAX_Y && (data.getChar( sr.startX, y3) == 'q' || data.getChar( sr.startX, y3) == 'l') && (data.isHighAttrSet(sr.startX, y3))) {
			y3++;
		}
		// After the leading 'q' and 'l' cells, any other character before the right corner starts
		// a title that runs to the next 'q' or 'l'. For a top row with 'l' at column 4, 'q' at 5,
		// "Menu" at 6..9 and 'q' at 10, the title is the 4 characters at columns 6..9.
		if (y3 <= MAX_Y && (data.getChar( sr.startX, y3) != 'q') && (data.getChar( sr.startX, y3) != 'l') && y3 != sr.endY) {
			int titleStart = y3;
			while (y3 < MAX_Y && data.getChar( sr.startX, y3) != 'q' && data.getChar( sr.startX, y3) != 'l') {
				y3++;
			}
			
			sr.text = data.readGb2312(sr.startX, titleStart, y3 - titleStart);
			istitle = true;
		}

		// Down the right border, a run of highlighted 'x' broken above the bottom corner by any
		// character other than 'x' or 'k' marks a scroll bar.
		x3 = sr.startX + 1;
		while (x3 <= MAX_X && (data.getChar( x3, sr.endY) == 'x') && data.isHighAttrSet(x3, sr.endY)) {
			x3++;
		}
		if ( x3 <= MAX_X && x3 != sr.endX && data.getChar( x3, sr.endY) != 'x' && data.getChar(x3, sr.endY) != 'k') {
			isbar = true;
		}

		// Along the bottom border, any non-'q' cell before the right column, such as the ',' that
		// findAllObjects reads a sequence from, makes the box a grid. This test comes before the
		// flag checks.
		x3 = 0;
		y3 = sr.startY + 1;
		while (y3 <= MAX_Y && (data.getChar( sr.endX, y3) == 'q') && (data.isHighAttrSet(sr.endX, y3))) {
			y3++;
		}
		if (y3 <= MAX_Y && (data.getChar( sr.endX, y3) != 'q')
			&& y3 != sr.endY) {
			System.out.println("to:grid:x1:" + sr.startX + " x2:" + sr.endX + " y1:" + sr.startY + " y2:" + sr.endY);
			sr.setType(ScreenRegion.TYPE_GRID);
			return sr;
		}

		// A dialog needs the title and scroll bar results to equal the dialog.* flags and a start
		// cell that is not inverse; failing that, a match on the picklist.* flags gives a
		// picklist.
		if ((ConfigFlags.isFlagSet("dialog.title") == istitle) && (ConfigFlags.isFlagSet("dialog.scrollbar") == isbar) && !data.isInverse( x, y)) {
			System.out.println("dialog* title:" + istitle + " scrbar:" + isbar);
			sr.setType(ScreenRegion.TYPE_DIALOG);
			return sr;
		} else if (ConfigFlags.isFlagSet("picklist.title") == istitle && ConfigFlags.isFlagSet("picklist.scrollbar") == isbar) {
			System.out.println("**pk* title:" + istitle + " scrbar:" + isbar);
			sr.setType(ScreenRegion.TYPE_PICKLIST);
			return sr;
		}
		System.out.println("istitle:" + istitle + " isbar:" + isbar);
		System.out.println("tb.isInverse(x, y):" + data.isInverse( x, y) + "tb.isUnderscore(x, y):" + data.isUnderline( x, y));
		// With no flag match, a plain start cell still yields a dialog marked invalid, while an
		// inverse or underlined start cell returns reset bounds with TYPE_NONE.
		if (!data.isInverse( x, y) && !data.isUnderline( x, y)) {
			sr.valid = false;
			sr.setType(ScreenRegion.TYPE_DIALOG);
			return sr;
		} else {
			sr.reset();
			return sr;
		}
	}


	
	/**
	 * Sets startX and startY to 0, endX to MAX_Y and endY to MAX_X, and the type to TYPE_NONE; the
	 * title, validity and special flag keep their values.
	 */
	private void reset() {
		this.startX = MIN_X;
		this.endX = MAX_Y;
		this.startY = MIN_Y;
		this.endY = MAX_X;
		this.type = ScreenRegion.TYPE_NONE;
	}


	public String getText() {
		return text;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		if (type <= -1 && type >= 3) {
			return;
		}
		this.type = type;
	}


	/**
	 * Find the first screen object at the specified location on the screen.
	 * 
	 * @param data Terminal data
	 * @param cursorX Inverse data location
	 * @param cursorY Inverse data location
	 * @return the first object's screen area
	 */
	public static ScreenRegion findFirst(ScreenBuffer data, int cursorX, int cursorY) {
		ScreenRegion region = new ScreenRegion();
		if (ScreenRegion.isDialog(data, cursorX, cursorY)) {
			region.setType(ScreenRegion.TYPE_UNKNOWN);
		}
		int row = 0;
		int col = 0;
		int y1 = 0;
		int y2 = 0;
		int x1 = 0;
		int x2 = 0;
		int x3 = 0;
		int vl = 0;
		int hl = 0;
		// Scans in row order for a highlighted 'l' whose column continues in highlighted 'x' cells
		// down to an 'm'. The first such corner whose bottom row reaches a highlighted 'j' before
		// column 79 is classified and returned.
		for (row = 0; row <= 23; row++) {
			for (col = 0; col <= 79; col++) {
				boolean istitle = false;
				boolean isbar = false; // scroll bar?
				boolean isgrid = false;
				if (data.isHighAttrSet( row, col) && data.getChar( row, col) == 'l') {
					y1 = row;
					x1 = col;
					while ((y1 + 1 <= 23) && (data.isHighAttrSet( y1 + 1, x1)) && (data.getChar(
						y1 + 1, x1) == 'x')) {
						y1 = y1 + 1;

					}
					if (data.isHighAttrSet( y1 + 1, x1) && data.getChar( y1 + 1, x1) == 'm') {
						y2 = y1 + 1;
						x2 = x1;
						// horizontal line
						hl = x1 + 1;
						// Scans the bottom row right from the 'm' for a highlighted 'j', whose
						// column x3 becomes the right border; any cell on the way that is neither
						// 'q' nor 'j' counts as a title.
						while (hl < 79) {
							if (data.isHighAttrSet( y2, hl) && data.getChar( y2, hl) == 'j') {
								x3 = hl;
								break;
							} else if (data.getChar( y2, hl) != 'q'
								&& data.getChar( y2, hl) != 'j') {
								istitle = true;
							}
							hl++;

						}
						// No bottom-right corner was found, so the scan moves on to the next cell.
						if (x3 == 0) {
							continue;
						}
						// vertical line
						vl = row + 1;
						// Down the right border from the row under the top corner, a cell that is
						// not 'x' before a highlighted 'j' sets the scroll bar flag.
						while (vl < 23) {
							if (data.isHighAttrSet( vl, x3)
								&& data.getChar( vl, x3) == 'j') {
								break;
							} else if (data.getChar( vl, x3) != 'x') {
								isbar = true;
								break;

							}
							vl++;
						}
						// horizontal line

						hl = x1 + 1;
						// Along the top row, a highlighted non-'q' cell ends the scan, while a
						// plain non-'q' cell whose bottom-row cell is not 'j' counts as a title.
						while (hl < x3) {
							if (data.isHighAttrSet( row, hl)
								&& data.getChar( row, hl) != 'q') {
								isgrid = false;
								break;
							} else if (data.getChar( row, hl) != 'q'
								&& data.getChar( y2, hl) != 'j') {
								istitle = true;
							}
							hl++;
						}

						// Rows go in X and columns in Y, as in detectAt: the box spans the 'l' row
						// to the 'm' row and the left column to the 'j' column.
						region.startX = row;
						region.endX = y2;
						region.startY = x1;
						region.endY = x3;
						// Flag sets are tried in the order dialog, picklist, grid; a grid also
						// needs grid.col to equal the title result, and no match gives TYPE_NONE.
						if ((ConfigFlags.isFlagSet("dialog.title") == istitle)
							&& (ConfigFlags.isFlagSet("dialog.scrollbar") == isbar)) {
							region.setType(ScreenRegion.TYPE_DIALOG);
						} else if ((ConfigFlags.isFlagSet("picklist.title") == istitle)
							&& (ConfigFlags.isFlagSet("picklist.scrollbar") == isbar)) {
							region.setType(ScreenRegion.TYPE_PICKLIST);
						} else if ((ConfigFlags.isFlagSet("grid.title") == istitle)
							&& (ConfigFlags.isFlagSet("grid.scrollbar") == isbar)
							&& (ConfigFlags.isFlagSet("grid.col") == istitle)) {
							region.setType(ScreenRegion.TYPE_GRID);
						} else {
							region.setType(ScreenRegion.TYPE_NONE);
						}
						return region;
					}

				}

			}
		}

		// With no box on screen, the result covers rows 0..20 over all columns and is typed
		// TYPE_NONE.
		region.startX = 0;
		region.endX = 20;
		region.startY = 0;
		region.endY = 79;
		region.setType(ScreenRegion.TYPE_NONE);
		return region;

	}

    /**
     * Checks whether the screen holds box corners that do not form a complete
     * box, in which case the object at (x, y) cannot be classified.
     */
    public static boolean isDialog(ScreenBuffer tb, int x, int y) {
        final int maxCol  = 79;
        final int maxRow  = 23;

        // Assumes a box at first; boxEndX and boxEndY default to the last row and column so the
        // later probes still have bounds.
        boolean boxFound = true;
        boolean openBox = false;
        int boxX = 0;
        int boxEndX = maxRow;
        int boxEndY = maxCol;
        int y1;
        int x1;

        // Repeats detectAt's corner walk from (x, y), recording failure in boxFound instead of
        // returning; a left border running off the bottom sets openBox.
        y1 = y;
        while ((y1 >= 0 && y1 <= maxCol) && !(((tb.isHighAttrSet( x, y1)) && (tb.getChar( x, y1)) == 'x') || tb.getChar( x, y1) == 'l')) {
            y1--;
        } // while

        if (y1 < 0) {
            boxFound = false;
        }
        int boxY = y1;
        if (boxFound) {
            x1 = x;
            while ((x1 >= 0 && x1 <= maxRow) && (tb.isHighAttrSet(x1, boxY)) && (tb.getChar( x1, boxY) != 'l')) {
                x1--;
            } // while

            if (x1 >= 0 && (tb.getChar( x1, boxY) == 'l') && (tb.isHighAttrSet(x1, boxY))) {
                boxX = x1;
            } else {
                boxFound = false;
            }
        }
        
        if (boxFound) {
            x1 = x + 1;
            while ((x1 >= 0 && x1 <= maxRow) && (tb.isHighAttrSet(x1, boxY)) && (tb.getChar( x1, boxY) != 'm')) {
                x1++;
            } // while

            if (x1 <= maxRow && (tb.getChar( x1, boxY) == 'm') && (tb.isHighAttrSet(x1, boxY))) {
                boxEndX = x1;
            } else {
                if (x1 > maxRow) {
                    openBox = true;
                } else {
                    boxFound = false;
                }
            }
        }
        
        if (boxFound) {
            y1 = boxY;
            while (y1 <= maxCol && !(((tb.isHighAttrSet(boxX, y1)) && (tb.getChar( boxX, y1)) == 'k'))) {
                y1++;
            }

            if (y1 > maxCol || (tb.getChar( boxX, y1)) != 'k' || !(tb.isHighAttrSet(boxX, y1))) {
                boxFound = false;
            } else {
                boxEndY = y1;
            }
        }
        
        // Runs the scroll-bar and grid probes as in detectAt; here either finding clears boxFound,
        // so the box is not accepted as a plain dialog.
        if (boxFound && !openBox) {
            x1 = boxX + 1;
            while (x1 <= maxRow && (tb.getChar( x1, boxEndY) == 'x') && (tb.isHighAttrSet(x1, boxEndY))) {
                x1++;
            }
            if (x1 <= maxRow && x1 != boxEndX && tb.getChar( x1, boxEndY) != 'x' && tb.getChar( x1, boxEndY) != 'k') {
                boxFound = false;
            }
        }
        
        if (boxFound && !openBox) {
            y1 = boxY + 1;
            while (y1 <= maxCol && (tb.getChar( boxEndX, y1) == 'q') && (tb.isHighAttrSet(boxEndX, y1))) {
                y1++;
            }
            if (y1 <= maxCol && (tb.getChar( boxEndX, y1) != 'q')
                && y1 != boxEndY) {
                System.out.println("to:grid:x1:" + boxX + " x2:" + boxEndX + " y1:" + boxY + " y2:" + boxEndY);
                boxFound = false;
            }
        }

        // Open boxes, and complete plain boxes whose start cell is not inverse, count as
        // classifiable.
        if (openBox) {
            return  false;
        }

        if (boxFound && !tb.isInverse( x, y)) {
            System.out.println("is dialog, not OBJECT_UNKNOW!");
            return  false;
        }

        // Otherwise every highlighted 'l' needs highlighted 'x' cells straight down to a
        // highlighted 'm', and every 'm' needs the same upward to an 'l'; the first corner without
        // a partner returns true. For an 'l' at (2, 10) with 'x' at rows 3..5, an 'm' at (6, 10)
        // passes and a blank there fails.
        for (int i = 0; i <= maxRow; i++) {
            for (int j = 0; j <= maxCol; j++) {
                if (tb.isHighAttrSet( i, j) && tb.getChar( i, j) == 'l') {
                    int t = i + 1;
                    while (t <= maxRow && (tb.isHighAttrSet(t, j)) && (tb.getChar( t, j) == 'x')) {
                        t++;
                    }
                    if (t <= maxRow && tb.isHighAttrSet(t, j) && (tb.getChar( t, j) == 'm')) {
                        continue;
                    } else {
                        return true;
                    }

                } else if (tb.isHighAttrSet( i, j) && tb.getChar( i, j) == 'm') {
                    int t = i - 1;
                    while (t >= 0 && (tb.isHighAttrSet(t, j)) && (tb.getChar( t, j) == 'x')) {
                        t--;
                    }
                    if (t >= 0 && tb.isHighAttrSet(t, j) && (tb.getChar( t, j) == 'l')) {
                        continue;
                    } else {
                        return true;
                    }

                }
            }
        }
        return  false;
    }

	/**
	 * Find all screen objects on the screen.
	 * 
	 * @param screen the screen that receives the fields found
	 * @param data the terminal data from the current session.
	 * @param screenRegion the recorded screen object.
	 * @param cursorX Location of the inverse data
	 * @param cursorY Location of the inverse data
	 * @param maxx last row to scan for underscored fields
	 * @param maxy column limit for a plain field at the cursor
	 * @return <code>false</code> if the cursor location is neither inverse
	 *         nor underscored; <code>true</code> otherwise.
	 */
	public static boolean findAllObjects(Screen screen, ScreenBuffer data, ScreenRegion screenRegion, int cursorX, int cursorY, int maxx, int maxy) {
		// Holds at most five grid regions found inside the area; srsize counts them.
		ScreenRegion[] sr = new ScreenRegion[5];
		int srsize = 0;
		System.out.println("findAllObjectAtScreen() start!!!");
		int x1 = 0;
		int x2 = 0;
		int y1 = 0;
		int y2 = 0;
		int row = 0;
		int col = 0;
		// When the recorded region starts on a highlighted 'l', its border is stripped so only the
		// interior is scanned; otherwise the region is used as given. maxx is then clipped to the
		// last scanned row.
		if (data.isHighAttrSet( screenRegion.getStartX(), screenRegion.getStartY()) && data.getChar( screenRegion.getStartX(), screenRegion.getStartY()) == 'l') {
			x1 = screenRegion.getStartX() + 1;
			y1 = screenRegion.getStartY() + 1;
			x2 = screenRegion.getEndX() - 1;
			y2 = screenRegion.getEndY() - 1;
		} else {
			x1 = screenRegion.getStartX();
			x2 = screenRegion.getEndX();
			y1 = screenRegion.getStartY();
			y2 = screenRegion.getEndY();
		}

		if (x2 < maxx) {
			maxx = x2;
		}
		// Each highlighted 'l' inside starts a detectAt walk, and the result is kept only if it is
		// a grid; once five grids are stored, further corners are ignored.
		for (row = x1; row <= x2; row++) {
			for (col = y1; col <= y2; col++) {
				if (srsize < sr.length && data.isHighAttrSet( row, col) && data.getChar( row, col) == 'l') {
					ScreenRegion region = new ScreenRegion();
					region.loadFrom(data, screenRegion, row, col);

					sr[srsize++] = region;

					if (sr[srsize - 1].getType() != ScreenRegion.TYPE_GRID) {
						srsize--;
						sr[srsize] = null;

					} else {
						System.out.println("find a grid!");
					}
				}
			}

		}

		// Collects underlined runs row by row up to maxx, skipping cells inside any stored grid.
		// It stops at the first run starting at or after the cursor in reading order, so only
		// fields before the cursor are added here.
		for (row = x1; row <= maxx; row++) {
			col = y1;
			while (col <= y2) {

				while (col <= y2) {

					if ((srsize > 0 && sr[0].contains(row, col)) || (srsize > 1 && sr[1].contains(row, col)) || (srsize > 2 && sr[2].contains(row, col))
						|| (srsize > 3 && sr[3].contains(row, col)) || (srsize > 4 && sr[4].contains(row, col))) {
						col++;
						continue;
					}
					if (data.isUnderline( row, col)) {
						break;
					}
					col++;
				}
				if (col > y2) {
					continue;
				}
				if (row > cursorX || (row == cursorX && col >= cursorY)) {
					break;
				}

				int start = col;

				// Extends over the underlined run, then steps back to its last cell: underlining
				// at columns 20..27 gives start 20, col 27 and length 8.
				while (col <= y2) {
					if (data.isUnderline( row, col)) {
						col++;
					} else {
						break;
					}
				}
				col--;

				FieldDef cf = new FieldDef();

				// readText receives the field's row and the column just left of the field.
				String fieldName = TestCase2.readText(data, row, start - 1);

				cf.setName(fieldName);

				cf.setPosition(row, start);
				cf.setLength(col - start + 1);
				cf.setDefaultValue(data.readGb2312( row, start, col - start + 1));

				// A field already on the screen at this position is kept and the new one dropped,
				// so repeated scans add no duplicates.
				FieldDef tf = screen.findFieldAt(row, start);
				System.out.println("cf.name:" + cf.getName() + " pos:" + cf.getPosition());

				if (tf == null) {
					screen.addField(cf);

				} else {
					System.out.println("tmpField.name:" + tf.getName());
				}
				col++;
			}
		}
		// Cursor fields are built only when the cursor cell is inverse or underlined; otherwise
		// false is returned, with the fields before the cursor already added.
		if (data.isInverse( cursorX, cursorY) || data.isUnderline( cursorX, cursorY)) {

			// On the cursor row, fieldStart is the first inverse or underlined interior cell, and
			// fieldEnd is the first cell after it that is not inverse or is underlined. Inverse at
			// columns 30..39 gives start 30, end 40 and length 10; with no such cell, fieldStart
			// is y2 + 1 and the length is zero.
			int fieldEnd = y1;
			while (fieldEnd >= y1 && fieldEnd <= y2 && !data.isInverse( cursorX, fieldEnd) && !data.isUnderline( cursorX, fieldEnd)) {
				fieldEnd++;
			}

			int fieldStart = fieldEnd;
			while (fieldEnd <= y2 && data.isInverse( cursorX, fieldEnd) && !data.isUnderline( cursorX, fieldEnd)) {
				fieldEnd++;
			}

			int gridIndex = -1;
			FieldDef f = null;

			// The first stored grid containing the cursor becomes the cursor's grid; gridIndex
			// stays -1 when none does.
			if (sr[0] != null && sr[0].contains(cursorX, cursorY)) {
				gridIndex = 0;

			} else if (sr[1] != null && sr[1].contains(cursorX, cursorY)) {
				gridIndex = 1;

			} else if (sr[2] != null && sr[2].contains(cursorX, cursorY)) {
				gridIndex = 2;

			} else if (sr[3] != null && sr[3].contains(cursorX, cursorY)) {
				gridIndex = 3;

			} else if (sr[4] != null && sr[4].contains(cursorX, cursorY)) {
				gridIndex = 4;

			}
			Grid g = null;
			if (gridIndex != -1) {
				// The grid covers the box interior, and the cursor field becomes a column named by
				// the text in the same columns on the grid's first interior row.
				g = new Grid();
				g.startRow = sr[gridIndex].getStartX() + 1;
				g.endRow = sr[gridIndex].getEndX() - 1;
				g.startCol = sr[gridIndex].getStartY() + 1;
				g.endCol = sr[gridIndex].getEndY() - 1;
				f = new FieldDef();
				f.setEnabled(true);
				f.setDefaultValue(data.readGb2312( cursorX, fieldStart, fieldEnd - fieldStart));
				f.markAsColumn();
				f.setLength(fieldEnd - fieldStart);
				f.setPosition(cursorX, fieldStart);

				f.setName(data.readGb2312( sr[gridIndex].getStartX() + 1, fieldStart, fieldEnd - fieldStart));
				// The column's sequence comes from the two characters after the first ',' on the
				// bottom border: a bottom row reading "qq,12qq" gives 12, and non-digits leave it
				// unset.
				int commaCol = sr[gridIndex].getStartY() + 1;
				while (commaCol < y2 && data.getChar( sr[gridIndex].getEndX(), commaCol) != ',') {
					commaCol++;
				}
				g.colStart = commaCol + 1;
				String seq = data.readGb2312( sr[gridIndex].getEndX(), commaCol + 1, 2);
				if (seq != null && seq.trim().matches("[0-9]+")) {
					f.setSequence(Integer.parseInt(seq.trim()));
				}
				g.addColumn(f);

			} else if (fieldEnd < maxy) {
				// Outside any grid, the cursor field is added as a plain field only when it ends
				// before column maxy, with the same duplicate check as above.
				FieldDef f1 = new FieldDef();

				String fieldName1 = TestCase2.readText(data, cursorX, fieldStart - 1);

				f1.setName(fieldName1);

				f1.setPosition(cursorX, fieldStart);
				f1.setLength(fieldEnd - fieldStart);
				f1.setDefaultValue(data.readGb2312( cursorX, fieldStart, fieldEnd - fieldStart));

				FieldDef tf1 = screen.findFieldAt(cursorX, fieldStart);
				System.out.println("cf.name:" + f1.getName() + " pos:" + f1.getPosition());

				if (tf1 == null) {
					screen.addField(f1);
				} else {
					System.out.println("tmpfield.name:" + tf1.getName());
				}
			}

			// Each stored grid goes into the item list before the first field whose position
			// exceeds startX * 100 + startY (510 for row 5, column 10), with its sid set to that
			// index. Later such fields get sequence i + 1. The cursor's grid keeps its column; the
			// others get bounds only.
			int kk = 0;
			while (kk < srsize) {
				boolean ok = false;
				for (int i = 0; i < screen.getFieldCount(); i++) {

					Object item = screen.getItems().get(i);
					if (item instanceof FieldDef) {
						FieldDef field = (FieldDef) item;
						if (field.getPosition() > sr[kk].getStartX() * 100 + sr[kk].getStartY()) {

							if (!ok) {
								ok = true;
								if (kk == gridIndex && g != null) {
									g.setSid(i);
									g.setEnterGrid(Config.description);
									g.setLeaveGrid(Config.leaveGridValue);
									g.setLeaveRow(Config.fallbackPath);
									screen.getItems().insertElementAt(g, i);
								} else {
									Grid gg = new Grid();
									gg.startRow = sr[kk].getStartX() + 1;
									gg.endRow = sr[kk].getEndX() - 1;
									gg.startCol = sr[kk].getStartY() + 1;
									gg.endCol = sr[kk].getEndY() - 1;
									gg.setSid(i);
									gg.setEnterGrid(Config.description);
									gg.setLeaveGrid(Config.leaveGridValue);
									gg.setLeaveRow(Config.fallbackPath);
									screen.getItems().insertElementAt(gg, i);
								}
							} else {
								field.setSequence(i + 1);
							}

						} else {
							continue;
						}
					}

				}
				// When no field lies after the grid, it is inserted at index getFieldCount(), with
				// that index as its sid.
				if (!ok) {
					if (kk == gridIndex && g != null) {
						g.setSid(screen.getFieldCount());
						g.setEnterGrid(Config.description);
						g.setLeaveGrid(Config.leaveGridValue);
						g.setLeaveRow(Config.fallbackPath);
						screen.getItems().insertElementAt(g, screen.getFieldCount());
					} else {
						Grid gg = new Grid();
						gg.startRow = sr[kk].getStartX() + 1;
						gg.endRow = sr[kk].getEndX() - 1;
						gg.startCol = sr[kk].getStartY() + 1;
						gg.endCol = sr[kk].getEndY() - 1;
						gg.setSid(screen.getFieldCount());
						gg.setEnterGrid(Config.description);
						gg.setLeaveGrid(Config.leaveGridValue);
						gg.setLeaveRow(Config.fallbackPath);
						screen.getItems().insertElementAt(gg, screen.getFieldCount());
					}
				}
				kk++;

			}
		} else {
			System.out.println("findAllObjectAtStreen() : location(x,y) is no inverse and no underscore!");
			return false;
		}
		return true;
	}
}
